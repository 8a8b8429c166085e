/*
 * Opens the token-signed composer from the list's menu and checks its URL. It then acts as the
 * browser with OkHttp: it signs in with the token, collects the cookies and the CSRF token, and
 * posts a new message to ben. The Location of that post is fed to the WebView's client as a
 * started page. After that, the app must load the logout page, finish the web screen and open the
 * new message.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** "new message" opens the server's composer signed in with a token; once sent, the new message opens. */
@RunWith(RobolectricTestRunner.class)
public class WebComposerTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void composerSignsInWithTokenAndSentMessageOpens() throws Exception {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_create_alarm_with_token));
        Activity web = Host.next();
        assertTrue(web instanceof GenericWebViewActivity);
        WebView view = web.findViewById(R.id.webView);
        Host.waitUntil("the sign-in page", () -> shadowOf(view).getLastLoadedUrl() != null);
        String base = server.baseUrl(), url = shadowOf(view).getLastLoadedUrl();
        // Dots in the base URL are escaped for the regex. The token must be one or more word
        // characters, and next must point at the newalarm page.
        assertTrue(url, url.matches(base.replace(".", "\\.") + "auth\\?token=\\w+&next=" + base.replace(".", "\\.") + "newalarm"));

        // The browser's part: the token signs in and leads to the form, which is sent to Ben.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        // Redirects are not followed so that each response's Location header can be read: the
        // sign-in response names the form, and the post's response names the new thread.
        String cookies = "", csrf = "", form;
        try (Response auth = http.newCall(new Request.Builder().url(url).build()).execute()) {
            form = auth.header("Location");
            for (String c : auth.headers("Set-Cookie")) {
                String pair = c.split(";")[0];
                cookies += pair + "; ";
                // Only the name=value part of each Set-Cookie is kept. For example,
                // "csrftoken=abc; Path=/" adds "csrftoken=abc; " to cookies and sets csrf to
                // "abc", since the prefix is 10 characters long.
                csrf = pair.startsWith("csrftoken=") ? pair.substring(10) : csrf;
            }
        }
        assertEquals(base + "newalarm", form);
        FormBody body = new FormBody.Builder().add("csrfmiddlewaretoken", csrf).add("title", "Roof leak")
                .add("description", "Water in the attic").add("level", "2").add("user", String.valueOf(server.userId("ben"))).build();
        String thread;
        try (Response sent = http.newCall(new Request.Builder().url(form).header("Cookie", cookies).post(body).build()).execute()) {
            thread = sent.header("Location");
        }
        // Reporting the thread URL as a started page plays the part of the WebView following the
        // redirect, which lets the app react to it.
        shadowOf(view).getWebViewClient().onPageStarted(view, thread, null);

        assertEquals(base + "nlogout", shadowOf(view).getLastLoadedUrl());
        Activity message = Host.next();
        assertTrue(message instanceof MessageActivity);
        assertTrue(web.isFinishing());
        Host.waitUntil("the new message", () -> Host.screen(message).contains("Water in the attic"));
    }
}
