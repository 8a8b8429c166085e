/*
 * Turns broadcast intents into display changes for a start/stop widget button and its timer text,
 * leaving the drawing to subclasses through four abstract hooks. handleIntent is the entry point:
 * a click asks DeadMansWidgetService to start or stop, and later success, failure, timer and
 * missing-prerequisite broadcasts set the label, the timer text and the timer's visibility. A
 * static flag shared by every instance blocks more clicks from the moment a start or stop is
 * requested until one of the response actions clears it. updateView and the update action rebuild
 * the whole view from stored preferences.
 */
package eu.valtavik.sapporo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.service.DeadMansWidgetService;

import java.util.Locale;

import timber.log.Timber;

public abstract class DeadMansButtonHandler {
	
	/**
	 * Internal action sent by updateView and DeadMansWidgetProvider.update, which handleIntent
	 * maps to initializeView; intentFilter does not include it.
	 */
	public static final String ACTION_UPDATE_WIDGET = "update_widget";
	
	/**
	 * Static because DeadMansWidgetProvider builds a new handler for every broadcast, so an
	 * instance field would be lost between the click and its response; volatile makes each write
	 * visible to other threads.
	 */
	private static volatile boolean isWaitingResponse = false;
	
    private Context context;

	/**
	 * Gathers the custom actions for a receiver registration. START_SERVICE, STOP_SERVICE and
	 * TIMER_HITS are included although handleIntent has no branch for them, so they arrive and
	 * change nothing. The AppWidgetManager actions are not added.
	 */
	public static IntentFilter intentFilter(){
		IntentFilter filter = new IntentFilter();

		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE");
		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_BUTTON_CLICKED");

		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SERVICE");
		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SERVICE");

		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_FAILURE");
		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_FAILURE");

		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SUCCESS_RESPONSE");
		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SUCCESS_RESPONSE");

		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_ENDED");
        
        filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_HITS");
        
        filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_TIME");
		filter.addAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_LOCATION_PRIVILEGES");
		
		return filter;
	}

	public DeadMansButtonHandler(Context context) {
		this.context = context;
	}

	public void updateView() {
		// Goes through handleIntent so a manual refresh takes the same path as the update
		// broadcast.
		handleIntent(new Intent(ACTION_UPDATE_WIDGET));
	}
	
	public void handleIntent(Intent intent) {
        // Later branches call action.equals, which would throw on a null action.
        if (intent == null || intent.getAction() == null) {
            Timber.d("handleIntent: intent was null, returning");
            return;
        }
		final String action = intent.getAction();
		Timber.d("OnReceive action: %s", action);
		if ("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_BUTTON_CLICKED".equals(action)) {
			// A second tap while a request is outstanding is dropped, so at most one start or stop
			// is in flight. Only the failure, success, missing-time and missing-location responses
			// clear the flag; timer updates and TIMER_ENDED do not.
			if (isWaitingResponse) {
				return;
			}
			isWaitingResponse = true;
			Intent serviceIntent;
			// The stored on/off state picks the request: off sends the start action, on sends the
			// stop action.
			if (!PreferencesHelper.isDeadMansWidgetOn(context)) {
				serviceIntent = new Intent(context, DeadMansWidgetService.class)
						.setAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SERVICE");
			} else {
				serviceIntent = new Intent(context, DeadMansWidgetService.class)
						.setAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SERVICE");
			}
			context.startService(serviceIntent);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
			// nothing to do when a widget gets enabled
		} else if (action.equals(ACTION_UPDATE_WIDGET)) {
			initializeView();
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// A system widget update is answered by rebroadcasting the internal update action and
			// calling WidgetUtils.updateLoneworkWidgets; the view is not rebuilt directly here.
			context.sendBroadcast(new Intent(ACTION_UPDATE_WIDGET));
            WidgetUtils.updateLoneworkWidgets(context);
		} else {
			// Read once before dispatch because both TIMER_UPDATE and START_SUCCESS_RESPONSE use
			// it; it is null when the extra is absent.
			String timeString = intent.getStringExtra("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE.TIME_STRING");
			if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE")) {
				// A missing or empty time string shows "?" rather than a blank timer.
				updateTime(TextUtils.isEmpty(timeString) ? "?" : timeString);
                
                int hits = intent.getIntExtra("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_HITS", 0);
                // Example: 3 hits formats the widget_dmw_stop_with_hits template with 3 using the
                // English locale; 0 or an absent extra shows the plain stop label. The 0 passed as
                // visibility equals View.VISIBLE, so each tick also keeps the timer shown.
                if (hits > 0) {
                    setTextView(String.format(Locale.ENGLISH,
                        context.getResources().getString(R.string.widget_dmw_stop_with_hits),
                        hits), 0);
                } else {
                    setTextView(context.getResources().getString(R.string.widget_dmw_stop), 0);
                }
                
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_FAILURE")) {
				// Null asks the hook to leave the timer's visibility unchanged, unlike every other
				// branch.
				setTextView(context.getResources().getString(R.string.widget_dmw_stop), null);
				isWaitingResponse = false;
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_FAILURE")) {
				setTextView(context.getResources().getString(R.string.widget_dmw_start), View.GONE);
				isWaitingResponse = false;
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SUCCESS_RESPONSE")) {
				setTextView(context.getResources().getString(R.string.widget_dmw_stop), 0);
				// Unlike TIMER_UPDATE, the raw extra is passed on, so a missing extra reaches
				// setTimeExpired as null.
				updateTime(timeString);
				isWaitingResponse = false;
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SUCCESS_RESPONSE")) {
				setTextView(context.getResources().getString(R.string.widget_dmw_start), View.GONE);
				isWaitingResponse = false;
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_ENDED")) {
				// The timer is hidden, but the waiting flag is left as it is.
				setTextView(context.getResources().getString(R.string.widget_dmw_restart), View.GONE);
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_TIME")) {
				setTextView(context.getResources().getString(R.string.widget_dmw_missing_time), View.GONE);
				isWaitingResponse = false;
			} else if (action.equals("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_LOCATION_PRIVILEGES")) {
				setTextView(context.getResources().getString(R.string.widget_dmw_missing_location_privileges), View.GONE);
				isWaitingResponse = false;
			}
		}
	}

	private void updateTime(String timeLeft) {
		setTimeExpired(timeLeft);
	}

	private void initializeView() {
		// Three states: disabled removes the click target and shows the not-enabled title; enabled
		// and on shows the stop label with the last time string from DeadMansWidgetService;
		// enabled and off shows the start label with the timer hidden.
		if (PreferencesHelper.isDeadMansWidgetEnabled(context)) {
			Timber.i("Deadmans widget is enabled on main company");
			setOnClick(true);
			if (PreferencesHelper.isDeadMansWidgetOn(context)) {
				setTextView(context.getResources().getString(R.string.widget_dmw_stop), View.VISIBLE);
				setTimeExpired(DeadMansWidgetService.getLastTimeLeftString());
			} else {
				setTextView(context.getResources().getString(R.string.widget_dmw_start), View.GONE);
			}
		} else {
			Timber.i("Deadmans widget is disabled on main company");
			setOnClick(false);
			setTextView(context.getResources().getString(R.string.widget_dmw_not_enabled_title), View.GONE);
		}
        
        // Runs in every state, so the location indicator follows loneWorkShouldUseLocations even
        // when the widget is disabled.
        if (new PreferencesHelper().loneWorkShouldUseLocations(context)) {
            setLocationIndicatorVisibility(View.VISIBLE);
        } else {
            setLocationIndicatorVisibility(View.GONE);
        }
	}

	/**
	 * timeExpiredVisibility is a View visibility constant, or null to leave the timer's visibility
	 * unchanged.
	 */
	protected abstract void setTextView(String text, @Nullable Integer timeExpiredVisibility);

	protected abstract void setTimeExpired(String timeExpired);
    
    protected abstract void setLocationIndicatorVisibility(int locationIndicator);

	/**
	 * validClient is true only when the widget is enabled; the provider then wires the click
	 * broadcast, while false clears it.
	 */
	protected abstract void setOnClick(boolean validClient);
}
