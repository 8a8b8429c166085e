/*
 * Holds the chat helpers that the other UI tests call, plus one test of the conversations tab.
 * loggedIn goes from the app's launch through login to the message list. openChat moves the list's
 * pager to page 1, clicks the chat's name with clickText and waits for the chat activity. later
 * advances the main looper before reading the screen, so delayed posts have run. The test opens
 * ben's message from the list, replies, and checks the reply on the server and in the chat.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/**
 * Runs under Robolectric; each test gets its own server through Host.server().
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** Logs the user in from the app's start and returns the message list. */
    public static Activity loggedIn(StubServer server, String user, String password) {
        Activity login = Host.launch();
        Host.logIn(login, server, user, password);
        // The login activity finishing is taken as the sign that login went through.
        Host.waitUntil("login", login::isFinishing);
        Activity list = Host.next();
        assertTrue(list instanceof MessageListActivity);
        return list;
    }

    /** Clicks the nearest clickable view around the first visible text that contains the given text. */
    static boolean clickText(View view, String text) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            View target = view;
            // Climbs to the first clickable ancestor. If none is clickable, the topmost view is
            // clicked.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            Host.idle();
            return true;
        }
        // Children are searched in order, so the first match in tree order gets the click.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the chat with that name from the list's conversations tab. */
    static NativeChatActivity openChat(Activity list, String name) {
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // With the pager on page 1, the test waits until the chat's name shows before searching
        // for it.
        Host.waitUntil("the chat in the list", () -> Host.screen(list).contains(name));
        assertTrue(clickText(list.getWindow().getDecorView(), name));
        // Blocks until a NativeChatActivity is running and returns it.
        return Host.waitFor(NativeChatActivity.class);
    }

    /** What the screen shows once the app's delayed posts (e.g. the chat's reveal after 1.1 s) have run. */
    static String later(Activity activity) {
        // Each call advances 300 ms. Inside Host.waitUntil the calls add up, so a 1.1 s reveal is
        // covered after four checks, at 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Host.screen(activity);
    }

    /**
     * Sends a down and an up with one timestamp at (1, 1), then idles so the click's work runs.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    @Test
    public void conversationsTabListsChatsAndAChatReadsAndSends() {
        server.sendDirectChatMessage("ben", "anna", "Lunch at noon?");
        Activity list = loggedIn(server, "anna", "anna-pass-1");
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // The conversations tab shows the chat by its last message's text.
        Host.waitUntil("the chat in the conversations tab", () -> Host.screen(list).contains("Lunch at noon?"));

        assertTrue(clickText(list.getWindow().getDecorView(), "Lunch at noon?"));
        Activity chat = Host.next();
        assertTrue(chat instanceof NativeChatActivity);
        Host.waitUntil("the message in the chat", () -> later(chat).contains("Lunch at noon?"));

        Host.type(chat, R.id.chatTextInputBox, "Yes, see you");
        tap(chat.findViewById(R.id.chatSendButton));
        // Two entries: ben's message and the reply.
        Host.waitUntil("the reply on the server", () -> server.directChatTexts("ben", "anna").size() == 2);
        assertEquals(Arrays.asList("Lunch at noon?", "Yes, see you"), server.directChatTexts("ben", "anna"));
        Host.waitUntil("the reply in the chat", () -> later(chat).contains("Yes, see you"));
    }

}
