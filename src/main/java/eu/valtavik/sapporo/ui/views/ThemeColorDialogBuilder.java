/*
 * Dialog builder that hands ColorDialogBuilder the theme background color from ThemeUtils, using
 * theme resource 0 when none is given.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.dialogs.ColorDialogBuilder;

public class ThemeColorDialogBuilder extends ColorDialogBuilder {

    public ThemeColorDialogBuilder(Context context) {
        this(context, 0);
    }

    public ThemeColorDialogBuilder(Context context, int themeResource) {
        super(context, themeResource, ThemeUtils.getThemeBackgroundColor(context));
    }

}
