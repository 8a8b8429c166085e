/*
 * Holds the five views of the ack_name_row layout: a HorizontalScrollView, a LinearLayout photo
 * container and three text labels, all under a LinearLayout root. There are two ways in. inflate
 * creates the tree from the layout resource; bind takes an existing tree and resolves every
 * required id beneath it, in a fixed order. A binding is built only when all five views are
 * present. Otherwise a NullPointerException carries the resource name of the first missing one.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class AckNameRowBinding implements ViewBinding {
  /**
   * The root passed to bind. Because bind casts it, a root that is not a LinearLayout fails with
   * ClassCastException rather than with the missing-view message.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llPhotoContainer;

  @NonNull
  public final HorizontalScrollView llPhotoScroller;

  @NonNull
  public final TextView tvAckRowNameLabel;

  @NonNull
  public final TextView tvAckRowSkillsLabel;

  @NonNull
  public final TextView tvAckRowTimeLabel;

  private AckNameRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llPhotoContainer, @NonNull HorizontalScrollView llPhotoScroller,
      @NonNull TextView tvAckRowNameLabel, @NonNull TextView tvAckRowSkillsLabel,
      @NonNull TextView tvAckRowTimeLabel) {
    this.rootView = rootView;
    this.llPhotoContainer = llPhotoContainer;
    this.llPhotoScroller = llPhotoScroller;
    this.tvAckRowNameLabel = tvAckRowNameLabel;
    this.tvAckRowSkillsLabel = tvAckRowSkillsLabel;
    this.tvAckRowTimeLabel = tvAckRowTimeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AckNameRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AckNameRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attachToRoot stays false so that bind receives
    // the row's own root.
    View root = inflater.inflate(R.layout.ack_name_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AckNameRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss. If both tvAckRowSkillsLabel and
    // tvAckRowTimeLabel were absent, only the skills label's id would be reported.
    missingId: {
      id = R.id.llPhotoContainer;
      LinearLayout llPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPhotoContainer == null) {
        break missingId;
      }

      id = R.id.llPhotoScroller;
      HorizontalScrollView llPhotoScroller = ViewBindings.findChildViewById(rootView, id);
      if (llPhotoScroller == null) {
        break missingId;
      }

      id = R.id.tvAckRowNameLabel;
      TextView tvAckRowNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAckRowNameLabel == null) {
        break missingId;
      }

      id = R.id.tvAckRowSkillsLabel;
      TextView tvAckRowSkillsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAckRowSkillsLabel == null) {
        break missingId;
      }

      id = R.id.tvAckRowTimeLabel;
      TextView tvAckRowTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAckRowTimeLabel == null) {
        break missingId;
      }

      return new AckNameRowBinding((LinearLayout) rootView, llPhotoContainer, llPhotoScroller,
          tvAckRowNameLabel, tvAckRowSkillsLabel, tvAckRowTimeLabel);
    }
    // getResourceName turns the int id into its full package:type/entry form, so the message names
    // the view readably rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
