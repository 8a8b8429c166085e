/*
 * Wraps the widget_panic_button_holder layout, whose root LinearLayout is also published as
 * widgetPanicButtonHolder; both inflate overloads create the tree and call bind.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;

public final class WidgetPanicButtonHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, not a child, so views added to it are added to the root.
   */
  @NonNull
  public final LinearLayout widgetPanicButtonHolder;

  private WidgetPanicButtonHolderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout widgetPanicButtonHolder) {
    this.rootView = rootView;
    this.widgetPanicButtonHolder = widgetPanicButtonHolder;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPanicButtonHolderBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the layout without a parent, so it gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPanicButtonHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_panic_button_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPanicButtonHolderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A cast, not a lookup, so bind never searches children and fails only on a null root or one
    // that is not a LinearLayout.
    LinearLayout widgetPanicButtonHolder = (LinearLayout) rootView;

    return new WidgetPanicButtonHolderBinding((LinearLayout) rootView, widgetPanicButtonHolder);
  }
}
