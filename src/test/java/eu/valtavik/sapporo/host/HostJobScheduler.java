/*
 * Each work item the app enqueues through JobScheduler is copied into a shared static list, tagged
 * with the job's service, and still handed on to Robolectric's scheduler. runWork then drains the
 * items for one JobIntentService class in enqueue order. It builds the service once and calls its
 * onHandleWork on a new thread for each item, waiting for that thread to end before taking the
 * next. Work enqueued during a run lands in the same list and is run by the same call. The list is
 * locked on itself because enqueue and take can run on different threads.
 */
package eu.valtavik.sapporo.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Keeps the work the app enqueues for its JobIntentServices, which Robolectric's JobScheduler drops, so it can run as the system runs it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Filled by enqueue and drained by take. Every access locks on the list itself.
     */
    private static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            // The copy gets the job's service as its component, so take can pick items by service
            // class whatever the app's intent names.
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, item);
    }

    /** Runs the work enqueued for the service, also what it enqueues meanwhile, one item after another off the main thread; returns how many ran. */
    public static int runWork(Class<? extends JobIntentService> type) {
        JobIntentService service = null;
        int ran = 0;
        // take runs again on each pass, so items enqueued by earlier items are also run. For
        // example, two queued items where the first enqueues a third give 3.
        for (Intent next; (next = take(type)) != null; ran++) {
            if (service == null) {
                // The service is built only when there is work, so an empty queue returns 0
                // without creating it.
                service = Robolectric.buildService(type).create().get();
            }
            JobIntentService s = service;
            Intent in = next;
            // A one-element array carries a failure out of the lambda to the waiting thread.
            Throwable[] failed = new Throwable[1];
            Thread t = new Thread(() -> {
                try {
                    // onHandleWork is protected in JobIntentService, so it is looked up there and
                    // made accessible. invoke still dispatches to the subclass's override.
                    Method m = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    m.setAccessible(true);
                    m.invoke(s, in);
                } catch (Throwable e) {
                    failed[0] = e;
                }
            });
            t.start();
            // Blocks until the worker thread has ended, so no two items ever overlap.
            Host.waitUntil(type.getSimpleName() + " work", () -> !t.isAlive());
            if (failed[0] != null) {
                // A failure in the handler, which reflection wraps in InvocationTargetException,
                // fails the test only after its thread has ended.
                throw new AssertionError(failed[0]);
            }
        }
        return ran;
    }

    /**
     * Removes and returns the earliest item whose component class matches, or null when none is
     * left.
     */
    private static Intent take(Class<?> type) {
        synchronized (work) {
            for (int i = 0; i < work.size(); i++) {
                if (work.get(i).getComponent().getClassName().equals(type.getName())) {
                    return work.remove(i);
                }
            }
        }
        return null;
    }
}
