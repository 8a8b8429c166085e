// Stand-in for the app's backend server, for local runs and tests: seed data plus all state kept in memory.
package eu.valtavik.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;

final class Store {
  // ---- seed (read from the data file) ----
  final JsonObject settings;
  final Map<Long, JsonObject> companies = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
      groups = new LinkedHashMap<>(), templates = new LinkedHashMap<>(), buttons = new LinkedHashMap<>();
  final JsonArray extendedStatuses, indoorMaps;
  final JsonObject buttonTemplates, mdoSeed;

  // ---- runtime state ----
  static final class Session {
    final String key; final long userId; String deviceId;
    final Deque<JsonObject> notifications = new ArrayDeque<>();
    boolean hasMessages;
    Session(String key, long userId) { this.key = key; this.userId = userId; }
  }
  static final class Ack {
    final long id, userId; Boolean acknowledged; String message = ""; boolean read, received;
    long timeAcknowledged, receivedTime; JsonObject location; final List<Long> attachmentIds = new ArrayList<>();
    Ack(long id, long userId) { this.id = id; this.userId = userId; }
  }
  static final class Msg {
    long id, companyId, parentId, rootId, senderId, sentTime, templateId, reportPackageId;
    String title = "", description = "", directions = "", icon = "", areaColor = "", chatStatus = "enabled";
    int level = 2; boolean locationless = true, videoCall; double lat, lon, radius; JsonArray geoarea;
    final List<Long> attachments = new ArrayList<>();
    final Map<Long, Ack> acks = new LinkedHashMap<>();
    final Set<Long> hiddenFor = new HashSet<>();
    final JsonArray automations = new JsonArray();
    long ackCountTimestamp; JsonObject target;
  }
  static final class ChatMsg {
    long id, senderId, time, deletedAt, attachmentId, mainThread; String text = "", type = "message", threadColor;
  }
  static final class Room {
    long id, companyId, messageId, user1, user2, ownerId; String type, name; long dataController;
    final Set<Long> members = new LinkedHashSet<>(), admins = new HashSet<>(), hiddenFor = new HashSet<>();
    final List<ChatMsg> msgs = new ArrayList<>();
    final Map<Long, Long> lastRead = new HashMap<>();
    final List<JsonObject> topics = new ArrayList<>();
  }
  static final class Blob {
    final long id, ownerId; final String name, contentType; final byte[] data;
    Blob(long id, long ownerId, String name, String contentType, byte[] data) {
      this.id = id; this.ownerId = ownerId; this.name = name; this.contentType = contentType; this.data = data;
    }
  }

  final Map<String, Session> sessions = new LinkedHashMap<>();
  final Map<String, Long> webTokens = new HashMap<>(), webCookies = new HashMap<>(), passwordChangeKeys = new HashMap<>(),
      mdoKeys = new HashMap<>();
  final Map<String, JsonObject> smsRequests = new HashMap<>();   // request id -> {user, code, expires, tries}
  final Map<Long, Msg> messages = new LinkedHashMap<>();
  final Map<Long, Room> rooms = new LinkedHashMap<>();
  final Map<Long, Blob> files = new HashMap<>();
  final Map<Long, JsonObject> lastLocation = new HashMap<>();
  final List<JsonObject> locationHistory = new ArrayList<>(), errorReports = new ArrayList<>();
  final Map<String, JsonObject> devices = new HashMap<>();
  final Map<Long, String> mainDevice = new HashMap<>(), pushKeys = new HashMap<>();
  final Map<Long, JsonObject> userState = new HashMap<>();       // availability, extended status, current company
  private long nextId = 5000;
  private final SecureRandom random = new SecureRandom();

  Store(Path data) throws IOException {
    JsonObject seed = JsonParser.parseString(Files.readString(data, StandardCharsets.UTF_8)).getAsJsonObject();
    settings = obj(seed, "settings");
    index(seed, "companies", companies);
    index(seed, "users", users);
    index(seed, "groups", groups);
    index(seed, "templates", templates);
    index(seed, "panic_buttons", buttons);
    extendedStatuses = arr(seed, "extended_statuses");
    indoorMaps = arr(seed, "indoor_maps");
    buttonTemplates = obj(seed, "button_templates");
    mdoSeed = obj(seed, "mdo");
    for (JsonObject u : users.values()) {
      JsonObject st = put(new JsonObject(), "status", str(u, "status", "present"), "company_id", num(u, "company_id"));
      if (u.has("extended_status_id")) st.add("extended_status_id", u.get("extended_status_id"));
      userState.put(num(u, "id"), st);
    }
  }

  private static void index(JsonObject seed, String key, Map<Long, JsonObject> into) {
    for (JsonElement e : arr(seed, key)) into.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
  }

  // ---- small JSON helpers ----
  static JsonObject obj(JsonObject o, String k) {
    return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
  }
  static JsonArray arr(JsonObject o, String k) {
    return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
  }
  static String str(JsonObject o, String k, String def) {
    return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
  }
  static long num(JsonObject o, String k) {
    try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0; }
    catch (RuntimeException e) { return 0; }
  }
  static Long optNum(JsonObject o, String k) {
    return o != null && o.has(k) && !o.get(k).isJsonNull() ? Long.valueOf(num(o, k)) : null;
  }
  static boolean bool(JsonObject o, String k) {
    try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
    catch (RuntimeException e) { return false; }
  }
  static List<Long> longs(JsonObject o, String k) {
    List<Long> l = new ArrayList<>();
    for (JsonElement e : arr(o, k)) if (!e.isJsonNull()) l.add(e.getAsLong());
    return l;
  }
  static JsonArray toArray(Collection<?> c) {
    JsonArray a = new JsonArray();
    for (Object x : c) {
      if (x instanceof JsonElement j) a.add(j);
      else if (x instanceof Number n) a.add(n);
      else a.add(String.valueOf(x));
    }
    return a;
  }
  /** Adds key/value pairs; values may be JSON elements, numbers, booleans, strings or null. */
  static JsonObject put(JsonObject o, Object... kv) {
    for (int i = 0; i + 1 < kv.length; i += 2) {
      Object v = kv[i + 1];
      o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j : v instanceof Number n
          ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(v)));
    }
    return o;
  }
  static JsonObject ok() { return put(new JsonObject(), "status", 1); }
  static JsonObject error(String code, String text) {
    return put(new JsonObject(), "status", 0, "error_code", code, "error", text);
  }
  static long now() { return System.currentTimeMillis() / 1000; }

  synchronized long newId() { return ++nextId; }

  String randomKey(int len) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < len; i++) b.append(chars.charAt(random.nextInt(chars.length())));
    return b.toString();
  }
  String randomDigits(int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(random.nextInt(10));
    return b.toString();
  }

  // ---- users and companies ----
  JsonObject user(long id) { return users.get(id); }
  JsonObject userByName(String name) {
    for (JsonObject u : users.values())
      if (str(u, "username", "").equalsIgnoreCase(name) && !bool(u, "deleted")) return u;
    return null;
  }
  String name(long userId) {
    JsonObject u = users.get(userId);
    return u == null ? "Unknown" : (str(u, "first_name", "") + " " + str(u, "last_name", "")).trim();
  }
  String chatAlias(long userId) { return str(users.get(userId), "chat_alias", ""); }
  String nameWithAlias(long userId) {
    String a = chatAlias(userId);
    return a.isEmpty() ? name(userId) : name(userId) + " (" + a + ")";
  }
  long companyOf(long userId) { return num(userState.get(userId), "company_id"); }
  List<Long> companiesOf(long userId) {
    List<Long> l = longs(users.get(userId), "companies");
    if (l.isEmpty()) l.add(num(users.get(userId), "company_id"));
    return l;
  }
  boolean isStaff(long userId, long companyId) {
    JsonObject u = users.get(userId);
    return bool(u, "superuser") || longs(u, "staff_in").contains(companyId);
  }
  List<Long> usersOfCompany(long companyId) {
    List<Long> l = new ArrayList<>();
    for (JsonObject u : users.values())
      if (!bool(u, "deleted") && companiesOf(num(u, "id")).contains(companyId)) l.add(num(u, "id"));
    return l;
  }
  List<Long> groupMembers(long groupId) {
    Set<Long> s = new LinkedHashSet<>(longs(groups.get(groupId), "members"));
    for (JsonObject g : groups.values())
      if (num(g, "parent") == groupId && groupId != 0) s.addAll(groupMembers(num(g, "id")));
    s.removeIf(id -> users.get(id) == null || bool(users.get(id), "deleted"));
    return new ArrayList<>(s);
  }

  JsonObject listCompany(long companyId, long userId) {
    JsonObject c = companies.get(companyId), o = new JsonObject();
    put(o, "id", companyId, "company_id", companyId, "name", str(c, "name", ""),
        "is_active", true, "is_staff", isStaff(userId, companyId),
        "can_send_messages", bool(users.get(userId), "message_sender") && !bool(c, "manual_message_sending_prevented"),
        "documentation_enabled", bool(c, "documentation_enabled"),
        "allow_mobile_caching", bool(c, "allow_mobile_caching"),
        "allow_external_apps_for_files", bool(c, "allow_external_apps_for_files"),
        "enable_chats", bool(c, "enable_company_chat") || bool(c, "creating_chats_enabled"),
        "enable_movement_timers", bool(c, "enable_movement_timers"), "panic_buttons", bool(c, "panic_buttons"),
        "enable_report", bool(c, "enable_report"), "enable_video_call", bool(c, "enable_video_call"));
    return o;
  }

  JsonObject extendedStatus(long id) {
    for (JsonElement e : extendedStatuses) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
    return null;
  }

  /** GET user: the whole UserResponse for this user and host. */
  JsonObject userResponse(long userId, String base) {
    JsonObject u = users.get(userId), st = userState.get(userId), o = new JsonObject();
    long companyId = companyOf(userId);
    JsonObject c = companies.get(companyId);
    o.addProperty("id", userId);
    for (String k : new String[]{"username", "first_name", "last_name", "email"}) o.addProperty(k, str(u, k, ""));
    put(o, "is_staff", isStaff(userId, companyId), "superuser", bool(u, "superuser"),
        "message_sender", bool(u, "message_sender"),
        "product_name", str(settings, "product_name", "Stand-in server"), "manual_url", base + "nav/manual",
        "privacy_policy_url", base + "nav/privacy", "support_email", str(settings, "support_email", ""),
        "mdo_backend", base + "mdohub/", "secapp_maps_url", str(settings, "maps_url", "https://tiles.invalid/"));
    JsonObject p = put(new JsonObject(), "chat_alias", chatAlias(userId), "name_with_alias", nameWithAlias(userId),
        "chat_alias_mode", str(u, "chat_alias_mode", "off"));
    JsonObject es = extendedStatus(num(st, "extended_status_id"));
    if (es != null) p.add("extended_status", es);
    put(p, "location_visibility", true, "visibility_hours_start", 0, "visibility_hours_end", 24);
    for (String d : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"})
      p.addProperty("visibility_" + d, true);
    put(p, "phone_number", str(u, "phone_number", ""), "status", str(st, "status", "present"),
        "description", str(st, "description", ""),
        "allow_location_history", !st.has("allow_location_history") || bool(st, "allow_location_history"),
        "allow_location_usage", !st.has("allow_location_usage") || bool(st, "allow_location_usage"),
        "chat_notification_mode", "all");
    JsonObject dev = new JsonObject();
    String main = mainDevice.get(userId);
    put(dev, "device_id", main == null ? "" : main,
        "device_name", main == null ? "" : str(devices.get(main), "device_name", ""));
    p.add("main_device", dev);
    JsonObject pc = new JsonObject();
    pc.addProperty("id", companyId);
    String[] flags = {"name", "sos_message", "dead_mans_switch", "show_contacts_to_everyone", "show_mobile_map_to",
        "enable_company_chat", "manual_message_sending_prevented", "allow_mobile_caching",
        "allow_external_apps_for_files", "panic_buttons", "enable_movement_timers", "staffs_can_add_users",
        "sites_visible_on_map", "colors", "logo_url", "mdo_files_enabled", "phone_number",
        "location_update_interval", "creating_chats_enabled", "enable_map_view"};
    for (String k : flags) if (c != null && c.has(k)) pc.add(k, c.get(k));
    if (!pc.has("colors")) pc.add("colors", new JsonObject());
    p.add("company", pc);
    o.add("profile", p);
    JsonArray pb = new JsonArray();
    if (bool(c, "panic_buttons"))
      for (JsonObject b : buttons.values()) {
        if (num(b, "company_id") != companyId) continue;
        JsonObject t = templates.get(num(b, "template_id")), bo = new JsonObject(), to = new JsonObject();
        put(bo, "id", num(b, "id"), "name", str(b, "name", ""), "order", num(b, "order"),
            "color", str(b, "color", "#d32f2f"), "physical_button", str(b, "physical_button", ""),
            "company", str(c, "name", ""), "company_id", companyId,
            "template_priority_meet", bool(b, "template_priority_meet"),
            "allow_modification_before_send", bool(b, "allow_modification_before_send"));
        put(to, "id", num(t, "id"), "name", str(t, "name", ""), "description", str(t, "description", ""),
            "directions", str(t, "directions", ""));
        bo.add("template", to);
        pb.add(bo);
      }
    o.add("panic_buttons", pb);
    JsonArray cs = new JsonArray();
    for (long cid : companiesOf(userId)) if (companies.containsKey(cid)) cs.add(listCompany(cid, userId));
    put(o, "companies", cs, "button_templates", buttonTemplates);
    return o;
  }

  /** Contact list entry (User model). */
  JsonObject contact(long userId, Long alarmId, boolean withCompanies, boolean lastNameFirst) {
    JsonObject u = users.get(userId), st = userState.get(userId), o = new JsonObject();
    put(o, "id", userId, "company_id", companyOf(userId),
        "name", lastNameFirst ? (str(u, "last_name", "") + " " + str(u, "first_name", "")).trim() : name(userId),
        "skills", arr(u, "skills"));
    if (alarmId != null && messages.containsKey(alarmId)) {
      Ack a = messages.get(alarmId).acks.get(userId);
      if (a != null) o.addProperty("ack_answer", a.acknowledged == null ? "" : a.acknowledged ? "ok" : "nok");
    }
    put(o, "available", str(st, "status", "present"), "phone_number", str(u, "phone_number", ""));
    boolean online = sessions.values().stream().anyMatch(s -> s.userId == userId);
    put(o, "web", false, "mobile", online ? "online" : "", "secondary_phone_numbers", arr(u, "secondary_phone_numbers"),
        "nameWithAlias", nameWithAlias(userId), "chatAlias", chatAlias(userId));
    if (st.has("extended_status_id")) o.add("extended_status_id", st.get("extended_status_id"));
    if (withCompanies) {
      JsonArray cs = new JsonArray();
      for (long cid : companiesOf(userId)) if (companies.containsKey(cid)) cs.add(listCompany(cid, userId));
      o.add("companies", cs);
    }
    return o;
  }

  // ---- sessions and notifications ----
  Session newSession(long userId, String deviceId) {
    Session s = new Session(randomKey(40), userId);
    s.deviceId = deviceId;
    sessions.put(s.key, s);
    pushKeys.computeIfAbsent(userId, k -> randomKey(24));
    return s;
  }

  /** Queues a push-style payload (all values strings) for every session of the user. */
  void notify(long userId, Map<String, String> payload) {
    JsonObject content = new JsonObject();
    payload.forEach(content::addProperty);
    for (Session s : sessions.values()) {
      if (s.userId != userId) continue;
      JsonObject n = put(new JsonObject(), "timestamp", now(), "type", payload.getOrDefault("type", ""), "content", content.toString());
      s.notifications.add(n);
      if ("alarm".equals(payload.get("type"))) s.hasMessages = true;
    }
  }

  static Map<String, String> payload(String type, Object... kv) {
    Map<String, String> m = new LinkedHashMap<>();
    m.put("type", type);
    for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
    return m;
  }

  // ---- messages ----
  /** Creates a message from sender to the given users, queues "alarm" notifications, returns it. */
  Msg createMessage(long senderId, long companyId, Collection<Long> recipients, String title, String description,
            String directions, int level, Long parentId) {
    Msg m = new Msg();
    m.id = newId();
    m.companyId = companyId;
    m.senderId = senderId;
    m.title = title == null ? "" : title;
    m.description = description == null ? "" : description;
    m.directions = directions == null ? "" : directions;
    m.level = Math.max(1, Math.min(3, level));
    m.icon = m.level == 3 ? "alarm_high.png" : m.level == 2 ? "alarm_normal.png" : "alarm_low.png";
    m.sentTime = now();
    m.ackCountTimestamp = m.sentTime;
    if (parentId != null && messages.containsKey(parentId)) {
      m.parentId = parentId;
      Msg p = messages.get(parentId);
      m.rootId = p.rootId != 0 ? p.rootId : p.id;
    }
    for (long r : recipients) if (users.containsKey(r)) m.acks.put(r, new Ack(newId(), r));
    messages.put(m.id, m);
    for (long r : m.acks.keySet())
      notify(r, payload("alarm", "message_id", m.id, "alarm_level", m.level, "push_key", pushKeys.getOrDefault(r, "")));
    for (Session s : sessions.values()) if (s.userId == senderId) s.hasMessages = true;
    return m;
  }

  Msg messageFromTemplate(long senderId, JsonObject t, Double lat, Double lon) {
    long companyId = num(t, "company_id");
    Set<Long> rcp = new LinkedHashSet<>();
    for (long g : longs(t, "groups")) rcp.addAll(groupMembers(g));
    rcp.addAll(longs(t, "users"));
    if (rcp.isEmpty()) rcp.addAll(usersOfCompany(companyId));
    rcp.remove(senderId);
    Msg m = createMessage(senderId, companyId, rcp, str(t, "title", str(t, "name", "")), str(t, "description", ""),
        str(t, "directions", ""), (int) Math.max(1, num(t, "alarm_level")), null);
    m.templateId = num(t, "id");
    m.videoCall = bool(t, "video_call");
    if (lat != null && lon != null) { m.locationless = false; m.lat = lat; m.lon = lon; m.radius = 50; }
    if (t.has("report_package_id")) m.reportPackageId = num(t, "report_package_id");
    if (t.has("target")) m.target = t.getAsJsonObject("target");
    if (t.has("automation")) {
      JsonObject a = t.getAsJsonObject("automation").deepCopy();
      put(a, "id", newId(), "paused", false, "done", false, "deadline", m.sentTime + num(a, "deadline_seconds"));
      a.remove("deadline_seconds");
      m.automations.add(a);
    }
    return m;
  }

  boolean visible(Msg m, long userId) {
    return !m.hiddenFor.contains(userId) && (m.senderId == userId || m.acks.containsKey(userId));
  }

  JsonObject alarmJson(Msg m, long viewer, boolean withChildren, boolean fullThreads, String base, Mdo mdo) {
    JsonObject o = put(new JsonObject(), "id", m.id, "company_id", m.companyId, "parent_id", m.parentId, "root_parent_id", m.rootId, "icon", m.icon,
        "alarm_level", m.level, "sender", name(m.senderId), "title", m.title, "description", m.description,
        "directions", m.directions, "sent_time", m.sentTime, "locationless", m.locationless, "lat", m.lat,
        "lon", m.lon, "radius", m.radius);
    if (m.geoarea != null) o.add("geoarea", m.geoarea);
    put(o, "area_color", m.areaColor, "chat_status", m.chatStatus, "encrypted", false);
    List<Msg> kids = new ArrayList<>();
    for (Msg c : messages.values())
      if ((fullThreads ? c.rootId == m.id : c.parentId == m.id) && visible(c, viewer)) kids.add(c);
    o.addProperty("child_count", kids.size());
    if (withChildren) {
      JsonArray ch = new JsonArray();
      for (Msg c : kids) ch.add(alarmJson(c, viewer, false, false, base, mdo));
      o.add("children", ch);
    }
    o.addProperty("response_privileges", m.acks.containsKey(viewer));
    JsonArray at = new JsonArray();
    for (long f : m.attachments) at.add(attachmentJson(f));
    o.add("attachments", at);
    Ack a = m.acks.get(viewer);
    if (a != null) o.add("ack", ackJson(a));
    Room r = findRoom("message", m.companyId, m.id, 0, 0, 0);
    o.addProperty("unread_chat_messages", r == null ? 0 : unread(r, viewer));
    o.add("report_package_status_names", new JsonObject());
    if (m.reportPackageId != 0 && mdo != null) mdo.describeReport(m, o, base);
    if (m.target != null) for (Map.Entry<String, JsonElement> e : m.target.entrySet()) o.add(e.getKey(), e.getValue());
    put(o, "sms", false, "sds", false, "autoDownloadAttachments", false, "auto_download_attachments_by_default", false,
        "automation", m.automations.size() > 0, "automations", m.automations, "hide_responses", false);
    int okC = 0, nok = 0, msgC = 0, none = 0;
    for (Ack x : m.acks.values()) {
      if (x.acknowledged == null) none++; else if (x.acknowledged) okC++; else nok++;
      if (x.message != null && !x.message.isEmpty()) msgC++;
    }
    put(o, "no_response_ack_count", none, "nok_ack_count", nok, "ok_ack_count", okC, "message_ack_count", msgC,
        "sent_ack_count", m.acks.size(), "not_sent_ack_count", 0, "ackCountTimestamp", m.ackCountTimestamp);
    if (m.videoCall) {
      put(o, "video_call_backend", base + "video/", "video_call_room", "room-" + m.id, "prioritize_video_call", true);
    }
    return o;
  }

  JsonObject ackJson(Ack a) {
    JsonObject o = put(new JsonObject(), "id", a.id, "acknowledged", a.acknowledged == null ? JsonNull.INSTANCE : new JsonPrimitive(a.acknowledged),
        "message", a.message);
    JsonArray at = new JsonArray();
    for (long f : a.attachmentIds) at.add(attachmentJson(f));
    put(o, "attachments", at, "read", a.read, "received", a.received, "time_acknowledged", a.timeAcknowledged);
    return o;
  }

  JsonObject attachmentJson(long fileId) {
    Blob b = files.get(fileId);
    JsonObject o = put(new JsonObject(), "id", fileId, "name", b == null ? "" : b.name);
    if (b != null) {
      put(o, "size", b.data.length, "content_type", b.contentType);
    }
    return o;
  }

  /** Tells every participant that the counts of a message changed. */
  void responsesChanged(Msg m) {
    m.ackCountTimestamp = now();
    int okC = 0, nok = 0, msgC = 0;
    for (Ack x : m.acks.values()) {
      if (Boolean.TRUE.equals(x.acknowledged)) okC++;
      if (Boolean.FALSE.equals(x.acknowledged)) nok++;
      if (x.message != null && !x.message.isEmpty()) msgC++;
    }
    Set<Long> who = new LinkedHashSet<>(m.acks.keySet());
    who.add(m.senderId);
    for (long u : who)
      notify(u, payload("newresponses", "message_id", m.id, "ack_count_timestamp", m.ackCountTimestamp,
          "message_ack_count", msgC, "ok_ack_count", okC, "nok_ack_count", nok));
  }

  // ---- chats ----
  Room findRoom(String type, long companyId, long messageId, long u1, long u2, long groupId) {
    long a = Math.min(u1, u2), b = Math.max(u1, u2);
    for (Room r : rooms.values()) {
      if (!r.type.equals(type)) continue;
      switch (type) {
        case "message": if (r.messageId == messageId) return r; break;
        case "one_to_one": if (r.user1 == a && r.user2 == b) return r; break;
        case "group": if (r.id == groupId) return r; break;
        default: if (r.companyId == companyId) return r;
      }
    }
    return null;
  }

  /** The room a request names with message_id / user1_id+user2_id / group_id (none = company chat), created on demand. */
  Room room(long viewer, Long messageId, Long u1, Long u2, Long groupId) {
    if (groupId != null && groupId != 0) return rooms.get(groupId) != null && rooms.get(groupId).type.equals("group") ? rooms.get(groupId) : null;
    if (messageId != null && messageId != 0) {
      Msg m = messages.get(messageId);
      if (m == null) return null;
      Room r = findRoom("message", 0, messageId, 0, 0, 0);
      if (r == null) {
        r = newRoom("message", m.companyId);
        r.messageId = messageId;
        r.name = m.title;
        r.ownerId = m.senderId;
      }
      return r;
    }
    if (u1 != null && u2 != null && u1 != 0 && u2 != 0) {
      if (!users.containsKey(u1) || !users.containsKey(u2)) return null;
      Room r = findRoom("one_to_one", 0, 0, u1, u2, 0);
      if (r == null) {
        r = newRoom("one_to_one", companyOf(viewer));
        r.user1 = Math.min(u1, u2);
        r.user2 = Math.max(u1, u2);
      }
      return r;
    }
    long c = companyOf(viewer);
    if (!bool(companies.get(c), "enable_company_chat")) return null;
    Room r = findRoom("general", c, 0, 0, 0, 0);
    if (r == null) { r = newRoom("general", c); r.name = str(companies.get(c), "name", ""); }
    return r;
  }

  Room newRoom(String type, long companyId) {
    Room r = new Room();
    r.id = newId();
    r.type = type;
    r.companyId = companyId;
    r.dataController = companyId;
    rooms.put(r.id, r);
    return r;
  }

  Collection<Long> roomMembers(Room r) {
    switch (r.type) {
      case "message": {
        Msg m = messages.get(r.messageId);
        Set<Long> s = new LinkedHashSet<>();
        if (m != null) { s.add(m.senderId); s.addAll(m.acks.keySet()); }
        return s;
      }
      case "one_to_one": return List.of(r.user1, r.user2);
      case "group": return r.members;
      default: return usersOfCompany(r.companyId);
    }
  }

  String roomName(Room r, long viewer) {
    switch (r.type) {
      case "message": { Msg m = messages.get(r.messageId); return m == null ? "" : m.title; }
      case "one_to_one": return name(r.user1 == viewer ? r.user2 : r.user1);
      default: return r.name == null ? "" : r.name;
    }
  }

  int unread(Room r, long viewer) {
    long last = r.lastRead.getOrDefault(viewer, 0L);
    int n = 0;
    for (ChatMsg c : r.msgs) if (c.id > last && c.senderId != viewer && c.deletedAt == 0) n++;
    return n;
  }

  ChatMsg addChatMessage(Room r, long senderId, String text, String type, Long attachmentId, String thread) {
    ChatMsg c = new ChatMsg();
    c.id = newId();
    c.senderId = senderId;
    c.text = text == null ? "" : text;
    c.type = type == null || type.isEmpty() ? "message" : type;
    c.time = now();
    c.attachmentId = attachmentId == null ? 0 : attachmentId;
    if (thread != null && !thread.isEmpty()) {
      try { c.mainThread = Long.parseLong(thread); } catch (NumberFormatException ignored) { }
    }
    String[] colors = {"#1e88e5", "#43a047", "#fb8c00", "#8e24aa", "#e53935"};
    long key = c.mainThread != 0 ? c.mainThread : c.id;
    c.threadColor = colors[(int) (key % colors.length)];
    r.msgs.add(c);
    r.lastRead.put(senderId, c.id);
    r.hiddenFor.clear();
    for (long u : roomMembers(r)) {
      if (u == senderId) continue;
      Map<String, String> p = payload("chatmessage", "id", c.id, "message_id", r.messageId, "user1_id", r.user1,
          "user2_id", r.user2, "group_id", r.type.equals("group") ? r.id : 0, "company_id", r.companyId,
          "sender", name(senderId), "text", c.text, "show_notification", "true", "group", roomName(r, u));
      if (c.attachmentId != 0) { p.put("attachment_id", "" + c.attachmentId); p.put("attachment_name", files.containsKey(c.attachmentId) ? files.get(c.attachmentId).name : ""); }
      notify(u, p);
    }
    return c;
  }

  JsonObject chatMessageJson(ChatMsg c) {
    JsonObject o = put(new JsonObject(), "id", c.id, "sender_id", c.senderId, "sender", name(c.senderId), "text", c.deletedAt != 0 ? "" : c.text,
        "time", c.time);
    if (c.attachmentId != 0 && c.deletedAt == 0) o.add("attachment", attachmentJson(c.attachmentId));
    put(o, "deleted_at", c.deletedAt, "type", c.type, "chat_alias", chatAlias(c.senderId),
        "thread_color", c.threadColor, "mainThread", c.mainThread);
    return o;
  }

  JsonObject chatJson(Room r, long viewer) {
    JsonObject o = put(new JsonObject(), "id", r.type.equals("message") ? r.messageId : 0, "company_id", r.companyId);
    Msg m = messages.get(r.messageId);
    put(o, "user_ack_id", m != null && m.acks.containsKey(viewer) ? m.acks.get(viewer).id : 0,
        "group_id", r.type.equals("group") ? r.id : 0, "user1", r.user1, "user2", r.user2, "owner_id", r.ownerId,
        "name", roomName(r, viewer), "sticky", r.type.equals("general"));
    for (int i = r.msgs.size() - 1; i >= 0; i--)
      if (r.msgs.get(i).deletedAt == 0) { o.add("message", chatMessageJson(r.msgs.get(i))); break; }
    put(o, "type", r.type, "icon", m != null ? m.icon : "", "unread", unread(r, viewer),
        "autoDownloadAttachments", false,
        "message_time_limit", num(companies.get(r.companyId), "message_time_limit"));
    return o;
  }

  long lastActivity(Room r) {
    return r.msgs.isEmpty() ? (r.type.equals("message") && messages.containsKey(r.messageId) ? messages.get(r.messageId).sentTime : 0)
        : r.msgs.get(r.msgs.size() - 1).time;
  }
}
