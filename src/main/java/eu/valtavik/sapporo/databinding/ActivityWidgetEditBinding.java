/*
 * Gives typed access to the widget edit screen under a RelativeLayout root. It holds a count
 * EditText with its help text and holder, a panic button container with its help text, a progress
 * bar, and save and update buttons. The inflate overloads inflate the layout and pass its root to
 * bind. bind checks the eight required children in a fixed order and either builds the binding or
 * throws. All fields are final and set only by the private constructor, which only bind calls, so
 * a binding either has every view or is never created.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityWidgetEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText activityEditWidgetCount;

  @NonNull
  public final TextView activityEditWidgetCountHelp;

  @NonNull
  public final LinearLayout activityEditWidgetCountHolder;

  @NonNull
  public final LinearLayout activityEditWidgetPanicButtonContainer;

  @NonNull
  public final TextView activityEditWidgetPanicButtonContainerHelp;

  @NonNull
  public final ProgressBar activityEditWidgetProgressBar;

  @NonNull
  public final Button activityEditWidgetSave;

  @NonNull
  public final Button activityEditWidgetUpdate;

  /**
   * Stores the references as given, without checks; bind calls this only after every lookup has
   * returned non-null.
   */
  private ActivityWidgetEditBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText activityEditWidgetCount, @NonNull TextView activityEditWidgetCountHelp,
      @NonNull LinearLayout activityEditWidgetCountHolder,
      @NonNull LinearLayout activityEditWidgetPanicButtonContainer,
      @NonNull TextView activityEditWidgetPanicButtonContainerHelp,
      @NonNull ProgressBar activityEditWidgetProgressBar, @NonNull Button activityEditWidgetSave,
      @NonNull Button activityEditWidgetUpdate) {
    this.rootView = rootView;
    this.activityEditWidgetCount = activityEditWidgetCount;
    this.activityEditWidgetCountHelp = activityEditWidgetCountHelp;
    this.activityEditWidgetCountHolder = activityEditWidgetCountHolder;
    this.activityEditWidgetPanicButtonContainer = activityEditWidgetPanicButtonContainer;
    this.activityEditWidgetPanicButtonContainerHelp = activityEditWidgetPanicButtonContainerHelp;
    this.activityEditWidgetProgressBar = activityEditWidgetProgressBar;
    this.activityEditWidgetSave = activityEditWidgetSave;
    this.activityEditWidgetUpdate = activityEditWidgetUpdate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWidgetEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root is left unattached and gets no layout params from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWidgetEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, since attaching would make it return parent instead
    // of the inflated root that bind needs. A parent passed with attachToParent false still lets
    // the inflater build layout params for the root. Passing true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_widget_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWidgetEditBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.activity_edit_widget_count;
      // Each lookup searches the descendants of rootView by id and yields null if none matches.
      // The assignment casts the result to EditText, so a view of another class under this id
      // throws ClassCastException rather than breaking out.
      EditText activityEditWidgetCount = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetCount == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_count_help;
      TextView activityEditWidgetCountHelp = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetCountHelp == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_countHolder;
      LinearLayout activityEditWidgetCountHolder = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetCountHolder == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_panic_button_container;
      LinearLayout activityEditWidgetPanicButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetPanicButtonContainer == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_panic_button_container_help;
      TextView activityEditWidgetPanicButtonContainerHelp = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetPanicButtonContainerHelp == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_progress_bar;
      ProgressBar activityEditWidgetProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetProgressBar == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_save;
      Button activityEditWidgetSave = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetSave == null) {
        break missingId;
      }

      id = R.id.activity_edit_widget_update;
      Button activityEditWidgetUpdate = ViewBindings.findChildViewById(rootView, id);
      if (activityEditWidgetUpdate == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups succeed. A root that is not a RelativeLayout
      // therefore surfaces as ClassCastException only when every child is present.
      return new ActivityWidgetEditBinding((RelativeLayout) rootView, activityEditWidgetCount,
          activityEditWidgetCountHelp, activityEditWidgetCountHolder,
          activityEditWidgetPanicButtonContainer, activityEditWidgetPanicButtonContainerHelp,
          activityEditWidgetProgressBar, activityEditWidgetSave, activityEditWidgetUpdate);
    }
    // The message carries the full resource name, e.g.
    // "eu.valtavik.sapporo:id/activity_edit_widget_save" when the save button is the first one
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
