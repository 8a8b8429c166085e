/*
 * Binds the views of the dialog_sync_single_conflict layout to typed final fields, so callers
 * reach them without calling findViewById themselves. A caller either inflates the layout through
 * one of the two inflate methods, both of which end in bind, or hands an already inflated root
 * straight to bind. bind looks up all twelve child ids in a fixed order and calls the private
 * constructor only once every one is found, so no instance ever holds a null view. The root passed
 * to bind must be a ConstraintLayout, because bind casts it.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogSyncSingleConflictBinding implements ViewBinding {
  /**
   * Set from the view handed to bind, so it is that same object; getRoot narrows the ViewBinding
   * return type to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers and the guideline are ConstraintLayout helpers that other views are placed against;
   * they are bound like any other child, so bind fails if the layout lacks one.
   */
  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final TextView comments1;

  /**
   * Typed as TextView, while the response backgrounds are plain View; if the view under this id is
   * not a TextView, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView comments1Background;

  @NonNull
  public final TextView comments2;

  @NonNull
  public final TextView comments2Background;

  @NonNull
  public final Guideline guidelineVerticalCenter;

  @NonNull
  public final TextView response1;

  @NonNull
  public final View response1Background;

  @NonNull
  public final TextView response2;

  @NonNull
  public final View response2Background;

  @NonNull
  public final TextView taskName;

  private DialogSyncSingleConflictBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier1, @NonNull Barrier barrier2, @NonNull TextView comments1,
      @NonNull TextView comments1Background, @NonNull TextView comments2,
      @NonNull TextView comments2Background, @NonNull Guideline guidelineVerticalCenter,
      @NonNull TextView response1, @NonNull View response1Background, @NonNull TextView response2,
      @NonNull View response2Background, @NonNull TextView taskName) {
    // Only bind calls this private constructor, and only after every lookup returned non-null,
    // which is what keeps the @NonNull annotations true.
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.barrier2 = barrier2;
    this.comments1 = comments1;
    this.comments1Background = comments1Background;
    this.comments2 = comments2;
    this.comments2Background = comments2Background;
    this.guidelineVerticalCenter = guidelineVerticalCenter;
    this.response1 = response1;
    this.response1Background = response1Background;
    this.response2 = response2;
    this.response2Background = response2Background;
    this.taskName = taskName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncSingleConflictBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncSingleConflictBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than parent, while a
    // non-null parent still supplies matching layout params; attaching is done by hand below.
    View root = inflater.inflate(R.layout.dialog_sync_single_conflict, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncSingleConflictBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // The lookups run in this fixed order, so when several ids are missing the error names the
    // earliest one; with comments2 and task_name both absent, the message names comments2.
    missingId: {
      id = R.id.barrier1;
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.barrier2;
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.comments1;
      TextView comments1 = ViewBindings.findChildViewById(rootView, id);
      if (comments1 == null) {
        break missingId;
      }

      id = R.id.comments1_background;
      TextView comments1Background = ViewBindings.findChildViewById(rootView, id);
      if (comments1Background == null) {
        break missingId;
      }

      id = R.id.comments2;
      TextView comments2 = ViewBindings.findChildViewById(rootView, id);
      if (comments2 == null) {
        break missingId;
      }

      id = R.id.comments2_background;
      TextView comments2Background = ViewBindings.findChildViewById(rootView, id);
      if (comments2Background == null) {
        break missingId;
      }

      id = R.id.guideline_vertical_center;
      Guideline guidelineVerticalCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineVerticalCenter == null) {
        break missingId;
      }

      id = R.id.response1;
      TextView response1 = ViewBindings.findChildViewById(rootView, id);
      if (response1 == null) {
        break missingId;
      }

      id = R.id.response1_background;
      View response1Background = ViewBindings.findChildViewById(rootView, id);
      if (response1Background == null) {
        break missingId;
      }

      id = R.id.response2;
      TextView response2 = ViewBindings.findChildViewById(rootView, id);
      if (response2 == null) {
        break missingId;
      }

      id = R.id.response2_background;
      View response2Background = ViewBindings.findChildViewById(rootView, id);
      if (response2Background == null) {
        break missingId;
      }

      id = R.id.task_name;
      TextView taskName = ViewBindings.findChildViewById(rootView, id);
      if (taskName == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed.
      return new DialogSyncSingleConflictBinding((ConstraintLayout) rootView, barrier1, barrier2,
          comments1, comments1Background, comments2, comments2Background,
          guidelineVerticalCenter, response1, response1Background, response2, response2Background,
          taskName);
    }
    // getResourceName turns the numeric id into its full name, of the form package:id/entry, so
    // the message names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
