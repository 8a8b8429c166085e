/*
 * Binds the Bluetooth buttons listing item layout to typed fields. inflate builds the tree from
 * R.layout.list_item_bluetooth_buttons_listing and hands its root to bind. bind finds a status
 * icon and two text views, for battery level and title, under a LinearLayout root. The constructor
 * is private, so every instance comes from bind with all three children present.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ListItemBluetoothButtonsListingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViwStatusIcon;

  @NonNull
  public final TextView textViewBatteryLevel;

  @NonNull
  public final TextView textViewTitle;

  private ListItemBluetoothButtonsListingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageViwStatusIcon, @NonNull TextView textViewBatteryLevel,
      @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.imageViwStatusIcon = imageViwStatusIcon;
    this.textViewBatteryLevel = textViewBatteryLevel;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBluetoothButtonsListingBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout parameters from a container and stays detached
    // until the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemBluetoothButtonsListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false for attachment, so it returns the layout root that bind
    // expects instead of parent. Parent still provides the root's layout parameters.
    View root = inflater.inflate(R.layout.list_item_bluetooth_buttons_listing, parent, false);
    // A non-null parent is required when attachToParent is true; a null parent here throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBluetoothButtonsListingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by ID.
    int id;
    // Children are checked in the order status icon, battery level, title, and the first one not
    // found ends the search.
    missingId: {
      id = R.id.imageViw_statusIcon;
      ImageView imageViwStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViwStatusIcon == null) {
        break missingId;
      }

      id = R.id.textView_batteryLevel;
      TextView textViewBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (textViewBatteryLevel == null) {
        break missingId;
      }

      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws a
      // ClassCastException here.
      return new ListItemBluetoothButtonsListingBinding((LinearLayout) rootView,
          imageViwStatusIcon, textViewBatteryLevel, textViewTitle);
    }
    // id holds the ID of the lookup that failed. For example, it is textView_batteryLevel if the
    // status icon was found but the battery text was not. getResourceName turns that ID into the
    // readable name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
