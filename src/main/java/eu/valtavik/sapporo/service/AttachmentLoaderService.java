/*
 * Loads attachments in the background while showing a foreground notification. start packs the
 * attachments into an intent extra and starts the service as a foreground service from API 26 on,
 * otherwise as a plain service; the single-attachment overload just wraps its argument in a list.
 * Each intent is handled on IntentService's worker thread: it promotes the service to the
 * foreground, hands the list to the AttachmentHandler singleton, then drops the notification. On
 * API 26 and later a low-importance channel is created before the notification is built.
 */
package eu.valtavik.sapporo.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.ArrayList;

import timber.log.Timber;

public class AttachmentLoaderService extends IntentService {

    private static String ATTACHMENT_NOTIFICATION_CHANNEL = "attachment_loader";

    /**
     * Notification id used with startForeground; it must be non-zero for the service to be placed
     * in the foreground.
     */
    private static int ATTACHMENT_SERVICE_ID = 679;

    public AttachmentLoaderService() {
        super("AttachmentLoaderService");
    }

    public static void start(Context context, ArrayList<Attachment> attachments) {
        Intent intent = new Intent(context, AttachmentLoaderService.class);
        intent.putParcelableArrayListExtra("attachments", attachments);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void start(@NonNull Context context, @NonNull Attachment attachments) {
        ArrayList<Attachment> attachmentList = new ArrayList<>();
        attachmentList.add(attachments);
        start(context, attachmentList);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before anything else because a service started with startForegroundService must
        // call startForeground within a short time or the system stops it.
        this.startForeground(ATTACHMENT_SERVICE_ID, buildNotification());

        if (intent != null && intent.hasExtra("attachments")) {
            ArrayList<Attachment> attachments = intent.getParcelableArrayListExtra("attachments");
            AttachmentHandler.getInstance().loadFiles(this, attachments);
            Timber.d("attachments downloaded");
            // true also removes the notification; IntentService stops the service itself once no
            // intents remain queued.
            this.stopForeground(true);
        } else {
            this.stopForeground(true);
            stopSelf();
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = notificationChannel();
            builder = new NotificationCompat.Builder(this, id);
        } else {
            // Before API 26 no channel is created and NotificationCompat ignores the id.
            builder = new NotificationCompat.Builder(this, ATTACHMENT_NOTIFICATION_CHANNEL);
        }

        return builder.setContentText(getString(R.string.notification_loading_attachments_bg))
                .setSmallIcon(ThemeUtils.getNotificationIcon2DrawableID())
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String notificationChannel() {
        String channelName = getString(R.string.notification_attachment_loader);
        NotificationChannel chan = new NotificationChannel(ATTACHMENT_NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return chan.getId();
    }
}
