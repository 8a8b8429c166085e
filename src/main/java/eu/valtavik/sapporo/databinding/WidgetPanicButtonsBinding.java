/*
 * Binds the widget_panic_buttons layout: a RelativeLayout root with an edit ImageView, a loading
 * TextView and a LinearLayout container, the root also being published as
 * widgetPanicButtonsLayout. bind finds the three children in the order edit_button, loading_text,
 * panic_button_container and throws NullPointerException naming the first missing id. Only after
 * all are found does it cast the root and construct the binding, so any binding returned has every
 * field set.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class WidgetPanicButtonsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView editButton;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout panicButtonContainer;

  /**
   * Refers to the root view itself, not a child; it is the same object getRoot returns.
   */
  @NonNull
  public final RelativeLayout widgetPanicButtonsLayout;

  private WidgetPanicButtonsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView editButton, @NonNull TextView loadingText,
      @NonNull LinearLayout panicButtonContainer,
      @NonNull RelativeLayout widgetPanicButtonsLayout) {
    this.rootView = rootView;
    this.editButton = editButton;
    this.loadingText = loadingText;
    this.panicButtonContainer = panicButtonContainer;
    this.widgetPanicButtonsLayout = widgetPanicButtonsLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPanicButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPanicButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only; the returned view is the new root, added to parent below
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_panic_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPanicButtonsBinding bind(@NonNull View rootView) {
    // id holds the first required view that is missing, for the error message.
    int id;
    missingId: {
      id = R.id.edit_button;
      ImageView editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.panic_button_container;
      LinearLayout panicButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (panicButtonContainer == null) {
        break missingId;
      }

      // The root is cast here, after the lookups, so a missing child is reported before any
      // ClassCastException from a root of the wrong type.
      RelativeLayout widgetPanicButtonsLayout = (RelativeLayout) rootView;

      return new WidgetPanicButtonsBinding((RelativeLayout) rootView, editButton, loadingText,
          panicButtonContainer, widgetPanicButtonsLayout);
    }
    // For example, with edit_button and loading_text found but panic_button_container absent, id
    // is R.id.panic_button_container and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
