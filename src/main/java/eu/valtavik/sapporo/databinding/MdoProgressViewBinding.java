/*
 * Gives typed access to the mdo_progress_view layout: a LinearLayout root with four text views and
 * a progress bar. Both inflate overloads pass the new root to bind, which looks up the five IDs in
 * the order the fields are declared. It returns a binding only once all five are found; otherwise
 * it throws with the resource name of the first missing ID. The binding holds only references, so
 * setting the text or progress is up to callers.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class MdoProgressViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView barTitle;

  @NonNull
  public final TextView mdoProgressCountAll;

  @NonNull
  public final TextView mdoProgressCountDone;

  @NonNull
  public final TextView mdoProgressCountSlash;

  @NonNull
  public final ProgressBar mdoProgressbarCounter;

  /**
   * Private; bind calls it only after all five lookups return non-null views.
   */
  private MdoProgressViewBinding(@NonNull LinearLayout rootView, @NonNull TextView barTitle,
      @NonNull TextView mdoProgressCountAll, @NonNull TextView mdoProgressCountDone,
      @NonNull TextView mdoProgressCountSlash, @NonNull ProgressBar mdoProgressbarCounter) {
    this.rootView = rootView;
    this.barTitle = barTitle;
    this.mdoProgressCountAll = mdoProgressCountAll;
    this.mdoProgressCountDone = mdoProgressCountDone;
    this.mdoProgressCountSlash = mdoProgressCountSlash;
    this.mdoProgressbarCounter = mdoProgressbarCounter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MdoProgressViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MdoProgressViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater just for layout params; the addView below attaches it
    // and requires a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.mdo_progress_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MdoProgressViewBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // The lookup order affects only which ID the error reports; for example, with count_done and
    // the progress bar both absent, mdo_progress_count_done is named.
    missingId: {
      id = R.id.bar_title;
      TextView barTitle = ViewBindings.findChildViewById(rootView, id);
      if (barTitle == null) {
        break missingId;
      }

      id = R.id.mdo_progress_count_all;
      TextView mdoProgressCountAll = ViewBindings.findChildViewById(rootView, id);
      if (mdoProgressCountAll == null) {
        break missingId;
      }

      id = R.id.mdo_progress_count_done;
      TextView mdoProgressCountDone = ViewBindings.findChildViewById(rootView, id);
      if (mdoProgressCountDone == null) {
        break missingId;
      }

      id = R.id.mdo_progress_count_slash;
      TextView mdoProgressCountSlash = ViewBindings.findChildViewById(rootView, id);
      if (mdoProgressCountSlash == null) {
        break missingId;
      }

      id = R.id.mdo_progressbar_counter;
      ProgressBar mdoProgressbarCounter = ViewBindings.findChildViewById(rootView, id);
      if (mdoProgressbarCounter == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout top-level view and throws a ClassCastException
      // otherwise.
      return new MdoProgressViewBinding((LinearLayout) rootView, barTitle, mdoProgressCountAll,
          mdoProgressCountDone, mdoProgressCountSlash, mdoProgressbarCounter);
    }
    // Resolves the last attempted ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
