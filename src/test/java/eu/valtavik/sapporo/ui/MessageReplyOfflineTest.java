/*
 * Opens a message and waits until the server has it marked received and read. The test then
 * removes the active network and taps OK. After one second of main-looper time, the progress view
 * must be gone and the OK/NOK bar must still be visible.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** An OK tapped without any network leaves the OK/NOK bar up and no spinner, so the user can reply again. */
@RunWith(RobolectricTestRunner.class)
public class MessageReplyOfflineTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void okWithoutAnyNetworkLeavesTheReplyOpenToRetry() {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        MessageActivity.launch(list, id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));
        // Waiting for the "true true" state first means the only request made without a network is
        // the OK itself.
        Host.waitUntil("read mark", () -> server.ackState("anna", id).startsWith("true true"));

        // With a null active network info, ConnectivityManager.getActiveNetworkInfo() returns
        // null, which is the state with no network at all.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.click(message, R.id.bOK);
        // Advances the main looper's clock by one second and runs every task that falls due within
        // it, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, message.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, message.findViewById(R.id.llResponseBar).getVisibility());
    }
}
