/*
 * Shows a full-screen overlay with the user's one-click alarm buttons and, if enabled, a lone-work
 * (dead man's) timer widget. Preferences decide which parts appear. The constructor builds and
 * shows the dialog straight away, and while lone work is on it registers a receiver that forwards
 * broadcasts to a DeadMansButtonHandler. The handler's overrides write into the inflated widget
 * view. The receiver is unregistered when the dialog is dismissed. Tapping a one-click button
 * launches WidgetAlarmActivity with the button's template and closes the overlay.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.IntentUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.activity.WidgetAlarmActivity;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.widget.DeadMansButtonHandler;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class InAppPanicButtonsDialog {
    /**
     *  Show a dialog with in-app one click buttons and lone work
     * */
    private final float CLOSE_BUTTON_SIZE = 48;
    /**
     * Sizes are in dp; createViews multiplies them by the screen density to get pixels.
     */
    private final float LONEWORK_SIZE = 200;
    private final float MARGIN = 10;

    /**
     * Left null, along with every other field here, when the constructor gets a null context.
     */
    private Context context;
    /**
     * The inflated lone-work widget; it is set only when lone work is enabled and is read by every
     * handler override below.
     */
    private View view;
    private boolean useOneClicks;
    private boolean useLoneWork;

    /**
     * Stays empty when one-click buttons are disabled, which also switches the lone-work area to
     * wrap its content.
     */
    private List<UserResponse.PanicButton> panicButtons;
    private AlertDialog dialog;
    private DeadMansButtonHandler deadMansButtonHandler;

    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Timer broadcasts are passed to the handler, which updates the widget through the
            // overrides in initDeadMansButtonHandler.
            deadMansButtonHandler.handleIntent(intent);
        }
    };

    public InAppPanicButtonsDialog(Context context) {
        if (context != null) {
            PreferencesHelper preferencesHelper = new PreferencesHelper();
            this.context = context;
            this.useOneClicks = preferencesHelper.isInAppOneClickButtonsEnabled(context);
            this.useLoneWork = preferencesHelper.isInAppLoneworkEnabled(context);

            panicButtons = new ArrayList<>();
            if (useOneClicks) {
                panicButtons.addAll(PreferencesHelper.getPanicButtons(context, true));
            }

            // The dialog must exist before createViews, which sets its content, shows it, and
            // wires the close and alarm buttons to cancel it.
            dialog = new ThemeColorDialogBuilder(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                    .setOnDismissListener(dialogInterface -> {
                        if (receiverRegistered) {
                            context.unregisterReceiver(broadcastReceiver);
                            receiverRegistered = false;
                        }
                    })
                    .create();
            // The handler has to exist before createViews, because createViews calls updateView on
            // it once the widget is inflated.
            initDeadMansButtonHandler();
            createViews();

            // Registration happens last, after the widget view exists, so incoming broadcasts
            // always have a view to update.
            if (useLoneWork && !receiverRegistered) {
                receiverRegistered = true;
                IntentUtils.registerExportedReceiver(context, broadcastReceiver, DeadMansButtonHandler.intentFilter());
            }
        }

    }

    private void createViews() {
        // Converts dp to pixels by truncation. For example, at density 2.0 the close button
        // becomes 96 px, the lone-work area 400 px and the margin 20 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        final int closeButtonPx = (int) (CLOSE_BUTTON_SIZE * scale);
        // With no one-click buttons the lone-work widget takes only the height it needs; otherwise
        // it gets a fixed 200 dp.
        final int loneworkPx = panicButtons.size() == 0? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (LONEWORK_SIZE * scale);
        final int marginPx = (int) (MARGIN * scale);

        int semitransparentBackgroundColor = ContextCompat.getColor(context, R.color.semitransparent_background);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setBackgroundColor(semitransparentBackgroundColor);
        relativeLayout.setPadding(marginPx, marginPx, marginPx, marginPx);

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.ic_close_white);
        closeButton.setId(View.generateViewId());
        closeButton.setOnClickListener(v -> dialog.cancel());
        closeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.circle));

        View oneClickButtons = createOneClickButtons(context);

        // The close button is anchored at the bottom centre; everything else is stacked above it.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(closeButtonPx, closeButtonPx);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams oneClickButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        oneClickButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        oneClickButtonParams.setMargins(marginPx, marginPx, marginPx, marginPx);

        RelativeLayout relativeLayoutDeadMan = null;
        RelativeLayout.LayoutParams params3deadman = null;
        // With lone work on, the order from the bottom is close button, lone-work area, then the
        // one-click list, which fills down from the top. Without it, the list sits directly above
        // the close button.
        if (useLoneWork) {
            relativeLayoutDeadMan = new RelativeLayout(context);
            relativeLayoutDeadMan.setId(View.generateViewId());
            relativeLayoutDeadMan.setPadding(marginPx, marginPx, marginPx, marginPx);
            int layoutId = ThemeUtils.getDeadMansWidgetLayoutResource();
            // Inflating into relativeLayoutDeadMan attaches the widget to it. The returned root is
            // kept in view for the handler's findViewById calls.
            view = LayoutInflater
                    .from(context)
                    .inflate(layoutId, relativeLayoutDeadMan);
            params3deadman = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, loneworkPx);
            params3deadman.addRule(RelativeLayout.ABOVE, closeButton.getId());
            oneClickButtonParams.addRule(RelativeLayout.ABOVE, relativeLayoutDeadMan.getId());
            // Fills the freshly inflated widget with the handler's current state.
            deadMansButtonHandler.updateView();
        } else {
            oneClickButtonParams.addRule(RelativeLayout.ABOVE, closeButton.getId());
        }

        relativeLayout.addView(closeButton, params2);
        relativeLayout.addView(oneClickButtons, oneClickButtonParams);
        if (relativeLayoutDeadMan != null) {
            relativeLayout.addView(relativeLayoutDeadMan, params3deadman);
        }

        dialog.setView(relativeLayout);
        // Shown before the insets are applied, so the padding is set on a view that is already
        // attached.
        dialog.show();

        // Keep the content clear of the status and navigation bars and display cutouts.
        InsetsUtils.Companion.setContentAreaPaddingRespectingSystemBarsAndCutouts(relativeLayout, marginPx, false);
    }

    private View createOneClickButtons(final Context context) {
        final int linearLayoutId = View.generateViewId();
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(linearLayoutId);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));

        final LayoutInflater inflater = LayoutInflater.from(context);
        // The stored button count is passed separately from the list, so it can differ from
        // panicButtons.size().
        final int buttonCount = PreferencesHelper.getPanicButtonCount(context);
        // Adapter that lets the shared widget layout code in SapporoWidgetProvider build its rows
        // and buttons inside this LinearLayout.
        SapporoWidgetProvider.PanicButtonBuilder<LinearLayout, Button> builder = new SapporoWidgetProvider.PanicButtonBuilder<LinearLayout, Button>() {
            @Override
            public void clearAllViews(LinearLayout parentHolder) {
                parentHolder.removeAllViews();
            }

            @Override
            public int buttonCount() {
                return buttonCount;
            }

            @Override
            public List<UserResponse.PanicButton> buttons() {
                return panicButtons;
            }

            @Override
            public LinearLayout createRow() {
                // Inflating with a parent appends the new row as the parent's last child, which is
                // why the last child is returned.
                inflater.inflate(R.layout.widget_panic_button_holder, linearLayout);
                int count = linearLayout.getChildCount();
                return (LinearLayout) linearLayout.getChildAt(count - 1); // get the newly created row
            }

            @Override
            public Button createAndAddItem(LinearLayout row) {
                inflater.inflate(R.layout.widget_panic_button, row);
                return (Button) row.getChildAt(row.getChildCount() - 1); // get the newly created button
            }

            @Override
            public void setData(Button button, int id, int color, String text) {
                final PaintDrawable paint = new PaintDrawable(color);
                radius:
                {
                    final float roundedCornerRadius = 16;
                    paint.setCornerRadius(roundedCornerRadius);
                }
                button.setBackground(paint);
                button.setText(text);
                // Picks a text colour that contrasts with the button's background colour.
                button.setTextColor(ColorUtils.getContrastingColorForBackground(color));
            }

            @Override
            public void setOnClick(Button button, int position, UserResponse.PanicButton panicButton) {
                button.setOnClickListener(v -> {
                    UserResponse.Template template = panicButton.getTemplate();
                    // The action includes the current time in milliseconds, so it differs on every
                    // click. The extras pass the template and button details the alarm screen
                    // needs.
                    context.startActivity(new Intent(context, WidgetAlarmActivity.class)
                            .setAction("widget_send_alert_" + System.currentTimeMillis())
                            .putExtra("widget_button_template_id", template.getId())
                            .putExtra("widget_button_template_name", template.getName())
                            .putExtra("widget_button_template_description", template.getDescription())
                            .putExtra("widget_button_template_directions", template.getDirections())
                            .putExtra("widget_button_allow_modification_before_send", panicButton.isAllowModificationBeforeSend())
                            .putExtra("widget_oneclick_button_id", panicButton.getId()));
                    // The overlay closes once the alarm screen is launched.
                    dialog.cancel();
                });
            }

            @Override
            public void reloadView() {
                // Asks for a new layout pass so rows added by the builder are measured and drawn.
                linearLayout.requestLayout(); // Redraw view
            }
        };

        SapporoWidgetProvider.createVerticalView(builder, linearLayout);
        return linearLayout;
    }


    private void initDeadMansButtonHandler() {
        // Maps the handler's UI updates onto the inflated lone-work widget. Every override looks
        // views up in view, so they rely on the widget having been inflated.
        deadMansButtonHandler = new DeadMansButtonHandler(context) {
            @Override
            protected void setTextView(String text, Integer timerVisibility) {
                Button button = InAppPanicButtonsDialog.this.view.findViewById(R.id.deadMansWidgetButton);
                TextView timeExpired = InAppPanicButtonsDialog.this.view.findViewById(R.id.timeExpired);
                button.setText(text);
                // A null visibility leaves the expired-time label's visibility as it is and
                // changes only the button text.
                if (timerVisibility != null) {
                    timeExpired.setVisibility(timerVisibility);
                }
            }

            @Override
            protected void setTimeExpired(String text) {
                TextView timeExpired = InAppPanicButtonsDialog.this.view.findViewById(R.id.timeExpired);
                timeExpired.setText(text);
            }

            @Override
            protected void setLocationIndicatorVisibility(int locationIndicatorVisibility) {
                View indicator = InAppPanicButtonsDialog.this.view.findViewById(R.id.locationIndicator);
                indicator.setVisibility(locationIndicatorVisibility);
            }

            @Override
            protected void setOnClick(boolean filled) {
                // Unless the widget is filled, the listener is cleared, so the button does nothing
                // on tap.
                View.OnClickListener onClickListener = null;
                if (filled) {
                    onClickListener = v -> {
                        InAppPanicButtonsDialog.this.context.sendBroadcast(new Intent("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_BUTTON_CLICKED"));
                    };
                }
                View button = InAppPanicButtonsDialog.this.view.findViewById(R.id.deadMansWidgetButton);
                button.setOnClickListener(onClickListener);
            }
        };
    }
}
