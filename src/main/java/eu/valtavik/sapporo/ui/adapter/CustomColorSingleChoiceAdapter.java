package eu.valtavik.sapporo.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;

/**
 * Single-choice dialog rows whose radio marks take the theme background color. The checked row
 * is kept by the dialog's list view.
 */
public class CustomColorSingleChoiceAdapter extends ArrayAdapter<String> {

    private final ColorStateList checkMarkTint;

    public CustomColorSingleChoiceAdapter(Context context, String[] items) {
        super(context, android.R.layout.select_dialog_singlechoice, items);
        checkMarkTint = ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof CheckedTextView) {
            ((CheckedTextView) view).setCheckMarkTintList(checkMarkTint);
        }
        return view;
    }
}
