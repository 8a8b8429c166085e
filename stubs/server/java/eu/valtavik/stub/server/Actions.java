// Stand-in for the app's backend server, for local runs and tests: the JSON calls of api/action, told apart by "action".
package eu.valtavik.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static eu.valtavik.stub.server.Store.*;

/**
 * Routes each request to a handler by its "action" field, reading and changing the shared Store.
 * It also keeps one pending movement timer and one dead man's switch per user id. Any action not
 * named in this switch falls through to chats, whose default logs the name and still answers ok.
 */
final class Actions {
  private final Store s;
  private final Mdo mdo;
  private final ScheduledExecutorService timers;
  /**
   * Pending futures keyed by user id. Each arm or start cancels and removes the previous entry
   * before putting the new one. The scheduled tasks remove their own entry when they run, while
   * holding the lock on s.
   */
  private final Map<Long, ScheduledFuture<?>> movementTimers = new HashMap<>(), dmsTimers = new HashMap<>();

  Actions(Store s, Mdo mdo, ScheduledExecutorService timers) { this.s = s; this.mdo = mdo; this.timers = timers; }

  /**
   * me is always the session's user. An absent action becomes the empty string, matches no case
   * and ends in chats.
   */
  JsonObject handle(Store.Session ses, JsonObject r, String base) {
    long me = ses.userId;
    String action = str(r, "action", "");
    switch (action) {
      case "closeUserSession": {
        // Without session_key the caller's own session is closed. A key that belongs to another
        // user's session is left alone, yet the answer is still ok.
        String key = str(r, "session_key", ses.key);
        Store.Session other = s.sessions.get(key);
        if (other != null && other.userId == me) s.sessions.remove(key);
        return ok();
      }
      case "getPushKey": {
        // computeIfAbsent stores a random key on the first call, so later calls return that same
        // key while the map entry stays.
        return put(ok(), "push_key", s.pushKeys.computeIfAbsent(me, k -> s.randomKey(24)));
      }
      case "setMainDevice":
        // Without a device_id, the session's current device becomes the main device.
        s.mainDevice.put(me, str(r, "device_id", ses.deviceId));
        return ok();
      case "updateDevice": {
        String id = str(r, "device_id", ses.deviceId);
        // This is reached only when neither the request nor the session has a device id.
        if (id == null) return error("missingvalue", "device_id is missing");
        // The whole request, action field included, is stored as the device record, with the user
        // id added. It is deep-copied, so later changes to r do not reach the stored record.
        JsonObject d = r.deepCopy();
        d.addProperty("user", me);
        s.devices.put(id, d);
        // Later calls that omit device_id, such as setMainDevice, fall back to this id.
        ses.deviceId = id;
        return ok();
      }
      case "getAuthToken": {
        // Each call adds a fresh token mapped to the user, and older tokens stay in webTokens.
        String t = s.randomKey(32);
        s.webTokens.put(t, me);
        return put(ok(), "token", t);
      }
      case "getMDOSessionKey": {
        long c = num(r, "company_id");
        // Only membership via companiesOf is checked here, whereas setCompany also requires the
        // company to exist in companies.
        if (!s.companiesOf(me).contains(c)) return error("notfound", "No such company");
        String k = s.randomKey(32);
        s.mdoKeys.put(k, me);
        return put(ok(), "session_key", k);
      }
      case "setCompany": {
        long c = num(r, "company_id");
        if (!s.companiesOf(me).contains(c) || !s.companies.containsKey(c)) return error("notfound", "No such company");
        // userState must already hold an entry for me. After the change the user gets a
        // usersettings notification.
        s.userState.get(me).addProperty("company_id", c);
        s.notify(me, payload("usersettings"));
        return ok();
      }
      case "getMessages": return getMessages(me, r, base, ses);
      case "setRead": case "setReceived": {
        Store.Msg m = s.messages.get(num(r, "message_id"));
        if (m == null) return error("notfound", "No such message");
        Store.Ack a = m.acks.get(me);
        if (a == null) return error("notfound", "Not a recipient");
        // setRead only sets read. setReceived also stamps receivedTime with the client's time when
        // it is positive; a time of 0 or below gives now().
        if (action.equals("setRead")) a.read = true;
        else { a.received = true; a.receivedTime = num(r, "time") > 0 ? num(r, "time") : now(); }
        return ok();
      }
      case "removeMessages": {
        // For each id there are three modes. With userIds, the listed recipients lose their acks.
        // With fromAll and the caller as sender, the message is deleted for all. Otherwise it is
        // only hidden for the caller. Unknown ids are skipped.
        List<Long> ids = longs(r, "ids"), users = longs(r, "userIds");
        for (long id : ids) {
          Store.Msg m = s.messages.get(id);
          if (m == null) continue;
          if (!users.isEmpty()) {
            // A permission failure returns at once, and ids handled earlier in the list stay
            // changed.
            if (m.senderId != me && !s.isStaff(me, m.companyId)) return error("nopermission", "Only the sender or staff can remove recipients");
            // remove returns null for users without an ack, so only actual recipients are
            // notified.
            for (long u : users) if (m.acks.remove(u) != null) s.notify(u, payload("delete_message", "message_id", id));
            s.responsesChanged(m);
          } else if (bool(r, "fromAll") && m.senderId == me) {
            // Everyone still holding an ack is notified before the message is dropped. A fromAll
            // request from someone other than the sender falls through to hiding.
            for (long u : m.acks.keySet()) s.notify(u, payload("delete_message", "message_id", id));
            s.messages.remove(id);
          } else m.hiddenFor.add(me);
        }
        return ok();
      }
      case "addUsersToMessage": {
        Store.Msg m = s.messages.get(num(r, "message_id"));
        // A message the caller cannot see answers notfound, not nopermission.
        if (m == null || !s.visible(m, me)) return error("notfound", "No such message");
        if (m.senderId != me && !s.isStaff(me, m.companyId)) return error("nopermission", "Only the sender or staff can add recipients");
        // addRecipients skips unknown users and current recipients, so repeating the call creates
        // no duplicate acks.
        addRecipients(m, longs(r, "user_ids"));
        s.responsesChanged(m);
        return ok();
      }
      case "updateResponse": return updateResponse(me, r);
      case "getAcknowledgements": return getAcks(me, r);
      case "sendSosButtonMessage": return sendButton(me, r);
      case "getNotifications": {
        JsonArray a = new JsonArray();
        while (!ses.notifications.isEmpty()) a.add(ses.notifications.poll());
        return put(ok(), "notifications", a);
      }
      case "listUsers": return listUsers(me, r);
      case "listGroups2": return listGroups(me, r);
      case "listGroupUsers": return listGroupUsers(r);
      case "removeUsers": {
        // Staff rights are checked only for the caller's current company.
        long c = s.companyOf(me);
        if (!s.isStaff(me, c)) return error("nopermission", "Only staff can remove users");
        // Removal only sets deleted=true and the user record stays in users. The caller is never
        // marked, and unknown ids are skipped without error.
        for (long id : longs(r, "ids")) if (id != me && s.users.containsKey(id)) s.users.get(id).addProperty("deleted", true);
        return ok();
      }
      case "createErrorMessage": case "uploadErrorLogs": {
        JsonObject e = r.deepCopy();
        // The stored copy keeps the full request plus the user and the received time. Only the
        // first line of message is printed to standard output.
        put(e, "user", me, "received", now());
        s.errorReports.add(e);
        System.out.println("[" + action + "] from " + s.name(me) + ": " + str(r, "message", "").lines().findFirst().orElse(""));
        return ok();
      }
      case "getVisibleMessageAreas": {
        JsonArray a = new JsonArray();
        for (Store.Msg m : s.messages.values()) {
          // Locationless messages are left out. An empty areaColor falls back to #D32F2F, and a
          // null geoarea becomes an empty array.
          if (!s.visible(m, me) || m.locationless) continue;
          a.add(put(new JsonObject(), "id", m.id, "lat", m.lat, "lon", m.lon, "radius", m.radius, "area_color", m.areaColor.isEmpty() ? "#D32F2F" : m.areaColor,
              "geoarea", m.geoarea == null ? new JsonArray() : m.geoarea));
        }
        return put(ok(), "messages", a);
      }
      case "getUserLocations": {
        // By default the caller's company users are listed. An existing message_id narrows the
        // list to its recipients, in ack-map order, followed by the sender. An unknown message_id
        // keeps the company list.
        Long msgId = optNum(r, "message_id");
        Collection<Long> who = s.usersOfCompany(s.companyOf(me));
        if (msgId != null && s.messages.containsKey(msgId)) {
          Store.Msg m = s.messages.get(msgId);
          Set<Long> w = new LinkedHashSet<>(m.acks.keySet());
          w.add(m.senderId);
          who = w;
        }
        JsonArray a = new JsonArray();
        for (long u : who) {
          JsonObject l = s.lastLocation.get(u);
          // Users with no stored location are skipped, so the result can be shorter than who.
          if (l == null) continue;
          // accuracy is 0 when the stored location has none.
          a.add(put(new JsonObject(), "id", u, "name", s.name(u), "lat", l.get("lat"), "lon", l.get("lon"), "time", num(l, "time"),
              "accuracy", l.has("accuracy") ? l.get("accuracy").getAsFloat() : 0f));
        }
        return put(ok(), "users", a);
      }
      case "getIndoorMaps": {
        JsonArray a = new JsonArray();
        // Maps are filtered by the caller's current company only, not by every company the caller
        // belongs to.
        for (JsonElement e : s.indoorMaps) if (num(e.getAsJsonObject(), "company_id") == s.companyOf(me)) a.add(e);
        return put(ok(), "maps", a);
      }
      case "startMovementTimer": return startMovementTimer(me, r);
      case "setDeviceMovedTime": {
        // Nothing happens unless a movement timer is running. Otherwise the countdown restarts
        // from the given positive time, or from now(), which pushes expiry later.
        if (movementTimers.containsKey(me)) armMovementTimer(me, num(r, "time") > 0 ? num(r, "time") : now());
        return ok();
      }
      case "stopMovementTimer": {
        ScheduledFuture<?> f = movementTimers.remove(me);
        // cancel(false) lets a task that is already running finish; it only stops one that has not
        // started yet.
        if (f != null) f.cancel(false);
        return ok();
      }
      case "continueAutomation": case "pauseAutomation": {
        long id = num(r, "id");
        for (Store.Msg m : s.messages.values())
          for (JsonElement e : m.automations) {
            JsonObject a = e.getAsJsonObject();
            // A match is either the automation's own id or the id of the message holding it. In
            // the second case the message's first automation is used.
            if (num(a, "id") != id && m.id != id) continue;
            // A done flag or a deadline earlier than now() marks the automation done and reports
            // alreadycompleted; paused is not touched then.
            if (bool(a, "done") || num(a, "deadline") < now()) {
              a.addProperty("done", true);
              return error("alreadycompleted", "The automation has already completed");
            }
            // continueAutomation sets paused to false and pauseAutomation sets it to true.
            a.addProperty("paused", action.equals("pauseAutomation"));
            return ok();
          }
        return error("notfound", "No such automation");
      }
      default: return chats(me, action, r, base);
    }
  }

  // ---- messages ----
  private JsonObject getMessages(long me, JsonObject r, String base, Store.Session ses) {
    // Fetching clears the session's new-message flag, whatever filters follow.
    ses.hasMessages = false;
    long company = s.companyOf(me);
    List<Long> ids = longs(r, "ids");
    Long startTime = optNum(r, "start_time"), lastId = optNum(r, "last_id"), startEnd = optNum(r, "start_end");
    String kw = str(r, "keywords", "").toLowerCase();
    // roots_only is ignored when explicit ids or a start_time are given.
    boolean rootsOnly = bool(r, "roots_only") && ids.isEmpty() && startTime == null;
    List<Store.Msg> list = new ArrayList<>();
    for (Store.Msg m : s.messages.values()) {
      if (!s.visible(m, me)) continue;
      // Explicit ids bypass every later filter, the company check included; only visibility
      // applies to them.
      if (!ids.isEmpty()) { if (ids.contains(m.id)) list.add(m); continue; }
      if (m.companyId != company) continue;
      if (rootsOnly && m.parentId != 0) continue;
      // start_time is an inclusive lower bound, and a positive start_end an inclusive upper bound.
      // A positive last_id keeps only smaller ids, so last_id 500 pages on from id 499 downward.
      if (startTime != null && m.sentTime < startTime) continue;
      if (startEnd != null && startEnd > 0 && m.sentTime > startEnd) continue;
      if (lastId != null && lastId > 0 && m.id >= lastId) continue;
      // Keywords match case-insensitively against title, description and sender name joined by
      // spaces.
      if (!kw.isEmpty() && !(m.title + " " + m.description + " " + s.name(m.senderId)).toLowerCase().contains(kw)) continue;
      list.add(m);
    }
    // Sorts by sentTime then id, both ascending, then reverses the whole order. The result is
    // newest first, and equal times put the higher id first.
    Comparator<Store.Msg> byTime = Comparator.comparingLong((Store.Msg m) -> m.sentTime).thenComparingLong(m -> m.id).reversed();
    if ("report_deadline".equals(str(r, "order_by", ""))) {
      // report_deadline ordering replaces the time order. It uses Mdo's deadline for each
      // message's report package and is ascending unless order is desc.
      Comparator<Store.Msg> c = Comparator.comparingLong(m -> mdo.deadline(m.reportPackageId));
      list.sort("desc".equals(str(r, "order", "asc")) ? c.reversed() : c);
    } else list.sort(byTime);
    // start is a plain offset. count defaults to 20, and zero or negative counts also become 20.
    // Start 20 with count 20 returns list positions 20 to 39.
    int start = (int) num(r, "start"), count = r.has("count") ? (int) num(r, "count") : 20;
    if (count <= 0) count = 20;
    JsonArray a = new JsonArray();
    for (int i = start; i < list.size() && i < start + count; i++)
      a.add(s.alarmJson(list.get(i), me, bool(r, "children"), bool(r, "full_threads"), base, mdo));
    // total counts every match, not only the returned page.
    return put(ok(), "messages", a, "total", list.size(), "ack_count_timestamp", now());
  }

  private JsonObject updateResponse(long me, JsonObject r) {
    // The message is looked up by id here, not by message_id as in setRead.
    Store.Msg m = s.messages.get(num(r, "id"));
    if (m == null) return error("notfound", "No such message");
    Store.Ack a = m.acks.get(me);
    if (a == null) return error("nopermission", "Not a recipient of this message");
    // Missing or null fields keep the previous values. acknowledged stays null until set, and
    // getAcks shows that as an empty response.
    if (r.has("acknowledged") && !r.get("acknowledged").isJsonNull()) a.acknowledged = r.get("acknowledged").getAsBoolean();
    if (r.has("message") && !r.get("message").isJsonNull()) a.message = r.get("message").getAsString();
    // Any response also marks the message read and received and restamps timeAcknowledged, even
    // when neither field was sent.
    a.read = true;
    a.received = true;
    a.timeAcknowledged = now();
    // The location is stored both on the ack and as the user's last location, which
    // getUserLocations and both timers read.
    if (r.has("lat") && r.has("lon")) {
      JsonObject l = put(new JsonObject(), "lat", r.get("lat"), "lon", r.get("lon"), "time", num(r, "time") > 0 ? num(r, "time") : now(),
          "accuracy", r.has("accuracy") ? r.get("accuracy").getAsFloat() : 0f);
      a.location = l;
      s.lastLocation.put(me, l);
    }
    s.responsesChanged(m);
    return ok();
  }

  private JsonObject getAcks(long me, JsonObject r) {
    Store.Msg m = s.messages.get(num(r, "id"));
    if (m == null || !s.visible(m, me)) return error("notfound", "No such message");
    // A positive start_time keeps acks answered at or after it. Without the field the value is -1,
    // which disables the filter.
    long since = r.has("start_time") ? num(r, "start_time") : -1;
    JsonArray a = new JsonArray();
    for (Store.Ack x : m.acks.values()) {
      if (since > 0 && x.timeAcknowledged < since) continue;
      // The deleted flag checked here is the one removeUsers sets.
      if (bool(r, "exclude_removed_users") && bool(s.user(x.userId), "deleted")) continue;
      // response is ok for true, nok for false and empty while unanswered. skills are filled only
      // when the request asks for them.
      JsonObject o = put(new JsonObject(), "id", x.id, "message", x.message == null ? "" : x.message, "recipent", s.name(x.userId),
          "recipent_with_alias", s.nameWithAlias(x.userId),
          "skills", bool(r, "skills") ? arr(s.user(x.userId), "skills") : new JsonArray(),
          "attachment_ids", toArray(x.attachmentIds),
          "response", x.acknowledged == null ? "" : x.acknowledged ? "ok" : "nok",
          "chat_alias", s.chatAlias(x.userId), "response_time", x.timeAcknowledged, "user", x.userId);
      if (bool(r, "locations") && x.location != null) o.add("location", x.location);
      a.add(o);
    }
    return put(ok(), "acks", a, "ack_count_timestamp", m.ackCountTimestamp);
  }

  private JsonObject sendButton(long me, JsonObject r) {
    long id = num(r, "id");
    // id is tried first as a button id, whose template_id picks the template. Only when no button
    // has that id is it used as a template id directly.
    JsonObject b = s.buttons.get(id), t = b != null ? s.templates.get(num(b, "template_id")) : s.templates.get(id);
    // The template's company must be one of the caller's companies.
    if (t == null || !s.companiesOf(me).contains(num(t, "company_id"))) return error("templatenotfound", "No such button or template");
    // An absent or JSON-null coordinate becomes Java null, and both are passed on to
    // messageFromTemplate.
    Double lat = r.has("lat") && !r.get("lat").isJsonNull() ? r.get("lat").getAsDouble() : null;
    Double lon = r.has("lon") && !r.get("lon").isJsonNull() ? r.get("lon").getAsDouble() : null;
    Store.Msg m = s.messageFromTemplate(me, t, lat, lon);
    // The last location is updated only when both coordinates were given.
    if (lat != null && lon != null) {
      JsonObject l = put(new JsonObject(), "lat", lat, "lon", lon, "time", now(),
          "accuracy", r.has("accuracy") ? r.get("accuracy").getAsFloat() : 0f);
      s.lastLocation.put(me, l);
    }
    // A nonzero report package is linked to the new message id in Mdo.
    if (m.reportPackageId != 0) mdo.linkPackage(m.reportPackageId, m.id);
    return put(ok(), "id", m.id, "video_call", m.videoCall);
  }

  /**
   * Unknown users and current recipients are skipped. Each new recipient gets a fresh ack id and
   * an alarm notification with the message level and their push key, or an empty string if none
   * was issued.
   */
  void addRecipients(Store.Msg m, Collection<Long> users) {
    for (long u : users)
      if (s.users.containsKey(u) && !m.acks.containsKey(u)) {
        m.acks.put(u, new Store.Ack(s.newId(), u));
        s.notify(u, payload("alarm", "message_id", m.id, "alarm_level", m.level, "push_key", s.pushKeys.getOrDefault(u, "")));
      }
  }

  // ---- timers ----
  private JsonObject movementTimer(long me) { return obj(s.companies.get(s.companyOf(me)), "movement_timer"); }

  private JsonObject startMovementTimer(long me, JsonObject r) {
    JsonObject c = s.companies.get(s.companyOf(me)), mt = movementTimer(me);
    // Fails unless the caller's company enables movement timers and its movement_timer names a
    // template that exists.
    if (!bool(c, "enable_movement_timers") || !s.templates.containsKey(num(mt, "template_id")))
      return error("templatenotfound", "Movement timers are not enabled");
    // A positive start_time lets the countdown begin in the past. armMovementTimer adds
    // expire_seconds to it.
    long start = num(r, "start_time") > 0 ? num(r, "start_time") : now();
    armMovementTimer(me, start);
    return put(ok(), "expire_seconds", num(mt, "expire_seconds"), "auto_reset", bool(mt, "auto_reset"));
  }

  private void armMovementTimer(long me, long from) {
    ScheduledFuture<?> old = movementTimers.remove(me);
    if (old != null) old.cancel(false);
    JsonObject mt = movementTimer(me);
    // The delay is what remains, clamped at zero. A from 100 before now() with expire_seconds 300
    // gives 200. A from 400 before now() gives 0 and fires at once.
    long delay = Math.max(0, from + num(mt, "expire_seconds") - now());
    movementTimers.put(me, timers.schedule(() -> {
      // The task holds the lock on s while touching movementTimers and the store.
      synchronized (s) {
        // Removing its own entry first makes movementTimerRunning false afterwards and leaves room
        // for the auto_reset re-arm below.
        movementTimers.remove(me);
        // mt was read at arm time, so later company setting changes do not affect this run. If the
        // template is gone, the timer ends without a message.
        JsonObject t = s.templates.get(num(mt, "template_id"));
        if (t == null) return;
        JsonObject loc = s.lastLocation.get(me);
        // Without a last location the message is created with null coordinates.
        Store.Msg m = s.messageFromTemplate(me, t, loc == null ? null : loc.get("lat").getAsDouble(), loc == null ? null : loc.get("lon").getAsDouble());
        // trim drops the leading newline when the template description is empty.
        m.description = (m.description + "\n" + s.name(me) + " has not moved since the timer started.").trim();
        System.out.println("[movement timer] expired for " + s.name(me) + ", message " + m.id);
        // auto_reset arms a new full period from now, repeating until stopMovementTimer.
        if (bool(mt, "auto_reset")) armMovementTimer(me, now());
      }
    }, delay, TimeUnit.SECONDS));
  }

  /** dead_mans_switch: after the minutes pass without a stop, the message goes to the company's SOS group. */
  JsonArray startDms(long me, JsonObject r) {
    // Starting again replaces a running switch, so only the newest minutes and text apply.
    stopDms(me);
    // Negative minutes become 0, which fires at once.
    long minutes = Math.max(0, num(r, "minutes"));
    String text = str(r, "message", "");
    dmsTimers.put(me, timers.schedule(() -> {
      synchronized (s) {
        dmsTimers.remove(me);
        long c = s.companyOf(me);
        // The recipients are worked out when the switch fires, not when it starts, while text is
        // captured at start. The message is created with level 3.
        Store.Msg m = s.createMessage(me, c, sosRecipients(c, me), "Dead man's switch: " + s.name(me), text, "", 3, null);
        JsonObject loc = s.lastLocation.get(me);
        // With a last location, the message gets a radius-50 area at that point; without one it
        // stays locationless.
        if (loc != null) { m.locationless = false; m.lat = loc.get("lat").getAsDouble(); m.lon = loc.get("lon").getAsDouble(); m.radius = 50; }
        System.out.println("[dead man's switch] fired for " + s.name(me) + ", message " + m.id);
      }
    }, minutes, TimeUnit.MINUTES));
    JsonArray a = new JsonArray();
    JsonObject o = ok();
    // Ten minutes gives now() plus 600.
    o.addProperty("expires", now() + minutes * 60);
    a.add(o);
    // The result is returned as a one-element array, unlike handle's objects.
    return a;
  }

  boolean movementTimerRunning(long me) { return movementTimers.containsKey(me); }

  boolean dmsRunning(long me) { return dmsTimers.containsKey(me); }

  /**
   * Returns an empty array when nothing was running, and a single ok object when a switch was
   * cancelled.
   */
  JsonArray stopDms(long me) {
    ScheduledFuture<?> f = dmsTimers.remove(me);
    if (f != null) f.cancel(false);
    JsonArray a = new JsonArray();
    if (f != null) a.add(ok());
    return a;
  }

  List<Long> sosRecipients(long company, long me) {
    // sos_group_id 0 means the whole company.
    long g = num(s.companies.get(company), "sos_group_id");
    List<Long> l = g != 0 ? s.groupMembers(g) : s.usersOfCompany(company);
    List<Long> out = new ArrayList<>(l);
    // The list is copied before remove, and boxing picks remove(Object), so the first occurrence
    // of the starter's id is dropped and the starter is not alarmed.
    out.remove(me);
    return out;
  }

  // ---- contacts and groups ----
  private JsonObject listUsers(long me, JsonObject r) {
    List<Long> companies = longs(r, "company_ids");
    // Defaults to the caller's current company. Requested companies the caller does not belong to
    // are dropped without error.
    if (companies.isEmpty()) companies = List.of(s.companyOf(me));
    // The set merges users shared by several companies and keeps first-seen order.
    Set<Long> ids = new LinkedHashSet<>();
    for (long c : companies) if (s.companiesOf(me).contains(c)) ids.addAll(s.usersOfCompany(c));
    ids.removeAll(longs(r, "exclude_ids"));
    Long alarmId = optNum(r, "alarm_id");
    String kw = str(r, "keywords", "").toLowerCase(), filter = str(r, "filter", "");
    boolean byFirst = bool(r, "order_by_firstname");
    List<Long> list = new ArrayList<>();
    int present = 0, absent = 0;
    for (long u : ids) {
      JsonObject uo = s.user(u);
      // Keyword search covers name, chat alias and skills.
      String text = (s.name(u) + " " + s.chatAlias(u) + " " + String.join(" ", longsAsText(arr(uo, "skills")))).toLowerCase();
      if (!kw.isEmpty() && !text.contains(kw)) continue;
      // A user with no status counts as present.
      boolean isPresent = "present".equals(str(s.userState.get(u), "status", "present"));
      // present and absent include users the filter drops afterwards, but not users dropped by
      // keywords. Filter values other than present and absent keep everyone.
      if (isPresent) present++; else absent++;
      if ((filter.equals("present") || filter.equals("absent")) && !filter.equals(isPresent ? "present" : "absent")) continue;
      list.add(u);
    }
    // The sort key is the name when order_by_firstname is set; otherwise it is last name, a space,
    // then first name.
    list.sort(Comparator.comparing(u -> byFirst ? s.name(u) : str(s.user(u), "last_name", "") + " " + str(s.user(u), "first_name", "")));
    // count defaults to 10, and zero or negative counts also become 10.
    int start = (int) num(r, "start"), count = r.has("count") && num(r, "count") > 0 ? (int) num(r, "count") : 10;
    JsonArray a = new JsonArray();
    for (int i = start; i < list.size() && i < start + count; i++)
      a.add(s.contact(list.get(i), alarmId, bool(r, "get_companies"), bool(r, "last_name_first")));
    return put(ok(), "users", a, "present", present, "absent", absent, "total", list.size());
  }

  private static List<String> longsAsText(JsonArray a) {
    List<String> l = new ArrayList<>();
    for (JsonElement e : a) l.add(e.getAsString());
    return l;
  }

  private JsonObject listGroups(long me, JsonObject r) {
    long c = s.companyOf(me);
    String kw = str(r, "keywords", "").toLowerCase();
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject g : s.groups.values())
      if (num(g, "company_id") == c && str(g, "name", "").toLowerCase().contains(kw)) list.add(g);
    int start = (int) num(r, "start"), count = r.has("count") && num(r, "count") > 0 ? (int) num(r, "count") : 50;
    JsonArray a = new JsonArray();
    for (int i = start; i < list.size() && i < start + count; i++) {
      JsonObject g = list.get(i), o = new JsonObject();
      long id = num(g, "id");
      put(o, "id", id, "company_id", c, "name", str(g, "name", ""), "ldap", false,
          "selected_by_default", bool(g, "selected_by_default"), "type", str(g, "type", "group"));
      if (bool(r, "get_counts")) {
        put(o, "users", s.groupMembers(id).size(),
            "groups", (int) s.groups.values().stream().filter(x -> num(x, "parent") == id).count());
      }
      a.add(o);
    }
    return put(ok(), "groups", a, "total", list.size());
  }

  private JsonObject listGroupUsers(JsonObject r) {
    long id = num(r, "id");
    if (!s.groups.containsKey(id)) return error("notfound", "No such group");
    Set<Long> ids = new LinkedHashSet<>(s.groupMembers(id));
    // include can add users from outside the group, and exclude is applied after it.
    ids.addAll(longs(r, "include"));
    ids.removeAll(longs(r, "exclude"));
    String kw = str(r, "keywords", "").toLowerCase();
    JsonArray a = new JsonArray();
    // total counts every match, but only matches whose index falls in start to start+count are
    // returned. count defaults to 1001.
    int total = 0, start = (int) num(r, "start"), count = r.has("count") && num(r, "count") > 0 ? (int) num(r, "count") : 1001;
    for (long u : ids) {
      // Unknown user ids are dropped before they are counted.
      if (!s.users.containsKey(u) || !s.name(u).toLowerCase().contains(kw)) continue;
      if (total >= start && total < start + count) {
        a.add(put(new JsonObject(), "id", u, "name", s.name(u)));
      }
      total++;
    }
    return put(ok(), "total", total, "users", a);
  }

  // ---- chats ----
  private Store.Room roomOf(long me, JsonObject r) {
    return s.room(me, optNum(r, "message_id"), optNum(r, "user1_id"), optNum(r, "user2_id"), optNum(r, "group_id"));
  }

  private JsonObject chats(long me, String action, JsonObject r, String base) {
    switch (action) {
      case "listChats": {
        long c = s.companyOf(me);
        // With company chat enabled, s.room is called with all ids null before the scan, so any
        // room it creates is already in rooms when listing starts.
        if (bool(s.companies.get(c), "enable_company_chat")) s.room(me, null, null, null, null);
        String kw = str(r, "keywords", "").toLowerCase();
        List<Store.Room> list = new ArrayList<>();
        for (Store.Room room : s.rooms.values()) {
          if (room.hiddenFor.contains(me) || !s.roomMembers(room).contains(me)) continue;
          // Rooms other than group and general appear only once they hold messages.
          if (!room.type.equals("group") && !room.type.equals("general") && room.msgs.isEmpty()) continue;
          if (room.type.equals("general") && room.companyId != c) continue;
          if (!s.roomName(room, me).toLowerCase().contains(kw)) continue;
          list.add(room);
        }
        // Most recently active rooms come first.
        list.sort(Comparator.comparingLong(s::lastActivity).reversed());
        int start = (int) num(r, "start"), count = r.has("count") && num(r, "count") > 0 ? (int) num(r, "count") : 50;
        JsonArray a = new JsonArray();
        for (int i = start; i < list.size() && i < start + count; i++) a.add(s.chatJson(list.get(i), me));
        return put(ok(), "chats", a);
      }
      case "removeChats": {
        JsonArray notFound = new JsonArray();
        for (JsonElement e : arr(r, "chats")) {
          JsonObject id = e.getAsJsonObject();
          // Rooms that cannot be found go to not_found_chats. Hiding is per user, and the room
          // stays for others.
          Store.Room room = existingRoom(me, id);
          if (room == null) notFound.add(id);
          else {
            room.hiddenFor.add(me);
            // chats is sent as a string holding the id object in brackets, not as a JSON array.
            s.notify(me, payload("chatsRemoved", "chats", "[" + id + "]"));
          }
        }
        return put(ok(), "not_found_chats", notFound, "value_error_chats", new JsonArray());
      }
      case "listChatUsers": {
        // This action reads the keys pam, user1, user2 and group, not the keys roomOf uses.
        Store.Room room = s.room(me, optNum(r, "pam"), optNum(r, "user1"), optNum(r, "user2"), optNum(r, "group"));
        if (room == null || !s.roomMembers(room).contains(me)) return error("notfound", "No such chat");
        JsonArray a = new JsonArray();
        for (long u : s.roomMembers(room)) {
          JsonObject uo = s.user(u), o = new JsonObject();
          if (uo == null) continue;
          put(o, "id", u, "name", s.name(u), "first_name", str(uo, "first_name", ""),
              "last_name", str(uo, "last_name", ""), "chat_alias", s.chatAlias(u));
          if (room.type.equals("group")) o.addProperty("is_group_admin", room.admins.contains(u));
          o.addProperty("is_in_data_controller_company", s.companiesOf(u).contains(room.dataController));
          a.add(o);
        }
        return put(ok(), "userList", a);
      }
      case "createChatGroup": {
        long c = s.companyOf(me);
        JsonObject comp = s.companies.get(c);
        // Creation is refused only when the flag is present and false; an absent flag allows it.
        if (comp != null && comp.has("creating_chats_enabled") && !bool(comp, "creating_chats_enabled"))
          return error("nopermission", "Creating chats is not enabled");
        // The creator becomes owner, member and admin of the new group room.
        Store.Room room = s.newRoom("group", c);
        room.name = str(r, "name", "Chat");
        room.ownerId = me;
        room.members.add(me);
        room.admins.add(me);
        return groupChatJson(room, me);
      }
      case "getChatGroup": {
        Store.Room room = s.rooms.get(num(r, "id"));
        if (room == null || !room.type.equals("group") || !room.members.contains(me)) return error("notfound", "No such chat");
        return groupChatJson(room, me);
      }
      case "getMessageChatData": {
        Store.Msg m = s.messages.get(num(r, "id"));
        if (m == null) return error("notfound", "No such message");
        return put(ok(), "company_id", m.companyId,
            "data_controller_company_name", str(s.companies.get(m.companyId), "name", ""));
      }
      case "setChatDataController": {
        Store.Room room = s.rooms.get(num(r, "id"));
        long c = num(r, "company_id");
        if (room == null || !room.type.equals("group") || !s.companies.containsKey(c)) return error("notfound", "No such chat or company");
        // Only the owner may move the data controller, and only to one of the owner's own
        // companies.
        if (room.ownerId != me || !s.companiesOf(me).contains(c)) return error("nopermission", "Only the owner can change this");
        room.dataController = c;
        return put(ok(), "company_id", c, "company_name", str(s.companies.get(c), "name", ""));
      }
      case "addUsersToChat": {
        List<Long> ids = longs(r, "ids");
        // With message_id, the users become message recipients. An adduser line goes into the
        // message's room for every listed id, including ids addRecipients skipped.
        if (optNum(r, "message_id") != null) {
          Store.Msg m = s.messages.get(num(r, "message_id"));
          if (m == null) return error("notfound", "No such message");
          addRecipients(m, ids);
          Store.Room room = s.room(me, m.id, null, null, null);
          for (long u : ids) s.addChatMessage(room, me, s.name(u), "adduser", null, null);
          return ok();
        }
        Store.Room room = s.rooms.get(num(r, "group_id"));
        if (room == null || !room.type.equals("group")) return error("notfound", "No such chat");
        if (!room.admins.contains(me)) return error("nopermission", "Only chat admins can add users");
        for (long u : ids)
          if (s.users.containsKey(u) && room.members.add(u)) s.addChatMessage(room, me, s.name(u), "adduser", null, null);
        return ok();
      }
      case "removeUsersFromChat": {
        Store.Room room = s.rooms.get(num(r, "group_id"));
        if (room == null || !room.type.equals("group")) return error("notfound", "No such chat");
        for (long u : longs(r, "user_ids")) {
          // Non-admins may remove only themselves. The check runs per id, so ids handled before a
          // refused one stay removed.
          if (u != me && !room.admins.contains(me)) return error("nopermission", "Only chat admins can remove users");
          if (room.members.contains(u)) {
            // The removeuser line is added while u is still a member.
            s.addChatMessage(room, me, s.name(u), "removeuser", null, null);
            room.members.remove(u);
            room.admins.remove(u);
          }
        }
        return ok();
      }
      case "manageGroupChatAdmin": {
        Store.Room room = s.rooms.get(num(r, "id"));
        if (room == null || !room.type.equals("group")) return error("notfound", "No such chat");
        if (!room.admins.contains(me)) return error("nopermission", "Only chat admins can do this");
        boolean enable = bool(r, "enable_admin_privileges");
        JsonArray info = new JsonArray();
        for (long u : longs(r, "user_ids")) {
          if (!room.members.contains(u)) continue;
          // add and remove report whether the set changed, so only real changes reach info and the
          // chat log.
          if (enable ? room.admins.add(u) : room.admins.remove(u)) {
            info.add(u);
            s.addChatMessage(room, me, s.name(u), enable ? "grant_group_admin" : "revoke_group_admin", null, null);
          }
        }
        return put(ok(), "info", info);
      }
      case "createChatMessage": {
        Store.Room room = roomOf(me, r);
        if (room == null || !s.roomMembers(room).contains(me)) return error("notfound", "No such chat");
        Long att = optNum(r, "attachment_id");
        // An attachment id of 0 means no attachment.
        if (att != null && att != 0 && !s.files.containsKey(att)) return error("notfound", "No such attachment");
        String text = str(r, "text", "");
        // A message needs text or an attachment.
        if (text.isEmpty() && (att == null || att == 0)) return error("missingvalue", "The message is empty");
        Store.ChatMsg c = s.addChatMessage(room, me, text, str(r, "type", null), att, str(r, "thread", null));
        return put(ok(), "id", c.id, "time", c.time, "thread_color", c.threadColor);
      }
      case "getChatMessages": {
        Store.Room room = roomOf(me, r);
        if (room == null || !s.roomMembers(room).contains(me)) return error("notfound", "No such chat");
        Long offset = optNum(r, "offset_id");
        int limit = r.has("limit") && num(r, "limit") > 0 ? (int) num(r, "limit") : 20;
        boolean back = bool(r, "backwards");
        String thread = str(r, "thread", null);
        List<Store.ChatMsg> sel = new ArrayList<>();
        for (Store.ChatMsg c : room.msgs) {
          // A thread filter keeps the root message, whose id equals thread, and the messages whose
          // mainThread matches it.
          if (thread != null && !thread.isEmpty() && !(String.valueOf(c.mainThread).equals(thread) || String.valueOf(c.id).equals(thread))) continue;
          // A nonzero offset_id pages through the room: backwards keeps ids below the offset,
          // forward keeps ids above it.
          if (offset != null && offset != 0 && (back ? c.id >= offset : c.id <= offset)) continue;
          sel.add(c);
        }
        // Backwards, or without an offset, the last limit of the selection is returned; forward
        // returns the first limit. With 50 selected, limit 20 and no offset, the last 20 are
        // returned.
        if (back || offset == null || offset == 0) sel = sel.subList(Math.max(0, sel.size() - limit), sel.size());
        else sel = sel.subList(0, Math.min(limit, sel.size()));
        JsonArray a = new JsonArray();
        for (Store.ChatMsg c : sel) a.add(s.chatMessageJson(c));
        // set_all_read marks up to the room's last message, not just up to the end of the returned
        // page.
        if ("set_all_read".equals(str(r, "set_last_read_mode", "")) && !room.msgs.isEmpty())
          room.lastRead.put(me, room.msgs.get(room.msgs.size() - 1).id);
        return put(ok(), "messages", a, "expired_messages_removed", false,
            "message_time_limit", num(s.companies.get(room.companyId), "message_time_limit"));
      }
      case "deleteChatMessages": {
        JsonArray done = new JsonArray(), not = new JsonArray();
        for (long id : longs(r, "ids")) {
          Store.ChatMsg hit = null; Store.Room in = null;
          for (Store.Room room : s.rooms.values())
            for (Store.ChatMsg c : room.msgs) if (c.id == id) { hit = c; in = room; }
          // Only the sender may delete, and each message can be deleted only once. deletedAt marks
          // the message, which stays in room.msgs.
          if (hit == null || hit.senderId != me || hit.deletedAt != 0) { not.add(id); continue; }
          hit.deletedAt = now();
          done.add(id);
          for (long u : s.roomMembers(in)) s.notify(u, payload("chatMessagesDeleted", "messages", "[" + id + "]"));
        }
        return put(ok(), "deleted", done, "not_deleted", not);
      }
      case "createChatTopic": {
        Store.Room room = roomOf(me, r);
        if (room == null || !s.roomMembers(room).contains(me)) return error("notfound", "No such chat");
        JsonObject t = put(new JsonObject(), "id", s.newId(), "text", str(r, "text", ""), "creator", me, "time", now());
        // New topics go to the front, so the list stays newest first, and each is also posted as a
        // topic chat line.
        room.topics.add(0, t);
        s.addChatMessage(room, me, str(r, "text", ""), "topic", null, null);
        return ok();
      }
      case "getChatTopics": {
        Store.Room room = roomOf(me, r);
        if (room == null) return error("notfound", "No such chat");
        return put(ok(), "topics", toArray(room.topics));
      }
      default:
        // Unknown actions still answer ok after being logged.
        System.out.println("[action] not handled, answered with status 1: " + action);
        return ok();
    }
  }

  private Store.Room existingRoom(long me, JsonObject id) {
    long g = num(id, "group_id"), m = num(id, "message_id"), u1 = num(id, "user1_id"), u2 = num(id, "user2_id");
    // Precedence runs group, then message, then user pair, then the caller's general room. An
    // unknown group id, or a room that is not a group, gives null.
    if (g != 0) { Store.Room r = s.rooms.get(g); return r != null && r.type.equals("group") ? r : null; }
    if (m != 0) return s.findRoom("message", 0, m, 0, 0, 0);
    if (u1 != 0 && u2 != 0) return s.findRoom("one_to_one", 0, 0, u1, u2, 0);
    return s.findRoom("general", s.companyOf(me), 0, 0, 0, 0);
  }

  private JsonObject groupChatJson(Store.Room room, long me) {
    // data_controller_company_id is sent as a string, unlike the numeric ids elsewhere.
    return put(ok(), "id", room.id, "name", room.name, "edit_privileges", room.admins.contains(me),
        "data_controller_company_name", str(s.companies.get(room.dataController), "name", ""),
        "data_controller_company_id", String.valueOf(room.dataController),
        "chat_owner_and_in_data_controller_company", room.ownerId == me && s.companiesOf(me).contains(room.dataController));
  }
}
