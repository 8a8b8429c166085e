/*
 * Plants a Timber tree that keeps every throwable the app logs, then presses the login screen's
 * Microsoft button twice. With a plain user name typed, the button shows a credentials message.
 * With an empty name, the button goes through MSAL, which fails: the warning appears, the login
 * button comes back and the same activity stays in front. The collected log must then hold exactly
 * two redirect-URI rejections, and the two configuration files written to the files directory must
 * contain the expected client id and redirect strings.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.microsoft.identity.client.exception.MsalClientException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import timber.log.Timber;

/** The Microsoft button runs the MSAL library, which has no Azure app registration to sign in with here. */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftLoginTest {
    /** The app's log: LoginFragment logs the errors that MSAL hands it. */
    private final List<Throwable> logged = new ArrayList<>();
    private final Timber.Tree log = new Timber.Tree() {
        // Only entries that carry a throwable are kept; text-only log lines are ignored.
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (t != null) {
                logged.add(t);
            }
        }
    };

    @Before
    public void readTheLog() {
        // Timber's planted trees are global, so a tree left planted would keep collecting into
        // this instance after the test; uprooting it in @After prevents that.
        Timber.plant(log);
    }

    @After
    public void stopReading() {
        Timber.uproot(log);
    }

    @Test
    public void theButtonRunsMsalAndShowsItsFailure() throws IOException {
        Activity login = Host.launch();
        Host.type(login, R.id.etUsername, "anna");
        Host.click(login, R.id.ms_login_button);
        assertTrue("a plain user name is not an issuer", Host.screen(login).contains("Several users match these credentials"));

        // Clearing the name makes the button take the MSAL path instead of treating the text as a
        // user name.
        Host.type(login, R.id.etUsername, "");
        Host.click(login, R.id.ms_login_button);
        Host.waitUntil("the Microsoft sign-in warning",
                () -> Host.screen(login).contains("Microsoft sign-in failed. Sign in with your Sapporo credentials."));
        Host.waitUntil("the login button back", () -> login.findViewById(R.id.bLogin).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        // Host.next() returning the login activity shows that no other activity was started by the
        // failure.
        assertEquals(login, Host.next());
        // Both MSAL configurations were tried (Play signing first, then the app's own key), and MSAL
        // rejected each: their redirect URIs do not name the signature of this installation.
        int rejected = 0;
        for (Throwable t : logged) {
            // Only MsalClientException entries with this error code are counted; other logged
            // errors do not change the count.
            if (t instanceof MsalClientException && "redirect_uri_validation_error".equals(((MsalClientException) t).getErrorCode())) {
                rejected++;
            }
        }
        // A third rejection fails this check as surely as a missing one.
        assertEquals(2, rejected);
        String playSigned = read(new File(login.getFilesDir(), "azure_config_google_signed"));
        String ownKey = read(new File(login.getFilesDir(), "azure_config"));
        assertTrue(playSigned.contains("\"client_id\":\"<AZURE_CLIENT_ID>\""));
        assertTrue(playSigned.contains("msauth://eu.valtavik.sapporo/<GOOGLE_PLAY_SIGNATURE_HASH>"));
        assertTrue(ownKey.contains("msauth://eu.valtavik.sapporo/<SIGNATURE_HASH>"));
    }

    private static String read(File file) throws IOException {
        // readAllBytes throws an IOException such as NoSuchFileException if the configuration file
        // was never written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
