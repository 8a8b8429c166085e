/*
 * Edit screen for a button device with green, amber and red keys, shown as a device image together
 * with title and content fields for the green and red keys. Tapping a green or red field, or the
 * matching region of the image, opens the template picker for that key, while a tap on the amber
 * region only shows a help toast. setTemplates fills each field with the name of its assigned
 * template and highlights fields whose template was removed remotely. A warning bar offers the
 * draw-over-other-apps permission for as long as that permission is still needed.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.databinding.ActivityBluetoothButtonsEditBinding;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;

import java.util.Map;

import timber.log.Timber;

public class BluetoothButtonsEditActivityAINA extends BluetoothButtonsEditActivity<ActivityBluetoothButtonsEditBinding> {

    /**
     * Only ACTION_UP is handled, but returning true for every event, including the down event,
     * keeps the rest of the gesture coming to this listener. x holds the vertical touch coordinate
     * and y the horizontal one.
     */
    private final View.OnTouchListener imageOnTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Timber.d("View width: %d", v.getWidth());
            Timber.d("View height: %d", v.getHeight());
            Timber.d("Point x: %f", event.getX());
            Timber.d("Point y: %f", event.getY());
            float x = event.getY();
            float y = event.getX();

            float height = v.getHeight();
            float width = ((float) v.getWidth());

            // Key bounds are fractions of a 596 by 896 reference image, scaled to the view.
            // Example: a 298 by 448 view gives a key area from 45 to 255 across and from 120 to
            // 400 down, split at 280 down and at 149 across; a touch at 200 across and 350 down
            // lies below the split and right of centre, so it selects red.
            float buttonTopY = 240 * height / 896;
            float buttonBottomY = 800 * height / 896;
            float buttonBreakpointY = 560 * height / 896;
            float buttonStartingLeftX = 90 * width / 596;
            float buttonStartingRightX = 510 * width / 596;
            float buttonBreakpointX = width / 2;

            // Touches outside the key area are consumed with no action and no performClick.
            if (y < buttonStartingLeftX || y > buttonStartingRightX) {
                Timber.d("Point X oob: %f", y);
                return true;
            }

            if (x < buttonTopY || x > buttonBottomY) {
                Timber.d("Point Y oob: %f", x);
                return true;
            }

            // The upper part is green; the lower part is amber on the left and red on the right.
            if (x < buttonBreakpointY) {
                Timber.d("Green button hit !");
                selectTemplate(BluetoothButtonAINA.ButtonMask.GREEN.value, BluetoothButtonAINA.ButtonMask.GREEN.localizedName(this));
            } else if (y < buttonBreakpointX) {
                Timber.d("Amber button hit !");
                Toast.makeText(this, getString(R.string.test_button_click_help, BluetoothButtonAINA.ButtonMask.AMBER.localizedName(this)), Toast.LENGTH_LONG).show();
            } else {
                Timber.d("Red button hit !");
                selectTemplate(BluetoothButtonAINA.ButtonMask.RED.value, BluetoothButtonAINA.ButtonMask.RED.localizedName(this));
            }

            // Reports the hit as a click, which the view's accessibility handling relies on when a
            // touch listener consumes the events.
            v.performClick();
        }
        return true;
    };

    @Override
    protected ActivityBluetoothButtonsEditBinding getBinding() {
        return ActivityBluetoothButtonsEditBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        viewBinding.disconnect.setTextColor(ThemeUtils.getThemeBackgroundColor(this));
        viewBinding.disconnect.setOnClickListener((view) -> showDisconnectDialog());
        viewBinding.disconnect.setPaintFlags(viewBinding.disconnect.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        View.OnClickListener selectGreenButtonTemplate = (view) -> selectTemplate(BluetoothButtonAINA.ButtonMask.GREEN.value, BluetoothButtonAINA.ButtonMask.GREEN.localizedName(this));
        View.OnClickListener selectAmberButtonTemplate = (view) -> selectTemplate(BluetoothButtonAINA.ButtonMask.AMBER.value, BluetoothButtonAINA.ButtonMask.AMBER.localizedName(this));
        View.OnClickListener selectRedButtonTemplate = (view) -> selectTemplate(BluetoothButtonAINA.ButtonMask.RED.value, BluetoothButtonAINA.ButtonMask.RED.localizedName(this));

        // Both the title and the content field of a key open that key's picker.
        viewBinding.buttonGreenTitle.setOnClickListener(selectGreenButtonTemplate);
        viewBinding.buttonGreenContent.setOnClickListener(selectGreenButtonTemplate);

        viewBinding.buttonRedTitle.setOnClickListener(selectRedButtonTemplate);
        viewBinding.buttonRedContent.setOnClickListener(selectRedButtonTemplate);

        viewBinding.deviceView.setOnTouchListener(imageOnTouchListener);

        setPermissions();

        // Lets the toolbar grow by the system bar inset instead of being covered by it.
        InsetsUtils.Companion.setStandaloneToolbarInsetsWithHeightExpansion(findViewById(R.id.toolbar));
    }

    private void resetTemplateSelectionHighlighting() {
        viewBinding.buttonGreenTitle.setTypeface(Typeface.DEFAULT);
        viewBinding.buttonRedTitle.setTypeface(Typeface.DEFAULT);

        viewBinding.buttonGreenContent.setBackgroundColor(Color.TRANSPARENT);
        viewBinding.buttonRedContent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void setTemplates() {
        // Both fields show "-" unless the button reports exactly three ids; the green and red ids
        // are picked by the positions given in ButtonIds.
        Integer[] buttonIds = button.buttonIds();
        // Highlighting is cleared first, so a field whose template is no longer flagged loses its
        // bold title and red background.
        resetTemplateSelectionHighlighting();
        String greenTemplate = "-";
        String redTemplate = "-";
        if (buttonIds != null && buttonIds.length == 3) {
            Map<Integer, Long> map = button.getButtonTemplateMap();
            Long greenId = map.get(buttonIds[BluetoothButtonAINA.ButtonIds.GREEN.order]);
            Long redId = map.get(buttonIds[BluetoothButtonAINA.ButtonIds.RED.order]);


            // Check for unknown templates
            if (greenId != null && greenId == BluetoothButtonsService.ONECLICK_BUTTON_REMOVED_REMOTELY) {
                highlightTemplateField(viewBinding.buttonGreenTitle, viewBinding.buttonGreenContent);
            }
            if (redId != null && redId == BluetoothButtonsService.ONECLICK_BUTTON_REMOVED_REMOTELY) {
                highlightTemplateField(viewBinding.buttonRedTitle, viewBinding.buttonRedContent);
            }

            // Get user-defined template names
            for (UserResponse.PanicButton panicButton : oneClickButtons) {
                if (greenId != null && panicButton.getId() == greenId) {
                    greenTemplate = panicButton.toString();
                }
                if (redId != null && panicButton.getId() == redId) {
                    redTemplate = panicButton.toString();
                }
            }
        }
        viewBinding.buttonGreenContent.setText(greenTemplate);
        viewBinding.buttonRedContent.setText(redTemplate);
    }

    /**
     * Marks a field whose template was removed remotely with a bold title and a light red
     * background behind the value.
     */
    private void highlightTemplateField(TextView title, TextView value) {
        title.setTypeface(Typeface.DEFAULT_BOLD);
        value.setBackgroundColor(getResources().getColor(R.color.nok_bg_light_red));
    }

    @Override
    protected TextView getTitleView() {
        return viewBinding.title;
    }

    @Override
    protected ImageView getIconView() {
        return viewBinding.statusIcon;
    }

    @Override
    protected TextView getBatteryStatusView() {
        return viewBinding.batteryLevel;
    }

    private void setPermissions() {
        // Hides the warning when draw-over-other-apps is not needed; otherwise it shows the
        // warning with a button that starts the request through the launcher below.
        PermissionUtils permissionUtils = PermissionUtils.defaultPermissionUtils(this, false);
        if (!permissionUtils.needsCanDrawOverOtherAppsPermission()) {
            viewBinding.warningLayout.setVisibility(View.GONE);
            return;
        }
        viewBinding.warningLayout.setVisibility(View.VISIBLE);
        viewBinding.warningLayoutButton.setOnClickListener((v) -> permissionUtils.requestCanDrawOverOtherAppsPermission(this, enableDrawOverPermissionLauncher));
    }

    /**
     * Registered in a field initializer so that it exists before the activity starts, as
     * registerForActivityResult requires; the result reruns setPermissions so the warning matches
     * the new permission state.
     */
    private final ActivityResultLauncher<Intent> enableDrawOverPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> setPermissions()
            );
}
