/*
 * Breadcrumb bar that shows a root item, the current category and that category's parent, filled
 * from a list ordered root first. init inflates the layout, colours the two category labels with
 * the theme background colour and sends clicks on the root and parent labels to the listener.
 * setDataSet copies the list and reverses the copy so the current item comes first. It then shows
 * or hides the labels and the arrow according to the list length.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryParentsView extends RelativeLayout {

    Context context;
    TextView jobPackageNameTv;
    TextView parentCategoryTv;
    TextView currentCategoryTv;
    TextView arrowTv;
    CategoryClickListener listener;
    /**
     * Copy of the last list given: index 0 is the current category and index 1 is its parent once
     * there are at least three items.
     */
    List<MdoItem> dataSet = new ArrayList<>();

    public CategoryParentsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.category_parents_view, this);
        this.jobPackageNameTv = (TextView) findViewById(R.id.job_package_name_field);
        this.parentCategoryTv = (TextView) findViewById(R.id.parent_category_button);
        this.currentCategoryTv = (TextView) findViewById(R.id.current_category_button);
        this.arrowTv = (TextView) findViewById(R.id.categoryArrow);

        if (DeviceUtils.isLocaleRightToLeft()) {
            // Mirror the arrow for right-to-left locales
            arrowTv.setScaleX(-1);
            arrowTv.setScaleY(1);
        }

        this.parentCategoryTv.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        this.currentCategoryTv.setTextColor(ThemeUtils.getThemeBackgroundColor(context));

        // The listener is read at click time, so setListener has to run before either label can be
        // clicked.
        this.jobPackageNameTv.setOnClickListener(view1 -> {
            CategoryParentsView.this.listener.onRootItemClick();
        });

        this.parentCategoryTv.setOnClickListener(view1 -> {
            CategoryParentsView.this.listener.onParentClick();
        });

    }

    public void setListener(final CategoryClickListener listener) {
        this.listener = listener;
    }

    public void setDataSet(final List<MdoItem> objects) {
        // Null or empty input throws, because index 0 is read below as the root.
        if (objects == null || objects.size() < 1) {
            throw new IllegalStateException("how this is null");
        }
        this.dataSet.clear();
        dataSet.addAll(objects);

        MdoItem root = objects.get(0);
        this.jobPackageNameTv.setText(root.getDisplayName());
        this.jobPackageNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Resets to the multi-item style on each call, undoing the 18 sp size and the 20 px top
        // padding that a one-item list may have set earlier.
        this.jobPackageNameTv.setPadding(0, 0, 0, 0);

        if (objects.size() > 1) {
            // Only the copy is reversed, so the caller's list keeps its order. Example: [A, B, C]
            // becomes [C, B, A], so the current label shows C, the parent label shows B and the
            // arrow appears; [A, B] shows only B next to A.
            Collections.reverse(dataSet);
            this.currentCategoryTv.setVisibility(View.VISIBLE);
            this.currentCategoryTv.setText(dataSet.get(0).getDisplayName());

            if (objects.size() > 2) {
                this.parentCategoryTv.setVisibility(View.VISIBLE);
                this.parentCategoryTv.setText(dataSet.get(1).getDisplayName());
                this.arrowTv.setVisibility(View.VISIBLE);
            } else {
                this.parentCategoryTv.setVisibility(View.GONE);
                this.arrowTv.setVisibility(View.GONE);
            }

        } else {
            this.currentCategoryTv.setVisibility(View.GONE);
            this.parentCategoryTv.setVisibility(View.GONE);
            this.arrowTv.setVisibility(View.GONE);
            // A lone root is shown larger and pushed down, with nothing beside it.
            this.jobPackageNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            this.jobPackageNameTv.setPadding(0, 20, 0, 0);
        }
    }

    public interface CategoryClickListener {

        void onRootItemClick();

        void onParentClick();
    }
}
