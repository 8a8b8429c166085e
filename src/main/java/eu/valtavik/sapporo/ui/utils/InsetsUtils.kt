package eu.valtavik.sapporo.ui.utils

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import eu.valtavik.sapporo.misc.utils.DeviceUtils
import eu.valtavik.sapporo.misc.utils.ThemeUtils
import kotlin.math.max

/**
 * Provides edge-to-edge window inset helpers for the Android app shell.
 *
 * The utilities keep system bar, navigation, keyboard, and cutout
 * spacing in one place.
 */
class InsetsUtils {
    companion object {
        /**
         * Resets the padding of the target view to zero whenever insets are applied.
         *
         * @param targetView View whose padding should be normalized.
         */
        fun setZeroViewPadding(targetView: View?) {
            // A null view returns without registering a listener.
            targetView ?: return
            // Registering replaces any earlier insets listener on this view. Each dispatch
            // overwrites the padding, including any set in layout XML.
            ViewCompat.setOnApplyWindowInsetsListener(targetView) { view, insets ->
                view.setPadding(0, 0, 0, 0)
                // The insets are returned unconsumed so child views still receive them.
                insets
            }
        }

        /**
         * Pads an app bar itself to respect the left, top and right system bar insets.
         *
         * @param targetView App bar view that should own system-bar padding.
         */
        fun setAppBarLayoutPaddingInRespectToSystemBars(targetView: AppBarLayout?) {
            setPaddingInRespectToSystemBars(targetView)
        }

        /**
         * Pads a toolbar itself to respect the left, top and right system bar insets.
         *
         * @param targetView Toolbar that should own system-bar padding.
         */
        fun setToolbarPaddingInRespectToSystemBars(targetView: Toolbar?) {
            setPaddingInRespectToSystemBars(targetView)
        }

        /**
         * Applies theme background and system-bar padding to the app bar container.
         *
         * @param appBarLayout App bar to update.
         * @param context Context used to resolve the current theme background.
         */
        fun setAppBarLayoutPositionAndColor(appBarLayout: AppBarLayout?, context: Context?) {
            appBarLayout ?: return
            context ?: return
            // The background is set before the padding, so the inset area above the content shows
            // the theme color.
            appBarLayout.setBackgroundColor(ThemeUtils.getThemeBackgroundColor(context))
            setAppBarLayoutPaddingInRespectToSystemBars(appBarLayout)
        }

        /**
         * Pads and expands a standalone toolbar to cover the status bar area.
         *
         * @param targetView Toolbar that should draw behind the status bar.
         */
        fun setStandaloneToolbarInsetsWithHeightExpansion(targetView: Toolbar?) {
            targetView ?: return
            ViewCompat.setOnApplyWindowInsetsListener(targetView) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Bottom padding stays 0 so the content keeps the full action bar height below the
                // top inset.
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
                val tv = android.util.TypedValue()
                val actionBarHeight = if (view.context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    android.util.TypedValue.complexToDimensionPixelSize(tv.data, view.resources.displayMetrics)
                else 0
                val lp = view.layoutParams
                // The toolbar grows by the status bar height, e.g. a 168 px action bar plus a 72
                // px top inset gives 240 px. If actionBarSize does not resolve, the height equals
                // the top inset alone.
                lp.height = actionBarHeight + systemBars.top
                view.layoutParams = lp
                insets
            }
        }

        /**
         * Pads a view with the IME insets, using the larger of the IME and
         * navigation bar insets for the bottom edge.
         *
         * @param containerView View that receives padding from insets.
         */
        fun setContentBottomPaddingInRespectToNavigationAndInputs(containerView: View?) {
            containerView ?: return

            ViewCompat.setOnApplyWindowInsetsListener(containerView) { view, insets ->
                val keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime())
                val navigationInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                // Apply the largest bottom inset (keyboard or navigation bar)
                view.setPadding(
                    keyboardInset.left,
                    keyboardInset.top,
                    keyboardInset.right,
                    max(keyboardInset.bottom, navigationInset.bottom)
                )

                insets
            }
        }

        /**
         * Pads a view for navigation bars and side display cutouts.
         *
         * @param containerView View whose padding should avoid intrusive edges.
         * @param context Context used to determine display rotation.
         */
        fun setContentPaddingInRespectToNavigationAndCutouts(containerView: View?, context: Context?) {
            containerView ?: return
            context ?: return
            ViewCompat.setOnApplyWindowInsetsListener(containerView) { view, insets ->
                val navigationInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val displayCutoutInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                // Rotation 3 is 270 degrees
                val displayRotation = DeviceUtils.getDisplayRotation(context)
                // Rotation 3 takes the navigation inset on the left and the cutout inset on the
                // right; every other rotation does the reverse, so each side edge avoids only one
                // of the two.
                val paddingLeft = if (displayRotation == 3) navigationInset.left else displayCutoutInset.left
                val paddingRight = if (displayRotation == 3) displayCutoutInset.right else navigationInset.right
                // Top and bottom use only navigation bar insets, so a cutout on those edges adds
                // no padding.
                view.setPadding(
                    paddingLeft,
                    navigationInset.top,
                    paddingRight,
                    navigationInset.bottom,
                )

                insets
            }
        }

        /**
         * Pads a root content view for the system navigation bar insets.
         *
         * @param containerView Root content view that should avoid navigation UI.
         */
        fun setContentPaddingInRespectToNavigationBar(containerView: View?) {
            containerView ?: return
            ViewCompat.setOnApplyWindowInsetsListener(containerView) { view, insets ->
                val navigationInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                view.setPadding(
                    navigationInset.left,
                    navigationInset.top,
                    navigationInset.right,
                    navigationInset.bottom,
                )

                insets
            }
        }

        /**
         * Pads a content area with a minimum inset against system bars and cutouts.
         *
         * @param containerView View that receives padding.
         * @param minPadding Minimum padding in pixels for supported edges.
         * @param hasToolbar Whether the top edge should use the minimum padding
         * instead of the measured system-bar inset.
         */
        @JvmOverloads
        fun setContentAreaPaddingRespectingSystemBarsAndCutouts(containerView: View?, minPadding: Int, hasToolbar: Boolean = true) {
            containerView ?: return
            ViewCompat.setOnApplyWindowInsetsListener(containerView) { view, insets ->
                val systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
                )
                // Each side edge and the bottom get at least minPadding, e.g. minPadding 16 with a
                // 48 px bottom inset gives 48, and a 0 px left inset gives 16.
                view.setPadding(
                    max(minPadding, systemInsets.left),
                    if (hasToolbar) minPadding else systemInsets.top,
                    max(minPadding, systemInsets.right),
                    max(minPadding, systemInsets.bottom)
                )

                insets
            }
        }

        /**
         * Pads a view with the left, top and right system bar insets.
         *
         * @param targetView View that should use system-bar insets for padding.
         */
        private fun setPaddingInRespectToSystemBars(targetView: View?) {
            targetView ?: return
            ViewCompat.setOnApplyWindowInsetsListener(targetView) { view, insets ->
                val systemBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The bottom stays 0 so the bar does not grow by the navigation bar height.
                view.setPadding(
                    systemBarInset.left,
                    systemBarInset.top,
                    systemBarInset.right,
                    0,
                )

                insets
            }
        }
    }
}
