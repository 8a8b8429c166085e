/*
 * Gives typed access to the menu_item_filter layout, a FrameLayout root holding one
 * AppCompatTextView exposed as filtersBadge. Both inflate overloads end in bind. Bind returns a
 * binding when that view is found and otherwise throws with its resource name.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class MenuItemFilterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView filtersBadge;

  private MenuItemFilterBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView filtersBadge) {
    this.rootView = rootView;
    this.filtersBadge = filtersBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params here; attaching is left to the flag, which requires a
    // non-null parent when true.
    View root = inflater.inflate(R.layout.menu_item_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemFilterBinding bind(@NonNull View rootView) {
    // The labeled block sends a missing badge to the same throw path the other bindings use, with
    // id set to R.id.filters_badge.
    int id;
    missingId: {
      id = R.id.filters_badge;
      AppCompatTextView filtersBadge = ViewBindings.findChildViewById(rootView, id);
      if (filtersBadge == null) {
        break missingId;
      }

      // The root has to be a FrameLayout, or this cast throws a ClassCastException after the badge
      // was found.
      return new MenuItemFilterBinding((FrameLayout) rootView, filtersBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
