/*
 * Moves a checked text view's check mark to the start side by writing a hidden framework field
 * through reflection.
 */
package eu.valtavik.sapporo.ui.utils;

import android.view.Gravity;
import android.widget.CheckedTextView;

import java.lang.reflect.Field;

import timber.log.Timber;

public class CheckedTextViewUtility {

    public static void setGravity(final CheckedTextView view) {
        try {
            // The field is looked up on the direct superclass of the view's runtime class; any
            // failure is logged as a warning and the view is left as it was.
            Field f = view.getClass().getSuperclass().getDeclaredField("mCheckMarkGravity");
            f.setAccessible(true);
            f.set(view, Gravity.START);
        } catch (Exception e) {
            Timber.w(e);
        }
    }
}
