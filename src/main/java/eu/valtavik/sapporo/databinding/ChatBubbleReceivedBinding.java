/*
 * Binds the received chat bubble layout: a ConstraintLayout root with eleven required children.
 * These cover the message background and container, a selection checkbox, file, image, text,
 * sender and time views, a sending progress bar, a thread indicator and a VoiceMessageView. The
 * inflate overloads inflate chat_bubble_received and hand its root to bind. bind looks up each
 * child by id in a fixed order and constructs the binding only if all eleven are present.
 * Otherwise it throws a NullPointerException carrying the resource name of the first id that
 * failed.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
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

public final class ChatBubbleReceivedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat chatMessageBackground;

  @NonNull
  public final CheckBox chatMessageCheckbox;

  @NonNull
  public final LinearLayoutCompat chatMessageContainer;

  @NonNull
  public final TextView chatMessageFile;

  @NonNull
  public final ImageView chatMessageImage;

  @NonNull
  public final TextView chatMessageSender;

  @NonNull
  public final ProgressBar chatMessageSending;

  @NonNull
  public final TextView chatMessageText;

  @NonNull
  public final TextView chatMessageTime;

  /**
   * Typed as plain View, so any widget class under the threadIndicator id is accepted.
   */
  @NonNull
  public final View threadIndicator;

  @NonNull
  public final VoiceMessageView voiceMessageView;

  private ChatBubbleReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat chatMessageBackground, @NonNull CheckBox chatMessageCheckbox,
      @NonNull LinearLayoutCompat chatMessageContainer, @NonNull TextView chatMessageFile,
      @NonNull ImageView chatMessageImage, @NonNull TextView chatMessageSender,
      @NonNull ProgressBar chatMessageSending, @NonNull TextView chatMessageText,
      @NonNull TextView chatMessageTime, @NonNull View threadIndicator,
      @NonNull VoiceMessageView voiceMessageView) {
    this.rootView = rootView;
    this.chatMessageBackground = chatMessageBackground;
    this.chatMessageCheckbox = chatMessageCheckbox;
    this.chatMessageContainer = chatMessageContainer;
    this.chatMessageFile = chatMessageFile;
    this.chatMessageImage = chatMessageImage;
    this.chatMessageSender = chatMessageSender;
    this.chatMessageSending = chatMessageSending;
    this.chatMessageText = chatMessageText;
    this.chatMessageTime = chatMessageTime;
    this.threadIndicator = threadIndicator;
    this.voiceMessageView = voiceMessageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatBubbleReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's own layout attributes are not turned into layout params, and
    // the caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatBubbleReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so root is the bubble's ConstraintLayout rather
    // than parent, which bind requires; the parent still supplies layout params. With
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.chat_bubble_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatBubbleReceivedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.chatMessageBackground;
      // findChildViewById looks among the descendants of rootView and returns null when the id is
      // absent. The generic result is cast on assignment, so a view of the wrong class throws
      // ClassCastException instead of taking the missing-view path.
      LinearLayoutCompat chatMessageBackground = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageBackground == null) {
        break missingId;
      }

      id = R.id.chatMessageCheckbox;
      CheckBox chatMessageCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageCheckbox == null) {
        break missingId;
      }

      id = R.id.chatMessageContainer;
      LinearLayoutCompat chatMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageContainer == null) {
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

      id = R.id.chatMessageSender;
      TextView chatMessageSender = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageSender == null) {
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

      id = R.id.threadIndicator;
      // Because threadIndicator is declared as View, this assignment cannot fail on type; only a
      // missing id breaks out.
      View threadIndicator = ViewBindings.findChildViewById(rootView, id);
      if (threadIndicator == null) {
        break missingId;
      }

      id = R.id.voiceMessageView;
      VoiceMessageView voiceMessageView = ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageView == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null. The root is cast here, so a root
      // that is not a ConstraintLayout throws ClassCastException only after all the children were
      // found.
      return new ChatBubbleReceivedBinding((ConstraintLayout) rootView, chatMessageBackground,
          chatMessageCheckbox, chatMessageContainer, chatMessageFile, chatMessageImage,
          chatMessageSender, chatMessageSending, chatMessageText, chatMessageTime, threadIndicator,
          voiceMessageView);
    }
    // Example message: "Missing required view with ID: eu.valtavik.sapporo:id/voiceMessageView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
