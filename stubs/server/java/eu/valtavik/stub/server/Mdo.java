// Stand-in for the app's backend server, for local runs and tests: the document hub (job packages, tasks, sites, files) under mdohub/.
package eu.valtavik.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static eu.valtavik.stub.server.Store.*;

final class Mdo {
  /** What the handler answers: JSON, or raw bytes with a content type, and an HTTP code. */
  static final class Answer {
    final int code; final JsonObject json; final byte[] bytes; final String type;
    Answer(int code, JsonObject json, byte[] bytes, String type) { this.code = code; this.json = json; this.bytes = bytes; this.type = type; }
    static Answer json(int code, JsonObject o) { return new Answer(code, o, null, null); }
  }

  private final Store s;
  final Map<Long, JsonObject> packages = new LinkedHashMap<>(), sites = new LinkedHashMap<>(), statusLists = new LinkedHashMap<>(),
      categories = new HashMap<>(), tasks = new HashMap<>(), fileMeta = new HashMap<>(), companyFiles = new HashMap<>(),
      personalFiles = new HashMap<>();
  final Map<Long, byte[]> fileData = new HashMap<>();
  final Map<Long, Long> taskPackage = new HashMap<>(), categoryPackage = new HashMap<>();

  Mdo(Store s) {
    this.s = s;
    JsonObject seed = s.mdoSeed;
    for (JsonElement e : arr(seed, "files")) {
      JsonObject f = e.getAsJsonObject();
      String type = str(f, "content_type", "text/plain");
      byte[] data = str(f, "text", "").getBytes(StandardCharsets.UTF_8);
      if (type.startsWith("image/")) try { data = StubServer.icon(str(f, "filename", "image")); } catch (java.io.IOException ignored) { }
      addFile(num(f, "id"), str(f, "filename", "file"), type, data, num(f, "owner"));
    }
    for (JsonElement e : arr(seed, "status_lists")) statusLists.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
    for (JsonElement e : arr(seed, "packages")) {
      JsonObject p = e.getAsJsonObject();
      packages.put(num(p, "id"), p);
      indexJobs(arr(p, "jobs"), num(p, "id"));
    }
    for (JsonElement e : arr(seed, "sites")) {
      JsonObject site = e.getAsJsonObject();
      sites.put(num(site, "id"), site);
      indexJobs(arr(site, "jobs"), 0);
    }
    for (JsonElement e : arr(seed, "company_files")) {
      JsonObject c = e.getAsJsonObject();
      companyFiles.put(num(c, "company_id"), c);
      indexJobs(arrayOf(c), 0);
    }
  }

  private static JsonArray arrayOf(JsonObject o) { JsonArray a = new JsonArray(); a.add(o); return a; }

  private void indexJobs(JsonArray jobs, long packageId) {
    for (JsonElement e : jobs) {
      JsonObject c = e.getAsJsonObject();
      categories.put(num(c, "id"), c);
      if (c.has("file_ids")) {
        JsonArray files = new JsonArray();
        for (JsonElement id : c.remove("file_ids").getAsJsonArray()) if (fileMeta.containsKey(id.getAsLong())) files.add(fileMeta.get(id.getAsLong()));
        c.add("files", files);
      }
      categoryPackage.put(num(c, "id"), packageId);
      if (packageId != 0) c.addProperty("package", packageId);
      for (JsonElement t : arr(c, "tasks")) {
        JsonObject task = t.getAsJsonObject();
        task.addProperty("job", num(c, "id"));
        tasks.put(num(task, "id"), task);
        taskPackage.put(num(task, "id"), packageId);
      }
      indexJobs(arr(c, "jobs"), packageId);
    }
  }

  JsonObject addFile(long id, String name, String type, byte[] data, long owner) {
    JsonObject f = put(new JsonObject(), "id", id, "size", data.length, "length", data.length, "filename", name, "cover", false, "description", "",
        "md5", md5(data), "filemtime", now(), "revision", id, "owner", owner, "content_type", type);
    fileMeta.put(id, f);
    fileData.put(id, data);
    return f;
  }

  static String md5(byte[] data) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
      return b.toString();
    } catch (Exception e) { return ""; }
  }

  // ---- links from secapp messages ----
  long deadline(long packageId) { JsonObject p = packages.get(packageId); return p == null ? Long.MAX_VALUE : num(p, "deadline"); }

  void linkPackage(long packageId, long messageId) {
    JsonObject p = packages.get(packageId);
    if (p != null) p.addProperty("message_id", messageId);
  }

  void describeReport(Store.Msg m, JsonObject o, String base) {
    JsonObject p = packages.get(m.reportPackageId);
    if (p == null) return;
    put(o, "report_name", str(p, "name", "Report"), "report_url", base + "mdohub/#jobs/" + num(p, "id"),
        "report_package_status", num(p, "status"));
    JsonObject names = new JsonObject();
    JsonObject st = status(p);
    if (st != null) names = obj(st, "names");
    put(o, "report_package_status_names", names, "report_deadline", num(p, "deadline"), "report_read_only", false,
        "target_url", base + "mdohub/#keyAuth?target=packages/" + num(p, "id"));
  }

  private JsonObject status(JsonObject p) {
    for (JsonElement e : arr(statusLists.get(num(p, "status_ext_list")), "statuses"))
      if (num(e.getAsJsonObject(), "id") == num(p, "status")) return e.getAsJsonObject();
    return null;
  }

  private boolean allowed(long userId, long companyId) { return companyId == 0 || s.companiesOf(userId).contains(companyId); }

  // ---- requests ----
  Answer handle(Req q) {
    Long userId = s.mdoKeys.get(q.query.getOrDefault("key", ""));
    if (userId == null) return Answer.json(401, error("invalidkey", "Missing or expired key"));
    String action = q.query.getOrDefault("action", "");
    JsonObject o = ok();
    switch (action) {
      case "downloadFile": case "getEditorImage": case "getImage": {
        String idText = action.equals("getEditorImage") ? q.query.get("revision") : action.equals("getImage") ? q.field("file_id") : q.query.get("id");
        long id = parse(idText);
        byte[] d = fileData.get(id);
        if (d == null) return Answer.json(404, error("notfound", "No such file"));
        return new Answer(200, null, d, str(fileMeta.get(id), "content_type", "application/octet-stream"));
      }
      case "getSiteNew": {
        JsonObject site = sites.get(parse(q.field("id")));
        if (site == null) return Answer.json(404, error("notfound", "No such site"));
        if (!allowed(userId, num(site, "company_id"))) return Answer.json(403, error("nopermission", "No permission"));
        o.add("site", site);
        return Answer.json(200, o);
      }
      case "getSitesMiniNew": {
        String text = Optional.ofNullable(q.field("q")).orElse("").toLowerCase();
        int limit = (int) Math.max(1, parse(Optional.ofNullable(q.field("limit")).orElse("200")));
        JsonArray a = new JsonArray();
        for (JsonObject site : sites.values()) {
          if (a.size() >= limit || !allowed(userId, num(site, "company_id"))) continue;
          if (!str(site, "name", "").toLowerCase().contains(text)) continue;
          JsonArray basic = new JsonArray();
          basic.add(put(new JsonObject(), "name", "Description", "response", str(site, "description", "")));
          if (site.has("lat")) basic.add(put(new JsonObject(), "name", "WGS-84 Lat", "response", site.get("lat").getAsString()));
          if (site.has("lon")) basic.add(put(new JsonObject(), "name", "WGS-84 Lon", "response", site.get("lon").getAsString()));
          a.add(put(new JsonObject(), "id", num(site, "id"), "company_id", num(site, "company_id"), "name", str(site, "name", ""),
              "jobs", arrayOf(put(new JsonObject(), "name", "Basic information", "tasks", basic))));
        }
        o.add("sites", a);
        return Answer.json(200, o);
      }
      case "getPackage": {
        JsonObject p = packages.get(parse(q.field("id")));
        if (p == null || !allowed(userId, num(p, "company_id"))) return Answer.json(200, error("notfound", "No such package"));
        JsonObject st = status(p);
        if (st != null) {
          p.addProperty("status_ext_flags", num(st, "flags"));
          p.add("status-ext", put(new JsonObject(), "list", num(p, "status_ext_list"), "flags", num(st, "flags"), "names", obj(st, "names")));
        }
        JsonArray a = new JsonArray();
        a.add(p);
        o.add("package", a);
        return Answer.json(200, o);
      }
      case "getTask": {
        JsonObject t = tasks.get(parse(q.field("id")));
        if (t == null) return Answer.json(200, error("notfound", "No such task"));
        o.add("task", t);
        return Answer.json(200, o);
      }
      case "updateTaskNew": return updateTask(q, userId);
      case "updateJobNew": {
        Map<String, String> f = fields(q);
        JsonObject c = categories.get(parse(f.get("id")));
        if (c == null) return Answer.json(200, error("notfound", "No such job"));
        JsonArray files = filesFrom(f);
        put(c, "files", files, "last_modified", String.valueOf(now()));
        changed(userId, categoryPackage.getOrDefault(num(c, "id"), 0L), 0);
        o.add("filedata", files);
        return Answer.json(200, o);
      }
      case "updatePackageNew": {
        Map<String, String> f = fields(q);
        JsonObject p = packages.get(parse(f.get("id")));
        if (p == null) return Answer.json(200, error("notfound", "No such package"));
        if (f.containsKey("data[status]")) {
          long st = parse(f.get("data[status]"));
          boolean known = false;
          for (JsonElement e : arr(statusLists.get(num(p, "status_ext_list")), "statuses")) known |= num(e.getAsJsonObject(), "id") == st;
          if (!known) return Answer.json(200, error("invalidstatus", "Unknown status " + st));
          p.addProperty("status", st);
        }
        if (f.containsKey("data[job]")) p.addProperty("job", parse(f.get("data[job]")));
        changed(userId, num(p, "id"), 0);
        return Answer.json(200, o);
      }
      case "uploadFile": {
        Req.Part file = q.file();
        if (file == null) return Answer.json(200, error("missingvalue", "No file"));
        String name = Optional.ofNullable(q.field("name")).filter(x -> !x.isEmpty()).orElse(file.filename);
        JsonObject meta = addFile(s.newId(), name, file.contentType == null ? "application/octet-stream" : file.contentType, file.data, userId);
        JsonArray a = new JsonArray();
        a.add(meta);
        o.add("filedata", a);
        return Answer.json(200, o);
      }
      case "getJobPackageStatusList": {
        JsonObject l = statusLists.get(parse(q.field("list")));
        if (l == null) return Answer.json(200, error("notfound", "No such status list"));
        o.add("list", l);
        return Answer.json(200, o);
      }
      case "getCompanyAttachmentJob": {
        long c = s.companyOf(userId);
        if (!bool(s.companies.get(c), "mdo_files_enabled")) return Answer.json(200, error("nopermission", "Files are not enabled"));
        JsonObject job = companyFiles.get(c);
        if (job == null && "true".equals(q.field("personal"))) {
          job = personalFiles.computeIfAbsent(userId, u -> {
            JsonObject j = put(new JsonObject(), "id", s.newId(), "name", "My files", "type", "attachments",
                "last_modified", String.valueOf(now()), "jobs", new JsonArray(), "tasks", new JsonArray(),
                "files", new JsonArray());
            indexJobs(arrayOf(j), 0);
            return j;
          });
        }
        if (job == null) return Answer.json(200, error("notfound", "No files"));
        o.add("job", job);
        return Answer.json(200, o);
      }
      default: return Answer.json(200, error("unknownaction", "Unknown action " + action));
    }
  }

  private Answer updateTask(Req q, long userId) {
    Map<String, String> f = fields(q);
    JsonObject t = tasks.get(parse(f.get("id")));
    if (t == null) return Answer.json(200, error("notfound", "No such task"));
    String sent = f.get("last_modified"), current = str(t, "last_modified", "");
    if (sent != null && !sent.isEmpty() && !current.isEmpty() && !sent.equals(current)) {
      JsonObject o = error("conflict", "The task was changed by someone else");
      put(o, "status", 3, "task", t);
      return Answer.json(200, o);
    }
    if (f.containsKey("data[response]")) t.addProperty("response", f.get("data[response]"));
    if (f.containsKey("data[comment]")) t.addProperty("comment", f.get("data[comment]"));
    if (f.containsKey("data[completed]")) t.addProperty("completed", truthy(f.get("data[completed]")) ? 1 : 0);
    if (f.keySet().stream().anyMatch(k -> k.startsWith("data[files]"))) {
      JsonArray files = filesFrom(f);
      put(t, "files", files, "has_files", files.size() > 0 ? 1 : 0);
    }
    t.addProperty("last_modified", String.valueOf(System.currentTimeMillis()));
    changed(userId, taskPackage.getOrDefault(num(t, "id"), 0L), num(t, "id"));
    JsonObject o = ok();
    o.add("task", t);
    return Answer.json(200, o);
  }

  void changeTask(long userId, long taskId, String response) {
    JsonObject t = tasks.get(taskId);
    put(t, "response", response, "completed", 1, "last_modified", String.valueOf(System.currentTimeMillis()));
    changed(userId, taskPackage.getOrDefault(taskId, 0L), taskId);
  }

  void addCompanyFile(long userId, long jobId, String name, String text) {
    JsonObject job = jobId == 0 ? companyFiles.get(s.companyOf(userId)) : categories.get(jobId);
    job.getAsJsonArray("files").add(addFile(s.newId(), name, "text/plain", text.getBytes(StandardCharsets.UTF_8), userId));
    job.addProperty("last_modified", String.valueOf(now()));
    changed(userId, 0, 0);
  }

  private static boolean truthy(String v) { return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")); }

  /** Multipart, urlencoded or JSON body, flattened to the data[...] names the app's uploader uses. */
  private Map<String, String> fields(Req q) {
    Map<String, String> f = new LinkedHashMap<>();
    if (q.contentType().contains("json")) {
      JsonObject j = q.json();
      for (String k : new String[]{"id", "last_modified"}) if (j.has(k) && !j.get(k).isJsonNull()) f.put(k, j.get(k).getAsString());
      if (j.has("response") && !j.get("response").isJsonNull()) f.put("data[response]", j.get("response").getAsString());
      if (j.has("comment") && j.get("comment").isJsonPrimitive()) f.put("data[comment]", j.get("comment").getAsString());
      if (j.has("completed")) f.put("data[completed]", j.get("completed").getAsString());
      int i = 0;
      for (JsonElement e : arr(j, "files")) f.put("data[files][" + i++ + "][fileID]", String.valueOf(num(e.getAsJsonObject(), "id")));
      if (j.has("files") && i == 0) f.put("data[files]", "false");
    } else for (Req.Part p : q.parts()) if (p.filename == null) f.put(p.name, p.text());
    return f;
  }

  private JsonArray filesFrom(Map<String, String> f) {
    JsonArray a = new JsonArray();
    for (int i = 0; f.containsKey("data[files][" + i + "][fileID]"); i++) {
      JsonObject meta = fileMeta.get(parse(f.get("data[files][" + i + "][fileID]")));
      if (meta == null) continue;
      String name = f.get("data[files][" + i + "][name]");
      if (name != null && !name.isEmpty()) meta.addProperty("filename", name);
      a.add(meta);
    }
    return a;
  }

  private void changed(long userId, long packageId, long taskId) {
    JsonObject p = packages.get(packageId);
    long company = p != null ? num(p, "company_id") : s.companyOf(userId);
    for (long u : s.usersOfCompany(company))
      if (u != userId) s.notify(u, payload(p != null ? "reportChanged" : "files_changed", "company_id", company, "task_id", taskId, "package_id", packageId, "timestamp", now()));
  }

  static long parse(String v) {
    try { return v == null ? 0 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
  }
}
