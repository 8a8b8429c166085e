/*
 * Shows the alarm screen launched from a widget button. It first checks that the REST client is
 * authenticated. It then reads the template and widget values from the launching intent and shows
 * them in a single WidgetAlarmFragment inside the container view. The fragment is looked up by tag
 * before one is created, so a recreated activity reuses the restored instance instead of adding a
 * second one. Edge-to-edge padding is applied only when the intent carried extras.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityWidgetAlarmBinding;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.fragment.WidgetAlarmFragment;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;

import timber.log.Timber;

public class WidgetAlarmActivity extends BaseActivity {

    /**
     * Used both to find an existing fragment after recreation and to add a new one, so both uses
     * must share this one value.
     */
    public static final String WIDGET_ALARM_FRAGMENT_TAG = "widget_message";

    @Override
    protected ViewBinding getBinding() {
        return ActivityWidgetAlarmBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        // All three settings are null; what that means for the action bar is decided in
        // BaseActivity.
        return new SupportActionBarSettings(null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return after finish() keeps a user who is not signed in from reaching the
        // fragment or the inset setup.
        if (!isUserSignedIn()) {
            Toast.makeText(this, R.string.error_not_signed_in, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            final Intent intent = getIntent();

            // Missing long extras default to -1 and the boolean to false; missing strings come
            // back null and are passed to the fragment unchanged.
            final long templateId = intent.getLongExtra("widget_button_template_id", -1);
            final String templateName = intent.getStringExtra("widget_button_template_name");
            final String templateDescription = intent.getStringExtra("widget_button_template_description");
            final String templateDirections = intent.getStringExtra("widget_button_template_directions");
            final boolean allowModifications = intent.getBooleanExtra("widget_button_allow_modification_before_send", false);
            final long widgetId = intent.getLongExtra("widget_oneclick_button_id", -1);

            WidgetAlarmFragment fragment;

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragment = (WidgetAlarmFragment) fragmentManager.findFragmentByTag(WIDGET_ALARM_FRAGMENT_TAG);

            // On first creation no tagged fragment exists. After a configuration change the
            // FragmentManager has restored it, so the intent values are not applied again.
            if (fragment == null) {
                fragment = WidgetAlarmFragment.newInstance(templateId,
                        templateName,
                        templateDescription,
                        templateDirections,
                        allowModifications,
                        widgetId);

                fragmentManager.beginTransaction()
                        .add(R.id.container, fragment, WIDGET_ALARM_FRAGMENT_TAG)
                        .commit();
            }

            setUpEdgeToEdge();
        } else {
            // Without extras nothing is added to the container and no inset padding is set; only
            // this error is logged.
            Timber.e("Well shit, widget failed. How did you manage to get here?");
        }
    }

    private boolean isUserSignedIn() {
        return RetrofitClient.getInstance(this).isAuthenticated();
    }

    private void setUpEdgeToEdge() {
        // The toolbar gets padding for the system bars, and the container gets padding for the
        // navigation bar and cutouts, so content is not drawn beneath them.
        InsetsUtils.Companion.setToolbarPaddingInRespectToSystemBars((Toolbar) findViewById(R.id.toolbar));
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(findViewById(R.id.container), this);
    }
}
