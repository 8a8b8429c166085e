/*
 * Logs in as a user for whom the server asks for an SMS code and first enters a wrong code. The
 * code screen must reopen with a hint and one try fewer. The code the server sent then leads to
 * the message list, which must show the message created at the start.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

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

/** The server asks for the code that it sent by SMS (status 3). */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theSmsCodeLogsInAndAWrongCodeIsAskedAgain() {
        server.createMessage("anna", 10, "Gate left open", "Close it on your round", 1);
        Activity login = Host.launch();
        Host.logIn(login, server, "ben", "ben-pass-2");

        Activity code = Host.waitFor(TwoFactorLoginActivity.class);
        Host.waitUntil("the countdown", () -> Host.text(code, R.id.two_factor_code_expiration).contains("Tries left: 3"));
        String sent = server.lastSmsCode("ben");
        // The wrong code is chosen to differ from the sent one: 111111 if the sent code happens to
        // be 000000, and 000000 otherwise.
        Host.type(code, R.id.input_code_field, sent.equals("000000") ? "111111" : "000000");
        Host.click(code, R.id.two_f_login_button);

        // A wrong code brings back a TwoFactorLoginActivity with the hint set and the tries down
        // from 3 to 2.
        Activity again = Host.waitFor(TwoFactorLoginActivity.class);
        assertEquals("Wrong authentication code", Host.text(again, R.id.twofactor_hint));
        Host.waitUntil("one try less", () -> Host.text(again, R.id.two_factor_code_expiration).contains("Tries left: 2"));
        Host.type(again, R.id.input_code_field, sent);
        Host.click(again, R.id.two_f_login_button);

        Activity list = Host.waitFor(MessageListActivity.class);
        Host.waitUntil("ben's message", () -> Host.screen(list).contains("Gate left open"));
    }
}
