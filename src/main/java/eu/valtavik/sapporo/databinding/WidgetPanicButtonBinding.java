/*
 * Wraps the widget_panic_button layout, whose root is a lone Button that is also exposed as
 * panicButton, so callers get the same button through either field.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;

public final class WidgetPanicButtonBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button panicButton;

  private WidgetPanicButtonBinding(@NonNull Button rootView, @NonNull Button panicButton) {
    this.rootView = rootView;
    this.panicButton = panicButton;
  }

  @NonNull
  @Override
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPanicButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPanicButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout params but left detached until the optional addView
    // below; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_panic_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPanicButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is done because the root itself is the button; a root of another type fails
    // with ClassCastException.
    Button panicButton = (Button) rootView;

    return new WidgetPanicButtonBinding((Button) rootView, panicButton);
  }
}
