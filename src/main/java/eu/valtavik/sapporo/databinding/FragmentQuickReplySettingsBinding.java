/*
 * Inflates or wraps the quick-reply settings layout, whose root LinearLayout is exposed both as
 * the root and as container, together with a ListView found under the platform list ID. inflate
 * leads to bind, which either builds the binding or throws naming the missing ID.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentQuickReplySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  /**
   * Looked up under android.R.id.list, the platform's ID, not one from the app's own resources.
   */
  @NonNull
  public final ListView list;

  private FragmentQuickReplySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull ListView list) {
    this.rootView = rootView;
    this.container = container;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuickReplySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuickReplySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately so that the inflated root, not the parent, reaches bind;
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_quick_reply_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuickReplySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Leaves the block with the id of the required view that is missing.
    missingId: {
      // Cast rather than looked up, so container and getRoot() return the same object, and a
      // non-LinearLayout root throws ClassCastException.
      LinearLayout container = (LinearLayout) rootView;

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new FragmentQuickReplySettingsBinding((LinearLayout) rootView, container, list);
    }
    // Only the list lookup can break here, so the message always names the platform list ID, in
    // the form android:id/list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
