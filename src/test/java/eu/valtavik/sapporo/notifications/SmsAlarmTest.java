/*
 * Builds raw SMS PDUs and broadcasts them as SMS_RECEIVED to exercise the SMS alarm path with
 * reception enabled and keywords set. In the first test, a number is added in SmsFilterDialog.
 * Only a message from that number that contains the keyword, even with different capitals, opens
 * FullscreenMessageNotification titled with the sender. A wrong number or a text without the
 * keyword starts nothing. The second test stores two keywords separated by a double space and
 * checks that a text matching the second one still rings.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.FullscreenMessageNotification;
import eu.valtavik.sapporo.ui.dialogs.SmsFilterDialog;

/** An SMS with a keyword from an allowed number rings as a full-screen alarm; one from another number is ignored. */
@RunWith(RobolectricTestRunner.class)
public class SmsAlarmTest {

    /** An SMS-DELIVER PDU as the radio hands it over, text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading '+', so only the digits are encoded.
        String digits = from.substring(1);
        out.write(0);
        out.write(4);
        // The address length is counted in digits, not bytes: 11 for "+10005550199".
        out.write(digits.length());
        out.write(0x91);
        // An odd count of digits is padded with F so they pair up: "10005550199" becomes
        // "10005550199F".
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written swapped as one hex byte: "10" becomes 0x01 and the final "9F"
            // becomes 0xF9.
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        out.write(8);
        out.writeBytes(new byte[]{0x62, 0x21, 0x71, (byte) 0x80, 0, 0, 0});
        // UTF-16BE gives two bytes per character here, so "All calm" becomes 16 bytes. The length
        // goes out as a single byte, so text of 128 or more characters would not fit.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static void receive(String from, String text) {
        // The PDUs go in the "pdus" extra as an Object[] of byte arrays, with "format" set to
        // "3gpp", which is where the platform's SMS intent parsing reads them.
        Host.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(from, text)}).putExtra("format", "3gpp"));
        // Idling lets the receiver run before the caller checks for a started activity.
        Host.idle();
    }

    @Test
    public void smsFromAllowedNumberWithKeywordRingsAndOthersAreIgnored() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.preferences_sms_reception_enable_key), true)
                .putString(Host.app().getString(R.string.preferences_sms_reception_keyword_key), "fire").apply();
        Activity filter = Host.start(new Intent(Host.app(), SmsFilterDialog.class));
        Host.type(filter, R.id.manualNumberAdding, "+1 000 555 0199");
        Host.click(filter, R.id.addButton);
        // The number was typed with spaces but appears in the list without them.
        assertTrue(Host.screen(filter).contains("+10005550199"));

        // Contains the keyword but comes from a number not in the list, so nothing should start.
        receive("+10005550777", "Fire in hall B");
        // getNextStartedActivity removes what it returns, so null means nothing started since the
        // last check.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // Comes from the allowed number but lacks the keyword.
        receive("+10005550199", "All calm");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        receive("+10005550199", "Fire in hall B");
        Activity alarm = Host.next();
        assertTrue(alarm instanceof FullscreenMessageNotification);
        // Host.screen lists a view's id followed by its quoted text, so this checks that the title
        // shows the sender's number.
        assertTrue(Host.screen(alarm).contains("tvTitle \"+10005550199\""));
    }

    @Test
    public void keywordsWithADoubleSpaceStillFilterTheMessages() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.preferences_sms_reception_enable_key), true)
                .putString(Host.app().getString(R.string.preferences_sms_reception_keyword_key), "fire  smoke").apply();

        receive("+10005550199", "All calm");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // Matches only the second keyword, which follows the double space.
        receive("+10005550199", "Smoke in hall B");
        assertTrue(Host.next() instanceof FullscreenMessageNotification);
    }
}
