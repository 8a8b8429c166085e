/*
 * Holds direct references to the views of the list_item_message layout, so callers can fill in a
 * message row without looking up ids again. Both inflate overloads turn the layout into a view
 * tree and pass its root to bind, which also accepts a root inflated elsewhere. bind resolves all
 * 37 child views by id in a fixed order and calls the private constructor only when every lookup
 * succeeded. A returned instance therefore always has every field set, and getRoot returns the
 * LinearLayout that bind cast the root to.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

/**
 * Instances come only from bind, because the constructor is private; ViewBinding itself asks only
 * for getRoot.
 */
public final class ListItemMessageBinding implements ViewBinding {
  /**
   * Typed LinearLayout because bind casts the root to that class, so binding a tree whose root is
   * another view class throws ClassCastException rather than the missing-view exception.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and non-null: bind passes the constructor only references it has
   * checked against null, so callers can use them without null checks for the life of the
   * instance.
   */
  @NonNull
  public final ImageView areaMessageLocationIcon;

  @NonNull
  public final AppCompatTextView areaMessageLocationText;

  @NonNull
  public final ImageView attachmentsAutoDownloadIcon;

  @NonNull
  public final ImageView attachmentsIcon;

  @NonNull
  public final AppCompatTextView chatCounter;

  @NonNull
  public final FrameLayout chatCounterContainer;

  @NonNull
  public final ImageView chatIcon;

  @NonNull
  public final AppCompatTextView continuationMessagesCounter;

  /**
   * A field's declared type must be the class of the view in the layout or a superclass of it,
   * because the lookup result is cast at the assignment in bind and a mismatch throws
   * ClassCastException there.
   */
  @NonNull
  public final AppCompatCheckBox deleteMessageCheckBox;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final AppCompatTextView messageDatetime;

  @NonNull
  public final AppCompatTextView messageDescription;

  @NonNull
  public final AppCompatTextView messageResponseCounter;

  @NonNull
  public final AppCompatTextView messageSenderCompany;

  @NonNull
  public final AppCompatTextView messageSenderName;

  @NonNull
  public final AppCompatTextView messageTitle;

  @NonNull
  public final AppCompatTextView noResponseCounter;

  @NonNull
  public final ImageView nokIcon;

  @NonNull
  public final RelativeLayout nokResponseContainer;

  @NonNull
  public final AppCompatTextView nokResponseCounter;

  /**
   * Declared as plain TextView while most text fields here are AppCompatTextView, so any TextView
   * subclass in the layout satisfies the cast in bind.
   */
  @NonNull
  public final TextView nokText;

  @NonNull
  public final AppCompatTextView notSentCounter;

  @NonNull
  public final ImageView okIcon;

  @NonNull
  public final RelativeLayout okResponseContainer;

  @NonNull
  public final AppCompatTextView okResponseCounter;

  @NonNull
  public final TextView okText;

  @NonNull
  public final AppCompatTextView priorityText;

  @NonNull
  public final AppCompatTextView reportDeadline;

  @NonNull
  public final AppCompatTextView reportDeadlineLabel;

  /**
   * This is android.widget.GridLayout, not the androidx one, so the view in the layout must be
   * that class or a subclass of it.
   */
  @NonNull
  public final GridLayout reportDetailsGrid;

  @NonNull
  public final ImageView reportIcon;

  @NonNull
  public final AppCompatTextView reportStatusLabel;

  @NonNull
  public final AppCompatTextView reportStatusText;

  @NonNull
  public final AppCompatTextView targetAddress;

  @NonNull
  public final ImageView targetIcon;

  @NonNull
  public final AppCompatTextView targetName;

  @NonNull
  public final ImageView videoCallIcon;

  /**
   * Takes the root and then the 37 views in the same alphabetical order that bind passes them.
   * Many parameters share a type, so swapping two of the same type still compiles but wires the
   * wrong view to a field.
   */
  private ListItemMessageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView areaMessageLocationIcon, @NonNull AppCompatTextView areaMessageLocationText,
      @NonNull ImageView attachmentsAutoDownloadIcon, @NonNull ImageView attachmentsIcon,
      @NonNull AppCompatTextView chatCounter, @NonNull FrameLayout chatCounterContainer,
      @NonNull ImageView chatIcon, @NonNull AppCompatTextView continuationMessagesCounter,
      @NonNull AppCompatCheckBox deleteMessageCheckBox, @NonNull ImageView ivIcon,
      @NonNull AppCompatTextView messageDatetime, @NonNull AppCompatTextView messageDescription,
      @NonNull AppCompatTextView messageResponseCounter,
      @NonNull AppCompatTextView messageSenderCompany,
      @NonNull AppCompatTextView messageSenderName, @NonNull AppCompatTextView messageTitle,
      @NonNull AppCompatTextView noResponseCounter, @NonNull ImageView nokIcon,
      @NonNull RelativeLayout nokResponseContainer, @NonNull AppCompatTextView nokResponseCounter,
      @NonNull TextView nokText, @NonNull AppCompatTextView notSentCounter,
      @NonNull ImageView okIcon, @NonNull RelativeLayout okResponseContainer,
      @NonNull AppCompatTextView okResponseCounter, @NonNull TextView okText,
      @NonNull AppCompatTextView priorityText, @NonNull AppCompatTextView reportDeadline,
      @NonNull AppCompatTextView reportDeadlineLabel, @NonNull GridLayout reportDetailsGrid,
      @NonNull ImageView reportIcon, @NonNull AppCompatTextView reportStatusLabel,
      @NonNull AppCompatTextView reportStatusText, @NonNull AppCompatTextView targetAddress,
      @NonNull ImageView targetIcon, @NonNull AppCompatTextView targetName,
      @NonNull ImageView videoCallIcon) {
    // Only assignments happen here; no view is configured, so building a binding leaves the tree
    // unchanged.
    this.rootView = rootView;
    this.areaMessageLocationIcon = areaMessageLocationIcon;
    this.areaMessageLocationText = areaMessageLocationText;
    this.attachmentsAutoDownloadIcon = attachmentsAutoDownloadIcon;
    this.attachmentsIcon = attachmentsIcon;
    this.chatCounter = chatCounter;
    this.chatCounterContainer = chatCounterContainer;
    this.chatIcon = chatIcon;
    this.continuationMessagesCounter = continuationMessagesCounter;
    this.deleteMessageCheckBox = deleteMessageCheckBox;
    this.ivIcon = ivIcon;
    this.messageDatetime = messageDatetime;
    this.messageDescription = messageDescription;
    this.messageResponseCounter = messageResponseCounter;
    this.messageSenderCompany = messageSenderCompany;
    this.messageSenderName = messageSenderName;
    this.messageTitle = messageTitle;
    this.noResponseCounter = noResponseCounter;
    this.nokIcon = nokIcon;
    this.nokResponseContainer = nokResponseContainer;
    this.nokResponseCounter = nokResponseCounter;
    this.nokText = nokText;
    this.notSentCounter = notSentCounter;
    this.okIcon = okIcon;
    this.okResponseContainer = okResponseContainer;
    this.okResponseCounter = okResponseCounter;
    this.okText = okText;
    this.priorityText = priorityText;
    this.reportDeadline = reportDeadline;
    this.reportDeadlineLabel = reportDeadlineLabel;
    this.reportDetailsGrid = reportDetailsGrid;
    this.reportIcon = reportIcon;
    this.reportStatusLabel = reportStatusLabel;
    this.reportStatusText = reportStatusText;
    this.targetAddress = targetAddress;
    this.targetIcon = targetIcon;
    this.targetName = targetName;
    this.videoCallIcon = videoCallIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This is the same object bind received, now typed as LinearLayout.
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from, so the root's
   * layout_* attributes are ignored and the returned view is detached.
   */
  @NonNull
  public static ListItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the root's layout_* attributes be turned into layout params for that
   * container even when the root is not attached.
   */
  @NonNull
  public static ListItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root. With true it
    // would return parent, and bind would then cast and search the wrong view.
    View root = inflater.inflate(R.layout.list_item_message, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree, inflated or not, and either returns a binding with all fields found or
   * throws.
   */
  @NonNull
  public static ListItemMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // A break leaves the block with id still holding the failing lookup's id, and control goes to
    // the code after the block. Reaching the return inside means all 37 lookups succeeded.
    missingId: {
      id = R.id.area_message_location_icon;
      // findChildViewById searches the views below rootView. Its generic result is cast to
      // ImageView at this assignment.
      ImageView areaMessageLocationIcon = ViewBindings.findChildViewById(rootView, id);
      if (areaMessageLocationIcon == null) {
        break missingId;
      }

      id = R.id.area_message_location_text;
      AppCompatTextView areaMessageLocationText = ViewBindings.findChildViewById(rootView, id);
      if (areaMessageLocationText == null) {
        break missingId;
      }

      id = R.id.attachments_auto_download_icon;
      ImageView attachmentsAutoDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsAutoDownloadIcon == null) {
        break missingId;
      }

      id = R.id.attachments_icon;
      ImageView attachmentsIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsIcon == null) {
        break missingId;
      }

      // The order of lookups decides which absent view is reported. For example, if both
      // chat_counter and ok_icon are absent, the break at chat_counter (the fifth lookup) names it
      // and ok_icon is never checked.
      id = R.id.chat_counter;
      AppCompatTextView chatCounter = ViewBindings.findChildViewById(rootView, id);
      if (chatCounter == null) {
        break missingId;
      }

      id = R.id.chat_counter_container;
      FrameLayout chatCounterContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatCounterContainer == null) {
        break missingId;
      }

      id = R.id.chat_icon;
      ImageView chatIcon = ViewBindings.findChildViewById(rootView, id);
      if (chatIcon == null) {
        break missingId;
      }

      id = R.id.continuation_messages_counter;
      AppCompatTextView continuationMessagesCounter = ViewBindings.findChildViewById(rootView, id);
      if (continuationMessagesCounter == null) {
        break missingId;
      }

      id = R.id.delete_message_check_box;
      AppCompatCheckBox deleteMessageCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (deleteMessageCheckBox == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.message_datetime;
      AppCompatTextView messageDatetime = ViewBindings.findChildViewById(rootView, id);
      if (messageDatetime == null) {
        break missingId;
      }

      id = R.id.message_description;
      AppCompatTextView messageDescription = ViewBindings.findChildViewById(rootView, id);
      if (messageDescription == null) {
        break missingId;
      }

      id = R.id.message_response_counter;
      AppCompatTextView messageResponseCounter = ViewBindings.findChildViewById(rootView, id);
      if (messageResponseCounter == null) {
        break missingId;
      }

      id = R.id.message_sender_company;
      AppCompatTextView messageSenderCompany = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderCompany == null) {
        break missingId;
      }

      id = R.id.message_sender_name;
      AppCompatTextView messageSenderName = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderName == null) {
        break missingId;
      }

      id = R.id.message_title;
      AppCompatTextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      id = R.id.no_response_counter;
      AppCompatTextView noResponseCounter = ViewBindings.findChildViewById(rootView, id);
      if (noResponseCounter == null) {
        break missingId;
      }

      id = R.id.nok_icon;
      ImageView nokIcon = ViewBindings.findChildViewById(rootView, id);
      if (nokIcon == null) {
        break missingId;
      }

      // Each lookup is independent of the others: finding a container does not imply that the
      // views inside it are found, so each one is checked separately.
      id = R.id.nok_response_container;
      RelativeLayout nokResponseContainer = ViewBindings.findChildViewById(rootView, id);
      if (nokResponseContainer == null) {
        break missingId;
      }

      id = R.id.nok_response_counter;
      AppCompatTextView nokResponseCounter = ViewBindings.findChildViewById(rootView, id);
      if (nokResponseCounter == null) {
        break missingId;
      }

      id = R.id.nok_text;
      TextView nokText = ViewBindings.findChildViewById(rootView, id);
      if (nokText == null) {
        break missingId;
      }

      id = R.id.not_sent_counter;
      AppCompatTextView notSentCounter = ViewBindings.findChildViewById(rootView, id);
      if (notSentCounter == null) {
        break missingId;
      }

      id = R.id.ok_icon;
      ImageView okIcon = ViewBindings.findChildViewById(rootView, id);
      if (okIcon == null) {
        break missingId;
      }

      id = R.id.ok_response_container;
      RelativeLayout okResponseContainer = ViewBindings.findChildViewById(rootView, id);
      if (okResponseContainer == null) {
        break missingId;
      }

      id = R.id.ok_response_counter;
      AppCompatTextView okResponseCounter = ViewBindings.findChildViewById(rootView, id);
      if (okResponseCounter == null) {
        break missingId;
      }

      id = R.id.ok_text;
      TextView okText = ViewBindings.findChildViewById(rootView, id);
      if (okText == null) {
        break missingId;
      }

      id = R.id.priority_text;
      AppCompatTextView priorityText = ViewBindings.findChildViewById(rootView, id);
      if (priorityText == null) {
        break missingId;
      }

      id = R.id.report_deadline;
      AppCompatTextView reportDeadline = ViewBindings.findChildViewById(rootView, id);
      if (reportDeadline == null) {
        break missingId;
      }

      id = R.id.report_deadline_label;
      AppCompatTextView reportDeadlineLabel = ViewBindings.findChildViewById(rootView, id);
      if (reportDeadlineLabel == null) {
        break missingId;
      }

      id = R.id.report_details_grid;
      GridLayout reportDetailsGrid = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsGrid == null) {
        break missingId;
      }

      id = R.id.report_icon;
      ImageView reportIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportIcon == null) {
        break missingId;
      }

      id = R.id.report_status_label;
      AppCompatTextView reportStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (reportStatusLabel == null) {
        break missingId;
      }

      id = R.id.report_status_text;
      AppCompatTextView reportStatusText = ViewBindings.findChildViewById(rootView, id);
      if (reportStatusText == null) {
        break missingId;
      }

      id = R.id.target_address;
      AppCompatTextView targetAddress = ViewBindings.findChildViewById(rootView, id);
      if (targetAddress == null) {
        break missingId;
      }

      id = R.id.target_icon;
      ImageView targetIcon = ViewBindings.findChildViewById(rootView, id);
      if (targetIcon == null) {
        break missingId;
      }

      id = R.id.target_name;
      AppCompatTextView targetName = ViewBindings.findChildViewById(rootView, id);
      if (targetName == null) {
        break missingId;
      }

      // Passing this last check means every required id resolved to a view of a compatible type.
      id = R.id.video_call_icon;
      ImageView videoCallIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoCallIcon == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. The root cast happens only
      // here, after all children were found, so a missing child is reported before a wrong root
      // class.
      return new ListItemMessageBinding((LinearLayout) rootView, areaMessageLocationIcon,
          areaMessageLocationText, attachmentsAutoDownloadIcon, attachmentsIcon, chatCounter,
          chatCounterContainer, chatIcon, continuationMessagesCounter, deleteMessageCheckBox,
          ivIcon, messageDatetime, messageDescription, messageResponseCounter, messageSenderCompany,
          messageSenderName, messageTitle, noResponseCounter, nokIcon, nokResponseContainer,
          nokResponseCounter, nokText, notSentCounter, okIcon, okResponseContainer,
          okResponseCounter, okText, priorityText, reportDeadline, reportDeadlineLabel,
          reportDetailsGrid, reportIcon, reportStatusLabel, reportStatusText, targetAddress,
          targetIcon, targetName, videoCallIcon);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
