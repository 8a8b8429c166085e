/*
 * Binds the fragment_acknowledgement_summary layout, a RelativeLayout root holding a loading
 * screen, an offline label and a RecyclerView, to final fields. inflate always goes through bind,
 * and bind builds the instance only after all three children are found, so callers can use each
 * field without null checks.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentAcknowledgementSummaryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A second RelativeLayout found by id under the root, distinct from rootView itself.
   */
  @NonNull
  public final RelativeLayout loadingScreen;

  @NonNull
  public final TextView offlineLabel;

  /**
   * Only the RecyclerView view is bound here; its adapter and layout manager are left for the
   * caller to set.
   */
  @NonNull
  public final RecyclerView recyclerView;

  private FragmentAcknowledgementSummaryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout loadingScreen, @NonNull TextView offlineLabel,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.loadingScreen = loadingScreen;
    this.offlineLabel = offlineLabel;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAcknowledgementSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAcknowledgementSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself; it is then added to
    // parent only when asked.
    View root = inflater.inflate(R.layout.fragment_acknowledgement_summary, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAcknowledgementSummaryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // If loadingScreen is missing, the later lookups never run and the error names loadingScreen.
    missingId: {
      id = R.id.loadingScreen;
      RelativeLayout loadingScreen = ViewBindings.findChildViewById(rootView, id);
      if (loadingScreen == null) {
        break missingId;
      }

      id = R.id.offlineLabel;
      TextView offlineLabel = ViewBindings.findChildViewById(rootView, id);
      if (offlineLabel == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root, otherwise ClassCastException.
      return new FragmentAcknowledgementSummaryBinding((RelativeLayout) rootView, loadingScreen,
          offlineLabel, recyclerView);
    }
    // Converts the id to its name so the exception says which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
