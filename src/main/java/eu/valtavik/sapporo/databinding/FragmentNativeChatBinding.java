/*
 * Inflates or wraps the chat screen's layout and resolves 33 views: the root, which is also
 * exposed as chatRootLayout, plus 32 child views looked up by ID, each held in a final public
 * field. The usual path is inflate(inflater), then inflate(inflater, parent, attach), then
 * bind(root). Code that already has an inflated view tree can call bind directly. bind either
 * finds every required view and passes it to the private constructor, or throws naming the first
 * ID it could not find. The binding holds no state beyond these references.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.BetterMultiAutoCompeleteTextView;
import eu.valtavik.sapporo.ui.views.BetterScrollView;
import eu.valtavik.sapporo.ui.views.SwipeButton;

/**
 * An instance exists only once bind has found every required view, so a caller that holds one can
 * use any field without a null check.
 */
public final class FragmentNativeChatBinding implements ViewBinding {
  /**
   * The same object as chatRootLayout; bind passes the root view for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Field types must match the classes used in the layout: the lookup in bind is generic, so a
   * mismatch fails with a ClassCastException at its assignment rather than with the missing-view
   * exception.
   */
  @NonNull
  public final AppCompatImageView blinkingMicIcon;

  @NonNull
  public final ProgressBar chatBottomProgressBar;

  @NonNull
  public final ImageView chatCameraButton;

  @NonNull
  public final LinearLayout chatInputMainContainer;

  @NonNull
  public final LinearLayout chatLoadingMoreMessagesContainerInitial;

  @NonNull
  public final ImageView chatLogo;

  @NonNull
  public final ScrollView chatLogoScrollView;

  @NonNull
  public final LinearLayout chatMainContainer;

  /**
   * Not looked up by ID: bind fills it by casting the root view itself.
   */
  @NonNull
  public final RelativeLayout chatRootLayout;

  @NonNull
  public final BetterScrollView chatScrollView;

  @NonNull
  public final ImageView chatSendButton;

  @NonNull
  public final RelativeLayout chatSendLayout;

  @NonNull
  public final BetterMultiAutoCompeleteTextView chatTextInputBox;

  @NonNull
  public final LinearLayout chatTopicView;

  @NonNull
  public final ImageView chatTopicViewArrow;

  @NonNull
  public final Button chatTopicViewEditButton;

  @NonNull
  public final Button chatTopicViewRetryButton;

  @NonNull
  public final TextView chatTopicViewTextView;

  @NonNull
  public final TextView currentScrollDateLabel;

  @NonNull
  public final TextView expiredMessagesNotification;

  @NonNull
  public final LinearLayout llQuickReplyContainer;

  @NonNull
  public final LinearLayout loadingContainerBottom;

  @NonNull
  public final LinearLayout loadingContainerTop;

  @NonNull
  public final ProgressBar loadingOlderMessagesProgressBar;

  @NonNull
  public final LinearLayout newMessageNotification;

  @NonNull
  public final ProgressBar progressBarInitial;

  @NonNull
  public final AppCompatTextView recorderTimer;

  @NonNull
  public final SwipeButton swipeButton;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textViewInitialLoad;

  /**
   * Typed as plain View, so any view class in the layout satisfies this lookup.
   */
  @NonNull
  public final View topicBottom;

  @NonNull
  public final RelativeLayout voiceMessageInputLayout;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only after every
   * lookup has succeeded; the arguments are stored as given.
   */
  private FragmentNativeChatBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView blinkingMicIcon, @NonNull ProgressBar chatBottomProgressBar,
      @NonNull ImageView chatCameraButton, @NonNull LinearLayout chatInputMainContainer,
      @NonNull LinearLayout chatLoadingMoreMessagesContainerInitial,
      @NonNull ImageView chatLogo, @NonNull ScrollView chatLogoScrollView,
      @NonNull LinearLayout chatMainContainer, @NonNull RelativeLayout chatRootLayout,
      @NonNull BetterScrollView chatScrollView, @NonNull ImageView chatSendButton,
      @NonNull RelativeLayout chatSendLayout,
      @NonNull BetterMultiAutoCompeleteTextView chatTextInputBox,
      @NonNull LinearLayout chatTopicView, @NonNull ImageView chatTopicViewArrow,
      @NonNull Button chatTopicViewEditButton, @NonNull Button chatTopicViewRetryButton,
      @NonNull TextView chatTopicViewTextView, @NonNull TextView currentScrollDateLabel,
      @NonNull TextView expiredMessagesNotification,
      @NonNull LinearLayout llQuickReplyContainer, @NonNull LinearLayout loadingContainerBottom,
      @NonNull LinearLayout loadingContainerTop,
      @NonNull ProgressBar loadingOlderMessagesProgressBar,
      @NonNull LinearLayout newMessageNotification, @NonNull ProgressBar progressBarInitial,
      @NonNull AppCompatTextView recorderTimer, @NonNull SwipeButton swipeButton,
      @NonNull TextView textView3, @NonNull TextView textViewInitialLoad, @NonNull View topicBottom,
      @NonNull RelativeLayout voiceMessageInputLayout) {
    this.rootView = rootView;
    this.blinkingMicIcon = blinkingMicIcon;
    this.chatBottomProgressBar = chatBottomProgressBar;
    this.chatCameraButton = chatCameraButton;
    this.chatInputMainContainer = chatInputMainContainer;
    this.chatLoadingMoreMessagesContainerInitial = chatLoadingMoreMessagesContainerInitial;
    this.chatLogo = chatLogo;
    this.chatLogoScrollView = chatLogoScrollView;
    this.chatMainContainer = chatMainContainer;
    this.chatRootLayout = chatRootLayout;
    this.chatScrollView = chatScrollView;
    this.chatSendButton = chatSendButton;
    this.chatSendLayout = chatSendLayout;
    this.chatTextInputBox = chatTextInputBox;
    this.chatTopicView = chatTopicView;
    this.chatTopicViewArrow = chatTopicViewArrow;
    this.chatTopicViewEditButton = chatTopicViewEditButton;
    this.chatTopicViewRetryButton = chatTopicViewRetryButton;
    this.chatTopicViewTextView = chatTopicViewTextView;
    this.currentScrollDateLabel = currentScrollDateLabel;
    this.expiredMessagesNotification = expiredMessagesNotification;
    this.llQuickReplyContainer = llQuickReplyContainer;
    this.loadingContainerBottom = loadingContainerBottom;
    this.loadingContainerTop = loadingContainerTop;
    this.loadingOlderMessagesProgressBar = loadingOlderMessagesProgressBar;
    this.newMessageNotification = newMessageNotification;
    this.progressBarInitial = progressBarInitial;
    this.recorderTimer = recorderTimer;
    this.swipeButton = swipeButton;
    this.textView3 = textView3;
    this.textViewInitialLoad = textViewInitialLoad;
    this.topicBottom = topicBottom;
    this.voiceMessageInputLayout = voiceMessageInputLayout;
  }

  /**
   * Returns the view passed to bind, narrowed to RelativeLayout by the cast there.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build layout params from, so the root element's
   * layout_ attributes are not applied; callers that need them should use the three-argument form.
   */
  @NonNull
  public static FragmentNativeChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNativeChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that its layout params are applied to the root, but attachment is
    // always false here, because inflating with attach set to true would return the parent rather
    // than the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.fragment_native_chat, parent, false);
    // If attachToParent is true, parent must not be null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Wraps an already-inflated tree without inflating anything. It throws ClassCastException if
   * rootView is not a RelativeLayout, and NullPointerException naming the missing resource if any
   * required child is absent.
   */
  @NonNull
  public static FragmentNativeChatBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when a lookup fails and breaks out, id still holds the ID
    // that was not found, and the code after the block uses it for the message.
    int id;
    // Leaves the block with the id of the first required view that is missing.
    missingId: {
      // Lookups run in constructor-argument order, and the first failure ends the block. For
      // example, if both chatSendButton and swipeButton are missing, only chatSendButton is
      // reported, because it is checked first.
      id = R.id.blinkingMicIcon;
      // findChildViewById searches the descendants of rootView, not rootView itself, which is why
      // the root is handled by a cast further down instead.
      AppCompatImageView blinkingMicIcon = ViewBindings.findChildViewById(rootView, id);
      if (blinkingMicIcon == null) {
        break missingId;
      }

      id = R.id.chatBottomProgressBar;
      ProgressBar chatBottomProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (chatBottomProgressBar == null) {
        break missingId;
      }

      id = R.id.chatCameraButton;
      ImageView chatCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (chatCameraButton == null) {
        break missingId;
      }

      id = R.id.chatInputMainContainer;
      LinearLayout chatInputMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatInputMainContainer == null) {
        break missingId;
      }

      id = R.id.chatLoadingMoreMessagesContainerInitial;
      LinearLayout chatLoadingMoreMessagesContainerInitial = ViewBindings.findChildViewById(rootView, id);
      if (chatLoadingMoreMessagesContainerInitial == null) {
        break missingId;
      }

      // The resource ID is chat_logo while the field is chatLogo; renaming the ID in the layout
      // must be matched here.
      id = R.id.chat_logo;
      ImageView chatLogo = ViewBindings.findChildViewById(rootView, id);
      if (chatLogo == null) {
        break missingId;
      }

      id = R.id.chatLogoScrollView;
      ScrollView chatLogoScrollView = ViewBindings.findChildViewById(rootView, id);
      if (chatLogoScrollView == null) {
        break missingId;
      }

      id = R.id.chatMainContainer;
      LinearLayout chatMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatMainContainer == null) {
        break missingId;
      }

      // No lookup and no id update here: the root is cast directly, so a root of another class
      // throws ClassCastException rather than reaching the missing-view path.
      RelativeLayout chatRootLayout = (RelativeLayout) rootView;

      id = R.id.chatScrollView;
      BetterScrollView chatScrollView = ViewBindings.findChildViewById(rootView, id);
      if (chatScrollView == null) {
        break missingId;
      }

      id = R.id.chatSendButton;
      ImageView chatSendButton = ViewBindings.findChildViewById(rootView, id);
      if (chatSendButton == null) {
        break missingId;
      }

      id = R.id.chatSendLayout;
      RelativeLayout chatSendLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatSendLayout == null) {
        break missingId;
      }

      id = R.id.chatTextInputBox;
      BetterMultiAutoCompeleteTextView chatTextInputBox = ViewBindings.findChildViewById(rootView, id);
      if (chatTextInputBox == null) {
        break missingId;
      }

      id = R.id.chatTopicView;
      LinearLayout chatTopicView = ViewBindings.findChildViewById(rootView, id);
      if (chatTopicView == null) {
        break missingId;
      }

      // This ID and the three that follow use an underscore, unlike the camelCase fields they
      // fill.
      id = R.id.chatTopicView_arrow;
      ImageView chatTopicViewArrow = ViewBindings.findChildViewById(rootView, id);
      if (chatTopicViewArrow == null) {
        break missingId;
      }

      id = R.id.chatTopicView_editButton;
      Button chatTopicViewEditButton = ViewBindings.findChildViewById(rootView, id);
      if (chatTopicViewEditButton == null) {
        break missingId;
      }

      id = R.id.chatTopicView_retryButton;
      Button chatTopicViewRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (chatTopicViewRetryButton == null) {
        break missingId;
      }

      id = R.id.chatTopicView_textView;
      TextView chatTopicViewTextView = ViewBindings.findChildViewById(rootView, id);
      if (chatTopicViewTextView == null) {
        break missingId;
      }

      id = R.id.currentScrollDateLabel;
      TextView currentScrollDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (currentScrollDateLabel == null) {
        break missingId;
      }

      id = R.id.expiredMessagesNotification;
      TextView expiredMessagesNotification = ViewBindings.findChildViewById(rootView, id);
      if (expiredMessagesNotification == null) {
        break missingId;
      }

      id = R.id.llQuickReplyContainer;
      LinearLayout llQuickReplyContainer = ViewBindings.findChildViewById(rootView, id);
      if (llQuickReplyContainer == null) {
        break missingId;
      }

      id = R.id.loadingContainerBottom;
      LinearLayout loadingContainerBottom = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainerBottom == null) {
        break missingId;
      }

      id = R.id.loadingContainerTop;
      LinearLayout loadingContainerTop = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainerTop == null) {
        break missingId;
      }

      id = R.id.loadingOlderMessagesProgressBar;
      ProgressBar loadingOlderMessagesProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingOlderMessagesProgressBar == null) {
        break missingId;
      }

      id = R.id.newMessageNotification;
      LinearLayout newMessageNotification = ViewBindings.findChildViewById(rootView, id);
      if (newMessageNotification == null) {
        break missingId;
      }

      id = R.id.progressBarInitial;
      ProgressBar progressBarInitial = ViewBindings.findChildViewById(rootView, id);
      if (progressBarInitial == null) {
        break missingId;
      }

      id = R.id.recorderTimer;
      AppCompatTextView recorderTimer = ViewBindings.findChildViewById(rootView, id);
      if (recorderTimer == null) {
        break missingId;
      }

      id = R.id.swipeButton;
      SwipeButton swipeButton = ViewBindings.findChildViewById(rootView, id);
      if (swipeButton == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textViewInitialLoad;
      TextView textViewInitialLoad = ViewBindings.findChildViewById(rootView, id);
      if (textViewInitialLoad == null) {
        break missingId;
      }

      id = R.id.topicBottom;
      // A View-typed lookup cannot fail on class, only on absence.
      View topicBottom = ViewBindings.findChildViewById(rootView, id);
      if (topicBottom == null) {
        break missingId;
      }

      id = R.id.voiceMessageInputLayout;
      RelativeLayout voiceMessageInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageInputLayout == null) {
        break missingId;
      }

      // Reached only when all 32 lookups returned non-null. The root is cast again for the
      // rootView argument, so getRoot() and chatRootLayout return the same object.
      return new FragmentNativeChatBinding((RelativeLayout) rootView, blinkingMicIcon,
          chatBottomProgressBar, chatCameraButton, chatInputMainContainer,
          chatLoadingMoreMessagesContainerInitial, chatLogo, chatLogoScrollView, chatMainContainer,
          chatRootLayout, chatScrollView, chatSendButton, chatSendLayout, chatTextInputBox,
          chatTopicView, chatTopicViewArrow, chatTopicViewEditButton, chatTopicViewRetryButton,
          chatTopicViewTextView, currentScrollDateLabel, expiredMessagesNotification,
          llQuickReplyContainer, loadingContainerBottom, loadingContainerTop,
          loadingOlderMessagesProgressBar, newMessageNotification, progressBarInitial,
          recorderTimer, swipeButton, textView3, textViewInitialLoad, topicBottom,
          voiceMessageInputLayout);
    }
    // Reached only through a break. getResourceName gives the full package:type/entry form, for
    // example "eu.valtavik.sapporo:id/chatScrollView" if that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching other exception types for layout
    // problems will not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
