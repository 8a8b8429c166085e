/*
 * Caps the measured height of a scroll view at a share of the display height by rewriting the
 * height spec before the normal measure.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView no taller than the screen height divided by maxPortionOfScreen (default 2: half).
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    private int maxPortionOfScreen = 2;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxPortionOfScreen(int portion) {
        // Values below 1 become 1, a full screen, which also keeps onMeasure from dividing by
        // zero.
        maxPortionOfScreen = Math.max(1, portion);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = getResources().getDisplayMetrics().heightPixels / maxPortionOfScreen;
        // On a 2400 px display with portion 2 the cap is 1200. An unbounded or larger spec becomes
        // AT_MOST 1200; a smaller spec is kept as it is.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
