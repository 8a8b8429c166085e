/*
 * Checkbox preference whose text wraps instead of being cut off and whose checkbox is tinted with
 * the theme background colour. Each bind runs the base binding, then makes two recursive walks
 * over the bound view tree. The first walk switches every text view to multi-line with no
 * ellipsis. The second finds checkboxes and sets their button tint.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;

public class LineWrappingCheckBoxPreference extends CheckBoxPreference {

    public LineWrappingCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        makeMultiline(view);

        setCheckboxColor(view);
    }

    /**
     * Show as many lines as needed - recursively turn off single line mode and ellipsizing.
     *
     * @param view top-level view of this preference
     */
    private void makeMultiline(final View view) {
        // CheckBox is itself a TextView, so this walk also switches off single-line mode on the
        // checkbox.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            final TextView summaryText = (TextView) view;
            summaryText.setSingleLine(false);
            summaryText.setEllipsize(null);
        }
    }

    private void setCheckboxColor(final View view) {
        // Leaves that are not checkboxes match neither branch and are left as they are.
        if (view instanceof CheckBox) { // we found the checkbox
            final int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(view.getContext());
            ((CheckBox) view).setButtonTintList(ColorStateList.valueOf(themeBackgroundColor));
        } else if (view instanceof ViewGroup) { // look for the checkbox inside the viewgroup
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setCheckboxColor(viewGroup.getChildAt(i));
            }
        }
    }
}
