/*
 * Gives typed access to the listings layout: it inflates the layout or takes an existing root,
 * looks up eight required child views by resource ID once, and exposes them as final fields so
 * callers do not repeat lookups. Both inflate overloads pass their result to bind. Bind either
 * returns a binding with every field set or throws, naming the first ID it could not find. The
 * root must be a ConstraintLayout. The binding holds only these view references and no other
 * state.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import eu.valtavik.sapporo.R;

public final class ListingsBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy; the same object is also exposed publicly as
   * listingsCoordinator.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton extendedStatusFab;

  @NonNull
  public final ConstraintLayout listingsCoordinator;

  @NonNull
  public final LinearLayout llEmptyView;

  @NonNull
  public final ExtendedFloatingActionButton panicFab;

  @NonNull
  public final CircularProgressView progressBar;

  @NonNull
  public final RecyclerView rvItem;

  @NonNull
  public final SwipeRefreshLayout srlLayout;

  @NonNull
  public final TextView tvListInfo;

  /**
   * Private so that instances come only from bind, which has already checked every view argument
   * for null.
   */
  private ListingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExtendedFloatingActionButton extendedStatusFab,
      @NonNull ConstraintLayout listingsCoordinator, @NonNull LinearLayout llEmptyView,
      @NonNull ExtendedFloatingActionButton panicFab, @NonNull CircularProgressView progressBar,
      @NonNull RecyclerView rvItem, @NonNull SwipeRefreshLayout srlLayout,
      @NonNull TextView tvListInfo) {
    this.rootView = rootView;
    this.extendedStatusFab = extendedStatusFab;
    this.listingsCoordinator = listingsCoordinator;
    this.llEmptyView = llEmptyView;
    this.panicFab = panicFab;
    this.progressBar = progressBar;
    this.rvItem = rvItem;
    this.srlLayout = srlLayout;
    this.tvListInfo = tvListInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach false so the inflater can build matching layout params
    // without attaching; attaching is done below, and a true flag therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.listings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListingsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below while id still holds
    // the ID being searched for; for example, if panic_fab is absent, id equals R.id.panic_fab
    // when the block is left.
    missingId: {
      id = R.id.extended_status_fab;
      ExtendedFloatingActionButton extendedStatusFab = ViewBindings.findChildViewById(rootView, id);
      if (extendedStatusFab == null) {
        break missingId;
      }

      // The root itself serves as the coordinator, so this needs no lookup and cannot be missing,
      // but a root that is not a ConstraintLayout fails here with a ClassCastException.
      ConstraintLayout listingsCoordinator = (ConstraintLayout) rootView;

      id = R.id.llEmptyView;
      LinearLayout llEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (llEmptyView == null) {
        break missingId;
      }

      id = R.id.panic_fab;
      ExtendedFloatingActionButton panicFab = ViewBindings.findChildViewById(rootView, id);
      if (panicFab == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvItem;
      RecyclerView rvItem = ViewBindings.findChildViewById(rootView, id);
      if (rvItem == null) {
        break missingId;
      }

      id = R.id.srlLayout;
      SwipeRefreshLayout srlLayout = ViewBindings.findChildViewById(rootView, id);
      if (srlLayout == null) {
        break missingId;
      }

      id = R.id.tvListInfo;
      TextView tvListInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvListInfo == null) {
        break missingId;
      }

      return new ListingsBinding((ConstraintLayout) rootView, extendedStatusFab,
          listingsCoordinator, llEmptyView, panicFab, progressBar, rvItem, srlLayout, tvListInfo);
    }
    // Turns the numeric ID into its full resource name so the exception message shows a readable
    // name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
