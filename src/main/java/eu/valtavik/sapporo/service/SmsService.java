package eu.valtavik.sapporo.service;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.Utils;


import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Sends SMS through the platform SmsManager and reports process, sent and delivered results to a
 * Callback. get() hands out one shared instance, which keeps its receivers registered on the last
 * context passed to sendSms.
 */
public class SmsService {
    public final static String DELIVERED = "delivered";
    private final static String EXTRA_INDEX = "index";
    private final static String EXTRA_MULTIPART_INDEX = "multipart_index";
    private final static String EXTRA_MULTIPART_MAX_INDEX = "multipart_max_index";
    public final static int ERROR_PERMISSION_DENIED = -2;
    public final static String SENT = "sent";

    private boolean sentListenerRegistered = false;
    private boolean deliveredListenerRegistered = false;
    private List<Callback> callbacks = new ArrayList<>();
    private int nextRequestCode = 0;

    public final static int SMS_MAX_LENGTH = 160;

    private SmsManager mSmsManager;
    private static SmsService instance;

    private SmsService(SmsManager manager) {
        mSmsManager = manager;
    }

    private SmsService() {
        this(SmsManager.getDefault());
    }

    /**
     * Returns null when direct SMS is disabled for this build, so callers must check before use.
     * Otherwise every call returns the same instance: its receivers keep it reachable, so a new
     * instance per call would leave another pair registered for good.
     */
    public static synchronized SmsService get() {
        if(Utils.isDirectSmsEnabledForCurrentBuild()) {
            if (instance == null) instance = new SmsService();
            return instance;
        } else {
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Receivers still registered when the object is finalized are unregistered from the
        // context that registered them.
        if(appContext != null) {
            if(sentListenerRegistered) {
                appContext.unregisterReceiver(smsSentBroadcastListener);
            }
            if(deliveredListenerRegistered) {
                appContext.unregisterReceiver(smsDeliveredBroadcastListener);
            }
        }
    }

    public void sendSmsToSecapp(final Context context, final String msg, SmsService.Callback callback) {
        // service sms number:
        String secappNumber = "+46700000000";
        sendSms(context, secappNumber, msg, callback);
    }

    private Context appContext;
    /**
     *
     * @param appContext
     * @param pno Phone number
     * @param msg Message
     * @param callback
     */
    public synchronized void sendSms(final Context appContext, final String pno, final String msg, SmsService.Callback callback) {
        if(!Utils.isDirectSmsEnabledForCurrentBuild()) {
            return;
        }

        // verify that necessary permissions are set
        if((ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) |
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE))
                != PackageManager.PERMISSION_GRANTED) {
            // PERMISSION_GRANTED is 0 and DENIED is -1, so the OR above is 0 only when both
            // permissions are granted (0|0 = 0, 0|-1 = -1). A denial is reported as ACTION_PROCESS
            // with code 1, part 1 of 1.
            callback.action(SmsService.Callback.ACTION_PROCESS, 1,
                    appContext.getString(R.string.permission_denied), 1, 1);
            return;
        }

        // unregister receivers for previous context
        if(this.appContext != null) {
            // Receivers are registered on one context at a time. They are removed from the old
            // context before switching, so none stays registered twice.
            if(sentListenerRegistered) {
                sentListenerRegistered = false;
                this.appContext.unregisterReceiver(smsSentBroadcastListener);
            }
            if(deliveredListenerRegistered) {
                deliveredListenerRegistered = false;
                this.appContext.unregisterReceiver(smsDeliveredBroadcastListener);
            }
        }

        // set new appContext
        this.appContext = appContext;

        // create callback entry for this SMS
        int callbackIndex = callbacks.size();
        // The callback's position in the list travels with each broadcast as EXTRA_INDEX to route
        // results back. Entries are never removed, so an index stays valid for the life of this
        // instance.
        callbacks.add(callback);

        // create sms intents for services
        final Intent smsSentIntent = new Intent("sent")
                .setPackage(appContext.getPackageName())
                .putExtra(EXTRA_INDEX, callbackIndex);

        if(!sentListenerRegistered) {
            sentListenerRegistered = true;
            ContextCompat.registerReceiver(
                    appContext,
                    smsSentBroadcastListener,
                    new IntentFilter("sent"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // setPackage together with the not-exported receivers keeps these broadcasts inside this
        // app.
        final Intent smsDeliveredIntent = new Intent("delivered")
                .setPackage(appContext.getPackageName())
                .putExtra(EXTRA_INDEX, callbackIndex);

        if(!deliveredListenerRegistered) {
            deliveredListenerRegistered = true;
            ContextCompat.registerReceiver(
                    appContext,
                    smsDeliveredBroadcastListener,
                    new IntentFilter("delivered"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // A message longer than 160 characters is split by the SmsManager and sent as a multipart
        // message.
        if(msg.length() > SMS_MAX_LENGTH) {
            ArrayList<String> parts = mSmsManager.divideMessage(msg);

            ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<>();

            // The part count goes into every intent as the max index. Parts are numbered from 1,
            // so three parts are counted 1 to 3.
            int maxIndex = parts.size();

            smsSentIntent.putExtra(EXTRA_MULTIPART_MAX_INDEX, maxIndex);
            smsDeliveredIntent.putExtra(EXTRA_MULTIPART_MAX_INDEX, maxIndex);

            for(int i = 1; i <= maxIndex; ++i) {
                smsSentIntent.putExtra(EXTRA_MULTIPART_INDEX, i);
                smsDeliveredIntent.putExtra(EXTRA_MULTIPART_INDEX, i);

                sentPendingIntents.add(PendingIntent.getBroadcast(appContext, nextRequestCode++, smsSentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                deliveredPendingIntents.add(PendingIntent.getBroadcast(appContext, nextRequestCode++, smsDeliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            // Both lists hold one entry per part, as sendMultipartTextMessage expects.
            mSmsManager.sendMultipartTextMessage(pno, null, parts,
                    sentPendingIntents, deliveredPendingIntents);
        } else {
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext, nextRequestCode++, smsSentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //##for notification of delivery##
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, nextRequestCode++, smsDeliveredIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mSmsManager.sendTextMessage(pno, null, msg, sentPI, deliveredPI);
        }

        Timber.d("Sending SMS: " + msg);
    }

    final private BroadcastReceiver smsSentBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RESULT_OK and unrecognised codes leave errInfo null. The raw code is always passed
            // on.
            int errCode = getResultCode();
            String errInfo = null;
            switch (errCode) {
                case Activity.RESULT_OK:
                default:
                    // success or unknown code: no error info
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    errInfo = "SMS sending failed: Generic failure.";
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    errInfo = "SMS sending failed: Radio off.";
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    errInfo = "SMS sending failed: Null PDU.";
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    errInfo = "SMS sending failed: No service.";
                    break;
            }

            Timber.d(errInfo);
            int index = intent.getIntExtra(EXTRA_INDEX, -1);
            // Broadcasts without a known callback index are dropped.
            if(index < 0 || index >= callbacks.size()) {
                return;
            }
            Callback cb = callbacks.get(index);
            if(cb == null) {
                return;
            }
            // Missing multipart extras default to 1 of 1, the values for a single-part message.
            cb.action(Callback.ACTION_SENT, errCode, errInfo,
                    intent.getIntExtra(EXTRA_MULTIPART_INDEX, 1),
                    intent.getIntExtra(EXTRA_MULTIPART_MAX_INDEX, 1));
        }
    };

    final private BroadcastReceiver smsDeliveredBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("SMS sucessfully delivered.");
            int index = intent.getIntExtra(EXTRA_INDEX, -1);

            if(index < 0 || index >= callbacks.size()) {
                return;
            }

            Callback cb = callbacks.get(index);

            if(cb == null) {
                return;
            }

            // Delivery reports pass the broadcast's own result code and never an error text.
            cb.action(
                    Callback.ACTION_DELIVERED,
                    getResultCode(),
                    null,
                    intent.getIntExtra(EXTRA_MULTIPART_INDEX, 1),
                    intent.getIntExtra(EXTRA_MULTIPART_MAX_INDEX, 1));
        }
    };

    /**
     * @see {@link SmsManager#sendTextMessage(String, String, String, PendingIntent, PendingIntent)}
     */
    public interface Callback {
        /**
         * @see {@link #action(int, int, String, int, int)} for details.
         */
        int ACTION_PROCESS = 0;
        /**
         * @see {@link #action(int, int, String, int, int)} for details.
         */
        int ACTION_SENT = 1;
        /**
         * @see {@link #action(int, int, String, int, int)} for details.
         */
        int ACTION_DELIVERED = 2;

        /**
         * The callback action.
         * @param actionType One of the ACTION_* values of the {@link Callback}.
         * @param errCode if {@code actionType} is {@link Callback#ACTION_PROCESS} or
         *                {@link Callback#ACTION_SENT}, an error code:
         *                Activity.RESULT_OK,
         *                {@link SmsManager#RESULT_ERROR_GENERIC_FAILURE},
         *                {@link SmsManager#RESULT_ERROR_RADIO_OFF}, or
         *                {@link SmsManager#RESULT_ERROR_NULL_PDU},
         *                otherwise the result code of the delivery broadcast.
         * @param errInfo if {@code errCode} non-zero and {@code actionType} is
         *                {@link Callback#ACTION_PROCESS} or
         *                {@link Callback#ACTION_SENT},
         *                a textual information about the error, otherwise always {@code null}.
         * @param index index number of this message in a multipart message
         *                 starting from 1.
         */
        void action(int actionType, int errCode, String errInfo, int index, int maxIndex);
    }
}
