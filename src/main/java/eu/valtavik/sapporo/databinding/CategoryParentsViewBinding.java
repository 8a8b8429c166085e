/*
 * Binds the category parents view, a RelativeLayout holding four TextViews: an arrow, current and
 * parent category buttons, and a package name field. bind finds each by id in order and returns a
 * binding, or throws naming the first missing id. Both inflate overloads inflate the layout and
 * finish in bind.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class CategoryParentsViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView categoryArrow;

  @NonNull
  public final TextView currentCategoryButton;

  @NonNull
  public final TextView jobPackageNameField;

  @NonNull
  public final TextView parentCategoryButton;

  private CategoryParentsViewBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView categoryArrow, @NonNull TextView currentCategoryButton,
      @NonNull TextView jobPackageNameField, @NonNull TextView parentCategoryButton) {
    this.rootView = rootView;
    this.categoryArrow = categoryArrow;
    this.currentCategoryButton = currentCategoryButton;
    this.jobPackageNameField = jobPackageNameField;
    this.parentCategoryButton = parentCategoryButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryParentsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryParentsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, because with true it would hand back the
    // parent rather than this layout's root. Attaching is done afterwards with addView, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.category_parents_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryParentsViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order decides the error. If both categoryArrow and parent_category_button are
      // absent, the message names categoryArrow, because the first failed check breaks out and id
      // keeps that value.
      id = R.id.categoryArrow;
      TextView categoryArrow = ViewBindings.findChildViewById(rootView, id);
      if (categoryArrow == null) {
        break missingId;
      }

      id = R.id.current_category_button;
      TextView currentCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (currentCategoryButton == null) {
        break missingId;
      }

      id = R.id.job_package_name_field;
      TextView jobPackageNameField = ViewBindings.findChildViewById(rootView, id);
      if (jobPackageNameField == null) {
        break missingId;
      }

      id = R.id.parent_category_button;
      TextView parentCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (parentCategoryButton == null) {
        break missingId;
      }

      // Casting here means a root that is not a RelativeLayout fails with ClassCastException, but
      // only after all four children were found.
      return new CategoryParentsViewBinding((RelativeLayout) rootView, categoryArrow,
          currentCategoryButton, jobPackageNameField, parentCategoryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
