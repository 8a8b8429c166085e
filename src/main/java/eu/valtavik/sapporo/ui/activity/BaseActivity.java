/*
 * Base for the app's activities, generic over the view-binding type each subclass inflates.
 * onCreate first calls the onPreCreate hook, then inflates the binding and makes it the content
 * view. If a toolbar exists and the subclass supplies settings, it installs the toolbar as the
 * support action bar and applies only the settings that are not null. Theme colors are then
 * applied to the status bar, the toolbar and every Button in the binding's view tree. Gaining
 * window focus stops RingService, and Up navigation rebuilds the parent task stack. Several no-op
 * hooks exist for subclasses to override.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.viewbinding.ViewBinding;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.service.RingService;

import timber.log.Timber;

abstract public class BaseActivity<T extends ViewBinding> extends RxAppCompatActivity {

    /**
     * Assigned in onCreate from getBinding and null before then, which setCustomColors checks.
     */
    protected T viewBinding;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.i("onCreate: %s", this.getClass().getSimpleName());

        // Runs before the binding is inflated, so subclasses can prepare any state the layout
        // depends on.
        onPreCreate();

        viewBinding = getBinding();
        // The content view must be set before getToolbar, because it looks up the toolbar in this
        // layout.
        setContentView(viewBinding.getRoot());
        Toolbar toolbar = getToolbar();

        if (toolbar != null) {
            BaseActivity.SupportActionBarSettings settings = getSupportActionBarSettings();

            // With null settings, which is the default, the toolbar is not installed as the
            // support action bar but is still colored below.
            if (settings != null) {
                setSupportActionBar(toolbar);

                // Each setting is nullable, and null leaves the existing value untouched. For
                // example, (null, true, true) keeps the layout's title and enables both home
                // flags.
                if (settings.title != null)
                    toolbar.setTitle(settings.title);

                if (getSupportActionBar() != null) {
                    if (settings.setDisplayHomeAsUpEnabled != null)
                        getSupportActionBar().setDisplayHomeAsUpEnabled(
                                settings.setDisplayHomeAsUpEnabled
                        );

                    if (settings.setHomeButtonEnabled != null)
                        getSupportActionBar().setHomeButtonEnabled(settings.setHomeButtonEnabled);
                }
            }
        }

        // Runs after the action-bar setup, so a navigation icon added by the home-as-up flag is
        // tinted too.
        setCustomColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus triggers the hook; losing focus does nothing.
        if (hasFocus) {
            Timber.d("Window focus changed to this activity");
            afterWindowFocusChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When navigateUp returns false, the press is reported as unhandled.
                return navigateUp();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPreCreate() {

    }

    /**
     * Re-runs the coloring, for example after a theme change, and invalidates the content view so
     * it redraws.
     */
    public void refreshUIColors() {
        setCustomColors();

        getWindow().getDecorView()
                .findViewById(android.R.id.content)
                .invalidate();
    }

    /**
     * The action-mode bar is found only if an action mode has created it; otherwise nothing
     * changes.
     */
    public void setSupportActionBarColor() {
        ActionBarContextView actionBarContextView = getWindow()
                .getDecorView().findViewById(R.id.action_mode_bar);

        if (actionBarContextView != null) {
            actionBarContextView.setBackgroundColor(
                    ThemeUtils.getThemeBackgroundColor(this)
            );
        }
    }
    protected void afterWindowFocusChanged() {
        // Any subclass gaining focus stops the ringing service; an override that skips super loses
        // this.
        RingService.kill(this);
    }

    protected Toolbar getToolbar() {
        // Returns null when the layout has no view with this id, and every caller here checks for
        // that.
        return (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the left-to-right animation to the finish triggered by super.onBackPressed.
        overridePendingTransition(
                R.anim.activity_ltr_transition,
                R.anim.activity_ltr_fade
        );
    }

    abstract protected T getBinding();

    /**
     * The default null means the toolbar is not installed as the action bar (see onCreate).
     */
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return null;
    }

    /**
     * Default no-op hooks that can be called on any BaseActivity; subclasses override them as
     * needed.
     */
    public boolean isChatSelected() {
        return false;
    }

    public void switchToChatTab() {
    }

    public void setUnreadChatMessagesCount(final int unreadMessageCount) {
    }

    public void refreshTitle() {
        Toolbar toolbar = getToolbar();

        if (toolbar != null)
            toolbar.setTitle(SecappApplication.appName());
    }

    protected boolean navigateUp() {
        Intent upIntent = getParentActivityIntent();

        // No parent activity is defined for this activity, so Up stays unhandled.
        if (upIntent == null) {
            return false;
        }

        // If the parent belongs to another task, or nothing lies beneath this activity in its
        // task, it finishes and starts a fresh stack of the parent and its ancestors. In every
        // other case it returns false.
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            finish();
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
            return true;
        }
        return false;
    }

    /**
     * The status bar and toolbar take the theme background color, while the title and navigation
     * icon take the foreground color. The subtitle gets the blend of the two from
     * ColorUtils.getBlendedColor.
     */
    private void setCustomColors() {
        int bgColor = ThemeUtils.getThemeBackgroundColor(this);
        int textColor = ThemeUtils.getThemeForegroundColor(this);
        getWindow().setStatusBarColor(bgColor);

        Toolbar toolbar = getToolbar();

        if (toolbar != null) {
            Drawable drawable = toolbar.getNavigationIcon();

            if (drawable != null)
                drawable.setTint(textColor);

            toolbar.setBackgroundColor(bgColor);
            toolbar.setTitleTextColor(textColor);
            toolbar.setSubtitleTextColor(ColorUtils.getBlendedColor(textColor, bgColor));
        }

        bgColor = ThemeUtils.getThemeBackgroundColor(this);

        // Buttons are skipped when no binding exists yet.
        if (viewBinding != null)
            recursiveSetCustomColorsToButtons(
                    bgColor,
                    textColor,
                    viewBinding.getRoot()
            );
    }

    /**
     * Depth-first walk over the view tree. ViewGroups are descended into, and only Buttons found
     * inside get the background tint and text color.
     */
    private void recursiveSetCustomColorsToButtons(
            final int bgColor,
            final int textColor,
            final View v
    ) {
        if (v instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) v;

            for (int i = 0; i < container.getChildCount(); i++)
                recursiveSetCustomColorsToButtons(bgColor, textColor, container.getChildAt(i));
        } else if (v instanceof Button) {
            Button button = (Button) v;
            button.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            button.setTextColor(textColor);
        }
    }

    public void setSubtitle(final String subtitle) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setSubtitle(subtitle);
    }

    /**
     * Immutable set of optional action-bar settings, where a null field means "leave as is".
     */
    public static class SupportActionBarSettings {
        public final String title;

        public final Boolean setDisplayHomeAsUpEnabled;

        public final Boolean setHomeButtonEnabled;

        public SupportActionBarSettings(
                final String title,
                final Boolean setDisplayHomeAsUpEnabled,
                final Boolean setHomeButtonEnabled
        ) {
            this.title = title;
            this.setDisplayHomeAsUpEnabled = setDisplayHomeAsUpEnabled;
            this.setHomeButtonEnabled = setHomeButtonEnabled;
        }
    }
}
