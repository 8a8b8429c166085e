/*
 * Binds R.layout.merge_message to typed fields. bind looks up twenty-four child views of a
 * LinearLayout root by id in a fixed order, then passes them all to the private constructor, which
 * only assigns. Both inflate overloads inflate the layout, optionally add it to a parent, and
 * defer to bind. A missing view aborts the whole bind with a NullPointerException naming the first
 * id not found, so an instance never holds a null field.
 */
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

public final class MergeMessageBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the very view passed to bind, cast to LinearLayout, not a child
   * found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is filled from the lookup of the id that shares its name. Being final,
   * it points at the same view for the binding's whole life.
   */
  @NonNull
  public final LinearLayout automationsHeader;

  @NonNull
  public final TextView coordinateValues;

  @NonNull
  public final TextView coordinatesLabel;

  @NonNull
  public final LinearLayout coordinatesLayout;

  @NonNull
  public final ImageView fragmentMessageAutomationsIndicator;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final LinearLayout llAutomations;

  @NonNull
  public final LinearLayout llAutomationsContent;

  @NonNull
  public final LinearLayout llImageAttachmentContainer;

  @NonNull
  public final LinearLayout messageAttachmentContainer;

  @NonNull
  public final LinearLayout responseCount;

  @NonNull
  public final TextView tvChatCount;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvPriority;

  @NonNull
  public final TextView tvResponseCountNA;

  @NonNull
  public final TextView tvResponseCountNOK;

  @NonNull
  public final TextView tvResponseCountOK;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvTargetAddress;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTimeDate;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only assigns, with all checks done in bind, its sole caller, so the argument order in that
   * call must match this parameter list.
   */
  private MergeMessageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout automationsHeader, @NonNull TextView coordinateValues,
      @NonNull TextView coordinatesLabel, @NonNull LinearLayout coordinatesLayout,
      @NonNull ImageView fragmentMessageAutomationsIndicator, @NonNull ImageView ivIcon,
      @NonNull LinearLayout llAutomations, @NonNull LinearLayout llAutomationsContent,
      @NonNull LinearLayout llImageAttachmentContainer,
      @NonNull LinearLayout messageAttachmentContainer, @NonNull LinearLayout responseCount,
      @NonNull TextView tvChatCount, @NonNull TextView tvDescription, @NonNull TextView tvLocation,
      @NonNull TextView tvMessage, @NonNull TextView tvPriority,
      @NonNull TextView tvResponseCountNA, @NonNull TextView tvResponseCountNOK,
      @NonNull TextView tvResponseCountOK, @NonNull TextView tvSender,
      @NonNull TextView tvTargetAddress, @NonNull TextView tvTargetName,
      @NonNull TextView tvTimeDate, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.automationsHeader = automationsHeader;
    this.coordinateValues = coordinateValues;
    this.coordinatesLabel = coordinatesLabel;
    this.coordinatesLayout = coordinatesLayout;
    this.fragmentMessageAutomationsIndicator = fragmentMessageAutomationsIndicator;
    this.ivIcon = ivIcon;
    this.llAutomations = llAutomations;
    this.llAutomationsContent = llAutomationsContent;
    this.llImageAttachmentContainer = llImageAttachmentContainer;
    this.messageAttachmentContainer = messageAttachmentContainer;
    this.responseCount = responseCount;
    this.tvChatCount = tvChatCount;
    this.tvDescription = tvDescription;
    this.tvLocation = tvLocation;
    this.tvMessage = tvMessage;
    this.tvPriority = tvPriority;
    this.tvResponseCountNA = tvResponseCountNA;
    this.tvResponseCountNOK = tvResponseCountNOK;
    this.tvResponseCountOK = tvResponseCountOK;
    this.tvSender = tvSender;
    this.tvTargetAddress = tvTargetAddress;
    this.tvTargetName = tvTargetName;
    this.tvTimeDate = tvTimeDate;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MergeMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MergeMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params. The explicit addView attaches the root, so
    // attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.merge_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MergeMessageBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when a lookup returns null it still holds that view's id for
    // the error message.
    int id;
    // Every failed lookup breaks out of this block to the throw below; only reaching the end
    // returns a binding.
    missingId: {
      // Lookups run in field order starting here, so with several views missing only the first in
      // this sequence is reported. ViewBindings.findChildViewById searches below rootView, not
      // rootView itself.
      id = R.id.automationsHeader;
      LinearLayout automationsHeader = ViewBindings.findChildViewById(rootView, id);
      if (automationsHeader == null) {
        break missingId;
      }

      id = R.id.coordinateValues;
      TextView coordinateValues = ViewBindings.findChildViewById(rootView, id);
      if (coordinateValues == null) {
        break missingId;
      }

      id = R.id.coordinatesLabel;
      TextView coordinatesLabel = ViewBindings.findChildViewById(rootView, id);
      if (coordinatesLabel == null) {
        break missingId;
      }

      id = R.id.coordinatesLayout;
      LinearLayout coordinatesLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatesLayout == null) {
        break missingId;
      }

      id = R.id.fragmentMessageAutomationsIndicator;
      // findChildViewById is generic, so a view with this id of another class fails with
      // ClassCastException at this assignment instead of reaching the missing-id error.
      ImageView fragmentMessageAutomationsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMessageAutomationsIndicator == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.llAutomations;
      LinearLayout llAutomations = ViewBindings.findChildViewById(rootView, id);
      if (llAutomations == null) {
        break missingId;
      }

      id = R.id.llAutomationsContent;
      LinearLayout llAutomationsContent = ViewBindings.findChildViewById(rootView, id);
      if (llAutomationsContent == null) {
        break missingId;
      }

      id = R.id.llImageAttachmentContainer;
      LinearLayout llImageAttachmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (llImageAttachmentContainer == null) {
        break missingId;
      }

      id = R.id.messageAttachmentContainer;
      LinearLayout messageAttachmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageAttachmentContainer == null) {
        break missingId;
      }

      id = R.id.responseCount;
      // responseCount is a LinearLayout looked up by its own id, apart from the three
      // tvResponseCount TextViews that follow.
      LinearLayout responseCount = ViewBindings.findChildViewById(rootView, id);
      if (responseCount == null) {
        break missingId;
      }

      id = R.id.tvChatCount;
      TextView tvChatCount = ViewBindings.findChildViewById(rootView, id);
      if (tvChatCount == null) {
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

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvPriority;
      TextView tvPriority = ViewBindings.findChildViewById(rootView, id);
      if (tvPriority == null) {
        break missingId;
      }

      id = R.id.tvResponseCountNA;
      TextView tvResponseCountNA = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseCountNA == null) {
        break missingId;
      }

      // For example, with tvResponseCountNOK absent, tvResponseCountNA is found and id is set to
      // R.id.tvResponseCountNOK. That lookup returns null and the break leaves id there, so the
      // message names tvResponseCountNOK and the later lookups never run.
      id = R.id.tvResponseCountNOK;
      TextView tvResponseCountNOK = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseCountNOK == null) {
        break missingId;
      }

      id = R.id.tvResponseCountOK;
      TextView tvResponseCountOK = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseCountOK == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvTargetAddress;
      TextView tvTargetAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetAddress == null) {
        break missingId;
      }

      id = R.id.tvTargetName;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      id = R.id.tvTimeDate;
      TextView tvTimeDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeDate == null) {
        break missingId;
      }

      // This is the last lookup; once it succeeds every local is non-null and the constructor
      // runs.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is cast only after all lookups pass, so a root of the wrong type with all
      // children present throws ClassCastException here.
      return new MergeMessageBinding((LinearLayout) rootView, automationsHeader, coordinateValues,
          coordinatesLabel, coordinatesLayout, fragmentMessageAutomationsIndicator, ivIcon,
          llAutomations, llAutomationsContent, llImageAttachmentContainer,
          messageAttachmentContainer, responseCount, tvChatCount, tvDescription, tvLocation,
          tvMessage, tvPriority, tvResponseCountNA, tvResponseCountNOK, tvResponseCountOK,
          tvSender, tvTargetAddress, tvTargetName, tvTimeDate, tvTitle);
    }
    // getResourceName returns package:type/entry, so the message ends in something like
    // package:id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
