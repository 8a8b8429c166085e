/*
 * Binds the report fragment layout to typed public fields, so callers reach each child view
 * without looking it up again. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or pass an already inflated root to bind directly. bind looks
 * up nineteen child views in a fixed order. The first one it cannot find stops the binding with an
 * exception naming that ID, so an instance exists only when every field holds a view. The root is
 * kept privately and returned by getRoot.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.HierarchyView;
import eu.valtavik.sapporo.ui.views.ScrollViewWithMaxHeight;

/**
 * Final with a private constructor, so bind is the only way to create an instance, and every
 * instance has passed all of its lookups.
 */
public final class FragmentReportBinding implements ViewBinding {
  /**
   * Typed as the layout's outer LinearLayout; bind casts the supplied root to this type, so a root
   * of another class fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A scroll container from the app's own views package; the layout must declare this class or a
   * subclass under this ID, or the lookup's implicit cast fails.
   */
  @NonNull
  public final ScrollViewWithMaxHeight categoryAttachments;

  @NonNull
  public final AppCompatButton categoryAttachmentsAdd;

  @NonNull
  public final AppCompatButton categoryAttachmentsAddByEmail;

  @NonNull
  public final LinearLayout categoryAttachmentsList;

  @NonNull
  public final TextView categoryAttachmentsTitle;

  @NonNull
  public final RelativeLayout categoryAttachmentsWrapper;

  @NonNull
  public final LinearLayout categoryDetailsView;

  @NonNull
  public final ImageView categorySyncIndicator;

  @NonNull
  public final TextView fillTextView;

  @NonNull
  public final ImageView focusEater;

  @NonNull
  public final HierarchyView hierarchyView;

  @NonNull
  public final TextView mandatoryTasksCompleteText;

  @NonNull
  public final LinearLayout reportFillView;

  @NonNull
  public final LinearLayout showCategoryAttachments;

  @NonNull
  public final RelativeLayout showCategoryAttachmentsContainer;

  @NonNull
  public final ImageView showCategoryAttachmentsIndicator;

  @NonNull
  public final LinearLayout taskCounterContainer;

  /**
   * Only the view reference is bound here; the RecyclerView shows nothing until a caller gives it
   * an adapter and a layout manager.
   */
  @NonNull
  public final RecyclerView taskList;

  @NonNull
  public final TextView voluntaryTasksCompleteText;

  /**
   * Only called from bind after every lookup has succeeded, so none of the arguments is null; it
   * stores the references without checking them.
   */
  private FragmentReportBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollViewWithMaxHeight categoryAttachments,
      @NonNull AppCompatButton categoryAttachmentsAdd,
      @NonNull AppCompatButton categoryAttachmentsAddByEmail,
      @NonNull LinearLayout categoryAttachmentsList, @NonNull TextView categoryAttachmentsTitle,
      @NonNull RelativeLayout categoryAttachmentsWrapper,
      @NonNull LinearLayout categoryDetailsView, @NonNull ImageView categorySyncIndicator,
      @NonNull TextView fillTextView, @NonNull ImageView focusEater,
      @NonNull HierarchyView hierarchyView, @NonNull TextView mandatoryTasksCompleteText,
      @NonNull LinearLayout reportFillView, @NonNull LinearLayout showCategoryAttachments,
      @NonNull RelativeLayout showCategoryAttachmentsContainer,
      @NonNull ImageView showCategoryAttachmentsIndicator,
      @NonNull LinearLayout taskCounterContainer, @NonNull RecyclerView taskList,
      @NonNull TextView voluntaryTasksCompleteText) {
    this.rootView = rootView;
    this.categoryAttachments = categoryAttachments;
    this.categoryAttachmentsAdd = categoryAttachmentsAdd;
    this.categoryAttachmentsAddByEmail = categoryAttachmentsAddByEmail;
    this.categoryAttachmentsList = categoryAttachmentsList;
    this.categoryAttachmentsTitle = categoryAttachmentsTitle;
    this.categoryAttachmentsWrapper = categoryAttachmentsWrapper;
    this.categoryDetailsView = categoryDetailsView;
    this.categorySyncIndicator = categorySyncIndicator;
    this.fillTextView = fillTextView;
    this.focusEater = focusEater;
    this.hierarchyView = hierarchyView;
    this.mandatoryTasksCompleteText = mandatoryTasksCompleteText;
    this.reportFillView = reportFillView;
    this.showCategoryAttachments = showCategoryAttachments;
    this.showCategoryAttachmentsContainer = showCategoryAttachmentsContainer;
    this.showCategoryAttachmentsIndicator = showCategoryAttachmentsIndicator;
    this.taskCounterContainer = taskCounterContainer;
    this.taskList = taskList;
    this.voluntaryTasksCompleteText = voluntaryTasksCompleteText;
  }

  /**
   * Returns the same root instance on every call, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes have no parent to turn them into
   * LayoutParams until the view is added somewhere.
   */
  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies the LayoutParams for the root even when attachToParent is false;
   * passing true requires a parent.
   */
  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the attach is done by addView below. This way
    // the inflater returns this layout's own root rather than the parent, and bind needs that
    // root.
    View root = inflater.inflate(R.layout.fragment_report, parent, false);
    // With false, the root stays detached and the caller decides where it is added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root already inflated from this layout and performs only the lookups, without
   * inflating again.
   */
  @NonNull
  public static FragmentReportBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block, so the code after the block still knows which lookup
    // failed.
    int id;
    // Each failed lookup leaves this block with break, which skips the constructor; only the path
    // where all lookups succeed returns from inside it.
    missingId: {
      id = R.id.categoryAttachments;
      // findChildViewById searches only the views below the root, not the root itself. The result
      // is assigned without an explicit cast, so a view of another class under this ID throws
      // ClassCastException instead of giving null.
      ScrollViewWithMaxHeight categoryAttachments = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachments == null) {
        break missingId;
      }

      id = R.id.categoryAttachmentsAdd;
      AppCompatButton categoryAttachmentsAdd = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachmentsAdd == null) {
        break missingId;
      }

      id = R.id.categoryAttachmentsAddByEmail;
      AppCompatButton categoryAttachmentsAddByEmail = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachmentsAddByEmail == null) {
        break missingId;
      }

      id = R.id.categoryAttachmentsList;
      LinearLayout categoryAttachmentsList = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachmentsList == null) {
        break missingId;
      }

      id = R.id.categoryAttachmentsTitle;
      TextView categoryAttachmentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachmentsTitle == null) {
        break missingId;
      }

      // Some layout IDs use snake_case while the field names use camelCase, so a search for the
      // field name alone will not find this ID in the layout.
      id = R.id.category_attachments_wrapper;
      RelativeLayout categoryAttachmentsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (categoryAttachmentsWrapper == null) {
        break missingId;
      }

      id = R.id.category_details_view;
      LinearLayout categoryDetailsView = ViewBindings.findChildViewById(rootView, id);
      if (categoryDetailsView == null) {
        break missingId;
      }

      id = R.id.categorySyncIndicator;
      ImageView categorySyncIndicator = ViewBindings.findChildViewById(rootView, id);
      if (categorySyncIndicator == null) {
        break missingId;
      }

      id = R.id.fill_text_view;
      TextView fillTextView = ViewBindings.findChildViewById(rootView, id);
      if (fillTextView == null) {
        break missingId;
      }

      id = R.id.focusEater;
      ImageView focusEater = ViewBindings.findChildViewById(rootView, id);
      if (focusEater == null) {
        break missingId;
      }

      id = R.id.hierarchy_view;
      HierarchyView hierarchyView = ViewBindings.findChildViewById(rootView, id);
      if (hierarchyView == null) {
        break missingId;
      }

      id = R.id.mandatory_tasks_complete_text;
      TextView mandatoryTasksCompleteText = ViewBindings.findChildViewById(rootView, id);
      if (mandatoryTasksCompleteText == null) {
        break missingId;
      }

      id = R.id.report_fill_view;
      LinearLayout reportFillView = ViewBindings.findChildViewById(rootView, id);
      if (reportFillView == null) {
        break missingId;
      }

      id = R.id.showCategoryAttachments;
      LinearLayout showCategoryAttachments = ViewBindings.findChildViewById(rootView, id);
      if (showCategoryAttachments == null) {
        break missingId;
      }

      id = R.id.showCategoryAttachmentsContainer;
      RelativeLayout showCategoryAttachmentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (showCategoryAttachmentsContainer == null) {
        break missingId;
      }

      id = R.id.showCategoryAttachmentsIndicator;
      ImageView showCategoryAttachmentsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (showCategoryAttachmentsIndicator == null) {
        break missingId;
      }

      id = R.id.task_counter_container;
      LinearLayout taskCounterContainer = ViewBindings.findChildViewById(rootView, id);
      if (taskCounterContainer == null) {
        break missingId;
      }

      id = R.id.task_list;
      RecyclerView taskList = ViewBindings.findChildViewById(rootView, id);
      if (taskList == null) {
        break missingId;
      }

      id = R.id.voluntary_tasks_complete_text;
      TextView voluntaryTasksCompleteText = ViewBindings.findChildViewById(rootView, id);
      if (voluntaryTasksCompleteText == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded. The cast throws ClassCastException if
      // the layout's top element is not a LinearLayout.
      return new FragmentReportBinding((LinearLayout) rootView, categoryAttachments,
          categoryAttachmentsAdd, categoryAttachmentsAddByEmail, categoryAttachmentsList,
          categoryAttachmentsTitle, categoryAttachmentsWrapper, categoryDetailsView,
          categorySyncIndicator, fillTextView, focusEater, hierarchyView, mandatoryTasksCompleteText,
          reportFillView, showCategoryAttachments, showCategoryAttachmentsContainer,
          showCategoryAttachmentsIndicator, taskCounterContainer, taskList,
          voluntaryTasksCompleteText);
    }
    // Turns the failed numeric ID back into its package:type/entry resource name for the message.
    // For example, if categorySyncIndicator is absent, id still holds that ID when the block is
    // left, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first missing view, so only that one is reported even if later ones are
    // also missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
