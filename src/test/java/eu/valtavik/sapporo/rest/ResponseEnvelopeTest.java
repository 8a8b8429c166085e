/*
 * Runs a JDK HttpServer on a free local port that answers each request with the next queued JSON
 * body, and points the app's RetrofitClient at it. It checks that status 1 reads as OK and any
 * other status carries error and error_code. SecappError must map three known codes to localized
 * strings and otherwise use the server text, or "unknown" when none is given. MDO responses read
 * through MdoSyncService.handleCall must fail throwIfBad on a bad status and pass on a good one.
 * Bodies must be queued before each call, in the order the requests are made.
 */
package eu.valtavik.sapporo.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetRead;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Responses.SiteResponse;
import eu.valtavik.sapporo.service.MdoSyncService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The envelope as the app's Retrofit client parses it from a local server. */
@RunWith(RobolectricTestRunner.class)
public class ResponseEnvelopeTest {
    /**
     * One body per request, used first in, first out. If a request arrives with the queue empty,
     * remove() throws inside the handler and no response is written.
     */
    private final Queue<String> bodies = new ArrayDeque<>();
    private HttpServer server;
    private Application app;
    private RetrofitClient client;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.remove().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is known beforehand, so it is sent with a fixed Content-Length, and
            // close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is read from the bound address, because 0 was requested.
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        client = RetrofitClient.getInstance(app);
        // Set in every setUp, because each test gets a server on a new port.
        client.setEndpoint(app, url);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ResponseModel call(String json) {
        bodies.add(json);
        // The request content does not matter, since the handler answers every path with the next
        // queued body. blockingFirst waits on the calling thread for the first parsed response.
        return client.getApi().setRead(new RequestSetRead(1)).blockingFirst();
    }

    @Test
    public void statusOneIsOkAnyOtherCarriesTheError() {
        assertTrue(call("{\"status\":1}").isOK());
        ResponseModel bad = call("{\"status\":2,\"error\":\"Nope\",\"error_code\":\"locked\"}");
        assertFalse(bad.isOK());
        assertEquals("Nope", bad.getError());
        assertEquals("locked", bad.getError_code());
    }

    @Test
    public void secappErrorLocalizesKnownCodesAndFallsBack() {
        // codes and texts are paired by index, so both arrays must keep the same length and order.
        String[] codes = {"invalidcredentials", "no_main_company", "multiplecredentials"};
        int[] texts = {R.string.error_sign_in_failed, R.string.no_main_company_set_user_error,
                R.string.multiple_credentials_user_error};
        for (int i = 0; i < codes.length; i++) {
            SecappError e = new SecappError(app, call("{\"status\":0,\"error\":\"x\",\"error_code\":\"" + codes[i] + "\"}"));
            assertEquals(app.getString(texts[i]), e.getLocalizedMessage());
        }
        SecappError other = new SecappError(app, call("{\"status\":0,\"error\":\"Server text\",\"error_code\":\"other\"}"));
        assertEquals("Server text", other.getLocalizedMessage());
        assertEquals("other", other.getErrorCode());
        // With neither error nor error_code present, both the message and the code fall back to
        // "unknown".
        SecappError bare = new SecappError(app, call("{\"status\":0}"));
        assertEquals("unknown", bare.getLocalizedMessage());
        assertEquals("unknown", bare.getErrorCode());
    }

    @Test
    public void mdoThrowIfBadRejectsBadStatusAndPassesOk() throws Exception {
        // MDO calls go to the mdohub/ path on the same server, which answers every path.
        client.setMdoBackend(url + "mdohub/");
        // Queued ahead of getMdoAPI, because the request it answers comes before getSite's.
        bodies.add("{\"status\":1,\"session_key\":\"k\"}");
        MdoAPI api = client.getMdoAPI(5);
        bodies.add("{\"status\":0,\"error\":\"No access\",\"error_code\":\"forbidden\"}");
        try {
            MdoSyncService.handleCall(api.getSite(3)).throwIfBad();
            fail();
        } catch (RuntimeException e) {
            // The RuntimeException wraps a cause whose message joins the code and the error, as
            // "forbidden: No access". The message is also passed as the assertion text so a
            // failure shows it.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("forbidden: No access"));
        }
        bodies.add("{\"status\":1,\"site\":{\"id\":3,\"name\":\"Depot\"}}");
        SiteResponse ok = MdoSyncService.handleCall(api.getSite(3));
        ok.throwIfBad();
        assertEquals("Depot", ok.site.getName());
    }
}
