/*
 * Acts as a second device of a user by sending JSON requests straight to the stub server's baseUrl
 * over HttpURLConnection. logIn posts createUserSession with this device's id and name.
 * becomeMain, mainDevice and deleteChatMessage each log in again and send the new session_key in
 * the Secapp-Session-Key header, so the object keeps no session between calls. call performs every
 * request except statusOfGetUser, which reads only the status code.
 */
package eu.valtavik.sapporo.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import eu.valtavik.stub.server.StubServer;

/** Another device of a user, talking to the server with the calls that the app on it sends. */
final class OtherDevice {
    private final StubServer server;
    /**
     * Sent as device_id both at login and in setMainDevice, so every request identifies the same
     * device.
     */
    private final String id;
    private final String name;

    OtherDevice(StubServer server, String id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** createUserSession from this device: the server's answer. */
    JsonObject logIn(String user, String password) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("action", "createUserSession");
        request.addProperty("username", user);
        request.addProperty("password", password);
        request.addProperty("device_id", id);
        request.addProperty("device_name", name);
        request.addProperty("device_type", "Android");
        // createUserSession goes to api/action2 without a session key, while the later actions go
        // to api/action with one.
        return call("POST", "api/action2?format=json", null, request);
    }

    /** Logs in and makes this device the user's main device. */
    void becomeMain(String user, String password) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("action", "setMainDevice");
        request.addProperty("device_id", id);
        // Gson's JsonObject.get returns null for a missing member, so an answer without
        // session_key ends in a NullPointerException here.
        JsonObject answer = call("POST", "api/action?format=json", logIn(user, password).get("session_key").getAsString(), request);
        // Any status other than 1 throws at once and carries the whole answer, instead of leaving
        // the test to fail later on stale state.
        if (answer.get("status").getAsInt() != 1) {
            throw new IllegalStateException("setMainDevice: " + answer);
        }
    }

    /** The id of the user's main device, as GET user tells this device. */
    String mainDevice(String user, String password) throws IOException {
        String session = logIn(user, password).get("session_key").getAsString();
        // Walks profile, main_device, device_id; a missing object on that path makes the chained
        // call fail.
        return call("GET", "api/user?format=json", session, null).getAsJsonObject("profile")
                .getAsJsonObject("main_device").get("device_id").getAsString();
    }

    /** deleteChatMessages from this device: the server's answer. */
    JsonObject deleteChatMessage(String user, String password, long id) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("action", "deleteChatMessages");
        com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
        // The array holds the one chat message id to delete.
        ids.add(id);
        request.add("ids", ids);
        return call("POST", "api/action?format=json", logIn(user, password).get("session_key").getAsString(), request);
    }

    /** The HTTP status that a GET user with the session key gets. */
    int statusOfGetUser(String session) throws IOException {
        // No method is set, so HttpURLConnection sends a GET; getResponseCode returns error
        // statuses such as 401 instead of throwing.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "api/user?format=json").openConnection();
        connection.setRequestProperty("Secapp-Session-Key", session);
        return connection.getResponseCode();
    }

    private JsonObject call(String method, String path, String session, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("Secapp-Session-Key", session);
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream can be called.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for statuses of 400 and above, so call fails on any
        // error answer; a body that is not a JSON object makes getAsJsonObject throw.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
