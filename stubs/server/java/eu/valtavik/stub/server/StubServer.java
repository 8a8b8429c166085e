// Stand-in for the app's backend server, for local runs and tests: HTTP entry point, REST paths, web pages and test hooks.
package eu.valtavik.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static eu.valtavik.stub.server.Store.*;

public final class StubServer {
  private final HttpServer http;
  private final ExecutorService pool = Executors.newFixedThreadPool(8);
  private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
  final Store store;
  private final Auth auth;
  private final Mdo mdo;
  private final Actions actions;
  private static boolean verbose;
  private volatile boolean offline;

  private StubServer(int port, Path data) throws IOException {
    store = new Store(data);
    auth = new Auth(store);
    mdo = new Mdo(store);
    actions = new Actions(store, mdo, timers);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    http.createContext("/", this::serve);
    http.setExecutor(pool);
  }

  /** Starts a server on 127.0.0.1 (port 0 = a free port) with the seed from the data file. */
  public static StubServer start(int port, Path data) {
    try {
      StubServer s = new StubServer(port, data);
      s.http.start();
      return s;
    } catch (IOException e) {
      throw new IllegalStateException("cannot start the stand-in server: " + e.getMessage(), e);
    }
  }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
    timers.shutdownNow();
  }

  public static void main(String[] args) {
    int port = 8000;
    Path data = Path.of("stubs/server/data.json");
    verbose = true;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
      else if (args[i].equals("--data") && i + 1 < args.length) data = Path.of(args[++i]);
      else if (args[i].equals("--quiet")) verbose = false;
      else { System.err.println("usage: StubServer [--port N] [--data FILE] [--quiet]"); System.exit(2); }
    }
    StubServer s = start(port, data);
    System.out.println("Stand-in backend listening on " + s.baseUrl() + " (log in as name@" + s.baseUrl().replaceAll("/$", "") + ")");
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
  }

  // ---- hooks for tests: state created as another user would ----

  /** While on, every request is dropped unanswered, as when the server cannot be reached. */
  public void offline(boolean on) { offline = on; }

  public long userId(String username) {
    synchronized (store) { JsonObject u = store.userByName(username); return u == null ? 0 : num(u, "id"); }
  }

  /** A message from the user to every member of the group; recipients get it through the poll. Returns its id. */
  public long createMessage(String fromUsername, long groupId, String title, String description, int level) {
    synchronized (store) {
      long from = need(fromUsername);
      JsonObject g = store.groups.get(groupId);
      if (g == null) throw new IllegalArgumentException("no group " + groupId);
      List<Long> to = new ArrayList<>(store.groupMembers(groupId));
      to.remove(from);
      return store.createMessage(from, num(g, "company_id"), to, title, description, "", level, null).id;
    }
  }

  /** Gives a message a location and area colour, so it is a visible message area on the map. */
  public void placeMessage(long messageId, double lat, double lon, double radius, String areaColor) {
    synchronized (store) {
      Store.Msg m = store.messages.get(messageId);
      m.locationless = false; m.lat = lat; m.lon = lon; m.radius = radius; m.areaColor = areaColor;
    }
  }

  /** A message made from a template, as the user's panic button sends it. Returns its id. */
  public long sendTemplate(String fromUsername, long templateId) {
    synchronized (store) {
      Store.Msg m = store.messageFromTemplate(need(fromUsername), store.templates.get(templateId), null, null);
      if (m.reportPackageId != 0) mdo.linkPackage(m.reportPackageId, m.id);
      return m.id;
    }
  }

  /** Whether the message is still in the user's list on the server. */
  public boolean visibleTo(String username, long messageId) {
    synchronized (store) { Store.Msg m = store.messages.get(messageId); return m != null && store.visible(m, need(username)); }
  }

  /** The message's automations as JSON. */
  public String automations(long messageId) { synchronized (store) { return store.messages.get(messageId).automations.toString(); } }

  /** Marks the message's automations done, as their deadline passing would. */
  public void completeAutomations(long messageId) {
    synchronized (store) { for (JsonElement a : store.messages.get(messageId).automations) a.getAsJsonObject().addProperty("done", true); }
  }

  /** A message from the user made from a template, linked to the template's report package if any. Returns its id. */
  public long sendTemplateMessage(String fromUsername, long templateId) {
    synchronized (store) {
      Store.Msg m = store.messageFromTemplate(need(fromUsername), store.templates.get(templateId), null, null);
      if (m.reportPackageId != 0) mdo.linkPackage(m.reportPackageId, m.id);
      return m.id;
    }
  }

  /** Adds a text file to the document hub's company files as another user would, telling the company's other users. */
  public void addCompanyFile(String byUsername, String name, String text) {
    addCompanyFile(byUsername, 0, name, text);
  }

  /** Adds a file to a job under the company files, as addCompanyFile does. */
  public void addCompanyFile(String byUsername, long jobId, String name, String text) {
    synchronized (store) { mdo.addCompanyFile(need(byUsername), jobId, name, text); }
  }

  /** A document-hub package's status id as the hub holds it. */
  public long packageStatus(long packageId) { synchronized (store) { return num(mdo.packages.get(packageId), "status"); } }

  /** A document-hub task's response as the hub holds it. */
  public String taskResponse(long taskId) { synchronized (store) { return str(mdo.tasks.get(taskId), "response", ""); } }

  /** The names of the files a document-hub task holds on the hub, with each file's size. */
  public List<String> taskFiles(long taskId) {
    synchronized (store) {
      List<String> names = new ArrayList<>();
      for (JsonElement f : arr(mdo.tasks.get(taskId), "files")) names.add(str(f.getAsJsonObject(), "filename", "") + " " + num(f.getAsJsonObject(), "size"));
      return names;
    }
  }

  /** A document-hub package's target job id as the hub holds it. */
  public long packageTarget(long packageId) { synchronized (store) { return num(mdo.packages.get(packageId), "job"); } }

  /** Sets a document-hub task's response as another user would, telling the package's other users. */
  public void changeTask(String byUsername, long taskId, String response) {
    synchronized (store) { mdo.changeTask(need(byUsername), taskId, response); }
  }

  /** A chat line in a message's chat. Returns the chat message id. */
  public long sendChatMessage(String fromUsername, long messageId, String text) {
    synchronized (store) {
      Store.Room r = store.room(need(fromUsername), messageId, null, null, null);
      if (r == null) throw new IllegalArgumentException("no message " + messageId);
      return store.addChatMessage(r, need(fromUsername), text, null, null, null).id;
    }
  }

  /** A one-to-one chat line. Returns the chat message id. */
  public long sendDirectChatMessage(String fromUsername, String toUsername, String text) {
    synchronized (store) {
      long a = need(fromUsername), b = need(toUsername);
      return store.addChatMessage(store.room(a, null, a, b, null), a, text, null, null, null).id;
    }
  }

  /** A one-to-one chat line carrying a small PNG image attachment with that file name. */
  public void sendDirectChatImage(String fromUsername, String toUsername, String fileName) throws IOException {
    synchronized (store) {
      long a = need(fromUsername), b = need(toUsername);
      Store.Blob f = new Store.Blob(store.newId(), a, fileName, "image/png", icon(fileName));
      store.files.put(f.id, f);
      store.addChatMessage(store.room(a, null, a, b, null), a, "", null, f.id, null);
    }
  }

  /** Attaches a file to the message as its sender would: a small PNG for a ".png" name, else the text. Returns the file id. */
  public long attachToMessage(long messageId, String fileName, String text) throws IOException {
    synchronized (store) {
      Store.Msg m = store.messages.get(messageId);
      boolean png = fileName.endsWith(".png");
      Store.Blob f = new Store.Blob(store.newId(), m.senderId, fileName, png ? "image/png" : "text/plain",
          png ? icon(fileName) : text.getBytes(StandardCharsets.UTF_8));
      store.files.put(f.id, f);
      m.attachments.add(f.id);
      return f.id;
    }
  }

  /** The texts of a one-to-one chat's lines, oldest first, deleted ones left out. */
  public List<String> directChatTexts(String user1, String user2) {
    synchronized (store) {
      long a = need(user1), b = need(user2);
      List<String> out = new ArrayList<>();
      for (Store.ChatMsg c : store.room(a, null, a, b, null).msgs) if (c.deletedAt == 0) out.add(c.text);
      return out;
    }
  }

  /** A group chat owned (and administered) by the first user, with the others as members. */
  public void createGroupChat(String ownerUsername, String name, String... memberUsernames) {
    synchronized (store) {
      long owner = need(ownerUsername);
      Store.Room r = store.newRoom("group", store.companyOf(owner));
      r.name = name;
      r.ownerId = owner;
      r.members.add(owner);
      r.admins.add(owner);
      for (String m : memberUsernames) r.members.add(need(m));
    }
  }

  /** The members of the group chat with that name as usernames, admins marked with a leading '*'; null when there is none. */
  public List<String> groupChatMembers(String chatName) {
    synchronized (store) {
      for (Store.Room r : store.rooms.values()) {
        if (!r.type.equals("group") || !chatName.equals(r.name)) continue;
        List<String> out = new ArrayList<>();
        for (long u : r.members) out.add((r.admins.contains(u) ? "*" : "") + str(store.user(u), "username", ""));
        return out;
      }
      return null;
    }
  }

  /** The name of the company that controls the data of the group chat with that name, or null. */
  public String chatDataController(String chatName) {
    synchronized (store) {
      for (Store.Room r : store.rooms.values())
        if (r.type.equals("group") && chatName.equals(r.name)) return str(store.companies.get(r.dataController), "name", null);
      return null;
    }
  }

  /** Adds that many new users of the group's company to the group. */
  public void addGroupMembers(long groupId, int count) {
    synchronized (store) {
      JsonObject g = store.groups.get(groupId);
      for (int i = 0; i < count; i++) {
        long id = store.newId();
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("username", "member" + id);
        u.addProperty("first_name", "Member");
        u.addProperty("last_name", String.valueOf(id));
        u.addProperty("company_id", num(g, "company_id"));
        store.users.put(id, u);
        store.userState.put(id, put(new JsonObject(), "status", "present", "company_id", num(g, "company_id")));
        g.getAsJsonArray("members").add(id);
      }
    }
  }

  /** Queues a push-style payload (e.g. {"type":"usersettings"}) for the user's next getNotifications. */
  public void queueNotification(String username, Map<String, String> payload) {
    synchronized (store) { store.notify(need(username), new LinkedHashMap<>(payload)); }
  }

  /** The last message the user sent, as "title|description|directions|level|lat,lon" (no lat,lon when locationless), or null. */
  public String lastMessageFrom(String username) {
    synchronized (store) {
      long me = need(username);
      Store.Msg last = null;
      for (Store.Msg m : store.messages.values()) if (m.senderId == me && (last == null || m.id > last.id)) last = m;
      return last == null ? null : last.title + "|" + last.description + "|" + last.directions + "|" + last.level + "|" + (last.locationless ? "" : last.lat + "," + last.lon);
    }
  }

  /** The locations the user's devices sent, oldest first, as "lat,lon". */
  public List<String> locationsOf(String username) {
    synchronized (store) {
      long me = need(username);
      List<String> out = new ArrayList<>();
      for (JsonObject l : store.locationHistory) if (num(l, "user") == me) out.add(l.get("lat").getAsDouble() + "," + l.get("lon").getAsDouble());
      return out;
    }
  }

  /** Stores a location as the user's device would send it now. */
  public void sendLocation(String username, double lat, double lon, float accuracy) {
    synchronized (store) {
      JsonObject l = put(new JsonObject(), "lat", lat, "lon", lon, "accuracy", accuracy, "time", System.currentTimeMillis() / 1000, "user", need(username));
      store.locationHistory.add(l);
      store.lastLocation.put(need(username), l);
    }
  }

  /** Whether the user's dead man's switch is running on the server. */
  public boolean dmsRunning(String username) { synchronized (store) { return actions.dmsRunning(need(username)); } }

  /** Sets the movement timer of the user's company: seconds without movement until the alarm, and whether it restarts after one. */
  public void movementTimer(String username, long expireSeconds, boolean autoReset) {
    synchronized (store) { put(obj(store.companies.get(store.companyOf(need(username))), "movement_timer"), "expire_seconds", expireSeconds, "auto_reset", autoReset); }
  }

  /** Whether the user's movement timer is running on the server. */
  public boolean movementTimerRunning(String username) { synchronized (store) { return actions.movementTimerRunning(need(username)); } }

  /** Switches a flag of the user's company, e.g. "enable_movement_timers"; the app learns it at its next GET user. */
  public void companyFlag(String username, String flag, boolean on) {
    synchronized (store) { put(store.companies.get(store.companyOf(need(username))), flag, on); }
  }

  /** A recipient's state of a message: "received read ok|nok|none message", or null when not a recipient. */
  public String ackState(String username, long messageId) {
    synchronized (store) {
      Store.Msg m = store.messages.get(messageId);
      Store.Ack a = m == null ? null : m.acks.get(need(username));
      return a == null ? null : a.received + " " + a.read + " " + (a.acknowledged == null ? "none" : a.acknowledged ? "ok" : "nok") + " " + a.message;
    }
  }

  /** The names of the files attached to the user's response to a message. */
  public List<String> ackAttachments(String username, long messageId) {
    synchronized (store) {
      List<String> out = new ArrayList<>();
      for (long f : store.messages.get(messageId).acks.get(need(username)).attachmentIds) out.add(store.files.get(f).name);
      return out;
    }
  }

  /** The last SMS login code "sent" to the user (also printed on the console). */
  public String lastSmsCode(String username) { synchronized (store) { return auth.lastSms.get(username); } }

  /** How long the SMS codes sent from now on stay valid (300 s unless set). */
  public void smsCodeLifetime(long seconds) { synchronized (store) { auth.smsCodeLifetime = seconds; } }

  /** The TOTP code valid now for the user's secret in the data file. */
  public String totpCode(String username) {
    synchronized (store) { return Auth.totpNow(str(store.userByName(username), "totp_secret", "")); }
  }

  /** The user's device as the app last registered it (createUserSession or updateDevice), or null. */
  private JsonObject device(long userId) {
    JsonObject d = null;
    for (Store.Session ses : store.sessions.values()) if (ses.userId == userId && ses.deviceId != null) d = store.devices.get(ses.deviceId);
    return d;
  }

  /** The FCM token that the user's device sent last (device_token), or null. */
  public String deviceToken(String username) {
    synchronized (store) { JsonObject d = device(need(username)); return d == null ? null : str(d, "device_token", null); }
  }

  /** The payload as the server pushes it encrypted to the user's device: version 1, content = hex(12-byte nonce, AES-GCM of its JSON) under the device's encryption_key. */
  public Map<String, String> encryptedPush(String username, Map<String, String> payload) throws GeneralSecurityException {
    String key;
    synchronized (store) { key = str(device(need(username)), "encryption_key", ""); }
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"), new GCMParameterSpec(128, nonce));
    byte[] sealed = aes.doFinal(new Gson().toJson(payload).getBytes(StandardCharsets.UTF_8));
    Map<String, String> out = new LinkedHashMap<>();
    out.put("encryption_version", "1");
    out.put("content", HexFormat.of().formatHex(nonce) + HexFormat.of().formatHex(sealed));
    return out;
  }

  /** The company the user works in now (setCompany). */
  public long currentCompany(String username) { synchronized (store) { return store.companyOf(need(username)); } }

  /** Takes the user out of a company, as its admin would. */
  public void removeFromCompany(String username, long companyId) {
    synchronized (store) {
      JsonArray a = store.users.get(need(username)).getAsJsonArray("companies");
      for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsLong() == companyId) a.remove(i);
    }
  }

  /** Gives the message a video call room, as a template with a video call does. */
  public void addVideoCall(long messageId) { synchronized (store) { store.messages.get(messageId).videoCall = true; } }

  /** The error reports and logs the server got (createErrorMessage, uploadErrorLogs), as JSON texts. */
  public List<String> errorReports() {
    synchronized (store) { List<String> l = new ArrayList<>(); for (JsonObject e : store.errorReports) l.add(e.toString()); return l; }
  }

  private long need(String username) {
    JsonObject u = store.userByName(username);
    if (u == null) throw new IllegalArgumentException("no user " + username);
    return num(u, "id");
  }

  // ---- HTTP ----

  private void serve(HttpExchange ex) {
    try (ex) {
      if (offline) return;
      Req q = new Req(ex);
      synchronized (store) { route(q); }
    } catch (Throwable t) {
      t.printStackTrace();
      try { send(ex, 500, "application/json", error("servererror", String.valueOf(t)).toString().getBytes(StandardCharsets.UTF_8)); }
      catch (Exception ignored) { }
    }
  }

  private void route(Req q) throws IOException {
    String p = q.path;
    if (verbose) System.out.println(q.method + " " + p + (q.path.startsWith("/api/action") ? " " + str(q.json(), "action", q.field("action") == null ? "" : q.field("action")) : ""));
    if (p.startsWith("/api/")) { api(q, p.substring(5)); return; }
    if (p.startsWith("/mdohub")) {
      Mdo.Answer a = mdo.handle(q);
      if (a.json != null) json(q, a.code, a.json);
      else send(q.ex, a.code, a.type, a.bytes);
      return;
    }
    if (p.startsWith("/media/img/icons/") || p.startsWith("/media/logo/")) {
      send(q.ex, 200, "image/png", icon(p.substring(p.lastIndexOf('/') + 1)));
      return;
    }
    switch (p) {
      case "/auth": webAuth(q); return;
      case "/newalarm": case "/newalarm/": newAlarm(q); return;
      case "/nlogout": case "/nlogout/": {
        String c = q.cookie("sessionid");
        if (c != null) store.webCookies.remove(c);
        q.ex.getResponseHeaders().add("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
        html(q, 200, "Signed out", "<p>You are signed out.</p>");
        return;
      }
      case "/": html(q, 200, "Stand-in backend", "<p>Stand-in backend server. API under <code>api/</code>, documents under <code>mdohub/</code>.</p>"); return;
      default:
        if (p.startsWith("/nav")) { nav(q); return; }
        if (p.startsWith("/download")) { Long u = webUser(q); if (u == null) { html(q, 403, "Forbidden", "<p>Not signed in.</p>"); return; } download(q, Mdo.parse(q.query.get("id")), false); return; }
        html(q, 404, "Not found", "<p>No page " + esc(p) + "</p>");
    }
  }

  private Store.Session session(Req q) {
    String key = q.header("Secapp-Session-Key");
    if (key != null) return store.sessions.get(key.trim());
    return null;
  }

  private void api(Req q, String p) throws IOException {
    if (p.equals("action2") && q.method.equals("POST")) { json(q, 200, auth.handle(q.json())); return; }
    Store.Session ses = session(q);
    if (ses == null) { json(q, 401, error("invalidsession", "Not signed in or the session has ended")); return; }
    long me = ses.userId;
    if (p.equals("action") && q.method.equals("POST")) {
      if (q.contentType().startsWith("multipart/")) json(q, 200, upload(q, me));
      else json(q, 200, actions.handle(ses, q.json(), q.base()));
      return;
    }
    switch (p) {
      case "user": {
        if (q.method.equals("PUT")) { json(q, 200, putUser(me, q.json())); return; }
        json(q, 200, store.userResponse(me, q.base()));
        return;
      }
      case "location": {
        JsonObject r = q.json();
        JsonObject last = store.lastLocation.get(me);
        for (JsonElement e : arr(r, "bulk")) {
          JsonObject l = e.getAsJsonObject().deepCopy();
          put(l, "user", me, "device_id", str(r, "device_id", ""));
          store.locationHistory.add(l);
          if (last == null || num(l, "time") >= num(last, "time")) last = l;
        }
        if (last != null) store.lastLocation.put(me, last);
        json(q, 200, ok());
        return;
      }
      case "hasnewitems": {
        JsonObject o = new JsonObject();
        if (!ses.notifications.isEmpty()) o.addProperty("new_notifications", true);
        else o.addProperty("has_messages", ses.hasMessages);
        o.addProperty("poll_interval", num(store.settings, "poll_interval") > 0 ? num(store.settings, "poll_interval") : 25);
        json(q, 200, o);
        return;
      }
      case "dead_mans_switch": json(q, 200, actions.startDms(me, q.json())); return;
      case "dead_mans_switch_stop": json(q, 200, actions.stopDms(me)); return;
      case "alarm_to_group/create/": case "alarm_to_group/create": json(q, 200, alarmToGroup(me, q.json())); return;
      case "v2/extendedstatuses": {
        JsonArray a = new JsonArray();
        for (JsonElement e : store.extendedStatuses)
          if (store.companiesOf(me).contains(num(e.getAsJsonObject(), "company_id"))) a.add(e);
        json(q, 200, a);
        return;
      }
      default:
        if (p.startsWith("download/")) { download(q, Mdo.parse(p.substring(9).replace("/", "")), "1".equals(q.query.get("thumbnail"))); return; }
        json(q, 404, error("notfound", "No API path " + p));
    }
  }

  private JsonArray putUser(long me, JsonObject r) {
    JsonObject u = store.user(me), st = store.userState.get(me);
    for (String k : new String[]{"first_name", "last_name", "phone_number", "email"})
      if (r.has(k) && !r.get(k).isJsonNull() && !r.get(k).getAsString().isEmpty()) u.add(k, r.get(k));
    if (r.has("password") && !r.get("password").isJsonNull() && !r.get("password").getAsString().isEmpty()) u.add("password", r.get("password"));
    for (String k : new String[]{"description", "language"}) if (r.has(k) && !r.get(k).isJsonNull()) st.add(k, r.get(k));
    if (r.has("status") && !r.get("status").isJsonNull()) { st.add("status", r.get("status")); st.remove("extended_status_id"); }
    if (r.has("extended_status_id") && !r.get("extended_status_id").isJsonNull()) {
      JsonObject es = store.extendedStatus(num(r, "extended_status_id"));
      if (es != null) { st.addProperty("extended_status_id", num(es, "id")); st.addProperty("status", str(es, "status", "present")); }
    }
    JsonArray a = new JsonArray();
    a.add(store.contact(me, null, false, false));
    return a;
  }

  private JsonArray alarmToGroup(long me, JsonObject r) {
    Map<String, Integer> keys = Map.of("W9g1ol2ukR", 3, "8kkTOMA8NR", 2, "JpJlaocVj7", 1);
    JsonArray out = new JsonArray();
    Integer level = keys.get(str(r, "alarm_key", ""));
    long c = store.companyOf(me);
    if (level == null) { out.add(error("invalidkey", "Unknown alarm key")); return out; }
    String title = str(obj(store.buttonTemplates, level == 3 ? "major" : level == 2 ? "minor" : "ended"), "button_name", "SOS");
    Store.Msg m = store.createMessage(me, c, actions.sosRecipients(c, me), title + ": " + store.name(me), str(r, "description", ""),
        str(r, "directions", ""), level, null);
    if (!bool(r, "locationless") && r.has("lat")) {
      m.locationless = false; m.lat = r.get("lat").getAsDouble(); m.lon = r.get("lon").getAsDouble();
      m.radius = r.has("accuracy") ? Math.max(20, r.get("accuracy").getAsDouble()) : 50;
    }
    JsonObject o = ok();
    o.addProperty("id", m.id);
    out.add(o);
    return out;
  }

  private JsonObject upload(Req q, long me) {
    Req.Part f = q.part("file") != null ? q.part("file") : q.file();
    if (f == null) return error("missingvalue", "No file part");
    String name = Optional.ofNullable(q.field("name")).filter(x -> !x.isEmpty()).orElse(f.filename == null ? "file" : f.filename);
    String type = "ack".equals(q.field("type")) ? "ack" : "chat";
    Store.Ack ack = null;
    if (type.equals("ack")) {
      long ackId = Mdo.parse(q.field("ack_id"));
      for (Store.Msg m : store.messages.values()) for (Store.Ack a : m.acks.values()) if (a.id == ackId && a.userId == me) ack = a;
      if (ack == null) return error("notfound", "No such response");
    } else {
      Long mid = opt(q, "message_id"), u1 = opt(q, "user1_id"), u2 = opt(q, "user2_id"), g = opt(q, "group_id");
      Store.Room room = store.room(me, mid, u1, u2, g);
      if (room == null || !store.roomMembers(room).contains(me)) return error("notfound", "No such chat");
    }
    Store.Blob b = new Store.Blob(store.newId(), me, name, f.contentType == null ? "application/octet-stream" : f.contentType, f.data);
    store.files.put(b.id, b);
    if (ack != null) ack.attachmentIds.add(b.id);
    JsonObject o = store.attachmentJson(b.id);
    o.addProperty("status", 1);
    return o;
  }

  private static Long opt(Req q, String k) { String v = q.field(k); return v == null || v.isEmpty() ? null : Mdo.parse(v); }

  private void download(Req q, long id, boolean thumbnail) throws IOException {
    Store.Blob b = store.files.get(id);
    byte[] data = b != null ? b.data : mdo.fileData.get(id);
    String type = b != null ? b.contentType : str(mdo.fileMeta.get(id), "content_type", "application/octet-stream");
    String name = b != null ? b.name : str(mdo.fileMeta.get(id), "filename", "file");
    if (data == null) { json(q, 404, error("notfound", "No such file")); return; }
    if (thumbnail) {
      byte[] t = type.startsWith("image/") ? thumbnail(data) : null;
      if (t == null) { json(q, 404, error("nothumbnail", "No thumbnail")); return; }
      data = t; type = "image/png"; name = "thumbnail.png";
    }
    q.ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name.replace(";", "_"));
    send(q.ex, 200, type, data);
  }

  private static byte[] thumbnail(byte[] data) {
    try {
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
      if (img == null) return null;
      int w = Math.min(200, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
      BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = t.createGraphics();
      g.drawImage(img, 0, 0, w, h, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(t, "png", out);
      return out.toByteArray();
    } catch (IOException e) { return null; }
  }

  /** A plain coloured badge: red for high, orange for normal, green for low, a hash colour otherwise. */
  static byte[] icon(String name) throws IOException {
    Color c = name.contains("high") ? new Color(0xd32f2f) : name.contains("normal") ? new Color(0xf57c00)
        : name.contains("low") ? new Color(0x388e3c) : new Color(name.hashCode() & 0xffffff);
    BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillOval(2, 2, 44, 44);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  // ---- web pages shown in the app's WebViews ----

  private Long webUser(Req q) { String c = q.cookie("sessionid"); return c == null ? null : store.webCookies.get(c); }

  private void webAuth(Req q) throws IOException {
    Long user = store.webTokens.remove(q.query.getOrDefault("token", ""));
    if (user == null) { html(q, 403, "Forbidden", "<p>The sign-in link is not valid.</p>"); return; }
    String cookie = store.randomKey(32), csrf = store.randomKey(32);
    store.webCookies.put(cookie, user);
    q.ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + cookie + "; Path=/; HttpOnly");
    q.ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
    String next = q.query.get("next");
    if (next != null && !next.isEmpty()) redirect(q, next);
    else html(q, 200, "Signed in", "<p>Signed in as " + esc(store.name(user)) + ".</p>");
  }

  private void newAlarm(Req q) throws IOException {
    Long me = webUser(q);
    if (me == null) { html(q, 403, "Forbidden", "<p>Not signed in.</p>"); return; }
    if (q.method.equals("POST")) {
      String csrf = q.cookie("csrftoken"), sent = Optional.ofNullable(q.header("X-CSRFToken")).orElse(q.field("csrfmiddlewaretoken"));
      if (csrf != null && !csrf.equals(sent)) { html(q, 403, "Forbidden", "<p>CSRF check failed.</p>"); return; }
      if (q.field("title") == null) { alarmForm(q, me, q.field("parent"), q.field("userids"), null); return; }
      Set<Long> to = new LinkedHashSet<>();
      for (Req.Part p : q.parts()) {
        if (p.name.equals("group")) to.addAll(store.groupMembers(Mdo.parse(p.text())));
        if (p.name.equals("user")) to.add(Mdo.parse(p.text()));
      }
      for (String id : Optional.ofNullable(q.field("userids")).orElse("").split(",")) if (!id.isBlank()) to.add(Mdo.parse(id));
      to.remove(me);
      to.removeIf(id -> !store.users.containsKey(id));
      String title = q.field("title").trim();
      if (title.isEmpty() || to.isEmpty()) { alarmForm(q, me, q.field("parent"), q.field("userids"), "Give a title and at least one recipient."); return; }
      Long parent = q.field("parent") == null || q.field("parent").isEmpty() ? null : Mdo.parse(q.field("parent"));
      Store.Msg m = store.createMessage(me, store.companyOf(me), to, title, Optional.ofNullable(q.field("description")).orElse(""),
          Optional.ofNullable(q.field("directions")).orElse(""), (int) Mdo.parse(Optional.ofNullable(q.field("level")).orElse("2")), parent);
      String oc = q.field("oneclick");
      if (oc != null && !oc.isEmpty()) {
        m.templateId = Mdo.parse(oc);
        html(q, 200, "Sent", "<p>Message sent.</p><script>var d='{\"type\":\"sent_oneclick\",\"data\":{\"id\":" + m.id
            + "}}';if(window.bridge)bridge.postMessage(d);</script>");
        return;
      }
      redirect(q, q.base() + "nav/#/thread&id=" + m.id);
      return;
    }
    alarmForm(q, me, q.query.get("parent"), q.query.get("userids"), null);
  }

  private void alarmForm(Req q, long me, String parent, String userids, String problem) throws IOException {
    String oneclick = q.query.get("send_oneclick_id");
    JsonObject b = oneclick == null ? null : store.buttons.get(Mdo.parse(oneclick)), t = b == null ? null : store.templates.get(num(b, "template_id"));
    long lvl = t == null ? 2 : num(t, "alarm_level"), c = store.companyOf(me);
    StringBuilder h = new StringBuilder(problem == null ? "" : "<p style='color:#c00'>" + esc(problem) + "</p>");
    h.append("<form method='post' action='").append(q.base()).append("newalarm'>").append(hidden("csrfmiddlewaretoken", q.cookie("csrftoken")))
        .append(hidden("parent", parent)).append(hidden("userids", userids)).append(hidden("oneclick", oneclick))
        .append("<p>Title <input name='title' value='").append(esc(str(t, "title", str(t, "name", "")))).append("'></p><p>Description <textarea name='description'>")
        .append(esc(str(t, "description", ""))).append("</textarea></p><p>Directions <textarea name='directions'>").append(esc(str(t, "directions", "")))
        .append("</textarea></p><p>Priority <select name='level'>");
    for (int l = 3; l >= 1; l--) h.append("<option value='" + l + (l == lvl ? "' selected>" : "'>") + (l == 3 ? "High" : l == 2 ? "Normal" : "Low") + "</option>");
    h.append("</select></p><p>Groups:<br>");
    for (JsonObject g : store.groups.values())
      if (num(g, "company_id") == c) h.append(check("group", num(g, "id"), longs(t, "groups").contains(num(g, "id")), str(g, "name", "")));
    h.append("</p><p>People:<br>");
    for (long u : store.usersOfCompany(c)) if (u != me) h.append(check("user", u, false, store.name(u)));
    html(q, 200, parent != null ? "Continue message" : "New message", h.append("</p><button type='submit'>Send</button></form>").toString());
  }

  private static String hidden(String name, String value) {
    return value == null ? "" : "<input type='hidden' name='" + name + "' value='" + esc(value) + "'>";
  }

  private static String check(String name, long value, boolean on, String label) {
    return "<label><input type='checkbox' name='" + name + "' value='" + value + (on ? "' checked>" : "'>") + esc(label) + "</label><br>";
  }

  /** Lists of the user's messages, people and groups; links carry the #/thread, #/user and #/group fragments the app watches. */
  private void nav(Req q) throws IOException {
    Long me = webUser(q);
    if (me == null) { html(q, 403, "Forbidden", "<p>Not signed in.</p>"); return; }
    StringBuilder h = new StringBuilder("<h2>Messages</h2>");
    List<Store.Msg> mine = new ArrayList<>(store.messages.values());
    Collections.reverse(mine);
    for (Store.Msg m : mine) if (store.visible(m, me)) h.append(link("thread", m.id, m.title + " – " + store.name(m.senderId)));
    h.append("<h2>People</h2>");
    for (long u : store.usersOfCompany(store.companyOf(me))) h.append(link("user", u, store.name(u) + " (" + str(store.userState.get(u), "status", "") + ")"));
    h.append("<h2>Groups</h2>");
    for (JsonObject g : store.groups.values()) if (num(g, "company_id") == store.companyOf(me)) h.append(link("group", num(g, "id"), str(g, "name", "")));
    html(q, 200, "Signed in as " + store.name(me), h.toString());
  }

  private static String link(String kind, long id, String text) { return "<p><a href='#/" + kind + "&id=" + id + "'>" + esc(text) + "</a></p>"; }

  // ---- responses ----

  private static void json(Req q, int code, JsonElement body) throws IOException {
    send(q.ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void html(Req q, int code, String title, String body) throws IOException {
    String page = "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
        + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    send(q.ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
  }

  private static void redirect(Req q, String to) throws IOException {
    q.ex.getResponseHeaders().add("Location", to);
    send(q.ex, 302, "text/html; charset=utf-8", ("<a href='" + esc(to) + "'>continue</a>").getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
  }

}
