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

/**
 * Binding for item_user_status. bind builds it only when currentStatus, icon and title are all
 * present, so these fields are never null.
 */
public final class ItemUserStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currentStatus;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private ItemUserStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView currentStatus, @NonNull ImageView icon, @NonNull TextView title) {
    this.rootView = rootView;
    this.currentStatus = currentStatus;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates item user status binding.
   *
   * @param inflater the inflater
   * @return the item user status binding
   */
  @NonNull
  public static ItemUserStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates item user status binding.
   *
   * @param inflater the inflater
   * @param parent the parent
   * @param attachToParent attach to parent
   * @return the item user status binding
   */
  @NonNull
  public static ItemUserStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root, not the parent. The parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.item_user_status, parent, false);
    // A null parent with attachToParent set to true throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds item user status binding.
   *
   * @param rootView the root view
   * @return the item user status binding
   */
  @NonNull
  public static ItemUserStatusBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by ID.
    int id;
    missingId: {
      id = R.id.current_status;
      TextView currentStatus = ViewBindings.findChildViewById(rootView, id);
      if (currentStatus == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException, but only after all three
      // children are found.
      return new ItemUserStatusBinding((LinearLayout) rootView, currentStatus, icon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
