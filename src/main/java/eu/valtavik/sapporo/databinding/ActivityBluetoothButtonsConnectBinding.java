/*
 * Binds the activity_bluetooth_buttons_connect layout, whose LinearLayout root must contain eleven
 * views: a RecyclerView, a button, a progress bar, four text views, three layout containers and a
 * plain separator view. inflate turns the layout resource into a view tree and hands it to bind.
 * bind resolves each id below the root in turn and, once all are found, calls the private
 * constructor. That constructor stores every view in a final field. A binding therefore always
 * refers to the same view objects, and every field is non-null once construction succeeds.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityBluetoothButtonsConnectBinding implements ViewBinding {
  /**
   * Returned by getRoot. This is the view an activity would pass to setContentView.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addDeviceInstruction;

  @NonNull
  public final Button buttonAddADevice;

  @NonNull
  public final RelativeLayout layoutConnectingDevice;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final RelativeLayout layoutNoDevices;

  @NonNull
  public final ProgressBar progressConnectingDevice;

  @NonNull
  public final RecyclerView recyclerViewBluetoothDevices;

  /**
   * Typed as plain View, so bind accepts any view class under the separator id.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView textViewConnectingDevice;

  @NonNull
  public final TextView textViewDevicesFound;

  @NonNull
  public final TextView textViewHelp;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityBluetoothButtonsConnectBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addDeviceInstruction, @NonNull Button buttonAddADevice,
      @NonNull RelativeLayout layoutConnectingDevice, @NonNull ConstraintLayout layoutContent,
      @NonNull RelativeLayout layoutNoDevices, @NonNull ProgressBar progressConnectingDevice,
      @NonNull RecyclerView recyclerViewBluetoothDevices, @NonNull View separator,
      @NonNull TextView textViewConnectingDevice, @NonNull TextView textViewDevicesFound,
      @NonNull TextView textViewHelp) {
    this.rootView = rootView;
    this.addDeviceInstruction = addDeviceInstruction;
    this.buttonAddADevice = buttonAddADevice;
    this.layoutConnectingDevice = layoutConnectingDevice;
    this.layoutContent = layoutContent;
    this.layoutNoDevices = layoutNoDevices;
    this.progressConnectingDevice = progressConnectingDevice;
    this.recyclerViewBluetoothDevices = recyclerViewBluetoothDevices;
    this.separator = separator;
    this.textViewConnectingDevice = textViewConnectingDevice;
    this.textViewDevicesFound = textViewDevicesFound;
    this.textViewHelp = textViewHelp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothButtonsConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, not attached. The root receives no layout params until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothButtonsConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false here even when the caller wants attaching. With true, inflate
    // would return parent instead of the layout root, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.activity_bluetooth_buttons_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothButtonsConnectBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives a single exit for every failed lookup. Example: if layout_content is
    // absent, id holds R.id.layout_content when the break runs, and the throw below reports that
    // name. The later ids are never checked.
    missingId: {
      id = R.id.add_device_instruction;
      TextView addDeviceInstruction = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceInstruction == null) {
        break missingId;
      }

      id = R.id.button_addADevice;
      Button buttonAddADevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddADevice == null) {
        break missingId;
      }

      id = R.id.layout_connectingDevice;
      RelativeLayout layoutConnectingDevice = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectingDevice == null) {
        break missingId;
      }

      id = R.id.layout_content;
      ConstraintLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layout_noDevices;
      RelativeLayout layoutNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoDevices == null) {
        break missingId;
      }

      id = R.id.progress_connectingDevice;
      ProgressBar progressConnectingDevice = ViewBindings.findChildViewById(rootView, id);
      if (progressConnectingDevice == null) {
        break missingId;
      }

      id = R.id.recyclerView_bluetoothDevices;
      // findChildViewById searches under rootView, so the RecyclerView may sit at any depth inside
      // the root.
      RecyclerView recyclerViewBluetoothDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBluetoothDevices == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textView_connectingDevice;
      TextView textViewConnectingDevice = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectingDevice == null) {
        break missingId;
      }

      id = R.id.textView_devicesFound;
      TextView textViewDevicesFound = ViewBindings.findChildViewById(rootView, id);
      if (textViewDevicesFound == null) {
        break missingId;
      }

      id = R.id.textView_help;
      TextView textViewHelp = ViewBindings.findChildViewById(rootView, id);
      if (textViewHelp == null) {
        break missingId;
      }

      // This return is reached only when all eleven lookups succeeded. The cast assumes the
      // layout's top element is a LinearLayout.
      return new ActivityBluetoothButtonsConnectBinding((LinearLayout) rootView, addDeviceInstruction,
          buttonAddADevice, layoutConnectingDevice, layoutContent, layoutNoDevices,
          progressConnectingDevice, recyclerViewBluetoothDevices, separator,
          textViewConnectingDevice, textViewDevicesFound, textViewHelp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see a missing view as an unchecked failure at
    // bind time rather than later on first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
