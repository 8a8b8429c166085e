/*
 * Gives typed access to the lonework_widget layout: a RelativeLayout root with a button, an image
 * view and a text view that callers reach through final fields. Both inflate overloads pass their
 * result to bind. Bind looks up the three IDs in field order and throws on the first one absent. A
 * returned binding therefore always has every field non-null.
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

public final class LoneworkWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button deadMansWidgetButton;

  @NonNull
  public final ImageView locationIndicator;

  @NonNull
  public final TextView timeExpired;

  /**
   * Private; bind is the only caller and passes views it has already checked for null.
   */
  private LoneworkWidgetBinding(@NonNull RelativeLayout rootView,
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
  public static LoneworkWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoneworkWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the manual addView below does the attaching and
    // fails on a null parent when the flag is true.
    View root = inflater.inflate(R.layout.lonework_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoneworkWidgetBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // The lookup stops at the first null, so if both locationIndicator and timeExpired were
    // missing, only locationIndicator would be reported.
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

      // The root must be a RelativeLayout, or this cast throws a ClassCastException even though
      // every child was found.
      return new LoneworkWidgetBinding((RelativeLayout) rootView, deadMansWidgetButton,
          locationIndicator, timeExpired);
    }
    // The message is the fixed prefix followed by the full resource name of whichever ID id held
    // when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
