/*
 * Makes another device the user's main device on the server, logs in on this phone and answers the
 * main-device question with its negative button. The phone must then reach the message list
 * without being marked as main. The server must still report the other device's id as the main
 * one.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** Another device is the user's main device; answering no keeps it. */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceKeptTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void noKeepsTheOtherMainDevice() throws IOException {
        OtherDevice tablet = new OtherDevice(server, "tablet-1", "Anna's tablet");
        tablet.becomeMain("anna", "anna-pass-1");
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");

        // Waits for the dialog by its text, which names the other device.
        AlertDialog question = (AlertDialog) Host.waitForDialog("Your primary device is Anna's tablet.");
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Host.waitFor(MessageListActivity.class);
        assertFalse(PreferencesHelper.isMainDevice(Host.app()));
        assertEquals("tablet-1", tablet.mainDevice("anna", "anna-pass-1"));
    }
}
