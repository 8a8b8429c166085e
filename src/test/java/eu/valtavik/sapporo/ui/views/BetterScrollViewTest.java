/*
 * Puts a BetterScrollView with a 5000-pixel-tall child into a plain activity, listens for state
 * changes and scrolls it by 100 pixels. After 300 ms of real time and 100 ms of idled main-looper
 * time, the listener must have seen exactly one STOPPED, delivered on the main thread.
 */
package eu.valtavik.sapporo.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The scroll view tells its listener that a scroll stopped. */
@RunWith(RobolectricTestRunner.class)
public class BetterScrollViewTest {

    @Test
    public void theStopAfterAScrollReachesTheListenerOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BetterScrollView scroll = new BetterScrollView(activity);
        TextView tall = new TextView(activity);
        tall.setHeight(5000);
        scroll.addView(tall);
        activity.setContentView(scroll);
        // Idling lays out the view, so the scroll has room and scrollTo can reach 100.
        shadowOf(Looper.getMainLooper()).idle();
        // A thread-safe list is used so that a call from another thread is recorded and seen here,
        // which makes the check fail.
        List<Thread> stops = new CopyOnWriteArrayList<>();
        scroll.setOnScrollChangedListener(new BetterScrollView.ScrollChangedListener() {
            @Override
            public void onTopReached() {
            }

            @Override
            public void scrollChanged(int x, int y) {
            }

            @Override
            public void scrollStateChanged(BetterScrollView.ScrollState currentState) {
                if (currentState == BetterScrollView.ScrollState.STOPPED) {
                    stops.add(Thread.currentThread());
                }
            }

            @Override
            public void onBottomPull() {
            }
        });

        scroll.scrollTo(0, 100);
        assertEquals(100, scroll.getScrollY());
        // The real sleep gives any background timer time to fire, and the idle then runs whatever
        // it posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), stops);
    }
}
