/*
 * Tests that a paired button's key press sends a message. The shared helper pressRedKeyOn first
 * seeds preferences so the app treats the simulated device as a connected button. It then starts
 * BluetoothButtonsService and gives its GATT connection a service with a notifying keys
 * characteristic. Finally it fires one notification and waits for anna's message on the server.
 * BluetoothButtonSecondKeysTest reuses the helper with another UUID.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothButtonTest {
    /**
     * Address of the simulated device. It is both the member of the connected_ble_devices set and
     * the preference key of the device's own entry.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void redKeyOfAPairedButtonSendsTheTemplateSetForIt() {
        pressRedKeyOn(server, "127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
    }

    /** Logs anna in, connects a paired button whose keys come on the characteristic keysUuid, presses its red key and waits for the message it sends. */
    static void pressRedKeyOn(StubServer server, String keysUuid) {
        SosTest.logInWithALocation(server);
        Application app = Host.app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("ASB-0001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // commit writes synchronously, so the service started next already sees these entries.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("connected_ble_devices", Collections.singleton(MAC))
                .putStringSet(MAC, Collections.singleton("2_200")).commit();

        BluetoothButtonsService.startIfShould(app);
        Host.runStartedService(BluetoothButtonsService.class);
        // Takes the first GATT connection the service opened to the device; get(0) fails the test
        // if none was opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService aina = new BluetoothGattService(UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic keys = new BluetoothGattCharacteristic(UUID.fromString(keysUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The 0x2902 descriptor is the standard client configuration descriptor, through which
        // notifications are switched on.
        keys.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
        aina.addCharacteristic(keys);
        shadowOf(gatt).addDiscoverableService(aina);
        // The service is registered before the connection change is simulated, so it is there
        // whenever the app discovers services.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        keys.setValue(new byte[]{2});
        // Hands the changed value straight to the app's GATT callback, as the stack does when a
        // notification arrives.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys);
        Host.waitUntil("the message on the server", () -> server.lastMessageFrom("anna") != null);
        // The message itself is the assertion text, so a failure shows what was actually sent.
        assertTrue(server.lastMessageFrom("anna"), server.lastMessageFrom("anna").startsWith("Fire alarm|"));
    }
}
