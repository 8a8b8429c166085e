/*
 * Binds the dialog_send_continuation_message layout: a LinearLayout root with thirteen typed
 * children. These are two Buttons, four RadioButtons, a CheckBox, a RadioGroup, two nested
 * LinearLayouts, a RecyclerView, an EditText and a SwipeRefreshLayout. Both inflate overloads pass
 * the inflated view to bind. bind looks up the thirteen ids in declaration order and stops at the
 * first one missing, throwing with its resource name. Otherwise it hands every view to the private
 * constructor, and the result holds them in final fields.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogSendContinuationMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSelectAll;

  @NonNull
  public final Button buttonUnselectAll;

  /**
   * The four checkboxAnswered* fields are typed RadioButton, not CheckBox, whatever their names
   * say; callers get RadioButton behavior from them.
   */
  @NonNull
  public final RadioButton checkboxAnsweredAll;

  @NonNull
  public final RadioButton checkboxAnsweredNoAnswer;

  @NonNull
  public final RadioButton checkboxAnsweredNok;

  @NonNull
  public final RadioButton checkboxAnsweredOk;

  /**
   * checkboxOnlyOriginalReceivers is the only field here typed CheckBox.
   */
  @NonNull
  public final CheckBox checkboxOnlyOriginalReceivers;

  @NonNull
  public final LinearLayout chooseAllContainer;

  @NonNull
  public final LinearLayout dialogContactSearchLl;

  /**
   * The binding only locates the RecyclerView; nothing in this class sets an adapter or layout
   * manager on it.
   */
  @NonNull
  public final RecyclerView dialogContactSearchRecyclerView;

  @NonNull
  public final EditText dialogContactSearchSearchField;

  /**
   * The SwipeRefreshLayout is exposed as found; this class registers no refresh listener on it.
   */
  @NonNull
  public final SwipeRefreshLayout dialogContactSearchSwipeRefresh;

  /**
   * The RadioGroup is looked up by its own id, independent of the four RadioButtons; the binding
   * never checks that they belong to it.
   */
  @NonNull
  public final RadioGroup radiogroupAckFilter;

  /**
   * The constructor is private, so every instance comes from bind after all thirteen lookups
   * succeeded.
   */
  private DialogSendContinuationMessageBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSelectAll, @NonNull Button buttonUnselectAll,
      @NonNull RadioButton checkboxAnsweredAll, @NonNull RadioButton checkboxAnsweredNoAnswer,
      @NonNull RadioButton checkboxAnsweredNok, @NonNull RadioButton checkboxAnsweredOk,
      @NonNull CheckBox checkboxOnlyOriginalReceivers, @NonNull LinearLayout chooseAllContainer,
      @NonNull LinearLayout dialogContactSearchLl,
      @NonNull RecyclerView dialogContactSearchRecyclerView,
      @NonNull EditText dialogContactSearchSearchField,
      @NonNull SwipeRefreshLayout dialogContactSearchSwipeRefresh,
      @NonNull RadioGroup radiogroupAckFilter) {
    this.rootView = rootView;
    this.buttonSelectAll = buttonSelectAll;
    this.buttonUnselectAll = buttonUnselectAll;
    this.checkboxAnsweredAll = checkboxAnsweredAll;
    this.checkboxAnsweredNoAnswer = checkboxAnsweredNoAnswer;
    this.checkboxAnsweredNok = checkboxAnsweredNok;
    this.checkboxAnsweredOk = checkboxAnsweredOk;
    this.checkboxOnlyOriginalReceivers = checkboxOnlyOriginalReceivers;
    this.chooseAllContainer = chooseAllContainer;
    this.dialogContactSearchLl = dialogContactSearchLl;
    this.dialogContactSearchRecyclerView = dialogContactSearchRecyclerView;
    this.dialogContactSearchSearchField = dialogContactSearchSearchField;
    this.dialogContactSearchSwipeRefresh = dialogContactSearchSwipeRefresh;
    this.radiogroupAckFilter = radiogroupAckFilter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSendContinuationMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes a null parent and false, giving a detached root with no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendContinuationMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that only the explicit addView below attaches the view; with
    // attachToParent true, parent may not be null.
    View root = inflater.inflate(R.layout.dialog_send_continuation_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendContinuationMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The labeled block leaves id at the first failed lookup. For example, if both buttons and
    // checkbox_answered_all are found but checkbox_answered_no_answer is not, the remaining ten
    // lookups are skipped and the message names R.id.checkbox_answered_no_answer.
    missingId: {
      id = R.id.button_select_all;
      Button buttonSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectAll == null) {
        break missingId;
      }

      id = R.id.button_unselect_all;
      Button buttonUnselectAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonUnselectAll == null) {
        break missingId;
      }

      // findChildViewById is generic, so the result is cast to RadioButton on assignment; a view
      // of another type under this id would throw ClassCastException rather than trigger the
      // missing-view path.
      id = R.id.checkbox_answered_all;
      RadioButton checkboxAnsweredAll = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAnsweredAll == null) {
        break missingId;
      }

      id = R.id.checkbox_answered_no_answer;
      RadioButton checkboxAnsweredNoAnswer = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAnsweredNoAnswer == null) {
        break missingId;
      }

      id = R.id.checkbox_answered_nok;
      RadioButton checkboxAnsweredNok = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAnsweredNok == null) {
        break missingId;
      }

      id = R.id.checkbox_answered_ok;
      RadioButton checkboxAnsweredOk = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAnsweredOk == null) {
        break missingId;
      }

      id = R.id.checkbox_only_original_receivers;
      CheckBox checkboxOnlyOriginalReceivers = ViewBindings.findChildViewById(rootView, id);
      if (checkboxOnlyOriginalReceivers == null) {
        break missingId;
      }

      id = R.id.choose_all_container;
      LinearLayout chooseAllContainer = ViewBindings.findChildViewById(rootView, id);
      if (chooseAllContainer == null) {
        break missingId;
      }

      id = R.id.dialog_contact_search_ll;
      LinearLayout dialogContactSearchLl = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchLl == null) {
        break missingId;
      }

      // The three dialog_contact_search ids that follow, plus dialog_contact_search_ll above, are
      // resolved one by one; any of them missing names itself in the message.
      id = R.id.dialog_contact_search_recyclerView;
      RecyclerView dialogContactSearchRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchRecyclerView == null) {
        break missingId;
      }

      id = R.id.dialog_contact_search_searchField;
      EditText dialogContactSearchSearchField = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchSearchField == null) {
        break missingId;
      }

      id = R.id.dialog_contact_search_swipeRefresh;
      SwipeRefreshLayout dialogContactSearchSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchSwipeRefresh == null) {
        break missingId;
      }

      // The ack filter group is checked last, so a layout missing it and an earlier view reports
      // the earlier view.
      id = R.id.radiogroup_ack_filter;
      RadioGroup radiogroupAckFilter = ViewBindings.findChildViewById(rootView, id);
      if (radiogroupAckFilter == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new DialogSendContinuationMessageBinding((LinearLayout) rootView, buttonSelectAll,
          buttonUnselectAll, checkboxAnsweredAll, checkboxAnsweredNoAnswer, checkboxAnsweredNok,
          checkboxAnsweredOk, checkboxOnlyOriginalReceivers, chooseAllContainer,
          dialogContactSearchLl, dialogContactSearchRecyclerView, dialogContactSearchSearchField,
          dialogContactSearchSwipeRefresh, radiogroupAckFilter);
    }
    // getResourceName converts the failing int id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
