/*
 * View binding for activity_fullscreen_message_notification, holding nine views under a
 * LinearLayout root: three buttons, an icon with its progress bar, a content RelativeLayout and
 * three text views. Inflation passes the new view tree to bind. bind resolves the views one by one
 * in field order and stops at the first that is absent. The fields are set once in the private
 * constructor, so a binding is only created when every view has been found.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityFullscreenMessageNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bDismiss;

  @NonNull
  public final Button bOpen;

  @NonNull
  public final Button bOpenVideo;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ProgressBar pbIcon;

  @NonNull
  public final RelativeLayout rlContent;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvTitle;

  private ActivityFullscreenMessageNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull Button bDismiss, @NonNull Button bOpen, @NonNull Button bOpenVideo,
      @NonNull ImageView ivIcon, @NonNull ProgressBar pbIcon, @NonNull RelativeLayout rlContent,
      @NonNull TextView tvDescription, @NonNull TextView tvLocation, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bDismiss = bDismiss;
    this.bOpen = bOpen;
    this.bOpenVideo = bOpenVideo;
    this.ivIcon = ivIcon;
    this.pbIcon = pbIcon;
    this.rlContent = rlContent;
    this.tvDescription = tvDescription;
    this.tvLocation = tvLocation;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenMessageNotificationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenMessageNotificationBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that the root itself, not parent, is what bind receives.
    // When attachToParent is set, the root is added to parent next, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_fullscreen_message_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenMessageNotificationBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return, so only a complete set of views reaches the
    // constructor.
    missingId: {
      // Each step stores the id before the lookup, so the code after the block knows which view
      // was missing.
      id = R.id.bDismiss;
      Button bDismiss = ViewBindings.findChildViewById(rootView, id);
      if (bDismiss == null) {
        break missingId;
      }

      id = R.id.bOpen;
      Button bOpen = ViewBindings.findChildViewById(rootView, id);
      if (bOpen == null) {
        break missingId;
      }

      id = R.id.bOpenVideo;
      Button bOpenVideo = ViewBindings.findChildViewById(rootView, id);
      if (bOpenVideo == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.pbIcon;
      ProgressBar pbIcon = ViewBindings.findChildViewById(rootView, id);
      if (pbIcon == null) {
        break missingId;
      }

      id = R.id.rlContent;
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout; any other root type throws ClassCastException here.
      return new ActivityFullscreenMessageNotificationBinding((LinearLayout) rootView, bDismiss,
          bOpen, bOpenVideo, ivIcon, pbIcon, rlContent, tvDescription, tvLocation, tvTitle);
    }
    // getResourceName turns the failing id into its full resource name for the exception text;
    // e.g. when tvLocation is absent, the message ends with its name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
