/*
 * Checks that loading an older page of a direct chat, when that page is empty, does not stop the
 * chat's polling. Twenty messages are sent, and the chat is opened with the Poller running.
 * Scrolling to the top starts the older-page load, which the top loading container shows while it
 * runs. After that container hides, a new message from ben must still arrive through the chat-poll
 * alarm.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.views.BetterScrollView;
import eu.valtavik.stub.server.StubServer;

/** Older chat messages; in its own class since the app keeps the login in static fields. */
@RunWith(RobolectricTestRunner.class)
public class ChatOlderPageTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anEmptyPageOfOlderMessagesLeavesThePollWorking() {
        // Exactly one full page: the chat's start lies on the page boundary, so the older page is empty.
        for (int i = 1; i <= 20; i++) {
            // Twenty messages, numbered "Note 1" to "Note 20", are what make up the one full page
            // the comment above describes.
            server.sendDirectChatMessage("ben", "anna", "Note " + i);
        }
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // Starting the Poller schedules the chat-poll alarm fired further down.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        NativeChatActivity chat = ChatTest.openChat(list, "Ben Borg");
        Host.waitUntil("the messages", () -> ChatTest.later(chat).contains("Note 20"));

        BetterScrollView scroll = chat.findViewById(R.id.chatScrollView);
        // scrollTo reports a scroll change only when the position differs. Moving to 1 first makes
        // the move to 0 count as reaching the top.
        scroll.scrollTo(0, 1);
        scroll.scrollTo(0, 0);
        // The container must be visible right away, which shows the older-page load has started.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.loadingContainerTop).getVisibility());
        // The container is hidden again once the empty page has come back.
        Host.waitUntil("the older page", () -> chat.findViewById(R.id.loadingContainerTop).getVisibility() == View.GONE);

        server.sendDirectChatMessage("ben", "anna", "Still there?");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) chat.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Only the chat-poll alarm is fired, as in ChatMessageActionsTest.
            if (shadowOf(a.operation).getSavedIntent().getBooleanExtra("key_extra_chat_start", false)) {
                alarms.fireAlarm(a);
            }
        }
        Host.waitUntil("the polled message", () -> ChatTest.later(chat).contains("Still there?"));
    }
}
