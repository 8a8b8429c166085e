/*
 * Collapsible header whose description grows from one ellipsized line to its full height when the
 * arrow button is clicked. The collapsed height comes from layout_height in the XML and is read
 * once in the constructor. toggleExpand flips the expanded flag, rotates the arrow and measures
 * the description. It then animates the height of the whole view through expand or collapse.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.Utils;

public class HierarchyView extends RelativeLayout {

    TextView categoryDescription;
    ImageButton collapseArrow;

    private boolean expanded = false;
    private static final int ANIMATION_TIME = 400;
    /**
     * Collapsed height in pixels taken from the XML layout_height, or WRAP_CONTENT when that
     * attribute is absent.
     */
    int ORIGINAL_SIZE;

    public HierarchyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // Read the layout_height given in XML as the collapsed size
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                new int[]{
                        android.R.attr.layout_height
                });
        ORIGINAL_SIZE = attributeArray.getDimensionPixelSize(0, LayoutParams.WRAP_CONTENT);
        attributeArray.recycle();
    }

    private void init(final Context context) {
        inflate(context, R.layout.collapseable_view, this);

        collapseArrow = (ImageButton) findViewById(R.id.collapseArrow);
        categoryDescription = (TextView) findViewById(R.id.category_description);

        collapseArrow.setOnClickListener(view -> toggleExpand());
    }

    public void toggleExpand() {
        collapseArrow.animate().cancel(); // Stop any running rotation
        if (expanded) {
            collapseArrow.animate().rotation(0).start();
            expanded = false;

            // Measured while the description still shows all its lines, so the shrink starts from
            // the full expanded height.
            int descriptionHeight = Utils.getHeight(categoryDescription, getContext());
            // Ellipsizing is delayed 200 ms into the 400 ms collapse; the flag check skips it if
            // the view was expanded again in the meantime.
            categoryDescription.postDelayed(() -> {
                if (expanded) {
                    return;
                }
                categoryDescription.setEllipsize(TextUtils.TruncateAt.END);
                categoryDescription.setMaxLines(1);
            }, 200);
            LayoutParams params = (LayoutParams) categoryDescription.getLayoutParams();
            int totalHeight = descriptionHeight + params.topMargin + params.bottomMargin;
            collapse(HierarchyView.this, ORIGINAL_SIZE, totalHeight);
        } else {
            categoryDescription.setEllipsize(null);
            categoryDescription.setMaxLines(Integer.MAX_VALUE);
            // Measured after lifting the line limit, so the height covers the full text.
            int descriptionHeight = Utils.getHeight(categoryDescription, getContext());

            LayoutParams params = (LayoutParams) categoryDescription.getLayoutParams();
            int totalHeight = descriptionHeight + params.topMargin + params.bottomMargin;
            // Text that fits within the collapsed height gains nothing from expanding, so it goes
            // back to one ellipsized line and the arrow and the flag stay unchanged.
            if (totalHeight < ORIGINAL_SIZE) {
                categoryDescription.setEllipsize(TextUtils.TruncateAt.END);
                categoryDescription.setMaxLines(1);
            } else {
                expanded = true;
                collapseArrow.animate().rotation(180).start();
                expand(HierarchyView.this, totalHeight);
            }
        }
    }

    public static void expand(final View v, final int targtetHeight) {
        final int startHeight = v.getLayoutParams().height;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                // The height never drops below the starting height and lands exactly on the target
                // in the last frame. Example: start 100, target 300: at 0.25 it is max(75, 100) =
                // 100, at 0.5 it is 150 and at 1 it is 300.
                v.getLayoutParams().height = interpolatedTime == 1 ? targtetHeight : Math.max((int) (targtetHeight * interpolatedTime), startHeight);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(ANIMATION_TIME);
        v.startAnimation(a);
    }

    public static void collapse(final View v, final int targetHeight, final int currentHeight) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                // Shrinks linearly from currentHeight but never goes below targetHeight. Example:
                // current 300, target 100: at 0.5 it is max(150, 100) = 150, at 0.8 it is max(60,
                // 100) = 100, and at 1 it is exactly 100.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
                        : Math.max(currentHeight - (int) (currentHeight * interpolatedTime), targetHeight);
                v.requestLayout();
            }

            @Override
            public boolean hasEnded() {
                return super.hasEnded();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(ANIMATION_TIME);
        v.startAnimation(a);
    }

    public TextView getCategoryDescription() {
        return categoryDescription;
    }
}
