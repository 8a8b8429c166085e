/*
 * Makes another device the user's main device, logs in on this phone and confirms the main-device
 * question with its positive button. The phone then reaches the message list marked as main. The
 * server must report this phone's device id as the main one.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** Another device is the user's main device; answering yes makes this phone the main one. */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void yesMakesThisPhoneTheMainDevice() throws IOException {
        OtherDevice tablet = new OtherDevice(server, "tablet-1", "Anna's tablet");
        tablet.becomeMain("anna", "anna-pass-1");
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");

        // Matched on the start of the message only; the rest of it carries the server's product
        // name, which is checked on its own below.
        AlertDialog question = (AlertDialog) Host.waitForDialog(
                "Your primary device is Anna's tablet. Make this device your primary device for");
        assertTrue("the server's product name", Host.screen(question).contains("Stand-in server"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.waitFor(MessageListActivity.class);
        assertTrue(PreferencesHelper.isMainDevice(Host.app()));
        // Compares with the id DeviceUtils derives for this phone, so the server must have
        // recorded exactly the id the app sends.
        assertEquals(DeviceUtils.getDeviceId(Host.app()), tablet.mainDevice("anna", "anna-pass-1"));
    }
}
