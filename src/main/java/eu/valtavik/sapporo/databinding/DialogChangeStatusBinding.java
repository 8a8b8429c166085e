/*
 * Binds the change-status dialog layout, whose root is a LinearLayout, to three children: a
 * container for the current status, a ProgressBar, and a LinearLayout of statuses. inflate builds
 * the tree from R.layout.dialog_change_status and passes it to bind. bind fetches each child once,
 * so callers can reuse the returned object instead of searching again; a missing child ends
 * binding with an exception.
 */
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

public final class DialogChangeStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout currentStatusContainer;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final LinearLayout statuses;

  private DialogChangeStatusBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout currentStatusContainer, @NonNull ProgressBar loadingIndicator,
      @NonNull LinearLayout statuses) {
    this.rootView = rootView;
    this.currentStatusContainer = currentStatusContainer;
    this.loadingIndicator = loadingIndicator;
    this.statuses = statuses;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangeStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangeStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView keeps the LinearLayout root as the returned
    // view. With attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_change_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangeStatusBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // id tracks the lookup in progress. For example, if current_status_container and
    // loading_indicator are found but statuses is null, the break leaves id at R.id.statuses, and
    // the exception names statuses.
    missingId: {
      id = R.id.current_status_container;
      LinearLayout currentStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (currentStatusContainer == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.statuses;
      LinearLayout statuses = ViewBindings.findChildViewById(rootView, id);
      if (statuses == null) {
        break missingId;
      }

      // All three children are known to be non-null here; the cast requires the layout root to be
      // a LinearLayout.
      return new DialogChangeStatusBinding((LinearLayout) rootView, currentStatusContainer,
          loadingIndicator, statuses);
    }
    // This line is reached only after a break, so the message names the first required child that
    // was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
