/*
 * Static helpers that mask a string's tail, turn hex text into bytes, and read a UTF-8 stream into
 * one string.
 */
package eu.valtavik.sapporo.misc.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Keeps the first requiredLength characters and stars the rest, so abcdef with 2 gives ab****.
     * Null or short input is returned unchanged.
     */
    public static String maskString(String input, int requiredLength) {
        if (input == null || input.length() <= requiredLength) {
            return input;
        }
        int asterisksCount = input.length() - requiredLength;
        return input.substring(0, requiredLength) + "*".repeat(asterisksCount);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits makes one byte, so 1F gives (1 << 4) + 15 = 31. Input is
            // expected to have an even length.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String readStreamToString(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        BufferedReader buffer = new BufferedReader(inputStreamReader);
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = buffer.readLine()) != null) {
            // Every line, including the last, ends with a newline, so CRLF breaks become plain
            // newlines. The caller still owns and closes the stream.
            result.append(line).append("\n");
        }
        return result.toString();
    }
}
