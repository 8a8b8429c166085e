package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;

/**
 * DialogPreference whose dialog buttons get the theme background color.
 */
public class ThemeColorDialogPreference extends DialogPreference {

    public ThemeColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The buttons exist only once the dialog is shown.
        ThemeUtils.setButtonColorsToDialogPreference(this);
    }
}
