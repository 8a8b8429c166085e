/*
 * Wraps the ack_header_row layout: a LinearLayout root holding one icon and two text views.
 * inflate builds the view tree from that layout resource and passes it to bind. bind looks up each
 * required child by id and either returns a binding that holds all of them or throws, naming the
 * first id it could not find. Callers then read the public fields and use getRoot to place the
 * row.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class AckHeaderRowBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivOpenIcon;

  @NonNull
  public final TextView tvAckType;

  @NonNull
  public final TextView tvResponseCount;

  private AckHeaderRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivOpenIcon,
      @NonNull TextView tvAckType, @NonNull TextView tvResponseCount) {
    this.rootView = rootView;
    this.ivOpenIcon = ivOpenIcon;
    this.tvAckType = tvAckType;
    this.tvResponseCount = tvResponseCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AckHeaderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AckHeaderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so this call returns the inflated root rather than parent. parent
    // still supplies layout params, and attaching, when asked for, happens on the next line. With
    // attachToParent true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.ack_header_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AckHeaderRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. Breaking out of this block therefore leaves id
    // naming the view that was not found.
    missingId: {
      id = R.id.ivOpenIcon;
      ImageView ivOpenIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenIcon == null) {
        break missingId;
      }

      id = R.id.tvAckType;
      TextView tvAckType = ViewBindings.findChildViewById(rootView, id);
      if (tvAckType == null) {
        break missingId;
      }

      id = R.id.tvResponseCount;
      TextView tvResponseCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseCount == null) {
        break missingId;
      }

      return new AckHeaderRowBinding((LinearLayout) rootView, ivOpenIcon, tvAckType,
          tvResponseCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
