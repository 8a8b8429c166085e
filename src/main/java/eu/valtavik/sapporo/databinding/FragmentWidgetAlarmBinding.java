/*
 * Binds the alarm widget fragment layout, exposing three buttons, an icon, a scroll view and five
 * text views as public fields. The inflate methods create the layout and hand its root to bind.
 * bind checks each ID in turn and throws at the first one not found, naming it, so callers can use
 * any field without null checks. getRoot returns the outer LinearLayout.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentWidgetAlarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bCancel;

  @NonNull
  public final Button bModify;

  @NonNull
  public final Button bRetry;

  @NonNull
  public final ImageView ivIcon;

  /**
   * A ScrollView found below the root; it is a separate view from the root, which is a
   * LinearLayout.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvMessage;

  /**
   * Unlike the other text fields, this one is typed as AppCompatTextView, so the element under
   * this ID must be that class or a subclass, or the lookup's implicit cast fails.
   */
  @NonNull
  public final AppCompatTextView tvMessageTitle;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only reached from bind with every argument already found, so no field is ever null.
   */
  private FragmentWidgetAlarmBinding(@NonNull LinearLayout rootView, @NonNull Button bCancel,
      @NonNull Button bModify, @NonNull Button bRetry, @NonNull ImageView ivIcon,
      @NonNull ScrollView scrollView, @NonNull TextView tvDescription, @NonNull TextView tvMessage,
      @NonNull AppCompatTextView tvMessageTitle, @NonNull TextView tvTimer,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bCancel = bCancel;
    this.bModify = bModify;
    this.bRetry = bRetry;
    this.ivIcon = ivIcon;
    this.scrollView = scrollView;
    this.tvDescription = tvDescription;
    this.tvMessage = tvMessage;
    this.tvMessageTitle = tvMessageTitle;
    this.tvTimer = tvTimer;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWidgetAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWidgetAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so bind receives this layout's LinearLayout and not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_widget_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWidgetAlarmBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of the lookups only decides which ID the exception names when several views are
      // missing; here the buttons are checked first.
      id = R.id.bCancel;
      Button bCancel = ViewBindings.findChildViewById(rootView, id);
      if (bCancel == null) {
        break missingId;
      }

      id = R.id.bModify;
      Button bModify = ViewBindings.findChildViewById(rootView, id);
      if (bModify == null) {
        break missingId;
      }

      id = R.id.bRetry;
      Button bRetry = ViewBindings.findChildViewById(rootView, id);
      if (bRetry == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvMessageTitle;
      AppCompatTextView tvMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTitle == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the cast throws ClassCastException if the top
      // element is not a LinearLayout.
      return new FragmentWidgetAlarmBinding((LinearLayout) rootView, bCancel, bModify, bRetry,
          ivIcon, scrollView, tvDescription, tvMessage, tvMessageTitle, tvTimer, tvTitle);
    }
    // For example, if only tvTimer is missing, the nine lookups before it pass, and the message
    // names the tvTimer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
