/*
 * Gives typed access to the searchable dialog list item layout, whose LinearLayout root holds a
 * check box, a radio button and a text view. Callers either inflate through one of the two
 * overloads or pass an existing root to bind. Bind resolves the three views in that order and
 * either returns a binding or throws, naming the first missing ID.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ListitemDialogSearchableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final TextView textView;

  /**
   * Private; only bind creates instances, and it does so only after all three views were found.
   */
  private ListitemDialogSearchableBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkBox, @NonNull RadioButton radioButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.radioButton = radioButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemDialogSearchableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemDialogSearchableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only so it can create fitting layout params; attaching happens
    // separately below and needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.listitem_dialog_searchable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemDialogSearchableBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // Breaking out of this block skips the constructor call, so at the throw id holds the lookup
    // that failed; if both checkBox and textView are absent, checkBox is reported.
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.radioButton;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root cast requires the layout's top-level view to be a LinearLayout; otherwise a
      // ClassCastException is thrown here, after all three lookups have succeeded.
      return new ListitemDialogSearchableBinding((LinearLayout) rootView, checkBox, radioButton,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
