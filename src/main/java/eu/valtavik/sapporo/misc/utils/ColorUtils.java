/*
 * Colour helpers for picking readable foreground colours, tinting menu icons and blending ARGB
 * colours. The contrast helpers build on a YIQ brightness test, and the menu helpers funnel into
 * the single-item tint method. The blend helpers delegate to the AndroidX colour utilities. The
 * WCAG helper reuses the three-argument blend in a loop until it reaches a contrast threshold.
 */
package eu.valtavik.sapporo.misc.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.ColorInt;

public class ColorUtils {
    /**
     * Only the RGB bytes are read, so alpha is ignored. Pure red 0xFF0000 gives 255*299/1000 = 76,
     * which is below 128, so it counts as dark. White gives 255, so it does not.
     */
    public static boolean isColorVisibleOnLightBackground(final int color) {
        int red = (color & 0xFF0000) >> 16;
        int green = (color & 0x00FF00) >> 8;
        int blue = (color & 0x0000FF);

        // YIQ
        final int YIQ = (red * 299 + green * 587 + blue * 114) / 1000;
        return YIQ < 128;
    }

    /**
     * A dark colour such as pure red gets white text, and a light colour such as white gets black
     * text.
     */
    public static int getContrastingColorForBackground(final int backgroundColor) {
        if(isColorVisibleOnLightBackground(backgroundColor))
            return Color.WHITE;
        else
            return Color.BLACK;
    }

    public static void setIconColorForMenuItem(final int menuItemId, final Menu menu, final int color) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if(menuItem != null)
            setIconColorForMenuItem(menuItem, color);
    }

    public static void setIconColorForMenuItem(final MenuItem menuItem, final int color) {
        Drawable drawable = menuItem.getIcon();
        if(drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same icon resource.
            drawable.mutate();
            drawable.setTint(color);
            menuItem.setIcon(drawable);
        }
    }

    /**
     * A null menu or null items are skipped. Every other item's icon is tinted through the
     * single-item method.
     */
    public static void setColorToItemsInMenu(final Menu m, final int color) {
        if(m != null) {
            int size = m.size();
            for(int i = 0; i<size; i++) {
                MenuItem mi = m.getItem(i);
                if(mi != null)
                    setIconColorForMenuItem(mi, color);
            }
        }
    }

    /**
     * A ratio of 0.5 mixes both colours equally.
     */
    public static int getBlendedColor(@ColorInt int color1, @ColorInt int color2) {
        return getBlendedColor(color1, color2, 0.5f);
    }

    public static int getBlendedColor(@ColorInt int color1, @ColorInt int color2, float ratio) {
        return androidx.core.graphics.ColorUtils.blendARGB(color1, color2, ratio);
    }

    /**
     * Returns a shade of the input colour whose WCAG contrast against the original is at least
     * 4.5.
     */
    public static @ColorInt int getWcagAcceptedBlendColorForColor(final @ColorInt int origColor) {
        final double contrastRatioWargWhite = androidx.core.graphics.ColorUtils.calculateContrast(origColor, Color.WHITE);
        // Colours that contrast poorly with white (below 4.6) are darkened toward black, and the
        // rest are lightened toward white.
        final @ColorInt int overlayColor = (contrastRatioWargWhite < 4.6)?Color.BLACK:Color.WHITE;

        // TODO Think of a better way to do this. This works but not very efficiently
        @ColorInt int newColor = origColor;
        double contrastRatio = 1.0;
        // The loop starts at 1.0 so it runs at least once. Each pass keeps 80% of the current
        // colour and mixes in 20% of the overlay, then measures contrast against the original, not
        // against the previous step.
        while(contrastRatio < 4.5) {
            newColor = getBlendedColor(newColor, overlayColor, 0.2f);
            contrastRatio = androidx.core.graphics.ColorUtils.calculateContrast(origColor, newColor);
        }
        return newColor;
    }
}
