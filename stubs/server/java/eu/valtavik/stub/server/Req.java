// Stand-in for the app's backend server, for local runs and tests: one HTTP request, with body, query, form and multipart helpers.
package eu.valtavik.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
  /** One multipart part, or one form field (then filename is null). */
  static final class Part {
    final String name, filename, contentType;
    final byte[] data;
    Part(String name, String filename, String contentType, byte[] data) {
      this.name = name; this.filename = filename; this.contentType = contentType; this.data = data;
    }
    String text() { return new String(data, StandardCharsets.UTF_8); }
  }

  final HttpExchange ex;
  final String method, path;
  final Map<String, String> query;
  final byte[] body;
  private List<Part> parts;
  private JsonObject json;

  Req(HttpExchange ex) throws IOException {
    this.ex = ex;
    this.method = ex.getRequestMethod().toUpperCase();
    this.path = ex.getRequestURI().getRawPath();
    this.query = parseForm(ex.getRequestURI().getRawQuery());
    this.body = ex.getRequestBody().readAllBytes();
  }

  String header(String name) { return ex.getRequestHeaders().getFirst(name); }

  String contentType() { String c = header("Content-Type"); return c == null ? "" : c.toLowerCase(); }

  /** Host the client used, so generated absolute URLs work from an emulator too. */
  String base() {
    String host = header("Host");
    if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
    return "http://" + host + "/";
  }

  String cookie(String name) {
    List<String> all = ex.getRequestHeaders().get("Cookie");
    if (all == null) return null;
    for (String line : all)
      for (String c : line.split(";")) {
        int i = c.indexOf('=');
        if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
      }
    return null;
  }

  /** JSON body as an object; an empty or non-object body gives {}. */
  JsonObject json() {
    if (json == null) {
      json = new JsonObject();
      try {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (e != null && e.isJsonObject()) json = e.getAsJsonObject();
      } catch (RuntimeException ignored) { }
    }
    return json;
  }

  /** Fields of a urlencoded or multipart body (files included, by part name). */
  List<Part> parts() {
    if (parts != null) return parts;
    parts = new ArrayList<>();
    String ct = contentType();
    if (ct.startsWith("multipart/")) {
      int b = ct.indexOf("boundary=");
      String boundary = header("Content-Type").substring(b + 9).replace("\"", "");
      int semi = boundary.indexOf(';');
      if (semi >= 0) boundary = boundary.substring(0, semi);
      parseMultipart(boundary.trim());
    } else if (ct.startsWith("application/x-www-form-urlencoded")) {
      parseForm(new String(body, StandardCharsets.UTF_8)).forEach((k, v) ->
          parts.add(new Part(k, null, null, v.getBytes(StandardCharsets.UTF_8))));
    }
    return parts;
  }

  Part part(String name) {
    for (Part p : parts()) if (p.name.equals(name)) return p;
    return null;
  }

  String field(String name) { Part p = part(name); return p == null ? null : p.text(); }

  /** First file part, whatever its name. */
  Part file() {
    for (Part p : parts()) if (p.filename != null) return p;
    return null;
  }

  private void parseMultipart(String boundary) {
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      start += 2; // CRLF
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (headEnd < 0) break;
      int next = indexOf(body, delim, headEnd + 4);
      if (next < 0) break;
      String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
      int end = next - 2; // CRLF before the delimiter
      byte[] data = new byte[Math.max(0, end - headEnd - 4)];
      System.arraycopy(body, headEnd + 4, data, 0, data.length);
      String name = null, filename = null, type = null;
      for (String line : head.split("\r\n")) {
        String l = line.toLowerCase();
        if (l.startsWith("content-disposition:")) {
          name = attr(line, "name");
          filename = attr(line, "filename");
        } else if (l.startsWith("content-type:")) type = line.substring(13).trim();
      }
      if (name != null) parts.add(new Part(name, filename, type, data));
      pos = next;
    }
  }

  private static String attr(String line, String key) {
    for (String s : line.split(";")) {
      s = s.trim();
      if (s.startsWith(key + "=")) return s.substring(key.length() + 1).replace("\"", "");
    }
    return null;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  static Map<String, String> parseForm(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return m;
    for (String kv : raw.split("&")) {
      if (kv.isEmpty()) continue;
      int i = kv.indexOf('=');
      String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }
}
