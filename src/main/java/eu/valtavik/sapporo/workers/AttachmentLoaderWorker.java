/*
 * Downloads attachments through WorkManager while showing a low-importance foreground
 * notification. queue turns each attachment into a JSON string with Gson and passes the array as
 * the "attachments" input; doWork reads that array back, moves the worker into the foreground,
 * rebuilds the objects and hands them to the shared AttachmentHandler. Serializing and parsing
 * must stay symmetric, as both sides use a default Gson on the Attachment class.
 */
package eu.valtavik.sapporo.workers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AttachmentLoaderWorker extends Worker {

    private static final String ATTACHMENT_NOTIFICATION_CHANNEL = "attachment_loader";

    private final static int workerId = 679;

    public static void start(Context context, ArrayList<Attachment> attachments) {
        queue(context, attachments);
    }

    /**
     * Wraps a single attachment in a one-element list so both overloads end in queue.
     */
    public static void start(Context context, Attachment attachment) {
        ArrayList<Attachment> list = new ArrayList<>();
        list.add(attachment);

        start(context, list);
    }

    /**
     * Queue the loading of the given attachments
     * @param context Android Context
     * @param attachments list of attachments
     */
    public static void queue(Context context, ArrayList<Attachment> attachments) {
        Gson gson = new Gson();
        // Each element becomes one JSON string, so two attachments give a two-element array;
        // WorkManager Data has a size limit, so a very long list can make build() throw.
        String[] strings = attachments.stream()
                .map(gson::toJson).toArray(String[]::new);
        // No constraints or unique name are set, so every call enqueues an independent request,
        // even for the same attachments.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AttachmentLoaderWorker.class)
                .setInputData(new Data.Builder()
                        .putStringArray("attachments", strings)
                        .build())
                .build();

        WorkManager.getInstance(context).enqueue(request);
    }

    private final Context context;

    public AttachmentLoaderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String[] attachments = getInputData().getStringArray("attachments");
        // A missing key or an empty array ends the work as a failure before any notification is
        // shown.
        if (attachments == null || attachments.length == 0) {
            Timber.e("No attachments provided to AttachmentLoaderService");
            return Result.failure();
        }

        // The foreground request is made before parsing and loading so the notification is up
        // while the downloads run.
        setForegroundAsync(createForegroundInfo());

        List<Attachment> list = parseAttachmentsToObjects(attachments);
        AttachmentHandler.getInstance().loadFiles(context, list);
        Timber.d("attachments downloaded");

        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Timber.i("Worker stopped");
    }

    private List<Attachment> parseAttachmentsToObjects(String[] attachments) {
        List<Attachment> list = new ArrayList<>();
        Gson gson = new Gson();

        // Entries that Gson turns into null are logged and skipped, so the returned list can be
        // shorter than the input or empty; malformed JSON makes fromJson throw instead.
        for (String s : attachments) {
            Attachment attachment = gson.fromJson(s, Attachment.class);
            if (attachment != null)
                list.add(attachment);
            else
                Timber.e("Failed to parse attachment: %s", s);
        }

        return list;
    }

    private ForegroundInfo createForegroundInfo() {
        Notification notification = buildNotification();
        // From Android Q on, the foreground service type is declared as data sync; older versions
        // use the constructor without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new ForegroundInfo(workerId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        return new ForegroundInfo(workerId, notification);
    }

    private Notification buildNotification() {
        String channelId = notificationChannel();
        return new NotificationCompat.Builder(context, channelId)
                .setContentText(context.getString(R.string.notification_loading_attachments_bg))
                .setSmallIcon(ThemeUtils.getNotificationIcon2DrawableID())
                .build();
    }

    private String notificationChannel() {
        String channelName = context.getString(R.string.notification_attachment_loader);
        // Low importance keeps the notification silent while it stays visible.
        @SuppressLint("InlinedApi") int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(ATTACHMENT_NOTIFICATION_CHANNEL, channelName, importance);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an existing channel id again does not create a second channel, so this can
        // run on every call.
        notificationManager.createNotificationChannel(channel);

        return channel.getId();
    }
}
