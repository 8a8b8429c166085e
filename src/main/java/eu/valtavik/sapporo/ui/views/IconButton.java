/*
 * Centres a left compound drawable together with the button text. The content is laid out at the
 * start, and onDraw shifts the whole canvas right by half of the free width.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose left drawable is drawn next to its text, the two centred together.
 */
public class IconButton extends AppCompatButton {

    public IconButton(Context context) {
        super(context);
        init();
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Laid out from the start, then shifted by onDraw.
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Index 0 is the left drawable; without one the button draws normally.
        Drawable icon = getCompoundDrawables()[0];
        if (icon == null) {
            super.onDraw(canvas);
            return;
        }
        // Example: width 300 with padding 20 on each side leaves 260. Text 100 + icon 24 + padding
        // 8 = 132, so the shift is (260 - 132) / 2 = 64. Content wider than the space is not
        // shifted.
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float content = getPaint().measureText(getText().toString())
                + icon.getIntrinsicWidth() + getCompoundDrawablePadding();
        canvas.save();
        canvas.translate(Math.max(0f, (available - content) / 2f), 0f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
