package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

/**
 * Binding for list_item_loading_more. progressBar2 is set only after bind finds it, so it is never
 * null.
 */
public final class ListItemLoadingMoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar2;

  private ListItemLoadingMoreBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBar2) {
    this.rootView = rootView;
    this.progressBar2 = progressBar2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates list item loading more binding.
   *
   * @param inflater the inflater
   * @return the list item loading more binding
   */
  @NonNull
  public static ListItemLoadingMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes get no LayoutParams, and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates list item loading more binding.
   *
   * @param inflater the inflater
   * @param parent the parent
   * @param attachToParent attach to parent
   * @return the list item loading more binding
   */
  @NonNull
  public static ListItemLoadingMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root itself, not the parent. The parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.list_item_loading_more, parent, false);
    // A null parent with attachToParent set to true throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds list item loading more binding.
   *
   * @param rootView the root view
   * @return the list item loading more binding
   */
  @NonNull
  public static ListItemLoadingMoreBinding bind(@NonNull View rootView) {
    // The required child is looked up; if missing, it is reported by ID.
    int id;
    missingId: {
      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException, after the progress bar is
      // found.
      return new ListItemLoadingMoreBinding((LinearLayout) rootView, progressBar2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
