/*
 * Resolves the app's foreground, background and link colors, preferring a non-zero custom color
 * from PreferencesHelper and otherwise a theme attribute or fixed color, and applies them to
 * menus, toolbars, drawables, text fields and dialog buttons. Several apply methods read a color
 * through these getters and hand it to a lower overload that takes the int directly, so a caller
 * that already has a color can skip the lookup. Cursor and handle tinting uses the public TextView
 * getters on API 29 and newer and falls back to reflection into TextView fields on older versions.
 * The trailing getters return fixed drawable and layout resource ids.
 */
package eu.valtavik.sapporo.misc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.DialogPreference;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.lang.reflect.Field;

import timber.log.Timber;

public class ThemeUtils {
    /**
     * Resolves the attribute through the current theme, following references because of the true
     * flag, and returns the raw data word, which for a color attribute is the packed ARGB value.
     */
    public static int getAttributeValue(final Context context, final int attributeId) {
        final TypedValue typedvalueattr = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedvalueattr, true);
        return typedvalueattr.data;
    }

    public static int getThemeBackgroundColor(final Context context) {
        // A stored value of 0 counts as no custom color, so fully transparent black can never be
        // chosen and this falls back to the theme's colorPrimary.
        final int custom = PreferencesHelper.customColor(context, PreferencesHelper.ColorType.Background);
        if (custom != 0) {
            return custom;
        }

        return getAttributeValue(context, android.R.attr.colorPrimary);
    }

    public static int getThemeForegroundColor(final Context context) {
        final int custom = PreferencesHelper.customColor(context, PreferencesHelper.ColorType.Foreground);
        if (custom != 0) {
            return custom;
        }

        return Color.WHITE;
    }

    public static int getThemeLinkColor(final Context context) {
        final int custom = PreferencesHelper.customColor(context, PreferencesHelper.ColorType.Userlink);
        if (custom != 0) {
            return custom;
        }

        return ContextCompat.getColor(context, R.color.secapp_blue);
    }

    public static void setThemeColorsToIconsInMenu(final Activity activity, final Menu menu, final int[] menuItemsIds) {
        // The cast selects the Context overload; without it the call would resolve to this
        // Activity overload again and recurse without end.
        setThemeColorsToIconsInMenu((Context) activity, menu, menuItemsIds);

        // The overflow icon is not a menu item with an id, so it is tinted separately; an activity
        // without a view with id toolbar skips this step.
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            final Drawable drawable = toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable.setTint(ThemeUtils.getThemeForegroundColor(activity));
            }
        }
    }

    public static void setThemeColorsToIconsInMenu(final Context context, final Menu menu, final int[] menuItemsIds) {
        final int colorToApply = getThemeForegroundColor(context);
        for (final int menuItem : menuItemsIds) {
            ColorUtils.setIconColorForMenuItem(menuItem, menu, colorToApply);
        }
    }

    public static void setThemeColorsToIconsInMenu(final Context context, final Menu menu) {
        final int colorToApply = getThemeForegroundColor(context);
        ColorUtils.setColorToItemsInMenu(menu, colorToApply);
    }

    public static void setThemeColorToDrawable(final Drawable drawable, final Context context) {
        setThemeColorToDrawable(drawable, getThemeBackgroundColor(context));
    }

    public static void setThemeColorToDrawable(final Drawable drawable, final int colorToApply) {
        if (drawable == null) {
            return;
        }
        // SRC_IN keeps the drawable's alpha shape and replaces the color of every visible pixel
        // with colorToApply.
        drawable.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
    }

    public static void setThemeColorToDrawables(final Drawable[] drawables, final Context context) {
        setThemeColorToDrawables(drawables, getThemeBackgroundColor(context));
    }

    /**
     * The array itself must be non-null; null entries are skipped by the single-drawable overload.
     */
    public static void setThemeColorToDrawables(final Drawable[] drawables, final int colorToApply) {
        for (final Drawable d : drawables) {
            setThemeColorToDrawable(d, colorToApply);
        }
    }

    public static void setThemeColorToTextView(final Context context, final TextView textView) {
        textView.setTextColor(getThemeForegroundColor(context));
        // The view must have a background. mutate() gives this view its own drawable state, so the
        // tint does not spread to other views sharing the same background resource.
        setThemeColorToDrawable(textView.getBackground().mutate(), context);
    }

    public static void setCustomCursorColor(final EditText editText, final int cursorColor, final int highlightColor) {
        // The selection highlight is a blend of the two colors from ColorUtils.getBlendedColor,
        // while the cursor and handles get the plain cursor color.
        editText.setHighlightColor(ColorUtils.getBlendedColor(highlightColor, cursorColor));
        // Up to API 28 there are no public getters for the cursor and handle drawables, so the
        // reflective path is taken; from API 29 each getter may return null and is checked before
        // tinting.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            setDrawableColorsTo(editText, cursorColor);
        } else {
            if (editText.getTextCursorDrawable() != null) {
                editText.getTextCursorDrawable().setTint(cursorColor);
            }
            if (editText.getTextSelectHandleLeft() != null) {
                editText.getTextSelectHandleLeft().setTint(cursorColor);
            }
            if (editText.getTextSelectHandleRight() != null) {
                editText.getTextSelectHandleRight().setTint(cursorColor);
            }
            if (editText.getTextSelectHandle() != null) {
                editText.getTextSelectHandle().setTint(cursorColor);
            }
        }
    }

    public static void setActionModeIconColors(final Activity activity, final Menu menu) {
        // With an Activity and a Menu only the two-argument Context overload matches, so every
        // item in the menu gets the foreground color.
        setThemeColorsToIconsInMenu(activity, menu);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The close-button lookup is posted to the main looper so it runs after the current
        // main-thread work has finished; if the button is still absent nothing is tinted. The view
        // found is cast to AppCompatImageView, and mutate() keeps the tint off other users of the
        // same drawable.
        mainHandler.post(() -> {
            final View toolbarView = activity.getWindow().getDecorView().findViewById(R.id.action_mode_close_button);
            if (toolbarView != null) {
                final Drawable drawable = ((AppCompatImageView)toolbarView).getDrawable();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setTint(ThemeUtils.getThemeForegroundColor(activity));
                }
            }
        });
    }

    @SuppressWarnings("deprecated")
    public static void setThemeColorToViewWithWhiteBackground(final Context context, final EditText editText) {
        // The background color tints both the field's background and its cursor and handles; the
        // foreground color only feeds the blended highlight.
        final int bgColor = ThemeUtils.getThemeBackgroundColor(context);
        setThemeColorToDrawable(editText.getBackground().mutate(), bgColor);
        setCustomCursorColor(editText, bgColor, ThemeUtils.getThemeForegroundColor(context));
    }

    public static void setButtonColorsToDialogPreference(final DialogPreference preference) {
        // getDialog() is null unless the preference's dialog currently exists, in which case
        // nothing is changed.
        final Dialog dialog = preference.getDialog();
        if (dialog != null) {
            // button1, button2 and button3 are the platform ids of the positive, negative and
            // neutral buttons; a dialog may lack any of them, hence the null checks.
            final Button buttonPositive = dialog.findViewById(android.R.id.button1);
            final Button buttonNegative = dialog.findViewById(android.R.id.button2);
            final Button buttonNeutral = dialog.findViewById(android.R.id.button3);

            final int bgColor = ThemeUtils.getThemeBackgroundColor(preference.getContext());

            if (buttonPositive != null) {
                buttonPositive.setTextColor(bgColor);
            }
            if (buttonNegative != null) {
                buttonNegative.setTextColor(bgColor);
            }
            if (buttonNeutral != null) {
                buttonNeutral.setTextColor(bgColor);
            }
        }
    }

    private static void setDrawableColorsTo(final EditText editText, final int cursorColor) {
        Drawable[] cursorDrawables = null;
        try {
            // Reads the private resource ids TextView keeps for the cursor and the three selection
            // handles; the array below holds them in this same order.
            final int mCursorDrawableRes = getResourceIdFromField("mCursorDrawableRes", editText, TextView.class);
            final int mTextSelectHandleLeftRes = getResourceIdFromField("mTextSelectHandleLeftRes", editText, TextView.class);
            final int mTextSelectHandleRightRes = getResourceIdFromField("mTextSelectHandleRightRes", editText, TextView.class);
            final int mTextSelectHandleRes = getResourceIdFromField("mTextSelectHandleRes", editText, TextView.class);

            cursorDrawables = new Drawable[4];
            final Resources res = editText.getContext().getResources();
            cursorDrawables[0] = res.getDrawable(mCursorDrawableRes);
            cursorDrawables[1] = res.getDrawable(mTextSelectHandleLeftRes);
            cursorDrawables[2] = res.getDrawable(mTextSelectHandleRightRes);
            cursorDrawables[3] = res.getDrawable(mTextSelectHandleRes);

            cursorDrawables[0].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            cursorDrawables[1].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            cursorDrawables[2].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            cursorDrawables[3].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);

            // The cursor drawables live on TextView's private editor object, so the tinted array
            // is written into that object's mCursorDrawable field.
            final Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            final Object editor = editorField.get(editText);

            final Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            drawableField.setAccessible(true);
            drawableField.set(editor, cursorDrawables);
        } catch (final Throwable t) {
            Timber.w(t);
        }
    }

    private static int getResourceIdFromField(final String fieldName, final Object sourceObj, final Class<?> objectClass) throws NoSuchFieldException, IllegalAccessException {
        // Looks up the field only on objectClass, not on its superclasses, and reads it as an int
        // from sourceObj; a missing field throws NoSuchFieldException to the caller.
        final Field cursorResField = objectClass.getDeclaredField(fieldName);
        cursorResField.setAccessible(true);
        return cursorResField.getInt(sourceObj);
    }

    // THEME SPECIFIC RESOURCES

    public static int getNotificationIconDrawableID() {
        // These getters return fixed resource ids without reading the theme or preferences.
        return R.drawable.ic_stat_notification;
    }

    public static int getWarningIconResource() {
        return R.drawable.ic_warning_red_500;
    }

    public static int getDeadMansWidgetLayoutResource() {
        return R.layout.lonework_widget;
    }

    public static int getConnectedNotificationDrawableID() {
        return R.drawable.ic_stat_connected;
    }

    public static int getConnectionWarningNotificationIconDrawableID() {
        return R.drawable.ic_stat_connection_warning;
    }

    public static int getSilentNotificationIconDrawableID() {
        return R.drawable.ic_stat_secapp_silent;
    }

    public static int getNotificationIcon2DrawableID() {
        return R.drawable.secapp_blue_logo_transp;
    }

    public static int getNotificationIcon3DrawableID() {
        return R.drawable.ic_secapp_notification;
    }

    public static int getConnectionErrorNotificationIconDrawableID() {
        return R.drawable.ic_muted_notification;
    }
}
