/*
 * List preference whose title wraps over several lines. Its choice dialog uses
 * CustomColorSingleChoiceAdapter, saves a pick only if the change listener accepts it, and then
 * closes.
 */
package eu.valtavik.sapporo.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.adapter.CustomColorSingleChoiceAdapter;

import java.util.Arrays;

public class ThemeColorListPreference extends ListPreference {

    public ThemeColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeColorListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        if (titleView != null)
            titleView.setSingleLine(false);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        CharSequence[] entryValues = getEntryValues();
        String[] entryStrings = Arrays.stream(getEntries()).map(Object::toString).toArray(String[]::new);

        // findIndexOfValue gives -1 when the stored value is not among the entry values, and then
        // no row starts checked.
        int selectedIndex = findIndexOfValue(getValue());
        builder.setSingleChoiceItems(new CustomColorSingleChoiceAdapter(getContext(),entryStrings), selectedIndex, (dialog, which) -> {
            String selectedValue = entryValues[which].toString();
            // callChangeListener lets the preference's change listener veto the value; the dialog
            // closes either way.
            if (callChangeListener(selectedValue)) {
                setValue(selectedValue);
            }
            dialog.dismiss();
        });

        // Posted to the main looper so that the button colouring runs after the preference has
        // built and shown its dialog from this builder.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> ThemeUtils.setButtonColorsToDialogPreference(ThemeColorListPreference.this));
    }

}
