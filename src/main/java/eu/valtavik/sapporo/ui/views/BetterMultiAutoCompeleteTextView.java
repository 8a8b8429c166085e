/*
 * Multi-token autocomplete field that reports every cursor or selection change to one optional
 * listener. It also drops focus when the back key arrives before the input method sees it. The
 * listener is set through setSelectionChangedListener and is called only after the base class has
 * handled the change.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

public class BetterMultiAutoCompeleteTextView extends AppCompatMultiAutoCompleteTextView {

    SelectionListener selectionListener;

    public BetterMultiAutoCompeleteTextView(@NonNull final Context context) {
        super(context);
    }

    public BetterMultiAutoCompeleteTextView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterMultiAutoCompeleteTextView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The listener stays null until setSelectionChangedListener runs, so changes before then
        // are not reported.
        if (selectionListener != null) {
            selectionListener.selectionChanged(selStart, selEnd);
        }
    }

    public void setSelectionChangedListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        // Returning false leaves the key unconsumed, so the back key still reaches its normal
        // handling after focus is cleared.
        return false;
    }

    public interface SelectionListener {
        void selectionChanged(final int selStart, final int selEnd);
    }
}
