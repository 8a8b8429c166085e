/*
 * Binds the contact_list_item layout, a RelativeLayout root with thirteen required descendant
 * views kept in final public fields. Each inflate overload passes the new root to bind. bind
 * resolves the IDs one by one in declaration order and stops at the first absent one with a
 * NullPointerException carrying its resource name. Only when all thirteen are found does it call
 * the private constructor, so every field of an instance is non-null.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ContactListItemBinding implements ViewBinding {
  /**
   * Private and narrowed to RelativeLayout to match the cast in bind; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is assigned once, by the constructor, from a lookup that bind has already
   * null-checked.
   */
  @NonNull
  public final CheckBox cbDeleteUser;

  /**
   * Looked up under company_name. Error messages use that underscored resource name, not the field
   * name.
   */
  @NonNull
  public final TextView companyName;

  @NonNull
  public final ImageView contactListItemAvailabilityIcon;

  @NonNull
  public final ImageView contactListItemAvatar;

  @NonNull
  public final TextView contactListItemName;

  @NonNull
  public final TextView contactListItenSkills;

  @NonNull
  public final ImageView mobileStatus;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final LinearLayout textAndStatus;

  /**
   * Filled from the lookup of R.id.view.
   */
  @NonNull
  public final View view;

  @NonNull
  public final ImageView webStatus;

  /**
   * Only bind invokes this, and only after all thirteen lookups succeeded.
   */
  private ContactListItemBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox cbDeleteUser,
      @NonNull TextView companyName, @NonNull ImageView contactListItemAvailabilityIcon,
      @NonNull ImageView contactListItemAvatar, @NonNull TextView contactListItemName,
      @NonNull TextView contactListItenSkills, @NonNull ImageView mobileStatus,
      @NonNull LinearLayout statusContainer, @NonNull ImageView statusIcon,
      @NonNull TextView statusText, @NonNull LinearLayout textAndStatus, @NonNull View view,
      @NonNull ImageView webStatus) {
    this.rootView = rootView;
    this.cbDeleteUser = cbDeleteUser;
    this.companyName = companyName;
    this.contactListItemAvailabilityIcon = contactListItemAvailabilityIcon;
    this.contactListItemAvatar = contactListItemAvatar;
    this.contactListItemName = contactListItemName;
    this.contactListItenSkills = contactListItenSkills;
    this.mobileStatus = mobileStatus;
    this.statusContainer = statusContainer;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.textAndStatus = textAndStatus;
    this.view = view;
    this.webStatus = webStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root's layout_* attributes produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the item root, which bind requires, rather than
    // parent; parent is still used to build LayoutParams.
    View root = inflater.inflate(R.layout.contact_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactListItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.cbDeleteUser;
      CheckBox cbDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (cbDeleteUser == null) {
        break missingId;
      }

      id = R.id.company_name;
      TextView companyName = ViewBindings.findChildViewById(rootView, id);
      if (companyName == null) {
        break missingId;
      }

      id = R.id.contactListItemAvailabilityIcon;
      ImageView contactListItemAvailabilityIcon = ViewBindings.findChildViewById(rootView, id);
      if (contactListItemAvailabilityIcon == null) {
        break missingId;
      }

      id = R.id.contactListItemAvatar;
      ImageView contactListItemAvatar = ViewBindings.findChildViewById(rootView, id);
      if (contactListItemAvatar == null) {
        break missingId;
      }

      id = R.id.contactListItemName;
      TextView contactListItemName = ViewBindings.findChildViewById(rootView, id);
      if (contactListItemName == null) {
        break missingId;
      }

      id = R.id.contactListItenSkills;
      TextView contactListItenSkills = ViewBindings.findChildViewById(rootView, id);
      if (contactListItenSkills == null) {
        break missingId;
      }

      id = R.id.mobileStatus;
      ImageView mobileStatus = ViewBindings.findChildViewById(rootView, id);
      if (mobileStatus == null) {
        break missingId;
      }

      // status_container, status_icon and status_text use underscored IDs, while their fields are
      // camel-cased.
      id = R.id.status_container;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.textAndStatus;
      LinearLayout textAndStatus = ViewBindings.findChildViewById(rootView, id);
      if (textAndStatus == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.webStatus;
      ImageView webStatus = ViewBindings.findChildViewById(rootView, id);
      if (webStatus == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned views.
      return new ContactListItemBinding((RelativeLayout) rootView, cbDeleteUser, companyName,
          contactListItemAvailabilityIcon, contactListItemAvatar, contactListItemName,
          contactListItenSkills, mobileStatus, statusContainer, statusIcon, statusText, textAndStatus,
          view, webStatus);
    }
    // The message names the first absent ID in lookup order. If both mobileStatus and webStatus
    // are missing, it ends in :id/mobileStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
