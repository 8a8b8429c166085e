/*
 * Binds the collapseable_view layout: a RelativeLayout root plus three required descendants,
 * categoryDescription, collapseArrow and fillView. Both inflate overloads pass their result to
 * bind, which resolves the three IDs in order and calls the private constructor only when all were
 * found. A missing view ends bind with a NullPointerException naming that ID.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class CollapseableViewBinding implements ViewBinding {
  /**
   * Held with the RelativeLayout type produced by the cast in bind, and exposed through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found under the ID category_description, so the field name differs from the resource name that
   * an error message would show.
   */
  @NonNull
  public final TextView categoryDescription;

  @NonNull
  public final ImageButton collapseArrow;

  @NonNull
  public final View fillView;

  private CollapseableViewBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView categoryDescription, @NonNull ImageButton collapseArrow,
      @NonNull View fillView) {
    this.rootView = rootView;
    this.categoryDescription = categoryDescription;
    this.collapseArrow = collapseArrow;
    this.fillView = fillView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CollapseableViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout_* attributes on the root yield no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CollapseableViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attachToRoot false returns the inflated root rather than parent, while still using
    // parent for its LayoutParams.
    View root = inflater.inflate(R.layout.collapseable_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CollapseableViewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // If this lookup fails, the message ends in :id/category_description, which is the resource
      // name and not the field name.
      id = R.id.category_description;
      TextView categoryDescription = ViewBindings.findChildViewById(rootView, id);
      if (categoryDescription == null) {
        break missingId;
      }

      id = R.id.collapseArrow;
      ImageButton collapseArrow = ViewBindings.findChildViewById(rootView, id);
      if (collapseArrow == null) {
        break missingId;
      }

      id = R.id.fillView;
      View fillView = ViewBindings.findChildViewById(rootView, id);
      if (fillView == null) {
        break missingId;
      }

      return new CollapseableViewBinding((RelativeLayout) rootView, categoryDescription,
          collapseArrow, fillView);
    }
    // Only the first missing ID in the order category_description, collapseArrow, fillView is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
