/*
 * Base for screens that edit one connected Bluetooth button. Once the service binds, it looks up
 * the button named in the launching intent and shows its name, connection icon and battery level,
 * then asks the subclass to draw the template assigned to each button id. Subclasses supply the
 * views and the template drawing, call selectTemplate to assign or remove a one-click template for
 * a button id, and call showDisconnectDialog to drop the device. Local broadcasts about template
 * or button changes trigger a redraw or a fresh device lookup, and the activity finishes when the
 * button can no longer be found.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

abstract class BluetoothButtonsEditActivity<T extends ViewBinding> extends BluetoothButtonsServiceActivity<T> {
    /**
     * Button for the device carried by the intent, looked up through the service in
     * getButtonDevice; it stays null until the service has connected, and a null after lookup
     * makes setDevice finish the activity.
     */
    protected BluetoothButton button;
    /**
     * Stored one-click templates, read once in onCreate; subclasses use it to turn an assigned
     * template id into a display name.
     */
    protected List<UserResponse.PanicButton> oneClickButtons;
    /**
     * Set just before a manual disconnect, so that a later setDevice which no longer finds the
     * button finishes quietly instead of showing the connection-failed toast.
     */
    protected boolean removingDevice = false;

    @Override
    protected void onServiceConnected() {
        setDevice();
    }

    @Override
    protected void onMissingPermissions() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneClickButtons = PreferencesHelper.getPanicButtons(this, false);
        serviceConnection.bind(this);
        // The flag keeps the receiver from being registered twice and lets onDestroy unregister
        // only what was actually registered.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bluetooth_button_template_changed");
            intentFilter.addAction("bluetooth_buttons_changed");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceConnection.unbind(this);
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }

    protected void selectTemplate(Integer buttonId, String buttonName) {
        // The list is read again here, because a null entry may be inserted at its front to stand
        // for the remove option.
        final List<UserResponse.PanicButton> validTemplates = PreferencesHelper.getPanicButtons(this, false);
        ThemeColorDialogBuilder alertDialogBuilder = new ThemeColorDialogBuilder(this);
        alertDialogBuilder.setTitle(getString(R.string.select_oneclick_for_ble, buttonName));
        Long currentTemplate = button.getButtonTemplateMap().get(buttonId);
        // The remove option is offered only when this button id already has a template.
        if (currentTemplate != null) {
            validTemplates.add(0, null);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        int currentlySelected = -1;
        // Each list entry adds exactly one adapter row, so the row index chosen in the dialog is
        // also the index into validTemplates. Example: with a template set and stored templates A,
        // B and C, where B is current, the rows are remove, A, B, C and B is preselected at index
        // 2.
        for (UserResponse.PanicButton validTemplate : validTemplates) {
            if (validTemplate == null) {
                arrayAdapter.add(getString(R.string.remove_template));
            } else {
                arrayAdapter.add(validTemplate.toString());
                if (currentTemplate != null && validTemplate.getId() == currentTemplate) {
                    currentlySelected = arrayAdapter.getCount() - 1;
                }
            }
        }
        // currentlySelected stays -1 when no stored template matches, so no row starts checked.
        alertDialogBuilder.setSingleChoiceItems(arrayAdapter, currentlySelected, (dialog, which) -> {
            UserResponse.PanicButton panicButton = validTemplates.get(which);
            if (panicButton == null) {
                button.removeTemplate(buttonId);
            } else {
                button.setTemplate(buttonId, panicButton.getId());
            }
            // The notification is refreshed after the mapping changes, and the dialog closes on
            // the first pick.
            service.updateNotification();
            dialog.dismiss();
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();
    }

    protected void showDisconnectDialog() {
        new ThemeColorDialogBuilder(this)
                .setTitle(R.string.ask_disconnect_device)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.disconnect, (dialog, which) -> {
                    Timber.i("Manual disconnect");
                    removingDevice = true;
                    service.disconnect(button);
                    // Returns to the device list and closes this screen, since the button it edits
                    // was just disconnected.
                    startActivity(BluetoothButtonsListingActivity.intent(this));
                    finish();
                })
                .show();
    }

    /**
     * Runs on service connection, on a new intent and on the buttons-changed broadcast, and does
     * nothing while no service is bound.
     */
    private void setDevice() {
        if (service == null) {
            return;
        }
        getButtonDevice();
        if (button == null) {
            if (!removingDevice) {
                Toast.makeText(this, getString(R.string.connecting_device_failed), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }
        // Shows the cached level at once, or "--" when it is unknown, and starts a read only in
        // that case; the result comes back through setBatteryLevel.
        Integer batteryLevel = button.getBatteryLevel();
        setBatteryLevel(batteryLevel);
        if (batteryLevel == null) {
            button.readBatteryLevel(this::setBatteryLevel);
        }
        // View updates are posted to the main looper because setDevice can run from service or
        // broadcast callbacks; button is checked again because a later setDevice may have set it
        // to null before the posted task runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (button == null) {
                return;
            }
            getTitleView().setText(button.getDevice().getName());
            getIconView().setImageResource(button.getConnectionStateImageResource());
            setTemplates();
        });
    }

    /**
     * When the intent carries no device, this only logs and leaves button as it was.
     */
    private void getButtonDevice() {
        Intent intent = getIntent();
        if (intent != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                button = service.getButtonForDevice(device);
                return;
            }
        }
        Timber.w("No device for intent: %s", intent == null ? "null" : intent.toString());
    }

    @Override
    protected void onServiceDisconnected() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that getButtonDevice reads the device from the new intent rather
        // than from the one that first started the activity.
        setIntent(intent);
        setDevice();
    }

    private void setBatteryLevel(Integer batteryLevel) {
        // Re-posts itself to the main thread when called from another thread, since it updates a
        // view. Example: a level of 85 becomes "85" followed by the percent string, which then
        // fills the battery_level format; null fills it with "--".
        if (!Utils.isMainThread()) {
            new Handler(Looper.getMainLooper()).post(() -> setBatteryLevel(batteryLevel));
            return;
        }
        String batteryFormat = getString(R.string.battery_level);
        String text;
        if (batteryLevel == null) {
            text = String.format(Locale.ENGLISH, batteryFormat, "--");
        } else {
            text = String.format(Locale.ENGLISH, batteryFormat, String.format(Locale.ENGLISH, "%d%s", batteryLevel, getString(R.string.percent)));
        }
        getBatteryStatusView().setText(text);
    }

    /**
     * Redraws the template names for the current button; it is called from the main-thread task in
     * setDevice and from the template-changed broadcast.
     */
    abstract protected void setTemplates();

    abstract protected TextView getTitleView();

    abstract protected ImageView getIconView();

    abstract protected TextView getBatteryStatusView();

    private boolean receiverRegistered = false;

    /**
     * A buttons-changed broadcast reruns setDevice, which finishes the activity if the service no
     * longer has this device.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bluetooth_button_template_changed".equals(intent.getAction())) {
                setTemplates();
            } else if ("bluetooth_buttons_changed".equals(intent.getAction())) {
                setDevice();
            }
        }
    };
}
