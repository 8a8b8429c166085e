/*
 * Walks the full pairing flow through the UI. After login and skipping the welcome screen,
 * settings opens the Bluetooth button screen and a simulated scan result offers the device. A
 * click and a bond-state broadcast pair it, and a simulated GATT connection with a notifying keys
 * characteristic brings up the AINA edit screen. There the red key gets the Fire template. A key
 * notification must then produce a Fire alarm message on the server, and closing the editor must
 * return to a listing that shows the device.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsEditActivityAINA;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** Pairing a Bluetooth button as a user does it: settings, a scan finds the button, it pairs, the edit screen gives its red key a panic button, a press sends it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {
    /**
     * Shared tail of the button's UUIDs; each UUID used here joins a different eight-digit prefix
     * to it.
     */
    private static final String AINA = "-CB21-11E5-93D0-0002A5D5C51B";
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scannedButtonIsPairedGivenATemplateAndItsRedKeySendsIt() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ASB-0001");
        // Makes createBond report success, so the app's pairing request goes ahead in the
        // simulation.
        shadowOf(device).setCreatedBond(true);
        SosTest.logInWithALocation(server);
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        shadowOf(Host.next()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.waitFor(SettingsActivity.class);
        // The settings screen is a framework PreferenceFragment found by the tag settings, so both
        // the list view and the preference come from it.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list),
                fragment.findPreference(settings.getString(R.string.preferences_bluetooth_button_settings_key)));

        Activity connect = Host.next();
        Host.click(connect, R.id.button_addADevice);
        // Feeds one scan result, with signal -60 and no scan record, to the first scan callback
        // registered after the add button was clicked.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onBatchScanResults(Collections.singletonList(new ScanResult(device, null, -60, 0)));
        Host.idle();
        Host.rowWithText(connect.getWindow().getDecorView(), "ASB-0001").performClick();
        // Advancing the looper by 100 ms lets delayed work queued by the click run before bonding
        // is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Announces the BONDING to BONDED change that the system broadcasts once pairing
        // completes.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Host.idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService aina = new BluetoothGattService(UUID.fromString("127FACE1" + AINA), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic keys = new BluetoothGattCharacteristic(UUID.fromString("127FBEEF" + AINA),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        keys.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
        aina.addCharacteristic(keys);
        shadowOf(gatt).addDiscoverableService(aina);
        // Lets the app's request to enable notifications on keys succeed on this connection.
        shadowOf(gatt).allowCharacteristicNotification(keys);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Gives 500 ms of looper time for the connection, discovery and notification setup before
        // the edit screen is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Activity edit = Host.waitFor(BluetoothButtonsEditActivityAINA.class);
        // Opens the red key's template chooser; the first entry of the dialog titled Fire is then
        // picked.
        Host.click(edit, R.id.buttonRedContent);
        ((AlertDialog) Host.waitForDialog("Fire")).getListView().performItemClick(null, 0, 0);
        Host.idle();
        // The screen dump pairs the view id with its text, so this checks that the red key now
        // shows Fire.
        assertTrue(Host.screen(edit), Host.screen(edit).contains("buttonRedContent \"Fire"));

        keys.setValue(new byte[]{2});
        // The button notifies every connection that the app's screens and service opened to it.
        for (BluetoothGatt g : shadowOf(device).getBluetoothGatts()) {
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, keys);
        }
        Host.waitUntil("the message on the server", () -> server.lastMessageFrom("anna") != null);
        assertTrue(server.lastMessageFrom("anna"), server.lastMessageFrom("anna").startsWith("Fire alarm|"));
        // Closing the editor must reveal an activity that lists the paired device by name.
        edit.finish();
        Activity listing = Host.next();
        assertTrue(Host.screen(listing), Host.screen(listing).contains("ASB-0001"));
    }
}
