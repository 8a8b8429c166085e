/*
 * Base class for a Bluetooth LE button. It bonds with and connects to a device, turns GATT
 * callbacks into a link state and a setup state, and once services are discovered it runs subclass
 * setup on a background handler thread before starting the executor that runs queued battery
 * reads. Button ids map to stored ids that resolve to message templates, which are sent through
 * MessageTemplateSender with time-based per-template locks. Every state change is reported to the
 * owning BluetoothButtonsService and, on the main thread, to registered StateListeners. After each
 * battery read a keepalive alarm is scheduled that targets the service. Subclasses supply the
 * device-specific reads, setup, battery reading and LED display.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ResponseModels.SendTemplateResponseModel;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.interfaces.TypedCallback;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.misc.MessageTemplateSender;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.AlarmUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.threading.SingleThreadExecutor;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

abstract class BluetoothButton {

    public static final String CONNECTION_TEST_CHANNEL_ID = "bluetooth_connection_test_channel";

    /**
     * Converted to milliseconds in setKeepalive, so 25 minutes becomes 1,500,000 ms.
     */
    private static final long KEEPALIVE_DELAY_MINUTES = 25;

    /**
     * Both lock durations are added to the current epoch time in lockTemplate to give the moment a
     * template id unlocks.
     */
    public static final int SUCCESS_LOCK_DURATION = 5000; // ms to disallow new messages with the
                                                          // same template once one is sent
    public static final int SUCCESS_LOCK_TIMEOUT_DURATION = 60000; // ms to stop waiting for success

    /**
     * Only one provider class is checked, so any device it rejects yields false.
     */
    static boolean isDeviceFromAnyProvider(BluetoothDevice device) {
        if (BluetoothButtonAINA.isDeviceFromThisProvider(device))
            return true;
        return false;
    }

    /**
     * Uses the same provider test as isDeviceFromAnyProvider and returns null for unrecognised
     * devices, so callers must check the result.
     */
    static BluetoothButton getButton(BluetoothDevice device, BluetoothButtonsService service) {
        BluetoothButton button = null;
        if (BluetoothButtonAINA.isDeviceFromThisProvider(device)) {
            button = new BluetoothButtonAINA(device, service);
        }
        return button;
    }

    /**
     * Acts both on a finished bond and on one still in progress. removeBond is looked up by
     * reflection with no parameters. Any failure to find or invoke it is only logged, and the 100
     * ms sleep runs only after a successful call.
     */
    static void removeBondIfBonded(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED
                || device.getBondState() == BluetoothDevice.BOND_BONDING) {
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                Timber.i("Removed bond");
                ThreadUtils.sleepIfInMain(100);
            } catch (Exception e) {
                Timber.w(e);
            }
        }
    }

    /**
     * Monitor shared by lock() and release(): one thread waits on it for up to 10 s until another
     * thread notifies it.
     */
    protected final Object lock = new Object();
    protected BluetoothButtonsService service;
    private final BluetoothDevice device;
    protected BluetoothGatt gatt;
    /**
     * Link state, changed from connect, the GATT callback and disconnectGatt. Setting it to
     * DISCONNECTED also resets deviceState.
     */
    protected ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Setup progress, which moves DISCONNECTED, DISCOVERING_SERVICES, SETTING_UP_DEVICE, then
     * READY or ERROR. setUpDevice and readBatteryLevel check it before doing device work.
     */
    protected DeviceState deviceState = DeviceState.DISCONNECTED;
    /**
     * Runs queued battery reads. setUpDevice switches it on or off, and a remote disconnect hands
     * the service call to it through finishWith.
     */
    protected final SingleThreadExecutor executor = new SingleThreadExecutor();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Template id whose sending state currently drives the display, or 0 when none does.
     */
    protected long ledControllerId;
    /**
     * Template id mapped to the epoch millisecond until which that template may not be sent again.
     */
    private final Map<Long, Long> lockedTemplates = new HashMap<>();
    /**
     * Hardware button id mapped to a stored panic button id, loaded from the service in the
     * constructor and saved back through the service after every change.
     */
    protected final Map<Integer, Long> buttonTemplateMap;

    /**
     * Runs the delayed setup work. It is quit and cleared by disconnect, and recreated by
     * setUpDevice when needed.
     */
    private HandlerThread handlerThread;

    /**
     * One callback object is passed to every connectGatt call, so events from an old gatt are
     * filtered out by comparing them with the gatt field.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
            super.onConnectionStateChange(btGatt, status, newState);
            Timber.i("status: %d, newState: %d", status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.d("newState: STATE_CONNECTED");
                // A connection reported by a gatt other than the current one is torn down at once,
                // so only the current gatt can move the state to CONNECTED.
                if (!btGatt.equals(gatt)) {
                    Timber.d("Gatt changed, disconnecting old gatt");
                    btGatt.disconnect();
                    btGatt.close();
                    return;
                }
                setState(ConnectionState.CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.d("newState: STATE_DISCONNECTED");
                setState(ConnectionState.DISCONNECTED);
                // 19: connection terminated by the remote device
                if (status == 19) {
                    executor.finishWith(() -> service.disconnect(BluetoothButton.this));
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Timber.d("newState: STATE_CONNECTING");
                setState(ConnectionState.CONNECTING);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Timber.d("newState: STATE_DISCONNECTING");
                setState(ConnectionState.DISCONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Timber.d("Services discovered");
            // Runs no device work directly: setUpDevice posts it with a delay and checks the state
            // again before running it.
            setUpDevice();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BluetoothButton.this.onCharacteristicRead(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Timber.d("Characteristic written %s", characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications reuse the read hook through the one-argument overload, which passes
            // status -1.
            BluetoothButton.this.onCharacteristicRead(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BluetoothButton.this.onDescriptorWrite(descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
        }
    };
    /**
     * Null means unknown. It is reset to null whenever the link goes DISCONNECTED.
     */
    private Integer batteryLevel = null;
    /**
     * True only while a thread is waiting inside lock(), which lets release() tell whether a
     * notify has a waiter.
     */
    private boolean locked = false;
    private List<StateListener> listeners = new ArrayList<>();
    /**
     * Result of the last createBond call. When true, an existing gatt is not treated as stale and
     * services are discovered even before the bond completes.
     */
    private boolean autoBond = false;

    public BluetoothButton(BluetoothDevice device, BluetoothButtonsService service) {
        this.service = service;
        this.device = device;
        this.gatt = null;
        buttonTemplateMap = service.getTemplatesForButton(this);

        handlerThread = new HandlerThread("BluetoothButtonHandler");
        handlerThread.start();
    }

    @Override
    public boolean equals(Object obj) {
        // Two buttons are equal when they wrap equal devices. Otherwise identity is used, which
        // also makes listener duplicate checks and removals compare by device.
        if (obj instanceof BluetoothButton && device != null) {
            BluetoothButton other = (BluetoothButton)obj;
            return device.equals(other.device);
        }
        return super.equals(obj);
    }

    public void launchEditActivity(Activity activity) {
        activity.startActivity(createEditActivityIntent(activity));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Checkmark when connected, error icon when disconnected, and the unknown icon for bonding,
     * connecting and disconnecting.
     */
    public int getConnectionStateImageResource() {
        if (connectionState == ConnectionState.CONNECTED)
            return R.drawable.ic_checkmark;
        if (connectionState == ConnectionState.DISCONNECTED)
            return R.drawable.ic_error_panicred;
        return R.drawable.ic_device_unknown;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public Map<Integer, Long> getButtonTemplateMap() {
        return buttonTemplateMap;
    }

    /**
     * Connect to the button
     * @param context Parent context
     */
    public void connect(final Context context) {
        // Bonded devices connect at once. Unbonded devices either connect directly in non-bond
        // mode or start bonding. While bonding is already in progress this call does nothing.
        int bondingState = device.getBondState();
        if (bondingState == BluetoothDevice.BOND_BONDED) {
            Timber.i("Bonded, connecting ...");
            connectGatt(context);
        } else if (bondingState == BluetoothDevice.BOND_NONE) {
            Timber.i("Not bonded, bonding ...");
            if (service.nonBondMode(context)) {
                Timber.i("NOT bonding, connecting directly");
                connectGatt(context);
            } else {
                setState(ConnectionState.BONDING);
                // When createBond returns true, no connection is made here and the state stays
                // BONDING.
                autoBond = device.createBond();
                Timber.i("Bonding started: %b", autoBond);
                if (!autoBond) {
                    Timber.w("Bonding failed! Connecting directly and relying on system bond dialog ...");
                    connectGatt(context);
                }
            }
        } else {
            // BOND_BONDING, wait
            Timber.i("Bonding ...");
        }
    }

    /*
    Only call from connect, nowhere else!
     */
    private void connectGatt(final Context context) {
        // Prevents a second connection attempt while one link is up or any attempt is still
        // connecting.
        if ((gatt != null && connectionState == ConnectionState.CONNECTED)
                || connectionState == ConnectionState.CONNECTING) {
            Timber.i("Connected gatt already exists, ignoring ...");
            return;
        }

        // A leftover gatt, for example one kept by disconnectGatt, is reconnected first. On
        // success the state is set CONNECTED immediately, without waiting for the callback. On
        // failure it is closed and replaced below.
        if (!autoBond && gatt != null) {
            // Gatt exists and we are not automatically bonding
            // In other words, the gatt is a zombie
            Timber.w("Zombie gatt found, connecting ...");
            boolean zombieSuccess = gatt.connect();
            Timber.i("Connecting zombie gatt was success: %b", zombieSuccess);
            if (zombieSuccess) {
                setState(ConnectionState.CONNECTED);
                return;
            }
            gatt.close();
        }
        Timber.i("Connecting gatt");
        // With autoConnect set to true, the stack connects whenever the device becomes reachable
        // instead of trying once.
        gatt = device.connectGatt(context, true, gattCallback);
    }

    /**
     * Disconnect from the device
     */
    public void disconnect() {
        // Stop the keepalive alarm first
        cancelKeepalive();
        // quitSafely drops delayed setup messages that are not yet due, so a setup posted just
        // before disconnecting does not run.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (gatt == null)
            return;
        // Only an active or pending link is disconnected first. The gatt is then always closed and
        // cleared, and the bond is removed, so a full disconnect also unpairs the device.
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING) {
            Timber.d("Disconnecting gatt");
            gatt.disconnect();
            ThreadUtils.sleepIfInMain(100);
        }
        Timber.d("Closing gatt");
        gatt.close();
        gatt = null;

        ThreadUtils.sleepIfInMain(100);
        removeBondIfBonded(device);
    }

    public void disconnectGatt() {
        // Unlike disconnect, this keeps the gatt object, the handler thread and the bond, and sets
        // DISCONNECTED right away. A later connect reuses the kept gatt.
        if (gatt != null && (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING)) {
            Timber.d("Disconnecting gatt");
            gatt.disconnect();
            setState(ConnectionState.DISCONNECTED);
        } else {
            Timber.i("Returning early on disconnectGatt. Gatt is null: %b. Connection state: %s", gatt==null, connectionState.toString());
        }
    }

    /**
     * Each state has its own side effects. Example: CONNECTED while bonded triggers service
     * discovery. CONNECTED while unbonded with autoBond false calls setState(BONDING) recursively,
     * so listeners receive BONDING and then CONNECTED, while the field ends as BONDING.
     */
    public void setState(ConnectionState state) {
        connectionState = state;
        if (state == ConnectionState.DISCONNECTED) {
            batteryLevel = null;
            // The device name is the key used to clear that device's battery warning.
            service.clearBatteryWarning(getDevice().getName());
            setDeviceState(DeviceState.DISCONNECTED);
        } else if (state == ConnectionState.CONNECTED) {
            Timber.d("State connected");
            if (autoBond || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Timber.d("Starting discovering services");
                setDeviceState(DeviceState.DISCOVERING_SERVICES);
                gatt.discoverServices();
            }
            else {
                Timber.d("Not bonding automatically and not bonded yet. Set state to bonding and wait for dialog input ...");
                setState(ConnectionState.BONDING);
            }
        }
        // The service notification and device list refresh only for these two states. BONDING,
        // CONNECTING and DISCONNECTING are reported to listeners alone.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTED) {
            service.updateNotification();
            service.updateDevices();
        }
        // Notify listeners on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener listener : listeners)
                listener.connectionStateChanged(state);
        });
    }

    public void setTemplate(Integer buttonId, Long templateId) {
        buttonTemplateMap.put(buttonId, templateId);
        service.saveTemplatesForButton(this);
    }

    public void removeTemplate(Integer buttonId) {
        buttonTemplateMap.remove(buttonId);
        service.saveTemplatesForButton(this);
    }

    public abstract Integer[] buttonIds();

    /**
     * The read runs only when the device is READY, but the keepalive is rescheduled either way, so
     * polling continues every 25 minutes. The callback receives the new level, which may be null.
     */
    public void readBatteryLevel(TypedCallback<Integer> callback) {
        // Queue the operation in our executor
        Timber.i("Queuing readBatteryLevel");
        Runnable r = () -> {
            if (deviceState == DeviceState.READY) {
                Integer oldBatteryLevel = this.batteryLevel;
                this.batteryLevel = _readBatteryLevel();
                if (callback != null) {
                    callback.call(this.batteryLevel);
                }

                // Displays battery warning and updates the notification
                if (this.batteryLevel != null) {
                    service.showWarningIfLowBattery(this.batteryLevel, this);

                    // A null old level never equals a new one, so the first reading after
                    // connecting always refreshes the notification. A change from 40 to 38
                    // refreshes it, and 40 to 40 does not.
                    if (!this.batteryLevel.equals(oldBatteryLevel))
                        service.updateNotification();
                }
            } else {
                Timber.d("Device was not ready for reading state");
            }
            setKeepalive();
        };
        executor.queue(r);
    }

    public void addListener(StateListener listener) {
        // contains uses equals, so a listener is registered at most once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public abstract Intent createEditActivityIntent(Context context);

    /**
     * Thresholds step about every 12 to 13 percent. For example, 100 gives full, 80 gives 6 bars,
     * 12 gives 1 bar and 11 gives 0 bars.
     */
    public int batteryIconResource() {
        if (batteryLevel == null)
            return R.drawable.ic_baseline_battery_unknown;
        else if (batteryLevel >= 87) {
            return R.drawable.ic_baseline_battery_full;
        } else if (batteryLevel >= 75) {
            return R.drawable.ic_baseline_battery_6_bar;
        } else if (batteryLevel >= 62) {
            return R.drawable.ic_baseline_battery_5_bar;
        } else if (batteryLevel >= 50) {
            return R.drawable.ic_baseline_battery_4_bar;
        } else if (batteryLevel >= 37) {
            return R.drawable.ic_baseline_battery_3_bar;
        } else if (batteryLevel >= 25) {
            return R.drawable.ic_baseline_battery_2_bar;
        } else if (batteryLevel >= 12) {
            return R.drawable.ic_baseline_battery_1_bar;
        }
        return R.drawable.ic_baseline_battery_0_bar;
    }

    /**
     * Synchronised so that two concurrent presses cannot both pass the lock check before either
     * one sets the failsafe lock.
     */
    protected synchronized void sendTemplate(final long templateId) {

        // Block sending the same template too quickly
        if (isTemplateLocked(templateId)) {
            Timber.i("sendTemplate will NOT send id %d, already locked", templateId);
            return;
        }

        // Failsafe lock
        lockTemplate(templateId, SUCCESS_LOCK_TIMEOUT_DURATION);

        Timber.i("sending template: %d", templateId);
        // The newest send takes over the display even if an earlier send of another template is
        // still running.
        ledControllerId = templateId;
        displayState(SendingState.SENDING, templateId);

        final MessageTemplateSender sender =
                new MessageTemplateSender(RetrofitClient.getInstance(service).getApi(),
                        new CachedLocationClient(service), new PreferencesHelper(),
                        service, true);
        sender.sendTemplate(templateId, new MessageTemplateSender.Callback() {
            @Override
            public void onError(Throwable t) {
                displayState(SendingState.ERROR, templateId);
                clearLedControllerIdIfCurrentActive(templateId);
                Timber.w(t);
                // A SecappError is locked like a success for 5 s. Any other error removes the
                // lock, so the same template can be sent again immediately.
                if (t instanceof SecappError) {
                    lockTemplate(templateId, SUCCESS_LOCK_DURATION);
                } else {
                    // Not a Secapp error, unlock to allow retry
                    unlockTemplate(templateId);
                }
            }

            @Override
            public void onSuccess(SendTemplateResponseModel response) {
                displayState(SendingState.SUCCESS, templateId);
                clearLedControllerIdIfCurrentActive(templateId);
                lockTemplate(templateId, SUCCESS_LOCK_DURATION);
            }
        });
    }

    /**
     * Example: A is sending, then B starts and ledControllerId becomes B. When A finishes, the id
     * stays B.
     */
    protected void clearLedControllerIdIfCurrentActive(long templateId) {
        // Only clear if this template still controls the LED
        if (templateId == ledControllerId) {
            ledControllerId = 0;
        }
    }


    protected abstract void displayState(SendingState state, long templateId);

    /**
     * Resolves the id in two steps: button id to stored panic button id, then the matching panic
     * button's template id. Example: a map of 1 to 42 and a stored button 42 with template 7
     * returns 7. The result is null when the button is unmapped, marked as removed remotely, or
     * unmatched.
     */
    protected Long getTemplateIdForButtonId(int buttonId) {
        Long templateId = buttonTemplateMap.get(buttonId);
        if (templateId != null) {
            if (templateId != BluetoothButtonsService.ONECLICK_BUTTON_REMOVED_REMOTELY) {
                for (UserResponse.PanicButton button : PreferencesHelper.getPanicButtons(service, false)) {
                    if (button.getId() == templateId.longValue()) {
                        return button.getTemplate().getId();
                    }
                }
                Timber.i("No template found for OneClick id %d", templateId);
            }
        }
        Timber.i("No saved OneClick found for button %d", buttonId);
        return null;
    }

    private boolean isTemplateLocked(final long templateId) {
        Long lockedUntil = lockedTemplates.get(templateId);
        long now = new Date().getTime();
        // Expired entries stay in the map and simply compare as unlocked. An entry equal to now
        // also counts as unlocked.
        return lockedUntil != null && lockedUntil > now;
    }

    private void lockTemplate(final long templateId, final int duration) {
        long until;
        // The unlock time is computed once, inside the log arguments, and that same value is
        // stored.
        Timber.i("Locking template %d until %d", templateId, until = new Date().getTime() + duration);
        lockedTemplates.put(templateId, until);
    }

    private void unlockTemplate(final long templateId) {
        Timber.i("Clearing template %d lock", templateId);
        lockedTemplates.remove(templateId);
    }

    /**
     * Blocks the caller until release() notifies or 10 s pass. locked is cleared in finally, so a
     * release after a timeout only logs. A release that comes before the wait starts is not
     * remembered.
     */
    protected void lock() {
        synchronized (lock) {
            try {
                Timber.d("Locking");
                locked = true;
                lock.wait(10000);
            } catch (InterruptedException e) {
                Timber.w(e);
            } finally {
                locked = false;
            }
        }
    }

    protected void release() {
        synchronized (lock) {
            if (locked) {
                Timber.d("Lock released");
                lock.notify();
            } else {
                Timber.d("Release called but no lock is active");
            }
        }
    }

    protected abstract void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

    protected abstract Integer _readBatteryLevel();

    protected abstract boolean _setupDevice();

    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        onCharacteristicRead(characteristic, -1);
    }

    /**
     * Setup is posted 500 ms later on the handler thread and runs only if the link is still
     * CONNECTED and no other state change happened in between. Otherwise the executor is stopped.
     */
    private void setUpDevice() {
        Timber.i("Setting up the device ...");
        setDeviceState(DeviceState.SETTING_UP_DEVICE);
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BluetoothButtonHandler");
            handlerThread.start();
        }
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(() -> {
            if (connectionState == ConnectionState.CONNECTED
                    && deviceState == DeviceState.SETTING_UP_DEVICE) {
                boolean setupSuccess = _setupDevice();
                if (setupSuccess)
                    setDeviceState(DeviceState.READY);
                else
                    setDeviceState(DeviceState.ERROR);
                // The read is queued whether setup succeeded or not, and the executor that runs it
                // is switched on one second later.
                readBatteryLevel(null);
                // Start the executor shortly after the setup
                handler.postDelayed(() -> executor.setRunning(true), 1000);
            } else {
                Timber.i("Device state NOT ready for setup, continuing ...");
                executor.setRunning(false);
            }
        }, 500);
    }

    /**
     * Every device state change refreshes the service's device list and is posted to listeners on
     * the main thread.
     */
    private void setDeviceState(DeviceState state) {
        deviceState = state;
        service.updateDevices();
        // Notify listeners on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener listener : listeners)
                listener.deviceStateChanged(state);
        });
    }

    private void cancelKeepalive() {
        Timber.i("Button keepalive canceled");
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // This matches the alarm set by setKeepalive because keepalivePendingIntent builds an
        // equal PendingIntent each time.
        alarmManager.cancel(keepalivePendingIntent());
    }

    // Schedule the next keepalive in KEEPALIVE_DELAY_MINUTES minutes.
    private void setKeepalive() {
        // Example: now plus 25 times 60000 gives a trigger 1,500,000 ms ahead.
        long triggerTime = System.currentTimeMillis() + KEEPALIVE_DELAY_MINUTES * 60000;
        Timber.i("Scheduling new button keepalive after %d minutes to %d", KEEPALIVE_DELAY_MINUTES, triggerTime);
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.set(alarmManager, triggerTime, keepalivePendingIntent());
    }

    /**
     * The same action, target class and request code 0 are used by every instance, so all buttons
     * set and cancel one shared alarm.
     */
    private PendingIntent keepalivePendingIntent() {
        Intent intent = new Intent("keepalive");
        intent.setClass(service, BluetoothButtonsService.class);
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Link states. BONDING is set by connect, and by setState when a connected device is neither
     * bonded nor auto-bonding.
     */
    enum ConnectionState {
        DISCONNECTED,
        BONDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
    /**
     * Numbered steps 1 to 4, with CONNECTION_STEP_MAX equal to the last step.
     */
    public static final int CONNECTION_STEP_BONDING = 1;
    public static final int CONNECTION_STEP_CONNECTING = 2;
    public static final int CONNECTION_STEP_DISCOVERING_SERVICES = 3;
    public static final int CONNECTION_STEP_SETTING_UP_DEVICE = 4;
    public static final int CONNECTION_STEP_MAX = CONNECTION_STEP_SETTING_UP_DEVICE;

    enum DeviceState {
        DISCONNECTED,
        DISCOVERING_SERVICES,
        SETTING_UP_DEVICE,
        READY,
        ERROR
    }

    /**
     * Passed to displayState. sendTemplate sets SENDING first, then SUCCESS or ERROR.
     */
    enum SendingState {
        NO_TEMPLATE,
        SENDING,
        SUCCESS,
        ERROR;
    }

    /**
     * Both methods are always called on the main thread, through the Handler posts in setState and
     * setDeviceState.
     */
    interface StateListener {
        void connectionStateChanged(ConnectionState state);
        void deviceStateChanged(DeviceState state);
    }
}
