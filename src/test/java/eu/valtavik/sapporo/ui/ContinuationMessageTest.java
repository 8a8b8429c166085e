/*
 * Covers a continuation message sent to one chosen responder. The test creates a message on the
 * stub server, logs in and opens the message. It picks the responder through the menu and checks
 * that the web view is sent to a token sign-in URL. It then does the browser's share with OkHttp:
 * it signs in with the token, collects the cookies, reports the page finished, checks the composer
 * form, posts that form with the CSRF token and hands the redirect target to the web view client.
 * The app must then open the new message.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A continuation message to a chosen responder: the composer gets parent and user ids by POST, and the sent message opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ContinuationMessageTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void continuationGoesToTheChosenResponder() throws Exception {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        long carla = server.userId("carla");
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        // The launch uses the activity that follows login, and the message activity it starts is
        // the one after that.
        MessageActivity.launch(Host.next(), id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));

        assertTrue(shadowOf(message).clickMenuItem(R.id.action_continuation_message));
        AlertDialog responders = (AlertDialog) MessageRecipientsTest.search(message, R.string.dialog_choose_continuation_messsage_recipients, "Carla");
        responders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity web = Host.waitFor(GenericWebViewActivity.class);
        WebView view = web.findViewById(R.id.webView);
        Host.waitUntil("the sign-in page", () -> shadowOf(view).getLastLoadedUrl() != null);
        String base = server.baseUrl(), url = shadowOf(view).getLastLoadedUrl();
        // Dots in the base URL are escaped so the regex matches them literally, and the token must
        // be one or more word characters.
        assertTrue(url, url.matches(base.replace(".", "\\.") + "auth\\?token=\\w+"));

        // The browser's part: the token signs in and sets the cookies; the page then finishes loading.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        String cookies = "", csrf = "";
        try (Response auth = http.newCall(new Request.Builder().url(url).build()).execute()) {
            for (String c : auth.headers("Set-Cookie")) {
                // Only the name=value part before the first ';' is kept, and attributes such as
                // the path are dropped.
                String pair = c.split(";")[0];
                // Each cookie also goes into the CookieManager for the base URL, where the web
                // view would have stored it.
                CookieManager.getInstance().setCookie(base, pair);
                cookies += pair + "; ";
                // substring(10) skips the 10 characters of "csrftoken="; the last such cookie
                // wins, and csrf stays empty if none is sent.
                csrf = pair.startsWith("csrftoken=") ? pair.substring(10) : csrf;
            }
        }
        // The shadow WebView does not run pages, so the client's onPageFinished is called by hand;
        // the app answers by loading the composer form as data.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Host.waitUntil("the form", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        String form = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(form, form.contains("Continue message") && form.contains("name='parent' value='" + id + "'")
                && form.contains("name='userids' value='" + carla + "'"));

        FormBody body = new FormBody.Builder().add("csrfmiddlewaretoken", csrf).add("parent", String.valueOf(id))
                .add("userids", String.valueOf(carla)).add("title", "Valve replaced").add("description", "Open the valve again").build();
        String thread;
        try (Response sent = http.newCall(new Request.Builder().url(base + "newalarm").header("Cookie", cookies).post(body).build()).execute()) {
            // The Location header of the unfollowed redirect is the new thread's address, and its
            // text after the last '=' is the new message id; for example "...=42" gives 42.
            thread = sent.header("Location");
        }
        // Passing the redirect target to onPageStarted lets the app's client see the navigation
        // and open the new message.
        shadowOf(view).getWebViewClient().onPageStarted(view, thread, null);
        long next = Long.parseLong(thread.substring(thread.lastIndexOf('=') + 1));
        // An acknowledgement state for the chosen responder shows that the continuation was
        // addressed to them.
        assertTrue(server.ackState("carla", next) != null);
        Activity continuation = Host.waitFor(MessageActivity.class);
        Host.waitUntil("the continuation", () -> Host.screen(continuation).contains("Open the valve again"));
    }
}
