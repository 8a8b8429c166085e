/*
 * Binds the chat_list_item layout: a RelativeLayout root plus twelve required descendant views,
 * each held in a final public field. Inflation by either overload funnels into bind, which
 * resolves each ID in declaration order and builds the object only after all twelve lookups
 * succeed. The first failed lookup aborts with a NullPointerException that carries that ID's
 * resource name. Because the constructor is private, an existing instance guarantees that every
 * reference was found when bind ran.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ChatListItemBinding implements ViewBinding {
  /**
   * Stored privately with the concrete RelativeLayout type that bind casts to, and returned as
   * that type by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * All public fields are written once, by the constructor, with views that bind has already
   * checked for null.
   */
  @NonNull
  public final CheckBox cbDelete;

  @NonNull
  public final ImageView chatListItemAvatar;

  @NonNull
  public final ImageView chatListItemExctaIcon;

  @NonNull
  public final TextView chatListItemLastLine;

  @NonNull
  public final ImageView chatListItemMuted;

  @NonNull
  public final TextView chatListItemTimeLabel;

  @NonNull
  public final TextView chatListItemTitle;

  @NonNull
  public final LinearLayout iconsContainer;

  @NonNull
  public final ImageView ivAutoLoadAttachments;

  @NonNull
  public final ImageView ivChatIndicator;

  @NonNull
  public final AppCompatTextView tvChatIndicator;

  /**
   * Filled from the lookup of R.id.view.
   */
  @NonNull
  public final View view;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument reaching it is null.
   */
  private ChatListItemBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox cbDelete,
      @NonNull ImageView chatListItemAvatar, @NonNull ImageView chatListItemExctaIcon,
      @NonNull TextView chatListItemLastLine, @NonNull ImageView chatListItemMuted,
      @NonNull TextView chatListItemTimeLabel, @NonNull TextView chatListItemTitle,
      @NonNull LinearLayout iconsContainer, @NonNull ImageView ivAutoLoadAttachments,
      @NonNull ImageView ivChatIndicator, @NonNull AppCompatTextView tvChatIndicator,
      @NonNull View view) {
    this.rootView = rootView;
    this.cbDelete = cbDelete;
    this.chatListItemAvatar = chatListItemAvatar;
    this.chatListItemExctaIcon = chatListItemExctaIcon;
    this.chatListItemLastLine = chatListItemLastLine;
    this.chatListItemMuted = chatListItemMuted;
    this.chatListItemTimeLabel = chatListItemTimeLabel;
    this.chatListItemTitle = chatListItemTitle;
    this.iconsContainer = iconsContainer;
    this.ivAutoLoadAttachments = ivAutoLoadAttachments;
    this.ivChatIndicator = ivChatIndicator;
    this.tvChatIndicator = tvChatIndicator;
    this.view = view;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root's layout_* attributes are not turned into
    // LayoutParams until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false yields LayoutParams fitted to parent and returns
    // the item root rather than the parent. bind depends on receiving that root.
    View root = inflater.inflate(R.layout.chat_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatListItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.cbDelete;
      CheckBox cbDelete = ViewBindings.findChildViewById(rootView, id);
      if (cbDelete == null) {
        break missingId;
      }

      id = R.id.chatListItemAvatar;
      ImageView chatListItemAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemAvatar == null) {
        break missingId;
      }

      id = R.id.chatListItemExctaIcon;
      ImageView chatListItemExctaIcon = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemExctaIcon == null) {
        break missingId;
      }

      id = R.id.chatListItemLastLine;
      TextView chatListItemLastLine = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemLastLine == null) {
        break missingId;
      }

      id = R.id.chatListItemMuted;
      ImageView chatListItemMuted = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemMuted == null) {
        break missingId;
      }

      id = R.id.chatListItemTimeLabel;
      TextView chatListItemTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemTimeLabel == null) {
        break missingId;
      }

      id = R.id.chatListItemTitle;
      TextView chatListItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatListItemTitle == null) {
        break missingId;
      }

      id = R.id.iconsContainer;
      LinearLayout iconsContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconsContainer == null) {
        break missingId;
      }

      id = R.id.ivAutoLoadAttachments;
      ImageView ivAutoLoadAttachments = ViewBindings.findChildViewById(rootView, id);
      if (ivAutoLoadAttachments == null) {
        break missingId;
      }

      id = R.id.ivChatIndicator;
      ImageView ivChatIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivChatIndicator == null) {
        break missingId;
      }

      id = R.id.tvChatIndicator;
      // findChildViewById is generic, so the cast to AppCompatTextView happens at this assignment.
      // A view with this ID that is not an AppCompatTextView throws ClassCastException here
      // instead of being reported as missing.
      AppCompatTextView tvChatIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvChatIndicator == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Runs only when none of the twelve lookups broke out of the block.
      return new ChatListItemBinding((RelativeLayout) rootView, cbDelete, chatListItemAvatar,
          chatListItemExctaIcon, chatListItemLastLine, chatListItemMuted, chatListItemTimeLabel,
          chatListItemTitle, iconsContainer, ivAutoLoadAttachments, ivChatIndicator, tvChatIndicator,
          view);
    }
    // The message names only the first missing ID in lookup order. For example, if cbDelete is
    // absent, it ends in :id/cbDelete even when other views are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
