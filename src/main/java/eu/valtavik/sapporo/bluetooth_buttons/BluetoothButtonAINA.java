/*
 * Drives a Bluetooth LE push-to-talk button whose advertised name starts with "ASB". The button's
 * notifications arrive in onCharacteristicRead, where a held button is debounced, checked for a
 * double click and turned into either a template send or a connection test. Set-up and battery
 * reads pair a GATT request with lock(), which onDescriptorWrite and onCharacteristicRead end with
 * release(). The button's LED reflects the sending state; writes go through the shared executor,
 * and a shared daemon timer turns the LED off again after a set time.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Class for controlling AINA PTT buttons.
 *
 */
class BluetoothButtonAINA extends BluetoothButton {

    // Bluetooth UUIDs
    // --  Service Characteristics UUIDs --
    final UUID UUID_SERVICE_AINA = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
    final UUID UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_1 = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
    final UUID UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_2 = UUID.fromString("127BEEF1-CB21-11E5-93D0-0002A5D5C51B");

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, written to switch on
     * notifications for the button characteristic.
     */
    final UUID UUID_SERVICE_AINA_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    final UUID UUID_SERVICE_AINA_CHARACTERISTIC_LED = UUID.fromString("127FDEAD-CB21-11E5-93D0-0002A5D5C51B");
    final UUID UUID_SERVICE_AINA_CHARACTERISTIC_SW = UUID.fromString("127FC0FF-CB21-11E5-93D0-0002A5D5C51B");

    /**
     * The standard Bluetooth Battery Service and its Battery Level characteristic.
     */
    final UUID UUID_SERVICE_BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    final UUID UUID_SERVICE_BATTERY_CHARACTERISTIC_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * The number of milliseconds a single button press is delayed before it is handled,
     * giving a double click the chance to be detected.
     */
    private final int SINGLE_PRESS_THRESHOLD_MILLIS = 100;

    /**
     * Two presses of the same button value count as a double click when they start at most this
     * many milliseconds apart.
     */
    private final int DOUBLE_CLICK_RANGE_MILLIS = 500;

    /**
     * The minimum gap between two template sends, and also how long the green success LED stays
     * on.
     */
    private final int CAN_SEND_NEXT_AFTER_MILLIS = 5000;

    /**
     *  The default duration to show the LED in milliseconds.
     */
    private final int DEFAULT_LED_DURATION = 2000;

    /**
     * Passed to the test notification as its display duration.
     */
    private final long DEFAULT_STATUS_NOTIFICATION_DURATION = 30000L;

    /**
     * The Timer used for displaying leds for a certain duration.
     */
    private static final Timer ledTimer = new Timer(true);

    /**
     * The pending LED-off task for this button. It is cancelled before each new LED write so that
     * an earlier clear cannot switch off a newer colour.
     */
    private TimerTask ledTimerTask;
    /**
     * The pending delayed single press. It is null or disposed when no press is waiting.
     */
    private Disposable buttonPressTimer;

    /**
     * Filled by onCharacteristicRead from a battery reply and taken by _readBatteryLevel.
     */
    private Integer batteryValue = null;
    /**
     * Set once a press has been acted on and cleared on release, so a held button is handled only
     * once.
     */
    private boolean isButtonPressHandled;

    /**
     * The starting times of the last press and the last send, both in milliseconds. Zero means
     * none yet, so the first send is never blocked by the cooldown.
     */
    private long previousPressTimestamp = 0;
    private long previousSendTimestamp = 0;
    private int previousPressedButton = 0;

    public static boolean isDeviceFromThisProvider(BluetoothDevice device)
    {
        String deviceName = device.getName();
        // A device that reports no name is never matched.
        return deviceName != null && deviceName.startsWith("ASB");
    }

    public BluetoothButtonAINA(BluetoothDevice device, BluetoothButtonsService service) {
        super(device, service);
    }

    @Override
    public Integer[] buttonIds() {
        return new Integer[]{
                ButtonMask.PTT1.value,
                ButtonMask.PTT2.value,
                ButtonMask.EMERG.value
        };
    }

    @Override
    public Intent createEditActivityIntent(Context context) {
        Intent intent = new Intent(context, BluetoothButtonsEditActivityAINA.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice());
        return intent;
    }

    /**
     * Connects to the services and characteristics of the AINA remote device
     * and listens to events.
     */
    @Override
    protected boolean _setupDevice() {
        Timber.i("Setting up the AINA device ...");
        if (gatt == null)
        {
            Timber.w("Couldn't set up the AINA device because gatt was null!");
            return false;
        }

        BluetoothGattService service;
        BluetoothGattCharacteristic readCharacteristic;
        boolean writeStatus = false;

        service = gatt.getService(UUID_SERVICE_AINA);
        if (service == null)
        {
            Timber.w("Couldn't set up the AINA device because gatt service was null!");
            return false;
        }

        // Two button characteristic UUIDs are accepted. The first one found is used.
        readCharacteristic = service.getCharacteristic(UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_1);

        if (readCharacteristic == null) {
            readCharacteristic = service.getCharacteristic(UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_2);
        }

        if (readCharacteristic == null) {
            Timber.i("Couldn't read button characteristics, exiting ...");
            return false;
        }

        // When the descriptor is absent, writeStatus stays false and the method returns false
        // without asking for notifications.
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(UUID_SERVICE_AINA_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writeStatus = gatt.writeDescriptor(descriptor);
            Timber.i("Set notifications on remote device was succesfull: %b", writeStatus);
            // Waits for the descriptor write to finish. onDescriptorWrite calls release() when the
            // config descriptor is written.
            lock();
        }

        // gatt is checked again because it may have been cleared while this method waited in
        // lock().
        if (gatt == null) {
            Timber.i("Gatt was nulled, returning early ...");
            return false;
        }

        // Short-circuit: local notification is switched on only if the descriptor write was
        // accepted.
        return writeStatus && gatt.setCharacteristicNotification(readCharacteristic, true);
    }

    @Override
    protected Integer _readBatteryLevel() {
        Timber.d("Reading battery state");
        if (gatt == null) {
            Timber.w("Couldn't read battery level because gatt was null!");
            // Without a connection the cached value is returned unchanged. That value is normally
            // null, because every successful read clears it.
            return batteryValue;
        }

        BluetoothGattCharacteristic batteryCharacteristic = gatt.getService(UUID_SERVICE_BATTERY)
                .getCharacteristic(UUID_SERVICE_BATTERY_CHARACTERISTIC_LEVEL);

        gatt.readCharacteristic(batteryCharacteristic);
        // Waits until onCharacteristicRead stores the level and calls release(), or until an empty
        // reply releases the lock without a value.
        lock();

        // The value is taken and the field cleared, so the next call cannot return an old reading.
        Integer batteryValue = this.batteryValue;
        this.batteryValue = null;
        if (batteryValue != null) {
            Timber.d("Battery level: %d", batteryValue);
        } else {
            Timber.d("Couldn't read battery level");
        }
        return batteryValue;
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

        UUID characteristicUuid = characteristic.getUuid();

        byte[] response = characteristic.getValue();
        // An empty reply still releases the lock, so a waiting battery read returns null instead
        // of staying blocked.
        if (response == null || response.length == 0) {
            Timber.w("Bluetooth device sent null or empty value");
            release();
            return;
        }

        Timber.i("Read characteristics of uuid %s", characteristicUuid.toString());
        byte buttonReadValue = response[0];
        if (UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_1.equals(characteristicUuid)
                || UUID_SERVICE_AINA_CHARACTERISTIC_BUTTONS_2.equals(characteristicUuid)) {
            Timber.i("Button value %d", (int) buttonReadValue);
            if (buttonReadValue == 0x00) {
                // Button released: cancel any pending delayed press and allow the next press
                //  to be handled.
                cancelDelayedButtonPress();
                isButtonPressHandled = false;
                return;
            }

            // Masks are tried in enum order PTT1, EMERG, PTT2, and only the first one that matches
            // acts, because isButtonPressHandled then stops the loop. The whole value is passed
            // on, not the mask. For example, value 3 matches PTT1, so handleButtonPress gets 3;
            // EMERG then matches too, but the method returns.
            for (ButtonMask mask : ButtonMask.values()) {
                if ((buttonReadValue & mask.value) == mask.value) {
                    if (isButtonPressHandled) {
                        return;
                    }

                    // A second press of the same value within 500 ms is handled at once, and any
                    // delayed press still waiting is dropped. For example, presses at t=1000 and
                    // t=1400 give 400 ≤ 500, which is a double click.
                    if (isDoubleClick(buttonReadValue)) {
                        handleButtonPress(buttonReadValue);
                        cancelDelayedButtonPress();
                    } else {
                        // Other presses wait 100 ms first. Because a release cancels the timer, a
                        // press let go before the timer fires is not handled by this path.
                        handleButtonPressDelayed(buttonReadValue);
                    }

                    isButtonPressHandled = true;
                }
            }


        } else if (UUID_SERVICE_BATTERY_CHARACTERISTIC_LEVEL.equals(characteristicUuid)) {
            // Battery level is the first byte, sign-extended to int.
            batteryValue = (int) buttonReadValue;
            release();
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        Timber.d("Descriptor write, uuid: %s, status: %d", descriptor.getUuid(), status);
        if (UUID_SERVICE_AINA_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
            release();
        }
    }

    @Override
    protected void displayState(SendingState state, long templateId) {
        // SENDING sets amber with no clear time, so it stays on until a later state changes it.
        // SUCCESS keeps green for the same 5000 ms as the send cooldown.
        switch (state) {
            case NO_TEMPLATE:
                showLed(LedMask.SOLID_RED, DEFAULT_LED_DURATION, templateId);
                break;
            case SENDING:
                showLed(LedMask.SOLID_AMBER, null, templateId);
                break;
            case SUCCESS:
                showLed(LedMask.SOLID_GREEN, CAN_SEND_NEXT_AFTER_MILLIS, templateId);
                break;
            case ERROR:
                showLed(LedMask.SOLID_RED, DEFAULT_LED_DURATION, templateId);
                break;
        }
    }

    private void handleButtonPress(final int buttonValue) {
        // Only the exact value 4 (PTT2 alone) runs the connection test. Every other value,
        // including combined bits, is looked up as a template button.
        if (buttonValue == ButtonMask.PTT2.value) {
            testButtonClick();
        } else {
            Long templateId = getTemplateIdForButtonId(buttonValue);
            if (templateId != null) {
                // Presses inside the cooldown are dropped. For example, after a send at t=10000, a
                // press at t=13000 gives 3000 < 5000 and is ignored, while a press at t=15000
                // sends.
                if (canSendNext()) {
                    sendTemplate(templateId);
                    previousSendTimestamp = System.currentTimeMillis();
                } else {
                    Timber.i("Cannot send a new message too soon after the previous one!");
                }
            } else {
                Timber.w("No template set for button %d", buttonValue);
                // A template id of -1 means this LED change is skipped when a LED controller id is
                // set.
                displayState(SendingState.NO_TEMPLATE, -1);
            }
        }
    }

    private boolean canSendNext() {
        return System.currentTimeMillis() - previousSendTimestamp >= CAN_SEND_NEXT_AFTER_MILLIS;
    }

    private void handleButtonPressDelayed(final int buttonReadValue) {
        // Only one delayed press waits at a time. Later presses are ignored until it fires or is
        // cancelled.
        if (isButtonPressDelayRunning()) {
            return;
        }

        Timber.i("Starting the button press timer.");
        // The timer runs on the io scheduler and the press is handled on the Android main thread.
        buttonPressTimer = Observable
                .timer(SINGLE_PRESS_THRESHOLD_MILLIS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l ->  {
                    handleButtonPress(buttonReadValue);
                    cancelDelayedButtonPress();
                });
    }

    private void cancelDelayedButtonPress() {
        if (isButtonPressDelayRunning()) {
            buttonPressTimer.dispose();
        }
        // The field is cleared even when the timer has already fired, so isButtonPressDelayRunning
        // reads false afterwards.
        buttonPressTimer = null;
        Timber.i("The button press timer was stopped.");
    }

    private boolean isButtonPressDelayRunning() {
        return this.buttonPressTimer != null && !this.buttonPressTimer.isDisposed();
    }

    private boolean isDoubleClick(final int buttonReadValue) {
        // Non-positive values neither count nor update the stored press, so they cannot pair with
        // a later press.
        if (buttonReadValue <= 0) {
            return false;
        }

        long millis = System.currentTimeMillis();
        boolean isPressOfSameButton = previousPressedButton == buttonReadValue;
        boolean isInRange = millis - previousPressTimestamp <= DOUBLE_CLICK_RANGE_MILLIS;

        boolean ret = isPressOfSameButton && isInRange;
        Timber.i("Is double click %b", ret);

        // Every positive press becomes the new reference, so a third quick press pairs with the
        // second one.
        previousPressedButton = buttonReadValue;
        previousPressTimestamp = millis;
        return ret;
    }

    private void showLed(LedMask ledMask, Integer clearAfterMillis, long templateId) {
        // When a LED controller id is set, only states from that template reach the LED. The
        // no-template state (-1) and the test state (-2) are then skipped.
        if (this.ledControllerId > 0 && templateId != this.ledControllerId) {
            Timber.i("Skipped mask %d, template id %d is not led controller id %d",
                    ledMask.value, templateId, ledControllerId);
            return;
        }

        Timber.i("Setting mask: %d", ledMask.value);
        // The write runs later on the executor, so gatt and the service are looked up again inside
        // the task.
        this.executor.queue(() -> {
            if (gatt == null) {
                return;
            }
            BluetoothGattService serviceAINA = gatt.getService(UUID_SERVICE_AINA);
            if (serviceAINA == null) {
                return;
            }

            if (ledTimerTask != null) {
                Timber.i("Clearing old timer task");
                ledTimerTask.cancel();
                ledTimerTask = null;
            }

            BluetoothGattCharacteristic characteristic = serviceAINA.getCharacteristic(UUID_SERVICE_AINA_CHARACTERISTIC_LED);
            // The LED characteristic takes a single byte holding the LedMask bits.
            characteristic.setValue(new byte[] {ledMask.value});
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean canSucceed = gatt.writeCharacteristic(characteristic);

            Timber.d("Led write can succeed: %b", canSucceed);

            if (!canSucceed) {
                Timber.d("ledMask: %d", ledMask.value);
                Timber.d("clearAfterMillis: %d", clearAfterMillis != null ? clearAfterMillis.intValue() : -1);
                // try again
                this.executor.queue(() -> {
                            showLed(ledMask, clearAfterMillis, templateId);
                        }
                );
            } else {
                if (clearAfterMillis != null && clearAfterMillis > 0) {
                    Timber.i("Setting clear after %d millis", clearAfterMillis);
                    this.ledTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Timber.i("Timer hit");
                            // The clear passes the same templateId, so it gets through the same
                            // controller filter as the colour it turns off.
                            showLed(LedMask.OFF, null, templateId);
                        }
                    };
                    this.ledTimer.schedule(ledTimerTask, clearAfterMillis);
                } else {
                    Timber.i("Does not need cleaning up");
                }
            }
        });
    }

    private void testButtonClick() {
        // Id -2 marks the test click for the LED filter.
        showLed(LedMask.SOLID_GREEN, DEFAULT_LED_DURATION, -2L);

        String deviceName = getDevice().getName();
        String notificationTitle = service.getString(R.string.bluetooth_buttons_connection_state, deviceName);

        String notificationMessage = service.getString(R.string.connection_ok);
        String channelName = service.getString(R.string.bluetooth_buttons_connection_test_channel);

        String channelId = "bluetooth_connection_test_channel";

        NotificationUtils.setNotificationChannel(
                service,
                channelId,
                channelName, true, NotificationManager.IMPORTANCE_HIGH, null
        );

        // Tapping the notification opens the edit screen for this device. The intent is immutable
        // and, through FLAG_UPDATE_CURRENT, updates an existing pending intent with the same
        // request code.
        Intent intent = new Intent(service, BluetoothButtonsEditActivityAINA.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(service, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = NotificationUtils.buildNotification(service, channelId, notificationTitle,
                notificationMessage, null, pendingIntent, null, null, null, null, null, null, DEFAULT_STATUS_NOTIFICATION_DURATION, 1 );

        // Notification id 1 is used for every test, so repeated tests target the same notification
        // slot.
        NotificationUtils.showNotification(service, 1, notification);
    }

    enum ButtonIds {
        GREEN(0), AMBER(1), RED(2);

        final int order;
        ButtonIds(int order) {
            this.order = order;
        }
    }

    /**
     * Bit values in the button byte. GREEN, AMBER and RED are aliases of the PTT and emergency
     * constants, matching their title strings.
     */
    enum ButtonMask {
        PTT1(1, R.string.button_green_title),
        EMERG(2, R.string.button_red_title),
        PTT2(4, R.string.button_amber_title);

        static final ButtonMask GREEN = PTT1;
        static final ButtonMask AMBER = PTT2;
        static final ButtonMask RED = EMERG;

        final int value;
        final int nameResource;
        ButtonMask(int value, int nameResourceId) {
            this.value = value;
            this.nameResource = nameResourceId;
        }

        /**
         * Returns the button's title string, resolved through the given context.
         */
        public String localizedName(Context context) {
            return context.getString(nameResource);
        }
    }

    /**
     * Bit flags written as one byte to the LED characteristic. OFF is zero, which turns the LED
     * off.
     */
    private enum LedMask {
        OFF(0x00),
        SOLID_RED(0x01),
        SOLID_GREEN(0x02),
        SOLID_AMBER(0x04),
        SLIDE_RED(0x08),
        SLIDE_GREEN(0x10),
        SLIDE_AMBER(0x20);

        final byte value;

        LedMask(int value) {
            // All values fit in a signed byte, so the narrowing cast keeps each bit unchanged.
            this.value = (byte)value;
        }
    }
}
