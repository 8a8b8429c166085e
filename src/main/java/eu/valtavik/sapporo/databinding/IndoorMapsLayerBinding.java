/*
 * Binds the indoor maps layer layout to typed fields. The inflate overloads build the view tree
 * from R.layout.indoor_maps_layer and hand its root to bind. bind looks up the seven required
 * children under that root and constructs an instance holding them. Callers either inflate through
 * this class or pass an already inflated root straight to bind. Every field of a constructed
 * instance refers to a view found in that tree, and getRoot returns the RelativeLayout at its top.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class IndoorMapsLayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton indoorControlButton;

  @NonNull
  public final ImageButton indoorControlNextMap;

  @NonNull
  public final ImageButton indoorControlPreviousMap;

  @NonNull
  public final Spinner indoorControlSpinner;

  @NonNull
  public final ListView indoorFloorsList;

  @NonNull
  public final LinearLayout indoorLeftSideVerticalLayout;

  @NonNull
  public final LinearLayout indoorRightSideVerticalLayout;

  /**
   * The constructor is private, so instances come only from bind, which passes in children it has
   * already checked for null.
   */
  private IndoorMapsLayerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton indoorControlButton, @NonNull ImageButton indoorControlNextMap,
      @NonNull ImageButton indoorControlPreviousMap, @NonNull Spinner indoorControlSpinner,
      @NonNull ListView indoorFloorsList,
      @NonNull LinearLayout indoorLeftSideVerticalLayout,
      @NonNull LinearLayout indoorRightSideVerticalLayout) {
    this.rootView = rootView;
    this.indoorControlButton = indoorControlButton;
    this.indoorControlNextMap = indoorControlNextMap;
    this.indoorControlPreviousMap = indoorControlPreviousMap;
    this.indoorControlSpinner = indoorControlSpinner;
    this.indoorFloorsList = indoorFloorsList;
    this.indoorLeftSideVerticalLayout = indoorLeftSideVerticalLayout;
    this.indoorRightSideVerticalLayout = indoorRightSideVerticalLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the indoor maps layer binding.
   *
   * @param inflater the inflater
   * @return the indoor maps layer binding
   */
  @NonNull
  public static IndoorMapsLayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached, so
    // the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the indoor maps layer binding.
   *
   * @param inflater the inflater
   * @param parent the parent
   * @param attachToParent the attach to parent
   * @return the indoor maps layer binding
   */
  @NonNull
  public static IndoorMapsLayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false for attachment, so it returns the layout's own root
    // rather than parent, which is what bind needs. Parent still lends its layout parameters to
    // the root, and attaching happens separately below.
    View root = inflater.inflate(R.layout.indoor_maps_layer, parent, false);
    // Parent must be non-null whenever attachToParent is true; otherwise addView is called on null
    // and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the indoor maps layer binding.
   *
   * @param rootView the root view
   * @return the indoor maps layer binding
   */
  @NonNull
  public static IndoorMapsLayerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by ID.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below, with id still
    // holding the ID that was being searched. Reaching the return means all seven children were
    // found.
    missingId: {
      id = R.id.indoor_control_button;
      ImageButton indoorControlButton = ViewBindings.findChildViewById(rootView, id);
      if (indoorControlButton == null) {
        break missingId;
      }

      id = R.id.indoor_control_next_map;
      ImageButton indoorControlNextMap = ViewBindings.findChildViewById(rootView, id);
      if (indoorControlNextMap == null) {
        break missingId;
      }

      id = R.id.indoor_control_previous_map;
      ImageButton indoorControlPreviousMap = ViewBindings.findChildViewById(rootView, id);
      if (indoorControlPreviousMap == null) {
        break missingId;
      }

      id = R.id.indoor_control_spinner;
      Spinner indoorControlSpinner = ViewBindings.findChildViewById(rootView, id);
      if (indoorControlSpinner == null) {
        break missingId;
      }

      id = R.id.indoor_floors_list;
      ListView indoorFloorsList = ViewBindings.findChildViewById(rootView, id);
      if (indoorFloorsList == null) {
        break missingId;
      }

      id = R.id.indoor_left_side_vertical_layout;
      LinearLayout indoorLeftSideVerticalLayout = ViewBindings.findChildViewById(rootView, id);
      if (indoorLeftSideVerticalLayout == null) {
        break missingId;
      }

      id = R.id.indoor_right_side_vertical_layout;
      LinearLayout indoorRightSideVerticalLayout = ViewBindings.findChildViewById(rootView, id);
      if (indoorRightSideVerticalLayout == null) {
        break missingId;
      }

      // The cast assumes the root is a RelativeLayout; a root of another type passed to bind fails
      // here with a ClassCastException.
      return new IndoorMapsLayerBinding((RelativeLayout) rootView, indoorControlButton,
          indoorControlNextMap, indoorControlPreviousMap, indoorControlSpinner, indoorFloorsList,
          indoorLeftSideVerticalLayout, indoorRightSideVerticalLayout);
    }
    // Example: if only indoor_control_next_map is absent, the button lookup succeeds, id is set to
    // the next-map ID, and the break fires. The message then carries that ID's resource name, and
    // the later children are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
