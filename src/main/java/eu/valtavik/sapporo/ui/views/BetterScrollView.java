package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ScrollView that reports top reached, scroll position, a SCROLLING/STOPPED state and bottom pulls
 * to one listener. Set the listener before any scroll, touch or scrollBy, because every callback
 * uses it without a null check.
 */
public class BetterScrollView extends ScrollView {

    private static final int INVALID_COUNT = -999999;
    private ScrollChangedListener mListener;
    private Runnable timer;
    private boolean isTouchEvent = false;
    private int scrollDeltaY = 0;
    private int maxYrange = 0;
    private int touchCounter = 0;
    private Timer pullTimer;
    private boolean needTouchEvent = false;
    private ScrollState scrollState = ScrollState.STOPPED;
    private boolean fingerDown = false;

    public BetterScrollView(final Context context) {
        super(context);
    }

    public BetterScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
        // Fires on every change that lands at the top, not just once.
        if (getScrollY() == 0) {
            mListener.onTopReached();
        }
        if (scrollState == ScrollState.STOPPED) {
            changeScrollState(ScrollState.SCROLLING);
        }
        // No stop timer while a finger is down. ACTION_UP arms it instead.
        if (!fingerDown) {
            stopScrollDelayed();
        }
        mListener.scrollChanged(x, y);
        super.onScrollChanged(x, y, oldx, oldy);
    }

    private void stopScrollDelayed() {
        // Removing the pending stop restarts the countdown, so each fling frame pushes STOPPED
        // back again.
        if (timer != null) {
            removeCallbacks(timer);
        }
        // Report the scroll as stopped once no scroll change arrived for 100 ms, on the main thread
        timer = new Runnable() {
            public void run() {
                changeScrollState(ScrollState.STOPPED);
                timer = null;
                fingerDown = false;
            }
        };
        postDelayed(timer, 100);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        //React to the touch action
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fingerDown = true;
                // A touch during a fling cancels the pending STOPPED, so the state stays
                // SCROLLING.
                if (timer != null) {
                    removeCallbacks(timer);
                }
                changeScrollState(ScrollState.SCROLLING);
                break;
            case MotionEvent.ACTION_UP:
                fingerDown = false;
                stopScrollDelayed();
                // A pull needs more than 5 qualifying over-scroll frames within 750 ms of the
                // gesture's first move. For example, a counter reset to 0 and then six such frames
                // gives 6 > 5.
                if (touchCounter > 5) {
                    mListener.onBottomPull();
                }
                // Marks the next ACTION_MOVE as the start of a new gesture.
                nextActionIsFirst = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // On a gesture's first move, reset the counter and give the pull 750 ms.
                if (nextActionIsFirst) {
                    nextActionIsFirst = false;
                    touchCounter = 0;
                    if (pullTimer != null) {
                        pullTimer.cancel();
                    }
                    pullTimer = new Timer();

                    pullTimer.schedule(new TimerTask() {
                        public void run() {
                            // -999999 is far enough below 5 that later increments in the same
                            // gesture cannot reach the threshold.
                            touchCounter = INVALID_COUNT;
                        }
                    }, 750);
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void scrollBy(final int x, final int y) {
        // Tells the listener STOPPED without changing scrollState.
        mListener.scrollStateChanged(ScrollState.STOPPED);
        super.scrollBy(x, y);
    }

    private void changeScrollState(final ScrollState scrollState) {
        this.scrollState = scrollState;
        mListener.scrollStateChanged(this.scrollState);
    }

    public void setOnScrollChangedListener(final ScrollChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int
            maxOverScrollY, final boolean isTouchEvent) {

        // Saved for onOverScrolled, which does not receive these values.
        scrollDeltaY = deltaY;
        this.isTouchEvent = isTouchEvent;

        // After setMaxYrangeZero, only a touch-driven scroll updates the range again.
        if (!needTouchEvent || isTouchEvent) {
            this.maxYrange = scrollRangeY;
            needTouchEvent = false;
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // This is how we get 'touch pulls' - the user continues scrolling after
        // reaching the bottom of the view. The deltaY and isTouchEvent values
        // are taken from overScrollBy.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // A frame counts only when it is at the recorded bottom, touch-driven, and moving down by
        // more than 10 px. An upward delta below -1 cancels the pull.
        if (getScrollY() == maxYrange && isTouchEvent && scrollDeltaY > 10) {
            touchCounter++;
        } else if (scrollDeltaY < -1) {
            touchCounter = INVALID_COUNT;
        }
    }

    public int getMaxYrange() {
        return maxYrange;
    }

    /**
     * Keeps the bottom at 0 until the next touch-driven overScrollBy supplies a new range.
     */
    public void setMaxYrangeZero() {
        maxYrange = 0;
        needTouchEvent = true;
    }

    boolean nextActionIsFirst = true;

    public enum ScrollState {
        SCROLLING, STOPPED
    }

    public interface ScrollChangedListener {

        /**
         * The user has reached the top of the scrollable window.
         */
        void onTopReached();

        /**
         * The scroll position has changed.
         *
         * @param x horizontal scroll position in pixels
         * @param y vertical scroll position in pixels
         */
        void scrollChanged(final int x, final int y);

        /**
         * The scroll state has changed.
         *
         * @param currentState The current scroll state of the {@link BetterScrollView}
         */
        void scrollStateChanged(final ScrollState currentState);

        /**
         * The user is 'pulling' the scroller (touch-dragging), after arriving at the end of the scrollable view.
         */
        void onBottomPull();
    }
}
