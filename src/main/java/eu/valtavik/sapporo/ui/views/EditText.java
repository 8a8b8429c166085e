/*
 * Edit text that lets one listener take over key events seen before the input method. When a
 * listener is set, its return value alone decides whether the event is consumed, and the base
 * handling is skipped. Without a listener, the base class handles the event.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {

    private OnKeyPreImeListener onKeyPreImeListener;

    public EditText(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(final OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        return onKeyPreImeListener == null ? super.onKeyPreIme(keyCode, event) : onKeyPreImeListener.onKeyPreIme(keyCode, event);
    }

    public interface OnKeyPreImeListener {
        boolean onKeyPreIme(final int keyCode, final KeyEvent event);
    }
}
