/*
 * Logs in as a user whom the stub server sends to the authenticator-code screen. It checks how the
 * six one-digit cells take typed and pasted codes, and when the login button is enabled. A wrong
 * code returns to the code screen with a "Wrong code" toast, and the right code reaches the
 * message list.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.TotpActivity;
import eu.valtavik.stub.server.StubServer;

/** The server asks for the code of the user's authenticator app (status 5). */
@RunWith(RobolectricTestRunner.class)
public class TotpLoginTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theAuthenticatorCodeLogsInAndAShortOrWrongCodeIsNot() {
        Activity login = Host.launch();
        Host.logIn(login, server, "carla", "carla-pass-3");

        Activity totp = Host.waitFor(TotpActivity.class);
        // The button stays off until all six cells hold a digit.
        assertFalse(totp.findViewById(R.id.button_login).isEnabled());
        Host.type(totp, R.id.input_1, "12345");
        assertEquals("a 5-digit paste leaves the sixth cell empty", "", Host.text(totp, R.id.input_6));
        assertFalse(totp.findViewById(R.id.button_login).isEnabled());
        String right = server.totpCode("carla");
        // Adding 500000 modulo 1000000 always gives a code that differs from the right one, and
        // %06d keeps the leading zeros. For example, 123456 becomes 623456 and 700000 becomes
        // 200000.
        String wrong = String.format("%06d", (Integer.parseInt(right) + 500000) % 1000000);
        Host.type(totp, R.id.input_1, wrong);
        assertEquals("a pasted code fills the six cells", wrong.substring(0, 1), Host.text(totp, R.id.input_1));
        assertEquals(wrong.substring(5), Host.text(totp, R.id.input_6));
        assertTrue(totp.findViewById(R.id.button_login).isEnabled());
        Host.click(totp, R.id.button_login);

        // After the rejected code, the code screen is in front again.
        Activity again = Host.waitFor(TotpActivity.class);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        Host.type(again, R.id.input_1, server.totpCode("carla"));
        Host.click(again, R.id.button_login);

        Host.waitFor(MessageListActivity.class);
    }

    @Test
    public void aWholeCodePastedIntoTheSecondCellEnablesTheLogin() {
        Activity login = Host.launch();
        Host.logIn(login, server, "carla", "carla-pass-3");

        Activity totp = Host.waitFor(TotpActivity.class);
        String code = server.totpCode("carla");
        Host.type(totp, R.id.input_1, code.substring(0, 1));
        // A paste into the second cell fills cells two to six from its first digit on. For
        // example, code 123456 leaves 5, code.substring(4, 5), in the sixth cell.
        Host.type(totp, R.id.input_2, code);
        assertEquals(code.substring(4, 5), Host.text(totp, R.id.input_6));
        assertTrue(totp.findViewById(R.id.button_login).isEnabled());
    }
}
