/*
 * Binds the choose-companies dialog layout to its select-all and unselect-all Buttons, the
 * LinearLayout containing them, and a ListView of companies. inflate creates the tree from
 * R.layout.dialog_choose_companies and hands it to bind. bind looks up the four children in a
 * fixed order and returns a binding only when every one is found; otherwise it throws, naming the
 * first missing id.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogChooseCompaniesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSelectAll;

  @NonNull
  public final Button buttonUnselectAll;

  @NonNull
  public final LinearLayout chooseAllContainer;

  @NonNull
  public final ListView companyCheckableList;

  private DialogChooseCompaniesBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSelectAll, @NonNull Button buttonUnselectAll,
      @NonNull LinearLayout chooseAllContainer, @NonNull ListView companyCheckableList) {
    this.rootView = rootView;
    this.buttonSelectAll = buttonSelectAll;
    this.buttonUnselectAll = buttonUnselectAll;
    this.chooseAllContainer = chooseAllContainer;
    this.companyCheckableList = companyCheckableList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChooseCompaniesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChooseCompaniesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the LinearLayout root as the returned view for bind.
    // The manual addView requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_choose_companies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChooseCompaniesBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // The lookup order decides which id is reported. For example, if both Buttons are found but
    // choose_all_container is absent, id is R.id.choose_all_container, and company_checkable_list
    // is never searched.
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

      id = R.id.choose_all_container;
      LinearLayout chooseAllContainer = ViewBindings.findChildViewById(rootView, id);
      if (chooseAllContainer == null) {
        break missingId;
      }

      id = R.id.company_checkable_list;
      ListView companyCheckableList = ViewBindings.findChildViewById(rootView, id);
      if (companyCheckableList == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogChooseCompaniesBinding((LinearLayout) rootView, buttonSelectAll,
          buttonUnselectAll, chooseAllContainer, companyCheckableList);
    }
    // This line is reached only via a break, with id still set to the failing lookup, so the
    // message names that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
