/*
 * Binds the fallback-mode dialog layout: a LinearLayout root with a single TextView. inflate
 * builds the tree from R.layout.dialog_fallback_mode and passes it to bind. bind returns a binding
 * only when the TextView is found.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogFallbackModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fallbackModeDialogTextview;

  private DialogFallbackModeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fallbackModeDialogTextview) {
    this.rootView = rootView;
    this.fallbackModeDialogTextview = fallbackModeDialogTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFallbackModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFallbackModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached so that the returned view is the LinearLayout root. A null
    // parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.dialog_fallback_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFallbackModeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // Only one view is required, so any break leaves id at R.id.fallbackModeDialogTextview, and
    // the exception names that view.
    missingId: {
      id = R.id.fallbackModeDialogTextview;
      TextView fallbackModeDialogTextview = ViewBindings.findChildViewById(rootView, id);
      if (fallbackModeDialogTextview == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws a
      // ClassCastException.
      return new DialogFallbackModeBinding((LinearLayout) rootView, fallbackModeDialogTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
