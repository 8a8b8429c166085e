/*
 * Binds the dead_mans_widget_sandstorm layout, exposing the same three child ids as the plain
 * widget binding. Callers obtain an instance through inflate, which inflates the layout and then
 * calls bind, or by calling bind on an existing root. A missing child makes bind throw instead of
 * returning a partly filled object, so the public fields are never null.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DeadMansWidgetSandstormBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button deadMansWidgetButton;

  @NonNull
  public final ImageView locationIndicator;

  @NonNull
  public final TextView timeExpired;

  private DeadMansWidgetSandstormBinding(@NonNull RelativeLayout rootView,
      @NonNull Button deadMansWidgetButton, @NonNull ImageView locationIndicator,
      @NonNull TextView timeExpired) {
    this.rootView = rootView;
    this.deadMansWidgetButton = deadMansWidgetButton;
    this.locationIndicator = locationIndicator;
    this.timeExpired = timeExpired;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeadMansWidgetSandstormBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from a container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeadMansWidgetSandstormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the returned view is the layout's root rather than parent, so bind searches the
    // right tree. Attaching is done separately and only when asked, which means parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.dead_mans_widget_sandstorm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeadMansWidgetSandstormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first null. Because id is updated before each
    // search, the code after the block reports exactly that id's resource name.
    missingId: {
      id = R.id.deadMansWidgetButton;
      Button deadMansWidgetButton = ViewBindings.findChildViewById(rootView, id);
      if (deadMansWidgetButton == null) {
        break missingId;
      }

      id = R.id.locationIndicator;
      ImageView locationIndicator = ViewBindings.findChildViewById(rootView, id);
      if (locationIndicator == null) {
        break missingId;
      }

      id = R.id.timeExpired;
      TextView timeExpired = ViewBindings.findChildViewById(rootView, id);
      if (timeExpired == null) {
        break missingId;
      }

      return new DeadMansWidgetSandstormBinding((RelativeLayout) rootView, deadMansWidgetButton,
          locationIndicator, timeExpired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
