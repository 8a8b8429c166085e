/*
 * Binds the views of the fragment_jobpackage_details layout. inflate builds the view tree, then
 * bind looks up every child view it needs by id and passes them all to the private constructor,
 * which stores them in final fields. A caller either inflates through this class or passes an
 * existing root to bind, then reads widgets from the public fields and the root from getRoot.
 * Lookups run in a fixed order inside a labelled block. The first id that cannot be found ends the
 * block and becomes a NullPointerException naming that resource, so a binding object exists only
 * when all twenty-four child views were found.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentJobpackageDetailsBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot; it is the same view object passed to bind,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is final and set once by the constructor; because bind calls the
   * constructor only after each lookup returned non-null, none of them is null on a built binding.
   */
  @NonNull
  public final TextView reportDeadline;

  @NonNull
  public final TextView reportDeadlineTitle;

  /**
   * The all, mandatory and optional rows each have a ProgressBar, a text and a title field, looked
   * up by the matching report_details_ ids ending in _progress, _text and _title.
   */
  @NonNull
  public final ProgressBar reportDetailsAllProgress;

  @NonNull
  public final TextView reportDetailsAllText;

  @NonNull
  public final TextView reportDetailsAllTitle;

  /**
   * Three Barrier fields, ConstraintLayout helpers that take their position from the views they
   * reference; bind still requires each of them to be present by id.
   */
  @NonNull
  public final Barrier reportDetailsHorizontalBarrier;

  @NonNull
  public final Barrier reportDetailsHorizontalBarrier1;

  @NonNull
  public final Barrier reportDetailsHorizontalBarrier2;

  @NonNull
  public final ProgressBar reportDetailsMandatoryProgress;

  @NonNull
  public final TextView reportDetailsMandatoryText;

  @NonNull
  public final TextView reportDetailsMandatoryTitle;

  @NonNull
  public final ProgressBar reportDetailsOptionalsProgress;

  @NonNull
  public final TextView reportDetailsOptionalsText;

  @NonNull
  public final TextView reportDetailsOptionalsTitle;

  @NonNull
  public final TextView reportEstimatedTime;

  @NonNull
  public final TextView reportEstimatedTimeTitle;

  @NonNull
  public final TextView reportStarttime;

  @NonNull
  public final TextView reportStarttimeTitle;

  /**
   * Typed as Button, unlike the title beside it; if the layout puts a plain TextView or another
   * type under report_status, the assignment in bind fails with a ClassCastException rather than a
   * missing-view error.
   */
  @NonNull
  public final Button reportStatus;

  @NonNull
  public final TextView reportStatusTitle;

  @NonNull
  public final Button reportTargetCategoryButton;

  @NonNull
  public final TextView reportTargetCategoryTitle;

  @NonNull
  public final TextView reportWorkAmountEstimate;

  @NonNull
  public final TextView reportWorkAmountEstimateTitle;

  /**
   * Private, so instances come only from bind; it stores each argument unchanged and does no
   * checks of its own, relying on bind to have rejected nulls.
   */
  private FragmentJobpackageDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView reportDeadline, @NonNull TextView reportDeadlineTitle,
      @NonNull ProgressBar reportDetailsAllProgress, @NonNull TextView reportDetailsAllText,
      @NonNull TextView reportDetailsAllTitle, @NonNull Barrier reportDetailsHorizontalBarrier,
      @NonNull Barrier reportDetailsHorizontalBarrier1,
      @NonNull Barrier reportDetailsHorizontalBarrier2,
      @NonNull ProgressBar reportDetailsMandatoryProgress,
      @NonNull TextView reportDetailsMandatoryText, @NonNull TextView reportDetailsMandatoryTitle,
      @NonNull ProgressBar reportDetailsOptionalsProgress,
      @NonNull TextView reportDetailsOptionalsText,
      @NonNull TextView reportDetailsOptionalsTitle, @NonNull TextView reportEstimatedTime,
      @NonNull TextView reportEstimatedTimeTitle, @NonNull TextView reportStarttime,
      @NonNull TextView reportStarttimeTitle, @NonNull Button reportStatus,
      @NonNull TextView reportStatusTitle, @NonNull Button reportTargetCategoryButton,
      @NonNull TextView reportTargetCategoryTitle, @NonNull TextView reportWorkAmountEstimate,
      @NonNull TextView reportWorkAmountEstimateTitle) {
    this.rootView = rootView;
    this.reportDeadline = reportDeadline;
    this.reportDeadlineTitle = reportDeadlineTitle;
    this.reportDetailsAllProgress = reportDetailsAllProgress;
    this.reportDetailsAllText = reportDetailsAllText;
    this.reportDetailsAllTitle = reportDetailsAllTitle;
    this.reportDetailsHorizontalBarrier = reportDetailsHorizontalBarrier;
    this.reportDetailsHorizontalBarrier1 = reportDetailsHorizontalBarrier1;
    this.reportDetailsHorizontalBarrier2 = reportDetailsHorizontalBarrier2;
    this.reportDetailsMandatoryProgress = reportDetailsMandatoryProgress;
    this.reportDetailsMandatoryText = reportDetailsMandatoryText;
    this.reportDetailsMandatoryTitle = reportDetailsMandatoryTitle;
    this.reportDetailsOptionalsProgress = reportDetailsOptionalsProgress;
    this.reportDetailsOptionalsText = reportDetailsOptionalsText;
    this.reportDetailsOptionalsTitle = reportDetailsOptionalsTitle;
    this.reportEstimatedTime = reportEstimatedTime;
    this.reportEstimatedTimeTitle = reportEstimatedTimeTitle;
    this.reportStarttime = reportStarttime;
    this.reportStarttimeTitle = reportStarttimeTitle;
    this.reportStatus = reportStatus;
    this.reportStatusTitle = reportStatusTitle;
    this.reportTargetCategoryButton = reportTargetCategoryButton;
    this.reportTargetCategoryTitle = reportTargetCategoryTitle;
    this.reportWorkAmountEstimate = reportWorkAmountEstimate;
    this.reportWorkAmountEstimateTitle = reportWorkAmountEstimateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJobpackageDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJobpackageDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false: a non-null parent lets the inflater build layout params for
    // the root without attaching it, and because attaching inside the inflater would make it
    // return the parent, it is done by hand below so bind always receives the inflated root
    // itself.
    View root = inflater.inflate(R.layout.fragment_jobpackage_details, parent, false);
    // Requires a non-null parent whenever attachToParent is true; with parent null this call
    // throws a NullPointerException before any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs the same id checks as for a view inflated elsewhere, so a layout missing any
    // required id fails here.
    return bind(root);
  }

  @NonNull
  public static FragmentJobpackageDetailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup first stores its id in id, so when a null result breaks out of this block, id
    // still names the missing view. Example: if report_status and report_deadline are both absent,
    // the block stops at report_deadline, the first lookup, and the error names that one.
    missingId: {
      id = R.id.report_deadline;
      // findChildViewById searches the root's descendants for the id and returns null when none
      // matches; its result type is inferred from the local variable.
      TextView reportDeadline = ViewBindings.findChildViewById(rootView, id);
      if (reportDeadline == null) {
        break missingId;
      }

      id = R.id.report_deadline_title;
      TextView reportDeadlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportDeadlineTitle == null) {
        break missingId;
      }

      id = R.id.report_details_all_progress;
      ProgressBar reportDetailsAllProgress = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsAllProgress == null) {
        break missingId;
      }

      id = R.id.report_details_all_text;
      TextView reportDetailsAllText = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsAllText == null) {
        break missingId;
      }

      id = R.id.report_details_all_title;
      TextView reportDetailsAllTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsAllTitle == null) {
        break missingId;
      }

      id = R.id.report_details_horizontal_barrier;
      Barrier reportDetailsHorizontalBarrier = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsHorizontalBarrier == null) {
        break missingId;
      }

      id = R.id.report_details_horizontal_barrier1;
      Barrier reportDetailsHorizontalBarrier1 = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsHorizontalBarrier1 == null) {
        break missingId;
      }

      id = R.id.report_details_horizontal_barrier2;
      Barrier reportDetailsHorizontalBarrier2 = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsHorizontalBarrier2 == null) {
        break missingId;
      }

      id = R.id.report_details_mandatory_progress;
      ProgressBar reportDetailsMandatoryProgress = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsMandatoryProgress == null) {
        break missingId;
      }

      id = R.id.report_details_mandatory_text;
      TextView reportDetailsMandatoryText = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsMandatoryText == null) {
        break missingId;
      }

      id = R.id.report_details_mandatory_title;
      TextView reportDetailsMandatoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsMandatoryTitle == null) {
        break missingId;
      }

      id = R.id.report_details_optionals_progress;
      ProgressBar reportDetailsOptionalsProgress = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsOptionalsProgress == null) {
        break missingId;
      }

      id = R.id.report_details_optionals_text;
      TextView reportDetailsOptionalsText = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsOptionalsText == null) {
        break missingId;
      }

      id = R.id.report_details_optionals_title;
      TextView reportDetailsOptionalsTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportDetailsOptionalsTitle == null) {
        break missingId;
      }

      id = R.id.report_estimated_time;
      TextView reportEstimatedTime = ViewBindings.findChildViewById(rootView, id);
      if (reportEstimatedTime == null) {
        break missingId;
      }

      id = R.id.report_estimated_time_title;
      TextView reportEstimatedTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportEstimatedTimeTitle == null) {
        break missingId;
      }

      id = R.id.report_starttime;
      TextView reportStarttime = ViewBindings.findChildViewById(rootView, id);
      if (reportStarttime == null) {
        break missingId;
      }

      id = R.id.report_starttime_title;
      TextView reportStarttimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportStarttimeTitle == null) {
        break missingId;
      }

      id = R.id.report_status;
      Button reportStatus = ViewBindings.findChildViewById(rootView, id);
      if (reportStatus == null) {
        break missingId;
      }

      id = R.id.report_status_title;
      TextView reportStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportStatusTitle == null) {
        break missingId;
      }

      id = R.id.report_target_category_button;
      Button reportTargetCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (reportTargetCategoryButton == null) {
        break missingId;
      }

      id = R.id.report_target_category_title;
      TextView reportTargetCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportTargetCategoryTitle == null) {
        break missingId;
      }

      id = R.id.report_work_amount_estimate;
      TextView reportWorkAmountEstimate = ViewBindings.findChildViewById(rootView, id);
      if (reportWorkAmountEstimate == null) {
        break missingId;
      }

      id = R.id.report_work_amount_estimate_title;
      TextView reportWorkAmountEstimateTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportWorkAmountEstimateTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups succeeded; the cast throws a ClassCastException
      // if the root passed to bind is not a LinearLayout.
      return new FragmentJobpackageDetailsBinding((LinearLayout) rootView, reportDeadline,
          reportDeadlineTitle, reportDetailsAllProgress, reportDetailsAllText,
          reportDetailsAllTitle, reportDetailsHorizontalBarrier, reportDetailsHorizontalBarrier1,
          reportDetailsHorizontalBarrier2, reportDetailsMandatoryProgress,
          reportDetailsMandatoryText, reportDetailsMandatoryTitle, reportDetailsOptionalsProgress,
          reportDetailsOptionalsText, reportDetailsOptionalsTitle, reportEstimatedTime,
          reportEstimatedTimeTitle, reportStarttime, reportStarttimeTitle, reportStatus,
          reportStatusTitle, reportTargetCategoryButton, reportTargetCategoryTitle,
          reportWorkAmountEstimate, reportWorkAmountEstimateTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry resource name, so the
    // message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
