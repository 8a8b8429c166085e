// Stand-in for the app's backend server, for local runs and tests: login (password, SMS code, TOTP) and password change.
package eu.valtavik.stub.server;

import com.google.gson.JsonObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import static eu.valtavik.stub.server.Store.*;

final class Auth {
  static final int STATUS_TWO_FACTOR = 3, STATUS_PASSWORD_CHANGE = 4, STATUS_TOTP = 5;
  private final Store s;
  /** Last SMS code per username, for tests that cannot read the console. */
  final java.util.Map<String, String> lastSms = new java.util.HashMap<>();
  /** How long an SMS code stays valid, in seconds. */
  long smsCodeLifetime = 300;

  Auth(Store s) { this.s = s; }

  JsonObject handle(JsonObject req) {
    String action = str(req, "action", "");
    if (action.equals("createUserSession")) return createSession(req);
    if (action.equals("changePassword")) return changePassword(req);
    return error("unknownaction", "Unknown action " + action);
  }

  private JsonObject createSession(JsonObject req) {
    if (req.has("access_token") && !req.has("username"))
      return error("invalidcredentials", "Single sign-on is not available on this server");
    JsonObject u = s.userByName(str(req, "username", ""));
    if (u == null || !str(u, "password", "").equals(str(req, "password", null)))
      return error("invalidcredentials", "Wrong username or password");
    long userId = num(u, "id");
    if (s.companies.get(num(u, "company_id")) == null) return error("no_main_company", "User has no main company");
    String login = str(u, "login", "plain");
    if (bool(u, "must_change_password")) {
      String key = s.randomKey(32);
      s.passwordChangeKeys.put(key, userId);
      JsonObject o = error("passwordchangerequired", "The password must be changed");
      put(o, "status", STATUS_PASSWORD_CHANGE, "password_change_session_key", key);
      return o;
    }
    if (login.equals("sms")) {
      JsonObject r = smsStep(u, req);
      if (r != null) return r;
    } else if (login.equals("totp")) {
      String token = str(req, "totp_token", null);
      if (token == null || token.isEmpty()) {
        JsonObject o = error("totprequired", "Enter the code from your authenticator app");
        o.addProperty("status", STATUS_TOTP);
        return o;
      }
      if (!totpValid(str(u, "totp_secret", ""), token.trim(), System.currentTimeMillis() / 1000))
        return error("invalid_verification_token", "Wrong verification code");
    }
    return loggedIn(userId, req);
  }

  /** Returns the answer while the SMS step is pending, or null once the code was right. */
  private JsonObject smsStep(JsonObject u, JsonObject req) {
    String reqId = str(req, "two_factor_request_id", null), code = str(req, "two_factor_code", null);
    if (reqId != null && code != null) {
      JsonObject r = s.smsRequests.get(reqId);
      if (r == null || num(r, "user") != num(u, "id") || num(r, "expires") < now()) {
        s.smsRequests.remove(reqId);
        return error("verificationrequestnotfound", "The code has expired, request a new one");
      }
      if (!code.trim().matches("[0-9]+")) return withRequest(error("invalid_characters", "The code has only digits"), reqId, r);
      if (!code.trim().equals(str(r, "code", ""))) {
        r.addProperty("tries", num(r, "tries") - 1);
        if (num(r, "tries") <= 0) {
          s.smsRequests.remove(reqId);
          return error("verificationrequestnotfound", "Too many wrong codes, request a new one");
        }
        return withRequest(error("invalid_code", "Wrong code"), reqId, r);
      }
      s.smsRequests.remove(reqId);
      return null;
    }
    String phone = str(u, "phone_number", "");
    if (phone.isEmpty()) return error("nophonenumber", "No phone number for the SMS code");
    s.smsRequests.values().removeIf(r -> num(r, "user") == num(u, "id"));
    String id = s.randomKey(16), c = s.randomDigits(6);
    JsonObject r = put(new JsonObject(), "user", num(u, "id"), "code", c, "expires", now() + smsCodeLifetime, "tries", 3);
    s.smsRequests.put(id, r);
    lastSms.put(str(u, "username", ""), c);
    // No SMS is sent here, although the answer below says one was: the code goes only to standard
    // output and to lastSms, where a local user or a test reads it.
    System.out.println("[SMS to " + phone + "] login code for " + str(u, "username", "") + ": " + c);
    JsonObject o = put(new JsonObject(), "error_code", "twofactorrequired", "error", "A code was sent by SMS");
    return smsAnswer(o, id, r);
  }

  private static JsonObject smsAnswer(JsonObject o, String id, JsonObject r) {
    o.addProperty("status", STATUS_TWO_FACTOR);
    return withRequest(o, id, r);
  }

  /**
   * The open SMS request's fields. A wrong code gets them with an error status, not status 3: the app
   * takes status 3 as "enter the code" before it looks at the error code, and would not say "wrong code".
   */
  private static JsonObject withRequest(JsonObject o, String id, JsonObject r) {
    put(o, "two_factor_request_id", id, "two_factor_code_expires", num(r, "expires"), "two_factor_tries_left", num(r, "tries"));
    return o;
  }

  private JsonObject loggedIn(long userId, JsonObject req) {
    String deviceId = str(req, "device_id", null);
    Store.Session ses = s.newSession(userId, deviceId);
    if (deviceId != null) {
      JsonObject d = req.deepCopy();
      d.remove("password");
      d.remove("username");
      d.addProperty("user", userId);
      s.devices.put(deviceId, d);
    }
    JsonObject o = ok();
    put(o, "user_id", userId, "session_key", ses.key, "push_key", s.pushKeys.get(userId));
    System.out.println("[login] " + s.name(userId) + " session " + ses.key);
    return o;
  }

  private JsonObject changePassword(JsonObject req) {
    Long userId = s.passwordChangeKeys.get(str(req, "password_change_session_key", ""));
    if (userId == null) return error("invalidsession", "The password change session is not valid");
    String pw = str(req, "new_password", "");
    JsonObject u = s.user(userId);
    if (pw.length() < 8) return error("passwordtooshort", "The password must have at least 8 characters");
    if (pw.equals(str(u, "password", ""))) return error("identicaloldpassword", "The new password must differ from the old one");
    put(u, "password", pw, "must_change_password", false);
    s.passwordChangeKeys.values().removeIf(v -> v.equals(userId));
    return loggedIn(userId, req);
  }

  // ---- RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits, one step of drift either way) ----
  static boolean totpValid(String base32Secret, String code, long epochSeconds) {
    byte[] key = base32(base32Secret);
    for (int d = -1; d <= 1; d++) if (totp(key, epochSeconds / 30 + d).equals(code)) return true;
    return false;
  }

  static String totp(byte[] key, long counter) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
      int off = h[h.length - 1] & 0xf;
      int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
      return String.format("%06d", bin % 1_000_000);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static String totpNow(String base32Secret) { return totp(base32(base32Secret), System.currentTimeMillis() / 30000); }

  static byte[] base32(String s) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buf = 0, bits = 0;
    for (char c : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
      int v = alphabet.indexOf(c);
      if (v < 0) continue;
      buf = (buf << 5) | v;
      bits += 5;
      if (bits >= 8) { out.write((buf >> (bits - 8)) & 0xff); bits -= 8; }
    }
    return out.toByteArray();
  }
}
