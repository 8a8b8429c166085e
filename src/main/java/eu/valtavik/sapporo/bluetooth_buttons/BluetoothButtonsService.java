/*
 * Keeps a set of Bluetooth buttons connected in the background, remembers them as a set of MAC
 * addresses in the default shared preferences, and reports their health in a shared foreground
 * notification. Static helpers decide from those saved addresses and the runtime permissions
 * whether the service should run, and let activities bind to it through the nested Binder and
 * connection interface. On its first permitted start it registers the system Bluetooth and local
 * settings receivers, rebuilds a button for each saved address and connects them all. Adapter and
 * bond broadcasts then reconnect or drop the links, while scanning feeds new devices to one
 * subscriber until a button is connected and persisted. Per-button template maps and battery
 * levels decide the notification's text, icon and error state.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.IntentUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.ForegroundNotificationService;

import io.reactivex.rxjava3.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

public class BluetoothButtonsService extends Service implements ForegroundNotificationService.StickyNotificationItem {
    /**
     * Null when the platform offers no Bluetooth adapter, which bluetoothEnabled and getBleScanner
     * check before use.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * In-memory buttons this service manages; the notification, keepalive and all connect and
     * disconnect loops run over this list, while only the MAC addresses are persisted.
     */
    private final List<BluetoothButton> connectedDevices = new ArrayList<>();
    /**
     * Consumer of the current scan; replaced by startScan, completed by stopScan and failed by
     * onScanFailed, and deviceFound only emits while it is set.
     */
    private DisposableSubscriber<BluetoothDevice> subscriber;
    /**
     * Preference key of the string set of saved MAC addresses; an empty or absent set means the
     * service should not run.
     */
    private static final String connectedDevicesKey = "connected_ble_devices";
    /**
     * Sent on the local broadcast manager by updateDevices whenever the list of buttons changes.
     */
    public static final String ACTION_BUTTONS_CHANGED = "bluetooth_buttons_changed";
    /**
     * Sent locally by saveTemplatesForButton after a button's template map has been written.
     */
    public static final String ACTION_TEMPLATE_CHANGED = "bluetooth_button_template_changed";
    /**
     * Received by localBroadcastReceiver; on arrival, templates whose panic button no longer
     * exists are marked and the notification is refreshed.
     */
    public static final String USER_SETTINGS_UPDATED = "user_settings_updated";
    /**
     * Receives results of the BLE scan started in startScan; every result is passed through
     * deviceFound, the same filter used for classic discovery results.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            deviceFound(device);
        }

        // Delivered instead of single results because startScan sets a report delay, so results
        // arrive grouped.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for(ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                deviceFound(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Reports the failure only to a live subscriber, then disposes it and stops classic
            // discovery so the scan does not continue without a consumer.
            if (subscriber != null && !subscriber.isDisposed()) {
                subscriber.onError(new IllegalStateException("BLE scan failed with error code " + errorCode));
                subscriber.dispose();
                bluetoothAdapter.cancelDiscovery();
            }
        }
    };
    /**
     * Opens either the connect screen or the listing screen, as chosen by activityIntent.
     */
    public static void startActivity(Context context) {
        context.startActivity(activityIntent(context));
    }

    /**
     * Saves an empty address set, not a missing key, so shouldRun becomes false afterwards.
     */
    public static void clearConnectedDevices(Context context) {
        saveConnectedDevices(context, null);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, BluetoothButtonsService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; callers normally go through
     * BluetoothButtonsServiceConnection.bind, which checks permissions first.
     */
    public static void bind(Context context, BluetoothButtonsServiceConnection serviceConnection) {
        context.bindService(new Intent(context, BluetoothButtonsService.class),
            serviceConnection,
            Context.BIND_AUTO_CREATE);
    }

    public static Intent getEnableBluetoothIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Does nothing while no button addresses are saved. With saved buttons but missing permissions
     * it posts an error notification (id 14) whose tap opens the matching screen, instead of
     * starting a foreground service that could not scan or connect.
     */
    public static void startIfShould(Context context) {
        if (!shouldRun(context)) {
            return;
        }

        if (!hasPermissions(context)) {
            Timber.w("Wanted to start sticky bluetooth service, but had no permissions!");
            NotificationUtils.showNotification(context, "bluetooth_error_channel",
                    context.getString(R.string.bluetooth_error_channel),
                    context.getString(R.string.bluetooth_error_no_permission_title), 14,
                    context.getString(R.string.bluetooth_error_no_permission_content), null,
                    PendingIntent.getActivity(context, 2893, activityIntent(context), PendingIntent.FLAG_IMMUTABLE),
                    null, null, null, null, true, true, null, null);
        } else {
            startSticky(context);
        }
    }

    /**
     * Reads the persisted addresses, so it holds even when no service instance exists.
     */
    public static boolean shouldRun(Context context) {
        return !connectedDeviceMACs(context).isEmpty();
    }

    /**
     * Returns null, not an empty array, when nothing is missing. Below Android 12 (API 31) only
     * fine location is required; from Android 12 on BLUETOOTH_CONNECT and BLUETOOTH_SCAN are also
     * required, so a device on API 31 with only location granted gets back the two Bluetooth
     * permissions.
     */
    public static String[] getMissingPermissions(Context context) {
        final String location = android.Manifest.permission.ACCESS_FINE_LOCATION;
        final String[] requiredPermissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            requiredPermissions = new String[]{location};
        } else {
            final String btConnect = android.Manifest.permission.BLUETOOTH_CONNECT;
            final String btScan = android.Manifest.permission.BLUETOOTH_SCAN;
            requiredPermissions = new String[]{location, btConnect, btScan };
        }
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            boolean granted = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.isEmpty() ? null : missingPermissions.toArray(new String[]{});
    }

    /**
     * Accepts both null and an empty array as all permissions granted.
     */
    public static boolean hasPermissions(Context context) {
        String[] permissions = getMissingPermissions(context);
        return (permissions == null || permissions.length == 0);
    }

    /**
     * Decides by saved addresses, not the in-memory list: with none saved the user is sent to
     * connect a button, otherwise to the list of buttons.
     */
    private static Intent activityIntent(Context context) {
        if (connectedDeviceMACs(context).isEmpty()) {
            return BluetoothButtonsConnectActivity.intent(context);
        } else {
            return BluetoothButtonsListingActivity.intent(context);
        }
    }

    /**
     * Copies the preference set into a new list, because the set returned by SharedPreferences
     * must not be modified by the caller; an absent key yields an empty list.
     */
    @NonNull
    private static List<String> connectedDeviceMACs(Context context) {
        List<String> res = new ArrayList<>();

        Set<String> saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(connectedDevicesKey, null);
        if (saved != null) {
            res.addAll(saved);
        }

        return res;
    }

    /**
     * Uses startForegroundService, so onCreate must call startForeground promptly, which it does
     * before any other setup.
     */
    private static void startSticky(Context context) {
        context.startForegroundService(new Intent(context, BluetoothButtonsService.class));
    }

    private static void removeSticky(Context context) {
        context.stopService(new Intent(context, BluetoothButtonsService.class));
    }

    /**
     * A set is written, so duplicate addresses collapse; a null list stores an empty set. The
     * write is asynchronous through apply, and the status worker is scheduled immediately after
     * it.
     */
    private static void saveConnectedDevices(Context context, List<BluetoothButton> buttons) {
        Set<String> res = new HashSet<>();

        if (buttons != null) {
            for (BluetoothButton btn : buttons) {
                res.add(btn.getDevice().getAddress());
            }
        }

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet(connectedDevicesKey, res)
                .apply();
        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
    }

    /**
     * A keepalive action that re-reads the battery level of all connected buttons
     */
    public static final String ACTION_KEEPALIVE = "keepalive";

    /**
     * Enters the foreground first, as a service started with startForegroundService is required
     * to, and only then registers receivers and connects.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ForegroundNotificationService.startForeground(this);

        startUp();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder that only hands back this instance.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A keepalive intent only re-reads battery levels. Any other intent, including the null
        // intent of a restart, runs startUp, which registers and connects only once and otherwise
        // just refreshes the notification.
        if (intent != null && ACTION_KEEPALIVE.equals(intent.getAction())) {
            // Keepalive action
            // - Keep the battery read going on every connected button.
        for (BluetoothButton button : connectedDevices) {
            button.readBatteryLevel(null);
        }
        } else {
            startUp();
        }

        // Keeps the Service default return value, so the platform's default restart behaviour
        // applies.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listens on the local broadcast manager only, registered in startUp and removed in onDestroy.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (USER_SETTINGS_UPDATED.equals(action)) {
                setButtonTemplateToRemovedRemotelyState(context);
                updateNotification();
            }
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d(intent.getAction());
            // Reconnects only on a transition into BOND_BONDED from another state, and only for a
            // device already in the list; the first match connects and returns.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // If we have a device for the bond change and the new state is bonded, connect
                // to it
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Missing extras default to -1, which never equals BOND_BONDED, so such intents
                // are ignored.
                int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                Timber.i("Oldstate: %d, newstate: %d", oldState, newState);

                if (device != null && oldState != BluetoothDevice.BOND_BONDED && newState == BluetoothDevice.BOND_BONDED) {
                    for (BluetoothButton btn : connectedDevices) {
                        if (device.equals(btn.getDevice())) {
                            Timber.i("Bond state changed for device %s, state: %d", device.getAddress(), newState);
                            btn.connect(BluetoothButtonsService.this);
                            return;
                        }
                    }

                    Timber.d("Bond state changed, but no device for %s", device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Timber.i("BluetoothAdapter state changed, newstate %d", newState);
                // STATE_ON reconnects every known button. Turning off only drops GATT links, so
                // buttons stay in the list and in preferences and reconnect when the adapter is
                // back on. The notification is refreshed for any adapter state.
                if (newState == BluetoothAdapter.STATE_ON) {
                    connectDevices();
                } else if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_TURNING_OFF) {
                    softDisconnectDevices();
                }
                updateNotification();
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // Classic discovery results take the same filter as BLE results; they arrive only
                // after startUp has registered this receiver.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Timber.d("Device found: %s", device.getAddress());
                deviceFound(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                Timber.i("Discovery started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                Timber.i("Discovery finished");
            }
        }
    };
    /**
     * Set once startUp has registered both receivers; onDestroy unregisters only when it is set,
     * since unregistering a receiver that was never registered throws.
     */
    private boolean started = false;
    /**
     * Cleared in onDestroy so that later updateNotification calls do not touch the foreground
     * notification after this service was removed from it.
     */
    private boolean running = true;

    @Override
    public void onDestroy() {
        // Takes the service out of the shared notification, unregisters receivers only if
        // registered, and closes every button connection; the saved addresses are kept, so a later
        // start reconnects them.
        super.onDestroy();

        running = false;
        ForegroundNotificationService.removeService(this);
        Timber.i("Destroying service");

        if (started) {
            unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }

        for (BluetoothButton btn : connectedDevices) {
            btn.disconnect();
        }
    }

    /**
     * Delegates to PermissionUtils; true when the app runs inside a work profile.
     */
    public boolean nonBondMode(Context context) {
        return PermissionUtils.appIsInstalledInWorkProfile(context);
    }

    public boolean bluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Any running scan is stopped first, so the previous subscriber gets onComplete before being
     * replaced. An empty filter list means the BLE scan reports every device, and the 100 ms
     * report delay groups results into onBatchScanResults. Classic discovery runs alongside, and
     * both paths feed deviceFound.
     */
    public void startScan(DisposableSubscriber<BluetoothDevice> callback) {
        Timber.i("Starting scan");

        if (subscriber != null && !subscriber.isDisposed()) {
            stopScan();
        }

        List<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder()
                .setReportDelay(100)
                .build();
        subscriber = callback;

        if (getBleScanner() != null) {
            getBleScanner().startScan(filters, settings, scanCallback);
        }

        bluetoothAdapter.startDiscovery();
    }

    /**
     * Does nothing unless a live subscriber exists, so repeated calls complete the subscriber only
     * once.
     */
    public void stopScan() {
        if (subscriber != null && !subscriber.isDisposed()) {
            if (getBleScanner() != null) {
                getBleScanner().stopScan(scanCallback);
            }
            subscriber.onComplete();
            subscriber.dispose();
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Buttons are matched by equals. The loop breaks right after removing the match, so the list
     * is not iterated further once modified. The removed button's battery warning is cleared and
     * the remaining addresses are saved.
     */
    public void disconnect(BluetoothButton button) {
        for (BluetoothButton btn : connectedDevices) {
            if (btn.equals(button)) {
                Timber.i("Removing button");
                connectedDevices.remove(btn);
                btn.disconnect();
                clearBatteryWarning(btn.getDevice().getName());
                saveConnectedDevices();
                break;
            }
        }
        updateNotification();
        updateDevices();

        // When the last button is gone, the sticky notification preference stashed in
        // finalizeSucceededConnecting is restored and the service stops.
        if (connectedDevices.isEmpty()) {
            PreferencesHelper.restoreStashedStickyNotificationEnabled(this);
            BluetoothButtonsService.removeSticky(this);
        }
    }

    /**
     * Returns the live list itself, so callers see later changes and must not modify it.
     */
    public List<BluetoothButton> connectedButtons() {
        return connectedDevices;
    }

    public BluetoothButton getButtonForDevice(BluetoothDevice device) {
        for (BluetoothButton btn : connectedDevices) {
            if (btn.getDevice().equals(device)) {
                return btn;
            }
        }

        return null;
    }

    /**
     * Stops scanning and removes any existing bond before building the button. Templates of
     * buttons already in the list are checked against the current panic buttons, and the new
     * button is added only if not already present. The connect call is posted 100 ms later on the
     * main looper, so the button is returned to the caller before connecting starts. Addresses are
     * not saved here; finalizeSucceededConnecting does that.
     */
    public BluetoothButton startConnecting(BluetoothDevice device) {
        Timber.i("Connecting button %s", device.getAddress());
        stopScan();
        BluetoothButton.removeBondIfBonded(device);

        BluetoothButton res = BluetoothButton.getButton(device, this);
        setButtonTemplateToRemovedRemotelyState(this);
        if (!connectedDevices.contains(res)) {
            connectedDevices.add(res);
        }

        new Handler(getMainLooper()).postDelayed(() -> res.connect(this), 100);

        return res;
    }

    /**
     * Persists the addresses and starts the foreground service. A list size of one means the first
     * button was just added, so the sticky notification preference is stashed; disconnect restores
     * it when the last button is removed.
     */
    public void finalizeSucceededConnecting() {
        saveConnectedDevices();

        if (connectedDevices.size() == 1) {
            PreferencesHelper.stashStickyNotificationEnabled(this);
        }

        BluetoothButtonsService.startSticky(this);
    }

    /**
     * Above 10 percent any earlier warning is cleared. At 10 percent or less a warning is shown at
     * most once per 60 minutes per device name, with its timestamp recorded after posting.
     */
    public void showWarningIfLowBattery(int percentage, BluetoothButton btn) {
        if(percentage > 10) {
            clearBatteryWarning(btn.getDevice().getName());
            return; //not low battery, return
        }
        if(!isLongEnoughSinceLastBatteryWarning(btn)) {
           return; //ignore, already warned within interval
        }
        NotificationUtils.NotificationData data = getBatteryNotificationData(this, btn);
        NotificationUtils.showNotification(this, new NotificationUtils.NotificationChannelData("bluetooth_button_battery_warning", getString(R.string.bluetooth_battery_warning_notification_channel)).setDefaultSound(), data);
        saveBatteryWarningTimestampFor(btn);
    }

    /**
     * The notification id is the name's hash code, the same id getBatteryNotificationData posts
     * under, so this dismisses that warning and resets its interval. A null name is ignored.
     */
    public void clearBatteryWarning(String devicename) {
        if(devicename != null) {
            NotificationUtils.dismissNotification(this, devicename.hashCode());
            batteryWarningTimestamps.remove(devicename);
        }
    }

    void updateNotification() {
        // Skipped after onDestroy, once this service has been removed from the foreground
        // notification.
        if (!running) { return; }
        ForegroundNotificationService.updateNotification(this);
    }

    void updateDevices() {
        Intent intent = new Intent(ACTION_BUTTONS_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the string set stored under the button's MAC address; each entry is "key_value". For
     * example "1_42" maps key 1 to 42, and a remotely removed template stored as "1_-1" still
     * splits into two parts, giving 1 to -1. Entries that do not split into exactly two parts are
     * skipped.
     */
    @NonNull
    Map<Integer, Long> getTemplatesForButton(BluetoothButton button) {
        Map<Integer, Long> res = new HashMap<>();

        Set<String> saved = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet(button.getDevice().getAddress(), null);

        if (saved != null) {
            for (String savedButton : saved) {
                String[] parts = savedButton.split("_");
                if (parts.length == 2) {
                    res.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
                }
            }
        }

        return res;
    }

    /**
     * Writes the map as "key_value" strings under the button's MAC address, the format
     * getTemplatesForButton parses, then tells local listeners that templates changed.
     */
    void saveTemplatesForButton(BluetoothButton button) {
        Map<Integer, Long> map = button.getButtonTemplateMap();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> buttonKeyValuePairs = new HashSet<>();
        for (Map.Entry<Integer, Long> entry : map.entrySet()) {
            buttonKeyValuePairs.add(entry.getKey() + "_" + entry.getValue());
        }
        prefs.edit()
            .putStringSet(button.getDevice().getAddress(), buttonKeyValuePairs)
            .apply();

        Intent intent = new Intent(ACTION_TEMPLATE_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Checks run in order: adapter disabled, then missing permissions, then buttons with removed
     * templates, then the battery view; with no buttons the text is standby. Only the
     * removed-template case opens the first affected button's edit screen on tap; every other case
     * opens activityIntent.
     */
    @Override
    public ForegroundNotificationService.NotificationInfo getNotificationInfo() {
        String contentTitle = getString(R.string.app_bluetooth_buttons, SecappApplication.appName());
        String contentText = null;
        Intent intent = null;

        List<BluetoothButton> devicesWithMissingTemplates = getBluetoothButtonsWithRemotelyRemovedTemplates(this);

        RemoteViews remoteViews = null;
        if (!bluetoothEnabled()) {
            contentText = getString(R.string.bluetooth_disabled);
        } else if (!hasPermissions(this)) {
            contentTitle = getString(R.string.bluetooth_permissions_denied_title);
            contentText = getString(R.string.bluetooth_permissions_denied_content);
        } else if (!connectedDevices.isEmpty()) {
            if (!devicesWithMissingTemplates.isEmpty()) {
                contentText = getString(R.string.missing_bt_button_template_content);
                contentTitle = getString(R.string.missing_bt_button_template_title);
                intent = devicesWithMissingTemplates.get(0).createEditActivityIntent(this);
            } else {
                remoteViews = getBatteryStatusNotificationView();
            }
        } else {
            contentText = getString(R.string.standby);
        }

        PendingIntent pendingIntent;
        if (intent == null) {
            pendingIntent = PendingIntent.getActivity(this, 0, activityIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        ForegroundNotificationService.ServiceState state;
        // The notification state is ERROR if any condition of isBluetoothNotificationStateOk
        // fails, even when the text shown is the battery view.
        if (isBluetoothNotificationStateOk()) {
            state = ForegroundNotificationService.ServiceState.OK;
        } else {
            state = ForegroundNotificationService.ServiceState.ERROR;
        }

        // A custom view needs its own click target on the base layout; otherwise the title and
        // text constructor is used.
        if (remoteViews != null) {
            remoteViews.setOnClickPendingIntent(R.id.base, pendingIntent);
            return new ForegroundNotificationService.NotificationInfo(state, contentTitle, remoteViews, pendingIntent);
        } else {
            return new ForegroundNotificationService.NotificationInfo(this, state, contentTitle, contentText, pendingIntent);
        }
    }

    /**
     * The subtitle counts connected buttons against all buttons, for example 1 of 2 when one of
     * two is connected. One row is added per button. The state icon shows error first, then a low
     * battery warning, then a checkmark.
     */
    private RemoteViews getBatteryStatusNotificationView() {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_item_bluetoothbuttons);
        int all = connectedDevices.size();
        rv.setTextViewText(R.id.subtitle, getString(R.string.connected_devices_count, connectionOKDevicesCount(), all));
        for (BluetoothButton btn : connectedDevices) {
            rv.addView(R.id.content, generateButtonView(btn));
        }
        if (!isBluetoothNotificationStateOk()) {
            rv.setImageViewResource(R.id.state, R.drawable.ic_error_panicred);
        } else {
            if (hasAnyConnectedBluetoothButtonLowBattery()) {
                rv.setImageViewResource(R.id.state, R.drawable.ic_warning_yellow);
            } else {
                rv.setImageViewResource(R.id.state, R.drawable.ic_checkmark);
            }
        }
        return rv;
    }

    /**
     * Each row shows the battery icon and the device name; the content line is hidden.
     */
    private RemoteViews generateButtonView(BluetoothButton button) {
        RemoteViews res = new RemoteViews(getPackageName(), R.layout.notification_item_simple);
        res.setImageViewResource(R.id.state, button.batteryIconResource());
        res.setViewVisibility(R.id.content, View.GONE);
        res.setTextViewText(R.id.title, button.getDevice().getName());

        return res;
    }

    /**
     * All five conditions must hold. With no buttons the connected count check is 0 against 0 and
     * passes.
     */
    private boolean isBluetoothNotificationStateOk() {
        List<BluetoothButton> buttonsWithRemovedTemplates = getBluetoothButtonsWithRemotelyRemovedTemplates(this);
        return allPairedDevicesConnected()
                && BluetoothButtonsService.hasPermissions(this)
                && bluetoothEnabled()
                && buttonsWithRemovedTemplates.isEmpty()
                && !hasAnyConnectedBluetoothButtonEmptyBattery();
    }

    private boolean hasAnyConnectedBluetoothButtonLowBattery() {
        for (BluetoothButton btn : connectedDevices) {
            if (hasLowBattery(btn)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasAnyConnectedBluetoothButtonEmptyBattery() {
        for (BluetoothButton btn : connectedDevices) {
            if (hasEmptyBattery(btn)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null battery level, meaning none read yet, counts as neither low nor empty. A level of 10
     * is low but not empty; 5 or less is empty and turns the state into ERROR.
     */
    private boolean hasLowBattery(final BluetoothButton deviceToCheck) {
        return deviceToCheck.getBatteryLevel() != null && deviceToCheck.getBatteryLevel() <= LOW_BATTERY_PERCENTAGE;
    }

    private boolean hasEmptyBattery(final BluetoothButton deviceToCheck) {
        return deviceToCheck.getBatteryLevel() != null && deviceToCheck.getBatteryLevel() <= EMPTY_BATTERY_PERCENTAGE;
    }

    /**
     * Compares the number of buttons in the CONNECTED state with the list size; any button in
     * another state makes this false.
     */
    private boolean allPairedDevicesConnected() {
        int all = connectedDevices.size();
        int connected = connectionOKDevicesCount();

        return connected == all;
    }

    /**
     * A button is listed when any of its template ids is not among the ids of the stored panic
     * buttons. A template already marked with ONECLICK_BUTTON_REMOVED_REMOTELY keeps the button
     * listed unless a panic button has that id; a button with no templates is never listed.
     */
    private List<BluetoothButton> getBluetoothButtonsWithRemotelyRemovedTemplates(Context context) {
        List<UserResponse.PanicButton> panicButtons = PreferencesHelper.getPanicButtons(context, false);
        List<Long> actualPanicButtonIds = new ArrayList<>();
        List<BluetoothButton> buttonsWithTemplatesRemovedRemotely = new ArrayList<>();
        for(UserResponse.PanicButton panicButton : panicButtons) {
            actualPanicButtonIds.add(panicButton.getId());
        }
        for(BluetoothButton bt : connectedDevices) {
            if (!actualPanicButtonIds.containsAll(bt.buttonTemplateMap.values())) {
                buttonsWithTemplatesRemovedRemotely.add(bt);
            }
        }
        return buttonsWithTemplatesRemovedRemotely;
    }

    /**
     * Rewrites every template id that no stored panic button has to
     * ONECLICK_BUTTON_REMOVED_REMOTELY. For example templates {0: 7, 1: 9} with panic button ids
     * [7] leave slot 0 and set slot 1 to -1.
     */
    private void setButtonTemplateToRemovedRemotelyState(Context context) {
        List<UserResponse.PanicButton> panicButtons = PreferencesHelper.getPanicButtons(context, false);
        List<Long> actualPanicButtonIds = new ArrayList<>();
        for (UserResponse.PanicButton panicButton : panicButtons) {
            actualPanicButtonIds.add(panicButton.getId());
        }
        for (BluetoothButton bt : connectedDevices) {
            for (Map.Entry<Integer, Long> entry : bt.buttonTemplateMap.entrySet()) {
                if (!actualPanicButtonIds.contains(entry.getValue())) {
                    bt.setTemplate(entry.getKey(), ONECLICK_BUTTON_REMOVED_REMOTELY);
                }
            }
        }
    }

    @Nullable
    private BluetoothLeScanner getBleScanner() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getBluetoothLeScanner();
        }

        return null;
    }

    /**
     * Persists the addresses of the current in-memory list.
     */
    private void saveConnectedDevices() {
        saveConnectedDevices(this, connectedDevices);
    }

    private int connectionOKDevicesCount() {
        int connected = 0;
        for (BluetoothButton btn : connectedDevices) {
            if (btn.getConnectionState() == BluetoothButton.ConnectionState.CONNECTED) {
                ++connected;
            }
        }
        return connected;
    }

    /**
     * Without permissions nothing is registered and started stays false, so a later start with
     * permissions can still complete setup. Once started, repeated calls from onCreate and
     * onStartCommand only refresh the notification.
     */
    public void startUp() {
        if (hasPermissions(this) && !started) {
            started = true;

            registerGlobalBroadcastReceiver();
            registerLocalBroadcastReceiver();
            fetchConnectedDevices();
            connectDevices();

            updateNotification();
        } else {
            updateNotification();
        }
    }

    private void registerGlobalBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // Registered as an exported receiver through IntentUtils, because these broadcasts come
        // from the system.
        IntentUtils.registerExportedReceiver(this, broadcastReceiver, filter);
    }

    private void registerLocalBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(USER_SETTINGS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * Runs once per service instance, guarded by started, so buttons are not added twice for the
     * same saved address. Addresses for which no device or button is returned are skipped.
     */
    private void fetchConnectedDevices() {
        for (String mac : connectedDeviceMACs(BluetoothButtonsService.this)) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (device != null) {
                BluetoothButton btn = BluetoothButton.getButton(device, this);
                if (btn != null) {
                    connectedDevices.add(btn);
                }
            }
        }
    }

    private void connectDevices() {
        Timber.i("Connecting to all known devices");
        for (BluetoothButton dev : connectedDevices) {
            dev.connect(this);
        }
    }

    /**
     * Only the GATT link is closed; unlike disconnect, the button stays in the list and its
     * address stays saved.
     */
    private void softDisconnectDevices() {
        Timber.i("Soft disconnecting all known devices");
        for (BluetoothButton dev : connectedDevices) {
            dev.disconnectGatt();
        }
    }

    /**
     * Emits only while a subscriber is set and the device belongs to a known provider; devices
     * already in the list are dropped. Repeated scan results for a new device are emitted again
     * each time.
     */
    private void deviceFound(BluetoothDevice device) {
        if (subscriber != null && device != null && BluetoothButton.isDeviceFromAnyProvider(device)) {
            for (BluetoothButton btn : connectedDevices) {
                if (btn.getDevice().equals(device)) {
                    return;
                }
            }
            subscriber.onNext(device);
        }
    }

    /**
     * Time of the last battery warning per device name; it exists only in memory, so it starts
     * empty in each new service instance.
     */
    private final Map<String, Long> batteryWarningTimestamps = new HashMap<>();
    private static final int LOW_BATTERY_PERCENTAGE = 10;
    private static final int EMPTY_BATTERY_PERCENTAGE = 5;
    private static final int BATTERY_WARNING_INTERVAL_MINUTES = 60;
    /**
     * Stored as a template value to mark a template whose panic button no longer exists.
     */
    public static final Long ONECLICK_BUTTON_REMOVED_REMOTELY = -1L;

    /**
     * With no earlier warning this returns true. Otherwise the interval is 60 * 60 * 1000 =
     * 3,600,000 ms, so a warning at t = 0 blocks further ones until exactly one hour later.
     */
    private boolean isLongEnoughSinceLastBatteryWarning(final BluetoothButton device) {
        String deviceKey = device.getDevice().getName();
        if(batteryWarningTimestamps.containsKey(deviceKey)) {
            Long timestamp = batteryWarningTimestamps.get(deviceKey);
            if(timestamp != null) {
                long currentTimestamp = System.currentTimeMillis();
                long warningDebounceMilliseconds = BATTERY_WARNING_INTERVAL_MINUTES*60*1000;
                boolean enoughTimeSinceLastWarning = timestamp + warningDebounceMilliseconds <= currentTimestamp;
                return enoughTimeSinceLastWarning;
            } else { // Is null; should not happen but let's handle it.
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Uses Objects.hashCode of the name as the notification id, which equals the id
     * clearBatteryWarning dismisses, and opens the button listing on tap.
     */
    private NotificationUtils.NotificationData getBatteryNotificationData(Context context, BluetoothButton btn) {
        String batteryAlertTitle = context.getString(R.string.bluetooth_buttons_connection_state, btn.getDevice().getName());
        NotificationUtils.NotificationData data = new NotificationUtils.NotificationData(batteryAlertTitle, Objects.hashCode(btn.getDevice().getName()));
        data.setNotificationContentText("⚠️ " + context.getString(R.string.low_battery_replace_asap));
        data.setPendingIntent(BluetoothButtonsListingActivity.pendingIntent(context));
        return data;
    }

    private void saveBatteryWarningTimestampFor(final BluetoothButton btn) {
        String deviceKey = btn.getDevice().getName();
        long currentTimestamp = System.currentTimeMillis();
        batteryWarningTimestamps.put(deviceKey, currentTimestamp);
    }

    /**
     * Handed out by onBind so bound clients can call this service instance directly.
     */
    public class Binder extends android.os.Binder {
        public BluetoothButtonsService getService() {
            return BluetoothButtonsService.this;
        }
    }

    /**
     * Turns the raw binder callbacks into typed ones: the binder is cast to this service's Binder
     * and the service is passed on. This cast works only for binders returned by this service's
     * onBind.
     */
    public interface BluetoothButtonsServiceConnection extends ServiceConnection {
        @Override
        default void onServiceConnected(ComponentName componentName, IBinder binder) {
            BluetoothButtonsService.Binder b = (BluetoothButtonsService.Binder) binder;
            onServiceConnected(b.getService());
        }

        @Override
        default void onServiceDisconnected(ComponentName componentName) {
            onServiceDisconnected();
        }

        void onServiceConnected(BluetoothButtonsService service);
        void onServiceDisconnected();
        void onMissingPermissions();

        /**
         * Calls onMissingPermissions instead of binding when any required permission is missing,
         * so onServiceConnected never arrives in that case.
         */
        default void bind(Context context) {
        if (!BluetoothButtonsService.hasPermissions(context)) {
            onMissingPermissions();
        } else {
            BluetoothButtonsService.bind(context, this);
        }
    }
        /**
         * Must follow a successful bind; unbinding a connection that was never bound throws.
         */
        default void unbind(Context context) {
            context.unbindService(this);
        }
    }
}
