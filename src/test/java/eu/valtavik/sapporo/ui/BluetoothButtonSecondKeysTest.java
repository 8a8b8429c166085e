/*
 * Reruns BluetoothButtonTest's whole press scenario with a different keys characteristic UUID, so
 * presses arriving on that characteristic must send the template too.
 */
package eu.valtavik.sapporo.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** BluetoothButtonTest's job on a button that offers only the second key characteristic. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothButtonSecondKeysTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void redKeyOnTheSecondKeyCharacteristicSendsTheTemplate() {
        // Only the keys characteristic UUID differs from BluetoothButtonTest's own test.
        BluetoothButtonTest.pressRedKeyOn(server, "127BEEF1-CB21-11E5-93D0-0002A5D5C51B");
    }
}
