/*
 * Turns incoming SMS into a fullscreen alarm when the settings allow it. onReceive stops early in
 * silent mode or when SMS reception is off, then reassembles the broadcast's message parts. It
 * checks the first part's sender against the configured numbers and its body against the keywords.
 * When both checks pass, showFullscreenNotification builds an Alarm from all parts, titled with
 * the contact name found by getContactName, and starts FullscreenMessageNotification.
 */
package eu.valtavik.sapporo.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.AlarmAcknowledgement;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.FullscreenMessageNotification;

import timber.log.Timber;

public class SmsReceiver
        extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent){

        // Silent mode takes precedence over everything, so no SMS is even parsed then.
        if(PreferencesHelper.isInSilentMode(context))
            return;

        if(intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            if (PreferencesHelper.isSmsReceptionEnabled(context)) {
                Timber.d("Broadcast received...");

                //parsing
                SmsMessage[] messages = parseMessages(intent);

                // A long SMS arrives as several parts; the sender and keyword checks look only at
                // the first part, while the alarm text later joins them all.
                SmsMessage firstMessage = messages[0];

                if (firstMessage != null) {
                    Timber.d("Received SMS from: " + firstMessage.getOriginatingAddress());
                    Timber.d(firstMessage.getMessageBody());

                    boolean validSenderResult = isValidSender(context, firstMessage);
                    boolean containingKeyword = containsKeyword(context, firstMessage);

                    // Both checks must pass, and each one passes on its own when its setting is
                    // empty, so with no numbers and no keywords every SMS rings.
                    if(validSenderResult && containingKeyword) {
                        Timber.d("Time to ring!");

                        showFullscreenNotification(context, messages);
                    }
                }
            }
        }
    }

    private SmsMessage[] parseMessages(final Intent broadcastIntent){
        Timber.d("SMS received. Parsing...");

        SmsMessage[] messages = null;

        messages = Telephony.Sms.Intents.getMessagesFromIntent(broadcastIntent);

        return messages;

    }

    private boolean isValidSender(final Context context, final SmsMessage sms){
        boolean result = false;

        String[] validNumbers = PreferencesHelper.getEnabledSmsNumbers(context);

        // An empty number list allows any sender, including one with no address.
        if(validNumbers.length < 1){
            Timber.d("No valid numbers defined:  pass");
            return true;
        }

        String sourceNumber = sms.getOriginatingAddress();

        if(sourceNumber != null){
            for(int i = 0 ; i < validNumbers.length ; i++) {
                // PhoneNumberUtils.compare matches loosely, so differently formatted forms of the
                // same number still count as a match.
                if(PhoneNumberUtils.compare(context, validNumbers[i], sourceNumber)){
                    Timber.d("Number matches a given valid number: pass");
                    return true;
                }
            }
        }

        Timber.d("Number does not match any defined number: fail");

        return result;
    }

    private boolean containsKeyword(final Context context, final SmsMessage sms){
        boolean result = false;

        String s = PreferencesHelper.getEnabledSmsKeywords(context);

        // A blank or whitespace-only keyword setting lets every message through.
        if(s.trim().equals("")){
            Timber.d("No keywords defined: pass");
            return true;
        }

        // Keywords are separated by spaces and matched case-insensitively as substrings, so
        // "fire" also matches "Fireplace".
        String[] validKeywords = s.trim().split(" +");

        String messageBody = sms.getMessageBody();

        // A message with no body fails unless no keywords are set.
        if(messageBody != null) {

            for(int i = 0 ; i < validKeywords.length ; i++)
                if(messageBody.toLowerCase().contains(validKeywords[i].toLowerCase())){
                    Timber.d("Message contains at least one of the keywords: pass");
                    return true;
                }
        }

        Timber.d("Message does not contain any keywords: fail");

        return result;
    }

    private void showFullscreenNotification(Context context, SmsMessage[] messages){
        final Context ctx = context;



        SmsMessage firstMessage = messages[0];

        StringBuilder sb = new StringBuilder();

        // The Alarm is built locally: not encrypted, marked as SMS and locationless, with a dummy
        // acknowledgement and the priority chosen for SMS alarms in settings.
        final Alarm m = new Alarm(-2L, null);
        m.setSms(true);
        m.setEncrypted(false);
        m.setAck(AlarmAcknowledgement.createDummyAlarmAcknowledgement());
        m.setAlarm_level(PreferencesHelper.getSmsAlarmPriority(context));
        m.setTitle(getContactName(context, firstMessage.getOriginatingAddress()));
        m.setDescription(firstMessage.getOriginatingAddress());

        //allow for multiparted sms
        for(int i = 0 ; i < messages.length ; i++){
            // Parts are joined in broadcast order with no separator, rebuilding the full text of a
            // multipart SMS.
            sb.append(messages[i].getMessageBody());
        }
        m.setDirections(sb.toString());

        m.setLocationless(true);

        // The sent time is stored in whole seconds: a timestamp of 12345 ms becomes 12.
        m.setSent_time(firstMessage.getTimestampMillis() / 1000);

        //directly ring the fullscreen notification
        ctx.startActivity(new Intent(ctx, FullscreenMessageNotification.class).putExtra("message", m)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    final String getContactName(final Context context, final String senderNumber) {

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);

        // 0 is PackageManager.PERMISSION_GRANTED; without contact access, the sender number itself
        // is used as the title.
        if(permissionCheck == 0) {
            ContentResolver cr = context.getContentResolver();
            // Queries every phone row and scans them in order, returning the display name of the
            // first number that compares equal; the cursor is closed on both the match and
            // no-match paths.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            int nameColIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

            int numberColIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cur.moveToNext()) {
                String contactNumber = cur.getString(numberColIndex);
                if (PhoneNumberUtils.compare(context, contactNumber, senderNumber)) {
                    String name = cur.getString(nameColIndex);
                    cur.close();
                    return name;
                }
            }
            cur.close();
        }

        // If contact not found, don't do any processing.
        return senderNumber;
    }


}
