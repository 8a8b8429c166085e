/*
 * Sets a code lifetime of 2 so the SMS code runs out while the screen waits. The code screen must
 * then disable input, show an expiry hint and turn its button into Resend code. The lifetime is
 * raised to 300 before resending, and the resend must open a new code screen with a different code
 * and three tries. That new code then logs in.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.TwoFactorLoginActivity;
import eu.valtavik.stub.server.StubServer;

/** When the SMS code expires, the code screen offers to send a new one. */
@RunWith(RobolectricTestRunner.class)
public class SmsResendTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anExpiredCodeIsResentAndTheNewCodeLogsIn() {
        server.smsCodeLifetime(2);
        Activity login = Host.launch();
        Host.logIn(login, server, "ben", "ben-pass-2");

        Activity code = Host.waitFor(TwoFactorLoginActivity.class);
        String first = server.lastSmsCode("ben");
        Host.waitUntil("the resend button", () -> Host.text(code, R.id.two_f_login_button).equals("Resend code"));
        assertEquals("The code has expired", Host.text(code, R.id.twofactor_hint));
        assertFalse(code.findViewById(R.id.input_code_field).isEnabled());

        // The longer lifetime is set before resending, so the new code is still valid when it is
        // typed.
        server.smsCodeLifetime(300);
        Host.click(code, R.id.two_f_login_button);
        Activity resent = Host.waitFor(TwoFactorLoginActivity.class);
        // Resending must start a new activity instance rather than refresh the old one.
        assertNotSame(code, resent);
        String second = server.lastSmsCode("ben");
        assertNotEquals(first, second);
        Host.waitUntil("a new countdown", () -> Host.text(resent, R.id.two_factor_code_expiration).contains("Tries left: 3"));
        Host.type(resent, R.id.input_code_field, second);
        Host.click(resent, R.id.two_f_login_button);

        Host.waitFor(MessageListActivity.class);
    }
}
