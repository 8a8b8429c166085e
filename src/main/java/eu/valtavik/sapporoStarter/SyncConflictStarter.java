/*
 * Shows a given message from a service context. When the app process has foreground importance, it
 * opens MessageActivity for the id. If that activity already tops the app's first task, it instead
 * sends a local "mdo_sync_conflicts" broadcast carrying the id under "alarm"; both paths stop the
 * service. Otherwise it fires the app's launch intent and re-sends a start command after a delay.
 * The attempt count is kept only in the "retries" extra.
 */
package eu.valtavik.sapporoStarter;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.notifications.NotificationHandler;
import eu.valtavik.sapporo.ui.activity.MessageActivity;

import java.util.List;

import timber.log.Timber;

/**
 * Opens MessageActivity for a message when the app is in the foreground. Otherwise it launches the
 * app and starts itself again to retry, ten times at most.
 */
public class SyncConflictStarter extends Service {

    public static final String ACTION = "sync_conflict_starter_action";

    /**
     * Carries no "retries" extra, so the first attempt reads a count of 0.
     */
    public static Intent intent(@NonNull Context context, long messageId) {
        return new Intent(context, SyncConflictStarter.class)
                .putExtra("message_id", messageId);
    }

    public SyncConflictStarter() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing id reads as -1, and the command then does nothing.
            long messageId = intent.getLongExtra("message_id", -1);
            if (messageId != -1) {
                ActivityManager.RunningAppProcessInfo myProcess = NotificationHandler.getAppRunning(this, "eu.valtavik.sapporo");
                if (myProcess != null && myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (checkIfMessageAlreadyActive()) {
                        // The MessageActivity already on screen is told about the id instead of
                        // being started again.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("mdo_sync_conflicts").putExtra("alarm", messageId));
                        stopSelf();
                        return super.onStartCommand(intent, flags, startId);
                    }
                    Intent messageActivityIntent = MessageActivity.intent(this, messageId, false, false, true);
                    // NEW_TASK is required to start an activity from a service. CLEAR_TOP removes
                    // activities above an existing MessageActivity.
                    messageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    messageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(messageActivityIntent);
                    stopSelf();
                } else if (intent.getIntExtra("retries", 0) < 10) {
                    // App is not in the foreground: launch it, then retry shortly after
                    String packageName = getApplicationContext().getPackageName();
                    Intent startApp = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(startApp);
                    // Trace: the first command reads 0 and posts a start with 1. The command
                    // carrying 10 fails the check and stops, so the app is launched at most ten
                    // times over about ten seconds. The service is not stopped between attempts,
                    // so each delayed start reaches the same instance.
                    Handler handler = new Handler(getMainLooper());
                    // This repeats every 1000 ms until the process reaches foreground importance,
                    // ten times at most. Each retry is a fresh start command with the same id and
                    // its count in "retries".
                    handler.postDelayed(() -> SyncConflictStarter.this.startService(intent(this, messageId)
                            .putExtra("retries", intent.getIntExtra("retries", 0) + 1)), 1000L);
                } else {
                    // Still not in the foreground after ten retries: give up
                    stopSelf();
                }
            }
        }
        // By default Service returns a sticky result, so the system may restart a killed service
        // with a null intent, which the null check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Logs and stops when the system reports that the service's time limit has run out.
     */
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Timber.w("SyncConflictStarter timed out, stopping service");
        stopSelf();
    }

    /**
     * Looks only at the first of this app's tasks and compares its top activity's class name. No
     * tasks or no top activity gives false.
     */
    private boolean checkIfMessageAlreadyActive() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks;
        if ((appTasks = manager.getAppTasks()) != null && !appTasks.isEmpty()) {
            String MessageTaskClass = MessageActivity.class.getName();
            ComponentName task = appTasks.get(0).getTaskInfo().topActivity;
            if (task != null) {
                String topActivityClass = task.getClassName();
                if (MessageTaskClass.equals(topActivityClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }
}
