/*
 * View binding for the activity_filter layout, whose root must be a LinearLayout holding four
 * buttons. Both inflate overloads funnel into bind, which looks up each button by id inside a
 * labelled block. bind either builds the binding or leaves the block with id still naming the
 * first missing view.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button orderByDate;

  @NonNull
  public final Button orderByDeadlineAsc;

  @NonNull
  public final Button orderByDeadlineDesc;

  @NonNull
  public final Button resetToDefaults;

  private ActivityFilterBinding(@NonNull LinearLayout rootView, @NonNull Button orderByDate,
      @NonNull Button orderByDeadlineAsc, @NonNull Button orderByDeadlineDesc,
      @NonNull Button resetToDefaults) {
    this.rootView = rootView;
    this.orderByDate = orderByDate;
    this.orderByDeadlineAsc = orderByDeadlineAsc;
    this.orderByDeadlineDesc = orderByDeadlineDesc;
    this.resetToDefaults = resetToDefaults;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's own root rather than parent, which is what
    // bind needs; attaching is done by hand afterwards.
    View root = inflater.inflate(R.layout.activity_filter, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFilterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.orderByDate;
      Button orderByDate = ViewBindings.findChildViewById(rootView, id);
      if (orderByDate == null) {
        break missingId;
      }

      id = R.id.orderByDeadlineAsc;
      Button orderByDeadlineAsc = ViewBindings.findChildViewById(rootView, id);
      if (orderByDeadlineAsc == null) {
        break missingId;
      }

      id = R.id.orderByDeadlineDesc;
      Button orderByDeadlineDesc = ViewBindings.findChildViewById(rootView, id);
      if (orderByDeadlineDesc == null) {
        break missingId;
      }

      id = R.id.resetToDefaults;
      Button resetToDefaults = ViewBindings.findChildViewById(rootView, id);
      if (resetToDefaults == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ActivityFilterBinding((LinearLayout) rootView, orderByDate, orderByDeadlineAsc,
          orderByDeadlineDesc, resetToDefaults);
    }
    // id still holds the lookup that failed; e.g. a missing orderByDeadlineAsc puts that view's
    // resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
