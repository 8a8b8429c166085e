package eu.valtavik.sapporo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.MapUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.WidgetAlarmActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Draws the saved panic buttons into the home screen widget. The edit button is shown after an
 * update and hidden again after SETTINGS_HIDE_DELAY.
 */
public class SapporoWidgetProvider extends AppWidgetProvider {

    /**
     * Delay in milliseconds: 30000 ms is 30 seconds.
     */
    private static final int SETTINGS_HIDE_DELAY = 30000;
    /**
     * Fixed request code, so each update replaces the extras of the same edit-button PendingIntent
     * rather than adding a new one.
     */
    private static final int REQUEST_CODE = 715517;

    /**
     * Layout built by the latest onUpdate, reused by the options change and the delayed hide. It
     * is null until onUpdate has run in this process.
     */
    private static RemoteViews _view;
    /**
     * _handler and _runnable belong to this instance. The static counter below is what stops
     * runners posted from an earlier instance.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Runnable _runnable;
    /**
     * Bumped on every schedule. A runner acts only while its captured id still equals this value.
     */
    private static int _runnableIdentifier;

    /**
     * Sends an update broadcast to all Sapporo app widgets
     * @param context current context
     */
    public static void update(Context context) {
        // The update broadcast carries every current widget id, so onUpdate receives all of them.
        Intent intent = new Intent(context, SapporoWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        addId(context, intent);
        context.sendBroadcast(intent);
    }

    /**
     * Adds all of the widget ids to an intent as extras
     * @param context     current context
     * @param updateIntent Intent to add extras to
     */
    public static void addId(Context context, Intent updateIntent) {
        // Ids already in the intent are kept first and the current ids are appended. For example,
        // existing [3] plus widgets [5, 7] gives [3, 5, 7]. Duplicates are not removed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SapporoWidgetProvider.class));
        int len = ids.length;
        if (updateIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            int[] updateIds = updateIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            int i = updateIds.length;
            // copyOf pads the new tail with zeros, and the arraycopy below overwrites that tail.
            int[] d = Arrays.copyOf(updateIds, i + len);
            System.arraycopy(ids, 0, d, i, ids.length);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, d);
        } else {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Timber.d("onUpdate");

        // Get the layout for the App Widget and attach an on-click listener to the edit button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_panic_buttons);
        views.setOnClickPendingIntent(R.id.edit_button, PendingIntent.getActivity(context,
                REQUEST_CODE,
                new Intent(context, PanicButtonEditActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        _view = views;

        // Adapts RemoteViews to the generic builder. Rows and items are both RemoteViews.
        PanicButtonBuilderSingle<RemoteViews> builder = new PanicButtonBuilderSingle<RemoteViews>() {
            @Override
            public void clearAllViews(RemoteViews holder) {
                holder.removeAllViews(R.id.panic_button_container);
            }

            @Override
            public int buttonCount() {
                return PreferencesHelper.getPanicButtonCount(context);
            }

            @Override
            public List<UserResponse.PanicButton> buttons() {
                return PreferencesHelper.getPanicButtons(context, true);
            }

            @Override
            public RemoteViews createRow() {
                RemoteViews holder = new RemoteViews(context.getPackageName(), R.layout.widget_panic_button_holder);
                // Rows go into the outer container of views, not into a passed holder.
                views.addView(R.id.panic_button_container, holder);
                return holder;
            }

            @Override
            public RemoteViews createAndAddItem(RemoteViews holder) {
                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_panic_button);
                holder.addView(R.id.widget_panic_button_holder, view);
                return view;
            }

            @Override
            public void setData(RemoteViews item, int pos, int bgColor, String name) {
                item.setInt(R.id.panic_button, "setBackgroundColor", bgColor);
                item.setTextViewText(R.id.panic_button, name);
                item.setTextColor(R.id.panic_button, ColorUtils.getContrastingColorForBackground(bgColor));
            }

            @Override
            public void setOnClick(RemoteViews item, int pos, UserResponse.PanicButton panicButton) {
                UserResponse.Template t = panicButton.getTemplate();
                // The timestamped action makes every intent distinct by filterEquals, so each
                // update creates a new PendingIntent with fresh extras.
                Intent clickIntent = new Intent(context, WidgetAlarmActivity.class)
                        .setAction("widget_send_alert_" + System.currentTimeMillis())
                        .putExtra("widget_button_template_id", t.getId())
                        .putExtra("widget_button_template_name", t.getName())
                        .putExtra("widget_button_template_description", t.getDescription())
                        .putExtra("widget_button_template_directions", t.getDirections())
                        .putExtra("widget_button_allow_modification_before_send", panicButton.isAllowModificationBeforeSend())
                        .putExtra("widget_oneclick_button_id", panicButton.getId());
                // The position is the request code, so each button in one layout gets its own
                // PendingIntent.
                item.setOnClickPendingIntent(R.id.panic_button, PendingIntent.getActivity(context,
                        pos,
                        clickIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }

            @Override
            public void reloadView() {
                Timber.d("Will updateAppWidget views");
                // Pushes to every widget of this provider, not only the ids passed to onUpdate.
                appWidgetManager.updateAppWidget(new ComponentName(context, SapporoWidgetProvider.class), views);
            }
        };

        // This already calls reloadView once. The visibility changes below are then pushed by the
        // second updateAppWidget.
        createVerticalView(builder, views);

        if (PreferencesHelper.isUserLoggedIn(context)) {
            views.setViewVisibility(R.id.loading_text, View.GONE);
            views.setViewVisibility(R.id.edit_button, View.VISIBLE);
            // Starts the 30 second countdown that hides the edit button again.
            delayedEditButtonHide(context, appWidgetManager);
        } else {
            views.setViewVisibility(R.id.loading_text, View.VISIBLE);
            views.setViewVisibility(R.id.edit_button, View.GONE);
            views.setTextViewText(R.id.loading_text, context.getString(R.string.widget_notLoggedIn));
        }

        appWidgetManager.updateAppWidget(new ComponentName(context, SapporoWidgetProvider.class), views);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Fetches the user on the IO thread and saves it before returning to the main thread. A
        // failure is only logged, and the widget keeps whatever is stored.
        RetrofitClient.getInstance(context).getApi().getUser()
            .subscribeOn(Schedulers.io())
            .map(userResponse -> {
                userResponse.save(context);
                return userResponse;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(userResponse -> Timber.d("Widget enabled, got user info"),
                    e -> Timber.w("Widget enabled, but failed to get user info"));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Scheduling first restarts the countdown, even when there is no layout to show yet.
        delayedEditButtonHide(context, appWidgetManager);
        // Nothing to redraw until onUpdate has built the layout.
        if (_view == null) return;
        // Show settings button until the delayed hide runs
        _view.setViewVisibility(R.id.edit_button, View.VISIBLE);
        appWidgetManager.updateAppWidget(new ComponentName(context, SapporoWidgetProvider.class), _view);
    }

    private void cancelCurrentHide() {
        if (_runnable != null)
            _handler.removeCallbacks(_runnable);
    }

    private void delayedEditButtonHide(Context context, AppWidgetManager appWidgetManager) {
        cancelCurrentHide(); // Cancel previous
        int id = ++_runnableIdentifier; // Only the latest scheduled runner may act

        // Hide Settings Button on delayed runner
        _runnable = () -> {
            if (_view == null || id != _runnableIdentifier) // Runner was canceled, don't do any work
                return;
            _view.setViewVisibility(R.id.edit_button, View.GONE);
            appWidgetManager.updateAppWidget(new ComponentName(context, SapporoWidgetProvider.class), _view);
        };
        // Post runner to hide SettingsButton
        _handler.postDelayed(_runnable, SETTINGS_HIDE_DELAY);
    }

    /**
     * T is the container or row type and U the item type. createView calls clearAllViews, then
     * createRow once per row, then createAndAddItem, setData and setOnClick for each button, and
     * finally reloadView.
     */
    public interface IPanicButtonBuilder<T, U> {
        void clearAllViews(T holder);
        int buttonCount();
        List<UserResponse.PanicButton> buttons();
        T createRow();
        U createAndAddItem(T holder);
        void setData(U item, int pos, int bgColor, String name);
        void setOnClick(U item, int pos, UserResponse.PanicButton panicButton);
        void reloadView();
    }

    public static abstract class PanicButtonBuilder<T, U> implements IPanicButtonBuilder<T, U> { }

    /**
     * For builders whose rows and items share one type, as RemoteViews does.
     */
    public static abstract class PanicButtonBuilderSingle<T> implements IPanicButtonBuilder<T, T> {}

    /**
     * Create a series of views for sending alarms based on the builder given. Produces a square layout.
     * @param builder builder to create the views based on
     * @param container construct to contain views
     * @param <T> type, base of builder
     * @param <U> type, items of builder
     */
    public static <T, U> void createVerticalView(IPanicButtonBuilder<T, U> builder, T container) {
        int rowCount = getRowCount(builder);
        createView(builder, container, rowCount);
    }

    /**
     * Creates a series of views for sending alarms based on the builder given. Produces a horizontal layout.
     * @param builder builder to create the views based on
     * @param container construct to contain views
     * @param <T> type, base of builder
     * @param <U> type, items of builder
     */
    public static <T, U> void createHorizontalView(IPanicButtonBuilder<T, U> builder, T container) {
        // A single row holds every button.
        createView(builder, container, 1);
    }

    /**
     * Creates a series of views for sending alarms based on the builder given, spread over the given amount of rows.
     * @param builder builder to create the views based on
     * @param container construct to contain views
     * @param rowCount amount of rows to create
     * @param <T> type, base of builder
     * @param <U> type, items of builder
     */
    private static <T, U> void createView(IPanicButtonBuilder<T, U> builder, T container, int rowCount) {
        builder.clearAllViews(container);

        List<T> rows = new ArrayList<>();
        for (int i = 0; i < rowCount; i++)
            rows.add(i, builder.createRow());

        // Button i goes to row i % rowCount, so buttons are dealt out in turn. For example, 5
        // buttons over 3 rows gives rows [0, 3], [1, 4] and [2]. rowCount is 0 only when length is
        // 0, so the modulo never divides by zero.
        for (int i = 0, length = getButtonCount(builder); i < length; i++) {
            U button = builder.createAndAddItem(rows.get(i % rowCount));

            // buttons() is called again for every index, so it must return a list at least length
            // long on each call.
            UserResponse.PanicButton panicButton = builder.buttons().get(i);
            String backgroundColor = MapUtils.extractAreaColor(panicButton.getColor());
            // An empty colour falls back to gray. Color.parseColor throws IllegalArgumentException
            // on a string it cannot parse.
            builder.setData(button, i, !TextUtils.isEmpty(backgroundColor) ? Color.parseColor(backgroundColor) : Color.GRAY, panicButton.getName()); // Set name and color
            builder.setOnClick(button, i, panicButton);
        }
        builder.reloadView();
    }

    /**
     * Calculate an effective button count
     * @param builder builder to calculate effective button count based on
     * @param <T> type, base of builder
     * @param <U> type, items of builder
     * @return effective button count based on PanicButtonCount property
     */
    private static <T, U> int getButtonCount(IPanicButtonBuilder<T, U> builder) {
        // Shows no more than the configured count. For example, 6 saved buttons with a count of 4
        // gives 4.
        return Math.min(builder.buttons().size(), builder.buttonCount());
    }

    /**
     * Calculate the amount of rows to show for the square layout
     * @param builder builder to calculate row count based on
     * @param <T> type, base of builder
     * @param <U> type, items of builder
     * @return amount of rows to show
     */
    private static <T, U> int getRowCount(IPanicButtonBuilder<T, U> builder) {
        int buttonCount = getButtonCount(builder);

        // Below 4, every button gets its own row: 3 buttons give 3 rows, and 0 gives 0.
        if (buttonCount < 4)
            return buttonCount;

        // The row count is the square root rounded up: 4 gives 2, 5 gives 3 (about 2.24), 9 gives
        // 3 and 10 gives 4.
        double root = Math.sqrt(buttonCount);
        if (root % 1 == 0) // Is int
            return (int) root;
        return (int) Math.ceil(root); // Round to next number
    }
}
