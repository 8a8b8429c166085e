package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.lambdaworks.crypto.SCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * A class for extracting a backend and the remaining token part from given credentials.
 *
 * Backend URLs can be hidden in an encrypted endpoint list (an asset). A token part is used as the
 * password: a key is derived from it with scrypt and every endpoint is decrypted with AES/CBC.
 * The first deciphered string that starts with "http" is taken as the backend.
 */
public class Backender {

    private static final String fileEndpoints = "multihost-endpoints.json";
    private static final String folder = "secapp-server-endpoints";
    private final String[] endpoints;
    private final String salt;
    private final String iv;
    private String defaultBackend;


    /**
     * A missing or unreadable asset leaves the endpoint list null, and then validateCustomUrl
     * always returns null, so every lookup falls back to defaultBackend.
     */
    public Backender(Context context) {
        String eJson = readAssetToString(context, folder + "/" + fileEndpoints);
        endpoints = new Gson().fromJson(eJson, String[].class);
        salt = "BACKEND_SALT_PLACEHOLDER";
        iv = "IV_PLACEHOLDER16";
        defaultBackend = "https://backend.example/";
    }

    /**
     * Splits credentials into a token part and a backend.
     * @param credentials String in form of "name@http[s]://host[:port]" (also with the shortcuts
     *                    "@https=", "@http=", "@=", "@loc="), "part1/part2" or "token"
     * @param callback Contains callback.result(token_part, backend)
     * @param usingAccessToken if true, a value starting with a slash is also checked against the endpoint list
     */
    public void extractBackend(String credentials, Callback callback, boolean usingAccessToken) {
        if (credentials.contains("@https=")) {
            credentials = credentials.replace("https=", "https://");
        } else if (credentials.contains("@http=")) {
            credentials = credentials.replace("@http=", "@http://");
        } else if (credentials.contains("@=")) { // no scheme given: use https
            credentials = credentials.replace("@=", "@https://");
        } else if (credentials.contains("@loc=")) {
            boolean hasPort = credentials.contains(":");
            credentials = credentials.replace("@loc=", "@http://192.168.1.");
            if (!hasPort) {
                credentials += ":8000"; // default port
            }
        }

        final String splitter = "@http";

        if (credentials.contains(splitter)) {
            int i = credentials.lastIndexOf("@");
            String email = credentials.substring(0, i);
            String backend = credentials.substring(i + 1);

            if (!backend.endsWith("/")) {
                backend += "/"; // add trailing slash if missing
            }

            callback.result(email, backend);
        } else if (!credentials.contains("/")) {
            callback.result(credentials, defaultBackend);
        } else {
            final String input = credentials;
            int i1 = input.indexOf("/");
            int i2 = input.indexOf("/", i1 + 1);
            int len = input.length();

            // && binds tighter than ||. Example: "abc/def" gives i1=3, len=7, i2=-1, so it is
            // resolved asynchronously.
            if (i1 > 0 && i1 < len - 1 && i2 == -1 || usingAccessToken && i1 == 0) {
                // There is only one slash
                // or an access token is used and it starts with a slash
                AsyncTask.execute(() -> {
                    String part1 = input.substring(0, i1);
                    String part2 = input.substring(i1 + 1, len);
                    String mBackend = validateCustomUrl(part1);
                    // part1 is tried as the key first. If it resolves, part2 is the token;
                    // otherwise part2 is tried, and if neither resolves, the whole input stays the
                    // token.
                    String mCredentials = mBackend != null ? part2 : part1;
                    if (mBackend == null) {
                        mBackend = validateCustomUrl(part2);
                        mCredentials = mBackend != null ? part1 : input;
                    }
                    if (mBackend == null) {
                        // The field is read on the background thread, so a later setDefaultBackend
                        // can still affect a pending lookup.
                        mBackend = defaultBackend;
                    }

                    final String res = mCredentials; // lambda needs effectively final copies
                    final String backend = mBackend;

                    new Handler(Looper.getMainLooper())
                            .post(() -> callback.result(res, backend));
                });
            } else {
                callback.result(input, defaultBackend);
            }
        }
    }

    public void setDefaultBackend(final String serverUrl) {
        defaultBackend = serverUrl;
    }

    private String validateCustomUrl(String suffix) {
        if (TextUtils.isEmpty(salt) || endpoints == null || TextUtils.isEmpty(suffix)) {
            return null; // no salt, endpoints or key
        }
        // Lowercasing makes the key case-insensitive.
        suffix = suffix.toLowerCase();
        for (String endpoint : endpoints) {
            String url = generateUrl(suffix, endpoint);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private static String readAssetToString(Context context, String filepath) {
        InputStream in = null;
        ByteArrayOutputStream bab = null;
        try {
            in = context.getAssets().open(filepath);
            bab = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = in.read(bytes)) != -1) {
                bab.write(bytes, 0, read);
            }
            bytes = bab.toByteArray();
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bab != null) {
                try {
                    bab.close();
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Timber.w(e);
                }
            }
        }
        return null;
    }

    private String generateUrl(String password, String encryptedEndpoint) {
        String url = decipher(password, encryptedEndpoint);
        // A wrong key usually fails padding and yields null; when garbage passes padding, the
        // "http" prefix filters it out.
        if (url != null && url.startsWith("http")) {
            return url;
        }
        // User does not have access to this url as it starts with other characters
        return null;
    }

    /**
     *
     * @param password password for the scrypt key derivation
     * @param data Base64 string
     * @return clear text raw string, or null if deciphering failed
     */
    private String decipher(String password, String data) {
        byte[] pwd = password.getBytes();
        byte[] salt = this.salt.getBytes();
        byte[] iv = this.iv.getBytes();
        byte[] enc = Base64.decode(data.getBytes(), Base64.DEFAULT);

        try {
            // scrypt with N=16384, r=8, p=1 gives a 32-byte key, which means AES-256.
            byte[] key = SCrypt.scrypt(pwd, salt, 16384, 8, 1, 32);

            // Decrypt.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // AES/CBC needs a 16-byte IV; any other length makes init throw, and decipher returns
            // null.
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(enc);
            String dataStr = new String(decrypted);
            return dataStr;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * result may arrive on the caller's thread or on the main thread, depending on the input form.
     */
    public interface Callback {
        void result(String token, String backend);
        void error(Exception e);
    }
}
