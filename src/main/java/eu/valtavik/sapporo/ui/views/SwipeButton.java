/*
 * A horizontal swipe control: a rounded bar with a label, plus a round image button that rests at
 * the end side (right for a left-to-right locale, left otherwise) and can be dragged toward the
 * opposite edge. One touch listener on the whole view drives it. The first move only measures the
 * geometry, and later moves place the button under the finger. Reaching the far edge fires onSwipe
 * once and snaps the button back. On release, the button animates home, and the listener gets
 * onSwipe or onNormalTouchUp unless a swipe already fired during the drag, and then onFinally.
 */
package eu.valtavik.sapporo.ui.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.Locale;

import timber.log.Timber;

/**
 * SwipeButton is a custom view with a button that can be swiped towards the other side
 *
 */
public class SwipeButton extends RelativeLayout {
    private TextView centerText;

    /**
     * Set once onSwipe has fired during a drag, so neither later moves nor the release report it
     * again; it is cleared on every release.
     */
    boolean lock;
    private Drawable disabledDrawable;

    private SwipeListener listener;
    boolean isLeftToRight = true;

    float original;
    /**
     * Resting x of the sliding button, captured at the first move or at a release with no moves; a
     * drag cannot push the button beyond it.
     */
    float slidingButtonStartPoint = 0;
    /**
     * Largest x the button can take: the view width minus the button width. Zero means the
     * geometry has not been measured yet.
     */
    int slidingButtonArea = 0;
    int slidingButtonWidth = 0;
    int fingerMargin = 30;

    private ImageView slidingButton;

    public SwipeButton(Context context) {
        super(context);
        init(context, null, -1, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the listener which will receive swipe/touch events.
     *
     * @param listener the listener to set
     */
    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        RelativeLayout layout = new RelativeLayout(context);
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, -1);
        layout.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded));

        addView(layout, params);

        centerText = new TextView(context);
        LayoutParams centerTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerTextParams.addRule(CENTER_VERTICAL, -1);
        centerText.setText(context.getResources().getString(R.string.cancel));
        centerText.setTextColor(Color.WHITE);
        centerText.setPadding(35, 35, 35, 35);
        layout.addView(centerText, centerTextParams);

        slidingButton = new ImageView(context);

        disabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mic_24dp);
        slidingButton.setImageDrawable(disabledDrawable);
        int padding = 40;
        slidingButton.setPadding(padding, padding, padding, padding);

        // The direction comes from the default locale, not from the view's layout direction. It
        // decides both the side the button rests on and which edge counts as a swipe.
        isLeftToRight =
                TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (isLeftToRight) {
            params.addRule(ALIGN_PARENT_RIGHT, -1);
        } else {
            params.addRule(ALIGN_PARENT_LEFT, -1);
        }

        params.addRule(CENTER_VERTICAL, -1);

        slidingButton.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_button));
        slidingButton.setImageDrawable(disabledDrawable);

        ThemeUtils.setThemeColorToDrawable(slidingButton.getBackground(), context);

        addView(slidingButton, params);

        original = slidingButton.getX();

        this.setOnTouchListener(getButtonTouchListener());
    }

    private OnTouchListener getButtonTouchListener() {
        return new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Claiming ACTION_DOWN is what makes the view receive the following MOVE
                        // and UP events.
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A tap with no move never measured the start point, so it is taken here;
                        // otherwise moveButtonBack would animate toward zero.
                        if (slidingButtonArea == 0) {
                            slidingButtonStartPoint = slidingButton.getX();
                        }
                        // The return animation moves the button only on later frames, so the edge
                        // checks below still see where the finger let the button go.
                        moveButtonBack();
                        if (!lock) {
                            if (isLeftToRight) {
                                // In left-to-right mode the swipe completes at the left edge (x at
                                // most 0); right-to-left mode mirrors this at slidingButtonArea.
                                if (slidingButton.getX() <= 0) {
                                    listener.onSwipe();
                                } else {
                                    listener.onNormalTouchUp();
                                }
                            } else {
                                if (slidingButton.getX() >= slidingButtonArea) {
                                    listener.onSwipe();
                                } else {
                                    listener.onNormalTouchUp();
                                }
                            }
                        }
                        if(listener != null)
                            listener.onFinally();
                        lock = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The first move only measures the button and its sliding area
                        if(slidingButtonArea == 0) {
                            slidingButtonStartPoint = slidingButton.getX();
                            int area = getWidth();
                            slidingButtonWidth = slidingButton.getWidth();
                            // For example, a 1000 px wide view with a 200 px button resting at the
                            // right gives a start point of 800 and an area of 800.
                            slidingButtonArea = area - slidingButtonWidth;
                            return true;
                        }
                        Timber.d("SwipeButton sliding start point: " + slidingButtonStartPoint);
                        Timber.d("SwipeButton event x:" + event.getX());
                        Timber.d("SwipeButton button current x: " + slidingButton.getX());
                        Timber.d("SwipeButton slider area: " + slidingButtonArea);
                        if (isLeftToRight) {
                            // Fires when the button comes within 10 px of the left edge;
                            // moveButtonBack and lock stop it from firing again before release.
                            if (!lock && slidingButton.getX() - 10 < 0) {
                                moveButtonBack();
                                lock = true;
                                if (listener != null) {
                                    listener.onSwipe();
                                    return true;
                                }
                            }

                            // The button's right edge sits 30 px right of the finger, and the
                            // button moves only while that keeps it left of its resting point.
                            // With a 200 px button and start 800, a finger at 500 sets x to 330,
                            // and a finger beyond 970 leaves the button in place.
                            if (event.getX() + fingerMargin - slidingButtonWidth < slidingButtonStartPoint) {
                                slidingButton.setX(event.getX() + fingerMargin - slidingButtonWidth);
                            }
                        } else {
                            if (!lock && slidingButton.getX() + 10 > (slidingButtonArea)) {
                                moveButtonBack();
                                lock = true;
                                if (listener != null) {
                                    listener.onSwipe();
                                    return true;
                                }
                            }

                            // The start point cancels out, so this only tests that the finger is
                            // more than 10 px from the left. The button is then placed 30 px left
                            // of the finger, offset by the start point; a finger at 400 with start
                            // 0 gives x 370.
                            if (slidingButtonStartPoint + event.getX() - 10 > slidingButtonStartPoint) {
                                slidingButton.setX(slidingButtonStartPoint + event.getX() - fingerMargin);
                            }
                        }
                        return true;

                    default:
                        return false;
                }
            }
        };
    }

    private void moveButtonBack() {
        ValueAnimator positionAnimator =
                ValueAnimator.ofFloat(slidingButton.getX(), slidingButtonStartPoint);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) ((ValueAnimator) positionAnimator).getAnimatedValue();
                slidingButton.setX(value);
            }
        });

        ObjectAnimator alphaAnimator =
                ObjectAnimator.ofFloat(centerText, "alpha", 1f);

        positionAnimator.setDuration(200);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, positionAnimator);
        animatorSet.start();
    }

    public interface SwipeListener {
        /**
         * Called once for each drag that reaches the far edge, either during the move or on
         * release.
         */
        void onSwipe();

        /**
         * Called on release when no swipe happened.
         */
        void onNormalTouchUp();

        /**
         * Called at the end of every release, whether or not a swipe happened.
         */
        void onFinally();
    }
}
