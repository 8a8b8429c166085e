/*
 * Gives typed access to the lonework_widget_small layout. It uses the same button and timeExpired
 * IDs as the larger widget binding but has no location indicator. Inflation passes the root to
 * bind, which resolves the two views and either returns a binding or throws, naming the missing
 * one.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class LoneworkWidgetSmallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button deadMansWidgetButton;

  @NonNull
  public final TextView timeExpired;

  /**
   * Private; reached only from bind once both views are confirmed non-null.
   */
  private LoneworkWidgetSmallBinding(@NonNull RelativeLayout rootView,
      @NonNull Button deadMansWidgetButton, @NonNull TextView timeExpired) {
    this.rootView = rootView;
    this.deadMansWidgetButton = deadMansWidgetButton;
    this.timeExpired = timeExpired;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoneworkWidgetSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoneworkWidgetSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the layout params come from the parent while attaching
    // stays under the flag below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.lonework_widget_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoneworkWidgetSmallBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // The button is checked first, so the exception names deadMansWidgetButton whenever both views
    // are absent.
    missingId: {
      id = R.id.deadMansWidgetButton;
      Button deadMansWidgetButton = ViewBindings.findChildViewById(rootView, id);
      if (deadMansWidgetButton == null) {
        break missingId;
      }

      id = R.id.timeExpired;
      TextView timeExpired = ViewBindings.findChildViewById(rootView, id);
      if (timeExpired == null) {
        break missingId;
      }

      // The root has to be a RelativeLayout; any other top-level type makes this cast throw.
      return new LoneworkWidgetSmallBinding((RelativeLayout) rootView, deadMansWidgetButton,
          timeExpired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
