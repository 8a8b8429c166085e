/*
 * Tokenizer for MultiAutoCompleteTextView where a token is an @-prefixed word. The token runs from
 * the nearest '@' before the cursor to the next space, and a completed token gets a trailing
 * space.
 */
package eu.valtavik.sapporo.misc;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class NickTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Returns the '@' index, so the token includes it. For "hi @jo" with the cursor at 6, the
        // start is 3. Text with no '@' before the cursor yields the cursor itself, which is an
        // empty token.
        int i = cursor;

        // The token starts at the nearest '@' before the cursor
        while (i > 0) {
            i--;
            if (text.charAt(i) == '@') {
                return i;
            }
        }

        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        // Text already ending in a space is returned unchanged. Otherwise a space is appended and
        // the spans are copied, so formatting survives.
        if (i < text.length()) {
            return text;
        } else {
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
