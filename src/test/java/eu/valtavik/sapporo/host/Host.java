package eu.valtavik.sapporo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import eu.valtavik.sapporo.R;
import eu.valtavik.stub.server.StubServer;

/** Plays Android's part for the tests and the start: starts activities as the system does. */
public final class Host {
    private Host() {
    }

    public static StubServer server() {
        return StubServer.start(0, Paths.get("stubs/server/data.json"));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active notification whose text contains the given text, or null. */
    public static StatusBarNotification notification(String text) {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TEXT)).contains(text)) {
                return n;
            }
        }
        return null;
    }

    /** Starts the manifest's launcher activity and follows the activities it hands over to. */
    public static Activity launch() {
        stack.clear();
        Application app = app();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity of an intent; one that finishes in onCreate goes no further, as on Android. */
    public static Activity start(Intent intent) {
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends Activity> Activity start(Class<T> type, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.pop());
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next == null ? controller.get() : start(next);
        }
        Task top = stack.peek();
        if (top != null && top.resumed) {
            top.controller.pause().stop();
            top.resumed = false;
        }
        controller.start().postCreate(null).resume().visible();
        stack.push(new Task(controller, HostInstrumentation.forResult.remove(intent) ? intent : null));
        idle();
        return controller.get();
    }

    /** An activity on the back stack; requestIntent is the intent it was started with for a result. */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Intent requestIntent;
        boolean resumed = true;

        Task(ActivityController<? extends Activity> controller, Intent requestIntent) {
            this.controller = controller;
            this.requestIntent = requestIntent;
        }
    }

    private static final Deque<Task> stack = new ArrayDeque<>();

    private static void close(Task task) {
        if (task.resumed) {
            task.controller.pause();
        }
        task.controller.stop().destroy();
    }

    /**
     * Goes on as Android does once the app has acted: a finished activity leaves the back stack,
     * handing its result to the one below if that one asked for it, and the one below comes back to
     * the front; then the activity that the app started last, if any, starts. Returns the activity
     * in front.
     */
    public static Activity next() {
        Task top = stack.peek();
        if (top != null && top.controller.get().isFinishing()) {
            stack.pop();
            Task below = stack.peek();
            if (below != null) {
                Activity finished = top.controller.get();
                if (top.requestIntent != null) {
                    shadowOf(below.controller.get()).receiveResult(top.requestIntent,
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                below.controller.restart().resume();
                below.resumed = true;
            }
            close(top);
            idle();
        }
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next != null) {
            return start(next);
        }
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Waits until the app brings an activity of the type to the front, and returns it. */
    public static <T extends Activity> T waitFor(Class<T> type) {
        Activity[] front = new Activity[1];
        waitUntil(type.getSimpleName(), () -> type.isInstance(front[0] = next()));
        return type.cast(front[0]);
    }

    /** Runs the last start the app asked for of a service of this type, as Android would; starts of other services are dropped. */
    public static <T extends android.app.Service> T runStartedService(Class<T> type) {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                T service = Robolectric.buildService(type, i).create().startCommand(0, 1).get();
                idle();
                return service;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits until a dialog that shows the text is showing, and returns it. */
    public static Dialog waitForDialog(String text) {
        Dialog[] shown = new Dialog[1];
        waitUntil("a dialog with \"" + text + "\"", () -> (shown[0] = dialog()) != null && screen(shown[0]).contains(text));
        return shown[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs each queued work with this unique name (or else this tag) once through the app's WorkerFactory, as WorkManager
     * would, and returns the last result; the test host stores work requests but runs none.
     */
    public static ListenableWorker.Result runWork(String name) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app());
        List<WorkInfo> work = wm.getWorkInfosForUniqueWork(name).get();
        if (work.isEmpty()) {
            work = wm.getWorkInfosByTag(name).get();
        }
        ListenableWorker.Result last = null;
        for (WorkInfo queued : work) {
            if (queued.getState() != WorkInfo.State.ENQUEUED) {
                continue;
            }
            FutureTask<WorkSpec> spec = new FutureTask<>(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(queued.getId().toString()));
            wm.getWorkTaskExecutor().executeOnTaskThread(spec);
            WorkerParameters run = new WorkerParameters(queued.getId(), spec.get().input, queued.getTags(),
                    new WorkerParameters.RuntimeExtras(), 1, 0, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                    wm.getConfiguration().getWorkerFactory(), null, (context, id, info) -> {
                        SettableFuture<Void> shown = SettableFuture.create();
                        shown.set(null);
                        return shown;
                    });
            ListenableFuture<ListenableWorker.Result> result = wm.getConfiguration().getWorkerFactory()
                    .createWorkerWithDefaultFallback(app(), spec.get().workerClassName, run).startWork();
            waitUntil(name, result::isDone);
            last = result.get();
        }
        if (last == null) {
            throw new AssertionError("no queued work " + name);
        }
        return last;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Taps the row of a list view that shows the item, e.g. a preference in a settings list. */
    public static void clickItem(android.widget.ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not in the list: " + item);
    }

    /** Types a user's name at the stand-in server and the password into the login form and sends it. */
    public static void logIn(Activity login, StubServer server, String user, String password) {
        type(login, R.id.etUsername, user + "@" + server.baseUrl());
        type(login, R.id.etPassword, password);
        click(login, R.id.bLogin);
    }

    /** The nearest view that takes taps around the first text view under root whose text contains the text, or null. */
    public static View rowWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            View row = root;
            while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = rowWithText(((ViewGroup) root).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** What the screen shows: each visible view with an id or a text, indented by depth. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow());
    }

    public static String screen(Dialog dialog) {
        return screen(dialog.getWindow());
    }

    private static String screen(Window window) {
        StringBuilder out = new StringBuilder();
        dump(window.getDecorView(), 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID || (view.getId() >>> 24) == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(' ').append(id)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
