/*
 * Wraps one inflated chat_bubble_sent layout, holding its ConstraintLayout root and direct
 * references to thirteen required descendant views. Both inflate overloads end in bind, and a
 * caller may also pass an already inflated view straight to bind. bind looks up every ID in a
 * fixed order and calls the private constructor only after all thirteen were found. If any lookup
 * fails, bind throws a NullPointerException naming the first missing ID, so no partly filled
 * instance can exist. The fields are final and assigned once, so the binding always points at the
 * views found when bind ran.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;

public final class ChatBubbleSentBinding implements ViewBinding {
  /**
   * Kept private and typed as ConstraintLayout because bind casts the view it receives to that
   * type. getRoot hands it out with the same narrow type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This field and every public field below are set only by the constructor, from a lookup in bind
   * that has already been null-checked. They are therefore never null on a constructed instance.
   */
  @NonNull
  public final ImageButton chatMessageCancel;

  @NonNull
  public final CheckBox chatMessageCheckbox;

  @NonNull
  public final LinearLayoutCompat chatMessageContent;

  @NonNull
  public final TextView chatMessageFile;

  @NonNull
  public final ImageView chatMessageImage;

  @NonNull
  public final ImageButton chatMessageResend;

  @NonNull
  public final LinearLayout chatMessageResendLayout;

  @NonNull
  public final ProgressBar chatMessageSending;

  @NonNull
  public final TextView chatMessageText;

  @NonNull
  public final TextView chatMessageTime;

  @NonNull
  public final ImageView sentMessageStatusIcon;

  @NonNull
  public final View threadIndicator;

  @NonNull
  public final VoiceMessageView voiceMessageView;

  /**
   * Private, so bind is the only way to build an instance, and every argument has passed its null
   * check before it is stored.
   */
  private ChatBubbleSentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton chatMessageCancel, @NonNull CheckBox chatMessageCheckbox,
      @NonNull LinearLayoutCompat chatMessageContent, @NonNull TextView chatMessageFile,
      @NonNull ImageView chatMessageImage, @NonNull ImageButton chatMessageResend,
      @NonNull LinearLayout chatMessageResendLayout, @NonNull ProgressBar chatMessageSending,
      @NonNull TextView chatMessageText, @NonNull TextView chatMessageTime,
      @NonNull ImageView sentMessageStatusIcon, @NonNull View threadIndicator,
      @NonNull VoiceMessageView voiceMessageView) {
    this.rootView = rootView;
    this.chatMessageCancel = chatMessageCancel;
    this.chatMessageCheckbox = chatMessageCheckbox;
    this.chatMessageContent = chatMessageContent;
    this.chatMessageFile = chatMessageFile;
    this.chatMessageImage = chatMessageImage;
    this.chatMessageResend = chatMessageResend;
    this.chatMessageResendLayout = chatMessageResendLayout;
    this.chatMessageSending = chatMessageSending;
    this.chatMessageText = chatMessageText;
    this.chatMessageTime = chatMessageTime;
    this.sentMessageStatusIcon = sentMessageStatusIcon;
    this.threadIndicator = threadIndicator;
    this.voiceMessageView = voiceMessageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatBubbleSentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatBubbleSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the inflater still builds LayoutParams that suit parent
    // but returns the inflated root itself, not the parent. bind needs that root to find the child
    // IDs.
    View root = inflater.inflate(R.layout.chat_bubble_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatBubbleSentBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // The IDs are checked in the order the fields are declared. If both chatMessageImage and
      // voiceMessageView are missing, only chatMessageImage is reported.
      id = R.id.chatMessageCancel;
      ImageButton chatMessageCancel = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageCancel == null) {
        break missingId;
      }

      id = R.id.chatMessageCheckbox;
      CheckBox chatMessageCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageCheckbox == null) {
        break missingId;
      }

      id = R.id.chatMessageContent;
      LinearLayoutCompat chatMessageContent = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageContent == null) {
        break missingId;
      }

      id = R.id.chatMessageFile;
      TextView chatMessageFile = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageFile == null) {
        break missingId;
      }

      id = R.id.chatMessageImage;
      ImageView chatMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageImage == null) {
        break missingId;
      }

      id = R.id.chatMessageResend;
      ImageButton chatMessageResend = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageResend == null) {
        break missingId;
      }

      id = R.id.chatMessageResendLayout;
      LinearLayout chatMessageResendLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageResendLayout == null) {
        break missingId;
      }

      id = R.id.chatMessageSending;
      ProgressBar chatMessageSending = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageSending == null) {
        break missingId;
      }

      id = R.id.chatMessageText;
      TextView chatMessageText = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageText == null) {
        break missingId;
      }

      id = R.id.chatMessageTime;
      TextView chatMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageTime == null) {
        break missingId;
      }

      id = R.id.sentMessageStatusIcon;
      ImageView sentMessageStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (sentMessageStatusIcon == null) {
        break missingId;
      }

      id = R.id.threadIndicator;
      View threadIndicator = ViewBindings.findChildViewById(rootView, id);
      if (threadIndicator == null) {
        break missingId;
      }

      id = R.id.voiceMessageView;
      VoiceMessageView voiceMessageView = ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageView == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view; the cast here is the last point at
      // which bind can fail.
      return new ChatBubbleSentBinding((ConstraintLayout) rootView, chatMessageCancel,
          chatMessageCheckbox, chatMessageContent, chatMessageFile, chatMessageImage,
          chatMessageResend, chatMessageResendLayout, chatMessageSending, chatMessageText,
          chatMessageTime, sentMessageStatusIcon, threadIndicator, voiceMessageView);
    }
    // getResourceName returns the full package:type/entry form. A missing chatMessageCancel
    // therefore yields a message ending in :id/chatMessageCancel.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it propagates out of either inflate overload unless a caller
    // catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
