/*
 * Holds typed references to the views of the fragment_message layout, whose root must be a
 * LinearLayout. Either inflate overload builds that layout and hands its root to bind. bind
 * resolves each of the 28 child references by id in a fixed order and passes them, with the root,
 * to the private constructor. One reference, mergeMessage, is not a raw view but a
 * MergeMessageBinding built from the view found under its id. The first id that yields no view
 * ends bind with a NullPointerException naming that resource, so callers either get a binding with
 * every field filled or no binding at all.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.IconButton;

/**
 * Every field is final and set once in the constructor, and each public field name matches the
 * R.id name that bind looks it up by.
 */
public final class FragmentMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconButton bChangeResponse;

  @NonNull
  public final IconButton bNOK;

  @NonNull
  public final IconButton bOK;

  @NonNull
  public final ImageButton bSendMessage;

  @NonNull
  public final ImageButton bTakePhoto;

  /**
   * Typed as plain View, so the layout may use any view class under this id; the same holds for
   * reportDivider and vReplyDivider.
   */
  @NonNull
  public final View divider3;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout llMessageBar;

  @NonNull
  public final LinearLayout llPhotoContainer;

  /**
   * Declared as a HorizontalScrollView, so the view under this id must be that class or a subclass
   * for bind to succeed.
   */
  @NonNull
  public final HorizontalScrollView llPhotoScroller;

  @NonNull
  public final LinearLayout llQuickReplyContainer;

  @NonNull
  public final LinearLayout llResponseBar;

  /**
   * Holds the nested binding for the views under the mergeMessage id rather than that container
   * view itself, so its children are reached through this object.
   */
  @NonNull
  public final MergeMessageBinding mergeMessage;

  @NonNull
  public final TextView offlineLabel;

  @NonNull
  public final TextView progress;

  @NonNull
  public final TextView progressAttachments;

  @NonNull
  public final Button reloadMessageButton;

  @NonNull
  public final LinearLayout reporView;

  @NonNull
  public final Button reportButton;

  @NonNull
  public final View reportDivider;

  @NonNull
  public final Button resendAttachments;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvReportStatus;

  @NonNull
  public final TextView tvResponse;

  @NonNull
  public final TextView tvResponseExtra;

  /**
   * Typed as AppCompatTextView, so a plain TextView under this id would fail the cast in bind.
   */
  @NonNull
  public final AppCompatTextView tvResponseTitle;

  @NonNull
  public final LinearLayout vChangeResponse;

  @NonNull
  public final View vReplyDivider;

  /**
   * Called only from bind once every lookup has returned a view; it copies the references without
   * further checks.
   */
  private FragmentMessageBinding(@NonNull LinearLayout rootView,
      @NonNull IconButton bChangeResponse, @NonNull IconButton bNOK, @NonNull IconButton bOK,
      @NonNull ImageButton bSendMessage, @NonNull ImageButton bTakePhoto, @NonNull View divider3,
      @NonNull EditText etMessage, @NonNull LinearLayout llMessageBar,
      @NonNull LinearLayout llPhotoContainer, @NonNull HorizontalScrollView llPhotoScroller,
      @NonNull LinearLayout llQuickReplyContainer, @NonNull LinearLayout llResponseBar,
      @NonNull MergeMessageBinding mergeMessage, @NonNull TextView offlineLabel,
      @NonNull TextView progress, @NonNull TextView progressAttachments,
      @NonNull Button reloadMessageButton, @NonNull LinearLayout reporView,
      @NonNull Button reportButton, @NonNull View reportDivider, @NonNull Button resendAttachments,
      @NonNull ScrollView scrollView, @NonNull TextView tvReportStatus,
      @NonNull TextView tvResponse, @NonNull TextView tvResponseExtra,
      @NonNull AppCompatTextView tvResponseTitle, @NonNull LinearLayout vChangeResponse,
      @NonNull View vReplyDivider) {
    this.rootView = rootView;
    this.bChangeResponse = bChangeResponse;
    this.bNOK = bNOK;
    this.bOK = bOK;
    this.bSendMessage = bSendMessage;
    this.bTakePhoto = bTakePhoto;
    this.divider3 = divider3;
    this.etMessage = etMessage;
    this.llMessageBar = llMessageBar;
    this.llPhotoContainer = llPhotoContainer;
    this.llPhotoScroller = llPhotoScroller;
    this.llQuickReplyContainer = llQuickReplyContainer;
    this.llResponseBar = llResponseBar;
    this.mergeMessage = mergeMessage;
    this.offlineLabel = offlineLabel;
    this.progress = progress;
    this.progressAttachments = progressAttachments;
    this.reloadMessageButton = reloadMessageButton;
    this.reporView = reporView;
    this.reportButton = reportButton;
    this.reportDivider = reportDivider;
    this.resendAttachments = resendAttachments;
    this.scrollView = scrollView;
    this.tvReportStatus = tvReportStatus;
    this.tvResponse = tvResponse;
    this.tvResponseExtra = tvResponseExtra;
    this.tvResponseTitle = tvResponseTitle;
    this.vChangeResponse = vChangeResponse;
    this.vReplyDivider = vReplyDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view object that bind received, already cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView below, so
    // passing true for attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any break jumps out of this block past the return and lands on the throw, with id still
    // holding the lookup that came back null.
    missingId: {
      id = R.id.bChangeResponse;
      // The generic result is cast to the declared type at this assignment, so a view of an
      // unrelated class under this id throws ClassCastException instead of taking the missing-id
      // path.
      IconButton bChangeResponse = ViewBindings.findChildViewById(rootView, id);
      if (bChangeResponse == null) {
        break missingId;
      }

      id = R.id.bNOK;
      IconButton bNOK = ViewBindings.findChildViewById(rootView, id);
      if (bNOK == null) {
        break missingId;
      }

      id = R.id.bOK;
      IconButton bOK = ViewBindings.findChildViewById(rootView, id);
      if (bOK == null) {
        break missingId;
      }

      id = R.id.bSendMessage;
      ImageButton bSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (bSendMessage == null) {
        break missingId;
      }

      id = R.id.bTakePhoto;
      ImageButton bTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (bTakePhoto == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.llMessageBar;
      LinearLayout llMessageBar = ViewBindings.findChildViewById(rootView, id);
      if (llMessageBar == null) {
        break missingId;
      }

      id = R.id.llPhotoContainer;
      LinearLayout llPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPhotoContainer == null) {
        break missingId;
      }

      id = R.id.llPhotoScroller;
      HorizontalScrollView llPhotoScroller = ViewBindings.findChildViewById(rootView, id);
      if (llPhotoScroller == null) {
        break missingId;
      }

      id = R.id.llQuickReplyContainer;
      LinearLayout llQuickReplyContainer = ViewBindings.findChildViewById(rootView, id);
      if (llQuickReplyContainer == null) {
        break missingId;
      }

      id = R.id.llResponseBar;
      LinearLayout llResponseBar = ViewBindings.findChildViewById(rootView, id);
      if (llResponseBar == null) {
        break missingId;
      }

      id = R.id.mergeMessage;
      // Only the presence of this view is checked here; the view itself is handed to
      // MergeMessageBinding.bind on the next step.
      View mergeMessage = ViewBindings.findChildViewById(rootView, id);
      if (mergeMessage == null) {
        break missingId;
      }
      // The nested bind runs before the later lookups, so if it throws, that surfaces before ids
      // such as offlineLabel are checked.
      MergeMessageBinding binding_mergeMessage = MergeMessageBinding.bind(mergeMessage);

      id = R.id.offlineLabel;
      TextView offlineLabel = ViewBindings.findChildViewById(rootView, id);
      if (offlineLabel == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressAttachments;
      TextView progressAttachments = ViewBindings.findChildViewById(rootView, id);
      if (progressAttachments == null) {
        break missingId;
      }

      id = R.id.reloadMessageButton;
      Button reloadMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadMessageButton == null) {
        break missingId;
      }

      id = R.id.reporView;
      LinearLayout reporView = ViewBindings.findChildViewById(rootView, id);
      if (reporView == null) {
        break missingId;
      }

      id = R.id.reportButton;
      Button reportButton = ViewBindings.findChildViewById(rootView, id);
      if (reportButton == null) {
        break missingId;
      }

      id = R.id.reportDivider;
      View reportDivider = ViewBindings.findChildViewById(rootView, id);
      if (reportDivider == null) {
        break missingId;
      }

      id = R.id.resendAttachments;
      Button resendAttachments = ViewBindings.findChildViewById(rootView, id);
      if (resendAttachments == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvReportStatus;
      TextView tvReportStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvReportStatus == null) {
        break missingId;
      }

      id = R.id.tvResponse;
      TextView tvResponse = ViewBindings.findChildViewById(rootView, id);
      if (tvResponse == null) {
        break missingId;
      }

      id = R.id.tvResponseExtra;
      TextView tvResponseExtra = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseExtra == null) {
        break missingId;
      }

      id = R.id.tvResponseTitle;
      AppCompatTextView tvResponseTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResponseTitle == null) {
        break missingId;
      }

      id = R.id.vChangeResponse;
      LinearLayout vChangeResponse = ViewBindings.findChildViewById(rootView, id);
      if (vChangeResponse == null) {
        break missingId;
      }

      id = R.id.vReplyDivider;
      View vReplyDivider = ViewBindings.findChildViewById(rootView, id);
      if (vReplyDivider == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException even though every child was found.
      return new FragmentMessageBinding((LinearLayout) rootView, bChangeResponse, bNOK, bOK,
          bSendMessage, bTakePhoto, divider3, etMessage, llMessageBar, llPhotoContainer,
          llPhotoScroller, llQuickReplyContainer, llResponseBar, binding_mergeMessage, offlineLabel,
          progress, progressAttachments, reloadMessageButton, reporView, reportButton,
          reportDivider, resendAttachments, scrollView, tvReportStatus, tvResponse, tvResponseExtra,
          tvResponseTitle, vChangeResponse, vReplyDivider);
    }
    // Reached only through a break, so id is the first id in lookup order whose view was absent.
    // For example, if both etMessage and reportButton are missing, only etMessage is named,
    // because the lookups stop at the first null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
