/*
 * Renders the start/stop widget by running each received broadcast through a DeadMansButtonHandler
 * whose hooks write into a newly created RemoteViews, then pushing that RemoteViews to every
 * placed instance of this provider. onReceive does not call super, so AppWidgetProvider's own
 * dispatch to onUpdate and similar callbacks never runs; all actions, including system widget
 * updates, go through handleIntent.
 */
package eu.valtavik.sapporo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

/**
 * Implementation of App Widget functionality.
 */
public class DeadMansWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Explicit broadcast to this provider, so it reaches onReceive and the handler rebuilds the
	 * view from preferences.
	 */
	public static void update(final Context context){
		context.sendBroadcast(new Intent(context, DeadMansWidgetProvider.class)
				.setAction(DeadMansButtonHandler.ACTION_UPDATE_WIDGET));
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
        // The layout resource comes from ThemeUtils and a new RemoteViews is made on each
        // broadcast, so only what the handler sets during this call is applied.
        int dmwLayout = ThemeUtils.getDeadMansWidgetLayoutResource();
        RemoteViews views = new RemoteViews(context.getPackageName(), dmwLayout);
		new DeadMansButtonHandler(context) {

			@Override
			protected void setTextView(String text, @Nullable Integer timerVisibility) {
				views.setTextViewText(R.id.deadMansWidgetButton, text);
				// Null keeps whatever visibility the timer view already has.
				if (timerVisibility != null) {
					views.setViewVisibility(R.id.timeExpired, timerVisibility);
				}
			}

			@Override
			protected void setTimeExpired(String timeExpired){
				views.setTextViewText(R.id.timeExpired, timeExpired);
			}
            
            @Override
            protected void setLocationIndicatorVisibility(int visibility) {
                views.setViewVisibility(R.id.locationIndicator, visibility);
            }

			@Override
			protected void setOnClick(boolean validClient) {
				if(validClient){
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
					// updates; a tap sends BUTTON_CLICKED back into this provider's onReceive.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, DeadMansWidgetProvider.class)
							.setAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_BUTTON_CLICKED"),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.deadMansWidgetButton, pendingIntent);
				} else {
					views.setOnClickPendingIntent(R.id.deadMansWidgetButton, null);
				}
			}
		}.handleIntent(intent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName deadMansWidget = new ComponentName(context, DeadMansWidgetProvider.class);

		// Updating by ComponentName replaces the views of all placed instances of this widget at
		// once.
		appWidgetManager.updateAppWidget(deadMansWidget, views);
	}

}
