/*
 * Builds and maintains the settings screen on the legacy preference framework. updateUI inflates
 * the preference XML once, fills the company picker, shows or hides sections according to company
 * features, build flags and permissions, and wires click handlers to system settings pages, server
 * calls and dialogs. Changes to stored preferences come back through onSharedPreferenceChanged,
 * which dispatches by key to permission requests, service starts and stops, and location setup.
 * Permission and activity results then either continue those flows or roll them back by unchecking
 * the affected boxes. The Do Not Disturb warning rows are detached and re-attached as access
 * changes, and are held in fields while detached. onCreate has to run before updateUI, because it
 * resolves the keys and the status client that later code reads, and updateUI also needs the
 * fragment's view to exist.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.data.CustomSeekBarPreference;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.RequestModels.ChangeCompanyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetMainDevice;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.GroupDataService;
import eu.valtavik.sapporo.interfaces.DoNotDisturbCallback;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.location.DefaultLocationStore;
import eu.valtavik.sapporo.location.LocationPermissionManager;
import eu.valtavik.sapporo.location.LocationUpdater;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.ErrorLogService;
import eu.valtavik.sapporo.service.LocationService;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.service.NotificationLoneworkService;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.LineWrappingCheckBoxPreference;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.userstatus.IStatusClient;
import eu.valtavik.sapporo.userstatus.OnStatusChangedListener;
import eu.valtavik.sapporo.userstatus.StatusClient;
import eu.valtavik.sapporo.userstatus.StatusSelectionDialog;
import eu.valtavik.sapporo.userstatus.UserStatus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * The fragment is its own listener for three sources. Stored preference changes are registered in
 * updateUI and onResume and removed in onPause. Do Not Disturb requests come from the volume seek
 * bars. User status changes come from the status client registered in onCreate.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, DoNotDisturbCallback, OnStatusChangedListener {

    /**
     * These request codes tie each result back to the flow that asked. The SEND_SMS, RECEIVE_SMS,
     * READ_SMS and READ_CONTACTS codes come back through onRequestPermissionsResult. The DND and
     * draw-over codes come back through onActivityResult.
     */
    private final static int PERMISSION_REQUEST_CODE_SEND_SMS = 2;
    private final static int PERMISSION_REQUEST_CODE_RECEIVE_SMS = 3;
    private final static int PERMISSION_REQUEST_CODE_READ_SMS = 4;
    private final static int PERMISSION_REQUEST_CODE_DND = 6;
    private final static int PERMISSION_REQUEST_CODE_DRAW_OVER_OTHER_APPS = 7;
    private final static int PERMISSION_REQUEST_CODE_READ_CONTACTS = 5;
    /**
     * The number of taps on the version row that are only counted. The next tap after that turns
     * beta testing on; see setupDevSettings.
     */
    private final int enableBetaClickLimit = 20;
    /**
     * Taps counted so far. setupDevSettings resets it to zero each time it installs the tap
     * listener.
     */
    private int clicks;
    /**
     * These three flags stop the same XML from being inflated twice when updateUI or the beta path
     * runs again, which would add duplicate rows to the screen.
     */
    private boolean preferencesLoaded;
    private boolean smsPreferencesLoaded;
    private boolean betaPreferencesLoaded;
    /**
     * Set when the lone-work location option changes while the screen is open. onDestroy queues a
     * location update only if it is set, and updateUI clears it on each rebuild.
     */
    private boolean locationSettingsChanged;
    /**
     * The two mute-bypass keys are resolved once in onCreate, so onSharedPreferenceChanged can
     * compare against them directly.
     */
    private String preferences_bypass_volume_high_key;
    private String preferences_bypass_volume_medium_key;
    /**
     * Keys of the DND warning rows. onPreferenceTreeClick matches taps against them, and
     * showProperDndMissingWarnings uses them to look the rows up inside their categories.
     */
    private String medPreferenceWarningKey;
    private String highPreferenceWarningKey;
    private String appName;
    private IStatusClient userStatusClient;
    /**
     * Launcher handed to PermissionUtils for the draw-over permission. onCreate builds it around
     * the fragment's own startActivityForResult.
     */
    private ActivityResultLauncher<Intent> enableDrawOverPermissionLauncher;
    /**
     * Warning rows that are currently detached from their category. The field is null while the
     * row is shown, or if the row was never found. Keeping the object lets
     * showProperDndMissingWarnings put the same row back later.
     */
    private Preference medPreferenceWarning;
    private Preference highPreferenceWarning;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Satisfies the ActivityResultLauncher type by forwarding to startActivityForResult with
        // the draw-over request code. The result therefore arrives in onActivityResult and not
        // through a registered contract.
        enableDrawOverPermissionLauncher = new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                // The one-argument form defers to the two-argument form, which ignores the
                // options.
                launch(input, null);
            }

            @Override
            public void launch(Intent input, ActivityOptionsCompat options) {
                startActivityForResult(input, PERMISSION_REQUEST_CODE_DRAW_OVER_OTHER_APPS);
            }

            @Override
            public void unregister() {

            }

            @Override
            public ActivityResultContract getContract() {
                return null;
            }
        };

        // The resource keys are resolved here, once. Later callbacks read these fields, so no
        // preference event may be handled before onCreate has run.
        Activity activity = getActivity();

        preferences_bypass_volume_high_key = activity.getString(R.string.preferences_bypass_volume_key);
        preferences_bypass_volume_medium_key = activity.getString(R.string.preferences_bypass_volume_medium_key);
        highPreferenceWarningKey = activity.getString(R.string.preferences_high_alarm_dnd_bypass_warning);
        medPreferenceWarningKey = activity.getString(R.string.preferences_med_alarm_dnd_bypass_warning);

        appName = SecappApplication.appName();

        // Status client backed by the default shared preferences and the REST API. The fragment
        // stays registered for status changes until onDestroy unregisters it.
        userStatusClient = new StatusClient(
                PreferenceManager.getDefaultSharedPreferences(activity),
                RetrofitClient.getInstance(activity).getApi());
        userStatusClient.registerOnStatusChangedListener(this);
    }

    /**
     * Opens the system Do Not Disturb access page. Its return lands in onActivityResult under the
     * DND code, which refreshes the warning rows. The volume seek bars, the warning rows and the
     * mute-bypass dialog all call this.
     */
    @Override
    public void requestDNDPermission() {
        startActivityForResult(PermissionUtils.requestDoNotDisturbIntent(), PERMISSION_REQUEST_CODE_DND);
    }

    /**
     * Builds or refreshes the whole screen from the given companies. It may run more than once:
     * XML inflation is guarded by flags, but listeners and titles are set again on every call. It
     * reads the list view from getView(), so the fragment's view must already exist.
     */
    @SuppressWarnings("deprecation")
    public void updateUI(List<ListCompany> companies) {
        final SettingsActivity activity = (SettingsActivity) getActivity();

        //If method updateUI(..) is called with empty list, fallback to saved companies.
        if (companies.size() < 1) {
            // Adds into the caller's list, so a list that is passed in empty has to be mutable.
            Collections.addAll(companies, UserResponse.activeCompanies(activity));
        }

        // Only active companies feed the picker and the feature flags below; inactive ones are
        // dropped here.
        List<ListCompany> activeCompanies = new ArrayList<>();

        for (ListCompany company : companies) {
            if (company.isActive()) {
                activeCompanies.add(company);
            }
        }

        if (!preferencesLoaded) {
            addPreferencesFromResource(R.xml.preferences);
            preferencesLoaded = true;
        }

        // The status and version rows are set up first, right after the main XML is known to be
        // present.
        setUpUserStatusPreference();
        setUpVersionPreference();

        Preference autoreplyHelpPref = findPreference(getString(R.string.preferences_autoreply_help_key));
        if (autoreplyHelpPref != null) {
            autoreplyHelpPref.setSummary(getString(R.string.preferences_autoreply_help, appName));
        }

        // prefComp's title shows the user's name, and the picker's title shows the company name.
        // Both start from stored values before the company list is applied.
        final Preference prefComp = findPreference(getString(R.string.pref_company_name));
        final ListPreference prefCompanyName = (ListPreference) findPreference(getString(R.string.preferences_user_name_and_company_key));

        String startupUserNameSummary = PreferencesHelper.getUsersName(activity);
        String startupCompanyNameTitle = PreferencesHelper.getCompanyName(activity);

        prefCompanyName.setTitle(startupCompanyNameTitle);
        prefComp.setTitle(startupUserNameSummary);

        final boolean panic_button_enabled;
        final boolean report_enabled;

        // With two or more active companies the picker becomes selectable, and a feature section
        // is shown if any company has that feature. Example: company A has panic buttons on and
        // reports off, and company B has panic buttons off and reports on; both flags come out
        // true.
        if (activeCompanies.size() > 1) {

            prefCompanyName.setSummary(getString(R.string.preferences_change_company));
            // Entries and values are parallel arrays, where index i holds the name and the id of
            // the same company. The change callback relies on this to find the title for a chosen
            // id.
            String[] nameArr = new String[activeCompanies.size()];
            final String[] companyIds = new String[activeCompanies.size()];

            boolean panicEnabled = false;
            boolean reportsEnabled = false;

            for (int i = 0; i < activeCompanies.size(); i++) {
                nameArr[i] = activeCompanies.get(i).name;
                companyIds[i] = String.valueOf(activeCompanies.get(i).getId());
                panicEnabled = (panicEnabled) || (activeCompanies.get(i).getPanicButtons());
                reportsEnabled = (reportsEnabled) || (activeCompanies.get(i).getReports());
            }

            panic_button_enabled = panicEnabled;
            report_enabled = reportsEnabled;

            prefCompanyName.setEntries(nameArr);
            prefCompanyName.setEntryValues(companyIds);

            // Preselects the main company, so the picker opens on the current choice.
            prefCompanyName.setValue(String.valueOf(new PreferencesHelper().getMainCompanyId(activity)));

            // Runs before the value is stored. Returning true at the end lets the ListPreference
            // save the new id at once. The server call then confirms the change, and on failure
            // the value is set back to the stored company id.
            prefCompanyName.setOnPreferenceChangeListener((preference, newValue) -> {
                // A non-cancelable progress dialog blocks input until the server answers. Both the
                // success and the error callback cancel it.
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // newValue is the entry value, which is the company id as a string. Long.parseLong
                // throws on a value that is not numeric.
                ChangeCompanyRequestModel newCompanyId =
                        new ChangeCompanyRequestModel(Long.parseLong((String) newValue));

                RetrofitClient.getInstance(activity).getApi().changeCompany(newCompanyId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            progressDialog.cancel();
                            // An error code of notfound means the server rejected the chosen
                            // company. Any other reply counts as success, including one with a
                            // null error code.
                            if (response.getError_code() != null && response.getError_code().equals("notfound")) {
                                handleCompanyChangeError(activity, prefCompanyName, response);
                            } else {
                                // Looks up the chosen id to show its company name as the title.
                                // The summary is reset only when more than one company exists.
                                for (int i = 0; i < companyIds.length; i++) {
                                    if (companyIds[i].equals(newValue)) {
                                        prefCompanyName.setTitle(nameArr[i]);
                                        if (companyIds.length > 1) {
                                            prefCompanyName.setSummary(getString(R.string.preferences_change_company));
                                        }
                                        break;
                                    }
                                }
                                // reload all company data on change
                                GroupDataService.getInstance().reload();
                                // On success the activity is told the company changed and reloads
                                // the user, after group data was reloaded for the new company.
                                if (activity instanceof SettingsActivity) {
                                    activity.setCompanyChanged();
                                    activity.refreshUser(activity);
                                }
                            }
                        }, throwable -> {
                            // Network or server failures show a readable message and put the
                            // picker back on the stored company id. This undoes the value that was
                            // saved when the listener returned true.
                            progressDialog.cancel();
                            Timber.w(throwable, "Error changing company");

                            Toast.makeText(activity,
                                    NetworkUtils.getErrorDescription(activity, throwable),
                                    Toast.LENGTH_LONG).show();
                            prefCompanyName.setValue(String.valueOf(PreferencesHelper.getCompanyId(activity)));
                        });

                return true;
            });
            prefCompanyName.setSelectable(true);

        } else {
            // With zero or one active company the picker is read-only. The feature flags come from
            // the only company, or are false when the list is empty.
            panic_button_enabled = activeCompanies.size() < 1 ? false : activeCompanies.get(0).getPanicButtons();
            report_enabled = activeCompanies.size() < 1 ? false : activeCompanies.get(0).getReports();

            prefCompanyName.setSelectable(false);
        }

        // Each call adds or removes the matching section row in the settings category.
        setOneClickSettingsVisible(panic_button_enabled);
        setReportSettingsVisible(report_enabled);

        final Preference prefSendDump = findPreference(getString(R.string.preferences_send_dump_key));
        // Opens the error-log selector for sending diagnostics.
        prefSendDump.setOnPreferenceClickListener(preference -> {
            ErrorLogService.showSelector(activity);
            return true;
        });

        // The Bluetooth button settings row may be absent from the XML, which is why it is
        // null-checked before its click is wired.
        final Preference bluetoothButtonsSettings = findPreference(getString(R.string.preferences_bluetooth_button_settings_key));
        if (bluetoothButtonsSettings != null) {
            bluetoothButtonsSettings.setOnPreferenceClickListener(preference -> {
                BluetoothButtonsService.startActivity(activity);
                return true;
            });
        }

        // Each rebuild starts with no pending location change. onSharedPreferenceChanged sets the
        // flag again if the lone-work location option is toggled.
        locationSettingsChanged = false;

        // SMS rows are added only for builds with direct SMS enabled, and addSMSsettings inflates
        // them at most once.
        if (Utils.isDirectSmsEnabledForCurrentBuild()) {
            addSMSsettings();
        }

        if ("dabat".equals("regular")) {
            removePreferenceIfFound(
                    (PreferenceScreen) findPreference(getString(R.string.preferences_widget_settings_key)),
                    findPreference(getString(R.string.preferences_panic_button_reply_notifications_key)));
        }

        // The SDS row is removed from the root screen when pmrAvailable reports false.
        if (!SecappApplication.pmrAvailable()) {
            removePreferenceIfFound(getPreferenceScreen(),
                    findPreference(getString(R.string.preferences_sds_key)));
        }

        Activity current = getActivity();

        // getView() must already exist here. Dividers are turned off on the root list.
        ListView view = getView().findViewById(android.R.id.list);
        view.setDivider(null);

        final Preference makePrimaryPreference = findPreference(getString(R.string.preferences_make_primary_key));
        // A device that is already the main device gets a disabled row with no click handler. On
        // any other device, a click registers this device through setMainDevice.
        if (PreferencesHelper.isMainDevice(current)) {
            makePrimaryPreference.setEnabled(false);
        } else {
            makePrimaryPreference.setEnabled(true);
            makePrimaryPreference.setOnPreferenceClickListener(preference -> {
                setMainDevice();
                return true;
            });
        }

        final Preference reviewPermissionPreference = findPreference(getString(R.string.preferences_review_permissions_key));
        // Opens the system app-details page for this package, where the user can review the
        // permissions granted to the app.
        reviewPermissionPreference.setOnPreferenceClickListener(preference -> {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + current.getPackageName()));
            current.startActivity(intent);
            return true;
        });

        final Preference privacyPolicyPreference = findPreference(getString(R.string.preferences_privacy_policy_key));
        // The privacy-policy URL comes from the stored user data and is opened with ACTION_VIEW in
        // whatever app handles it.
        privacyPolicyPreference.setOnPreferenceClickListener(preference -> {
            String externalUrl = PreferencesHelper.getUsersPrivacyPolicy(getContext());
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
            startActivity(launchBrowser);
            return true;
        });

        final Preference rerunWelcomescreenPreference = findPreference(getString(R.string.preferences_rerun_welcomescreen));
        // Reruns the welcome flow. The two boolean flags are passed to WelcomeActivity.intent as
        // they are, and the built intent is handed to startActivity.
        rerunWelcomescreenPreference.setOnPreferenceClickListener(preference -> {
            WelcomeActivity.intent(current, false, true, current::startActivity);

            return true;
        });

        // When SOS is not enabled, the SMS-fallback SOS checkbox is removed from the sms_fallback
        // category.
        if (!PreferencesHelper.isSosEnabled(current)) {
            removePreferenceIfFound((PreferenceCategory) findPreference("sms_fallback"),
                    findPreference(getString(R.string.preferences_sms_fallback_sos_key)));
        }

        PreferenceCategory highPrioritySettings = (PreferenceCategory) findPreference(getString(R.string.preferences_high_category_key));
        PreferenceCategory medPrioritySettings = (PreferenceCategory) findPreference(getString(R.string.preferences_med_category_key));
        PreferenceCategory lowPrioritySettings = (PreferenceCategory) findPreference(getString(R.string.preferences_low_category_key));

        // Creates the low-priority channel before opening its system settings page, because that
        // page targets a channel id that must already exist. The channel is created with high
        // importance, and repeated clicks reuse the same id.
        findPreference(getString(R.string.preferences_low_prio_notification_settings))
                .setOnPreferenceClickListener(preference -> {
                    NotificationManager notificationManager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
                    String name = current.getString(R.string.notifications_low_priority);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    int defaultBackgroundColor = ThemeUtils.getThemeBackgroundColor(current);

                    NotificationChannel channel = new NotificationChannel("secapp_low_channel", name, importance);
                    channel.setLightColor(defaultBackgroundColor);

                    notificationManager.createNotificationChannel(channel);

                    startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, current.getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "secapp_low_channel"));

                    return true;
                });

        // The low-priority vibration and ringtone rows are removed on every build, with no flag
        // deciding it.
        removePreferenceIfFound(lowPrioritySettings, findPreference(getString(R.string.preferences_low_prio_vibration_key)));
        removePreferenceIfFound(lowPrioritySettings, findPreference(getString(R.string.preferences_ringtone_low_key)));

        // Starts listening for preference changes. onResume registers the listener again, and
        // onPause removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Brings the sticky-notification row into line with the Bluetooth buttons service and with
        // the effective sticky state.
        setStickyPreferenceEnabled();

        CustomSeekBarPreference preferenceVolumeSeekbarHigh = (CustomSeekBarPreference) findPreference(getString(R.string.preferences_high_prio_volume_key));
        CustomSeekBarPreference preferenceVolumeSeekbarMedium = (CustomSeekBarPreference) findPreference(getString(R.string.preferences_med_prio_volume_key));

        // The volume seek bars are kept only when DND can be modified; otherwise both are removed.
        // Each kept bar gets this fragment as its callback, so it can ask for DND access through
        // requestDNDPermission.
        if (!PermissionUtils.isAbleToModifyDnd(current)) {
            removePreferenceIfFound(highPrioritySettings, preferenceVolumeSeekbarHigh);
            removePreferenceIfFound(medPrioritySettings, preferenceVolumeSeekbarMedium);
        } else  {
            if (preferenceVolumeSeekbarHigh != null) {
                preferenceVolumeSeekbarHigh.setDoNotDisturbCallback(this);
            }
            if (preferenceVolumeSeekbarMedium != null) {
                preferenceVolumeSeekbarMedium.setDoNotDisturbCallback(this);
            }
        }

        // These run last, after the rows above exist. They hide or show the DND warnings, and they
        // enable the lone-work location option only while the related widget is on.
        showProperDndMissingWarnings(activity);
        setDeadMansSwitchOptionEnabledState(activity);
    }

    /**
     * There are two overloads because PreferenceScreen and PreferenceCategory each need their own
     * removePreference call. Both ignore a null group or row, which is the case when the row was
     * never inflated or has already been removed.
     */
    private void removePreferenceIfFound(PreferenceScreen preferenceScreen, Preference preference) {
        if (preferenceScreen == null || preference == null) {
            return;
        }

        preferenceScreen.removePreference(preference);
    }

    private void removePreferenceIfFound(PreferenceCategory preferenceCategory, Preference preference) {
        if (preferenceCategory == null || preference == null) {
            return;
        }

        preferenceCategory.removePreference(preference);
    }

    /**
     * Shows the version as the row's summary, or removes the row when the package lookup fails.
     * setupDevSettings still receives the row afterwards in either case.
     */
    private void setUpVersionPreference() {
        Preference versionPreference = findPreference(getString(R.string.preferences_version_key));
        String version = getVersionSummary();
        if (!TextUtils.isEmpty(version)) {
            setSummary(versionPreference, version);
        } else {
            getPreferenceScreen().removePreference(versionPreference);
        }
        setupDevSettings(versionPreference);
    }

    /**
     * Works only under SettingsActivity, because the selection dialog needs its support fragment
     * manager. The summary shows the current status label for the main company. Later changes
     * reach the row through onStatusChanged, since this dialog's onStatusSelected is empty.
     */
    private void setUpUserStatusPreference() {
        if (!(getActivity() instanceof SettingsActivity)) {
            return;
        }
        final SettingsActivity activity = (SettingsActivity) getActivity();
        Preference preference = findPreference("user_status");
        if (preference == null) {
            return;
        }

        long companyId = new PreferencesHelper().getMainCompanyId(activity);
        setSummary(preference, userStatusClient.getStatus(companyId).getLabel(activity));

        preference.setOnPreferenceClickListener(pref -> {
            new StatusSelectionDialog(companyId, userStatusClient).show(activity.getSupportFragmentManager(),
                    new StatusSelectionDialog.Callback() {
                        @Override
                        public void onStatusSelected(UserStatus status) {
                        }

                        @Override
                        public void onException(Throwable t) {
                            Toast.makeText(getContext(), R.string.error_setting_status, Toast.LENGTH_SHORT).show();
                        }
                    });
            return true;
        });
    }

    /**
     * If beta testing is already on, the dev rows are added and the version row stops reacting to
     * taps. Otherwise the row counts taps: the first 20 only increment clicks and return false. On
     * the 21st tap clicks is already 20, so beta testing is stored as on, a toast confirms it and
     * the dev rows are added.
     */
    private void setupDevSettings(Preference versionPreference) {
        PreferencesHelper helper = new PreferencesHelper();
        Context context = getContext();
        if (helper.isBetaTestingEnabled(context)) {
            addDevSettings();
            versionPreference.setSelectable(false);
            return;
        }
        clicks = 0;
        versionPreference.setSelectable(true);
        versionPreference.setOnPreferenceClickListener(preference -> {
            if (clicks < enableBetaClickLimit) {
                clicks++;
                return false;
            }
            Timber.i("Beta testing enabled");
            Toast.makeText(getContext(), R.string.pref_beta_enabled_title, Toast.LENGTH_LONG).show();
            helper.setBetaTestingEnabled(context, true);
            addDevSettings();
            versionPreference.setSelectable(false);
            return true;
        });
    }

    /**
     * Guarded by a flag, so the beta XML is appended at most once per fragment instance, even
     * though both paths in setupDevSettings call this method.
     */
    private void addDevSettings() {
        if (betaPreferencesLoaded) {
            return;
        }
        betaPreferencesLoaded = true;
        addPreferencesFromResource(R.xml.beta_preferences);
    }

    /**
     * Returns versionName, a space, then versionCode in parentheses. It returns null when the
     * package manager does not know this package, and the caller then removes the version row.
     */
    private String getVersionSummary() {
        Activity activity = getActivity();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Package name not found");
        }
        return null;
    }

    private void setSummary(final Preference preference) {
        if (preference == null) {
            return;
        }
        setSummary(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * ListPreferences show the label of the entry whose value matches; every other type shows the
     * raw string as its summary.
     */
    private void setSummary(final Preference preference, final String sValue) {
        if (preference == null) {
            return;
        }
        // For list preferences, set summary equal to their value.
        if (preference instanceof ListPreference) {
            setListPreferenceSummary((ListPreference) preference, sValue);
            return;
        }
        preference.setSummary(sValue);
    }

    /**
     * findIndexOfValue returns -1 for an unknown or null value, and the summary is then left
     * unchanged. Example: values "1","2" with entries "A","B" and sValue "2" give index 1, so the
     * summary becomes "B".
     */
    private void setListPreferenceSummary(final ListPreference preference, final String sValue) {
        int index = preference.findIndexOfValue(sValue);
        if (index >= 0) {
            preference.setSummary(preference.getEntries()[index]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check covers a resume that happens before updateUI has inflated any XML.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        // Re-syncs the sticky row on every resume, so it reflects changes to the Bluetooth buttons
        // service made while the screen was away.
        setStickyPreferenceEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops preference callbacks while the screen is paused, so changes made elsewhere are not
        // handled here.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Location work is queued once, on destroy, and only if the lone-work location option was
        // toggled during this screen's life.
        if (locationSettingsChanged) {
            LocationUpdater.queueWork(getActivity(), true);
        }

        ((SettingsActivity) getActivity()).disposeDisposables();
        // Matches the registration in onCreate, so the status client no longer calls back into
        // this fragment.
        userStatusClient.unregisterOnStatusChangedListener(this);
    }

    /**
     * Dispatches on the changed key. Each matching branch returns, so one change triggers at most
     * one handler. Writes made inside these handlers, such as resetting a checkbox to false, come
     * back through here carrying the new value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key == null) {
            //key should not be null
            return;
        }

        // Toggling the login-status notification reschedules the status notification worker to run
        // at once.
        if (key.equals(getString(R.string.preferences_login_status_notification_key))) {
            ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
            return;
        }

        if (key.equals(getString(R.string.pref_beta_enabled))) {
            Timber.i("Beta setting changed: %b", sharedPreferences.getBoolean(key, false));
            return;
        }

        // Turning high attention on needs write-settings access. Without it the user is sent to
        // the system page, but the preference stays on either way.
        if (key.equals(getString(R.string.preferences_high_attention_key))) {
            if (sharedPreferences.getBoolean(getString(R.string.preferences_high_attention_key), false)) {
                if (!Settings.System.canWrite(getContext())) {
                    promptWriteSettingsPermission();
                }
            }
            return;
        }

        // Turning on any of the three SMS fallback switches asks for SEND_SMS and READ_PHONE_STATE
        // together. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR of the two
        // checks is 0 only when both are granted, and a single denial makes it -1.
        if (key.equals(getString(R.string.preferences_sms_fallback_location_key))
                || key.equals(getString(R.string.preferences_sms_fallback_reply_key))
                || key.equals(getString(R.string.preferences_sms_fallback_sos_key))) {
            if (sharedPreferences.getBoolean(key, false)) {
                Activity context = getActivity();
                int sendSms = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
                int readPhone = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if ((sendSms | readPhone) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE_SEND_SMS);
                }
            }
            return;
        }

        // Only direct-SMS builds reach the reception branch. Turning the reception switch on asks
        // for RECEIVE_SMS and READ_PHONE_STATE, and the result handler then chains on to READ_SMS
        // and contacts.
        if (Utils.isDirectSmsEnabledForCurrentBuild()) {

            if (key.equals(getString(R.string.preferences_sms_reception_enable_key))) {

                if (sharedPreferences.getBoolean(getString(R.string.preferences_sms_reception_enable_key), false)) {

                    if (Utils.isDirectSmsEnabledForCurrentBuild()) {
                        int receiveSms = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
                        int readPhone = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                        if ((receiveSms | readPhone)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
                                    PERMISSION_REQUEST_CODE_RECEIVE_SMS);
                        }
                    }
                }
                return;
            }
        }

        // Either bypass switch goes to handleMuteBypassChanged, which may show the DND dialog and
        // always refreshes the warnings.
        if (key.equals(preferences_bypass_volume_high_key)
                || key.equals(preferences_bypass_volume_medium_key)) {

            handleMuteBypassChanged(sharedPreferences, key);
            return;
        }

        // Toggling lone-work locations marks the change for onDestroy and refreshes the lone-work
        // widgets, whichever way it was toggled. Turning it on with fine location allowed fetches
        // a first fix if none is cached. Without that permission, a dialog explains what blocks it
        // and the switch is written back to false.
        if (key.equals(getString(R.string.preferences_lonework_use_locations))) {
            locationSettingsChanged = true;
            WidgetUtils.updateLoneworkWidgets(getContext());
            if (sharedPreferences.getBoolean(key, false)) {
                if (LocationPermissionManager
                        .isLocationAllowed(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    getInitialLocationIfNull();
                } else {
                    final ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(getActivity());
                    builder
                            .setTitle(R.string.permission_required)
                            .setPositiveButton(R.string.ok, null);

                    boolean isLocationsEnabledForUser = PreferencesHelper.isLocationsEnabledNow(getContext());
                    boolean isLocationEnabledOnDevice = LocationPermissionManager.isLocationEnabledOnDevice(getContext());

                    // The checks run in order. Device location being off is reported first, then
                    // location being disabled for the user. Only when both are on is the missing
                    // app permission named as the cause.
                    if (!isLocationEnabledOnDevice) {
                        builder
                                .setMessage(getString(R.string.error_location_disabled_in_device))
                                .setNeutralButton(R.string.enable,
                                        (dialogInterface, i) -> {
                                            Intent launchLocations = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                            startActivity(launchLocations);
                                        });
                    } else if (!isLocationsEnabledForUser) {
                        builder
                                .setMessage(getString(R.string.error_location_disabled_for_user))
                                .setNeutralButton(R.string.open_settings,
                                        (dialogInterface, i) ->
                                                GenericWebViewActivity.launch(getContext(), GenericWebViewActivity.SETTINGS));
                    } else {
                        builder
                                .setMessage(getString(R.string.error_location_disabled))
                                .setNeutralButton(R.string.grant_permission,
                                        (dialogInterface, i) ->
                                                WelcomeActivity.intent(getContext(), true, true,
                                                        getContext()::startActivity));
                    }

                    builder.show();
                    // Resets the switch once the dialog is shown. This write re-enters
                    // onSharedPreferenceChanged with false, which only refreshes widgets and sets
                    // the change flag before returning.
                    setBooleanPreference(getActivity(), key, false);
                }
            }
            return;
        }

        // The one-click notification switch may first need draw-over permission. After that, both
        // notification services are synced with their switches.
        if (key.equals(getString(R.string.preferences_show_oneclick_notification_key))) {
            requestCanDrawOverOtherAppsPermissionIfShould(sharedPreferences, key);
            handleNotificationButtonsEnabledChange(sharedPreferences);
            return;
        }

        if (key.equals(getString(R.string.preferences_show_lonework_notification_key))) {
            handleNotificationButtonsEnabledChange(sharedPreferences);
            return;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only the DND request is handled here: the warning rows are recomputed from the current
     * access state, whatever the resultCode. Every other code, including the draw-over one, goes
     * to the framework.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_DND:
                showProperDndMissingWarnings(getActivity());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Asks for draw-over permission only when the switch was turned on and PermissionUtils reports
     * the permission is needed. Turning the switch off never prompts.
     */
    private void requestCanDrawOverOtherAppsPermissionIfShould(SharedPreferences sharedPreferences, String key) {
        boolean showWidget = sharedPreferences.getBoolean(key, false);

        PermissionUtils permissionUtils = PermissionUtils.defaultPermissionUtils(getActivity(), false);
        boolean needsCanDrawOverOtherAppsPermission = permissionUtils.needsCanDrawOverOtherAppsPermission();
        if (showWidget && needsCanDrawOverOtherAppsPermission) {
            permissionUtils.requestCanDrawOverOtherAppsPermission(getActivity(), enableDrawOverPermissionLauncher);
        }
    }

    /**
     * A warning row is hidden when DND can't be modified, when access is already granted, or when
     * shouldRespectDeviceSoundSettings returns true for the value passed for that group; otherwise
     * the row is shown. Hiding keeps the row in a field and removes it. Showing re-adds the kept
     * row only when it is absent, so repeated calls never add it twice.
     */
    private void showProperDndMissingWarnings(final Context current) {
        boolean hasDoNotDisturbAccess = PermissionUtils.hasDoNotDisturbAccess(current);
        boolean isAbleToModifyDnd = PermissionUtils.isAbleToModifyDnd(current);

        PreferenceCategory highPreferenceGroup = (PreferenceCategory) findPreference(getString(R.string.preferences_high_category_key));
        if (highPreferenceGroup != null) {
            Preference dndPermissionRequiredPreference = highPreferenceGroup.findPreference(highPreferenceWarningKey);
            if (!isAbleToModifyDnd ||
                    hasDoNotDisturbAccess ||
                    PreferencesHelper.shouldRespectDeviceSoundSettings(getContext(), 3)) {
                if (dndPermissionRequiredPreference != null) {
                    this.highPreferenceWarning = dndPermissionRequiredPreference;
                    highPreferenceGroup.removePreference(dndPermissionRequiredPreference);
                }
            } else {
                // Re-adding needs a row that this fragment detached earlier. If the XML row is
                // still in place, it is already shown and nothing changes.
                if (dndPermissionRequiredPreference == null && this.highPreferenceWarning != null) {
                    highPreferenceGroup.addPreference(this.highPreferenceWarning);
                    this.highPreferenceWarning = null;
                }
            }
        }

        // Same logic for the medium group, with its own key and its own kept row.
        PreferenceCategory medPreferenceGroup = (PreferenceCategory) findPreference(getString(R.string.preferences_med_category_key));
        if (medPreferenceGroup != null) {
            Preference dndPermissionRequiredPreference = medPreferenceGroup.findPreference(medPreferenceWarningKey);
            if(!isAbleToModifyDnd ||
                    hasDoNotDisturbAccess ||
                    PreferencesHelper.shouldRespectDeviceSoundSettings(getContext(), 2)) {
                if (dndPermissionRequiredPreference != null) {
                    this.medPreferenceWarning = dndPermissionRequiredPreference;
                    medPreferenceGroup.removePreference(dndPermissionRequiredPreference);
                }
            } else {
                if (dndPermissionRequiredPreference == null && this.medPreferenceWarning != null) {
                    medPreferenceGroup.addPreference(this.medPreferenceWarning);
                    this.medPreferenceWarning = null;
                }
            }
        }
    }

    /**
     * Registers this device as the main device on the server, using the device id from
     * DeviceUtils. The row is disabled only in the completion callback. An error is only logged
     * and leaves the row enabled, so the user can try again.
     */
    private void setMainDevice() {
        Context appContext = getActivity().getApplicationContext();
        String deviceId = DeviceUtils.getDeviceId(appContext);
        final Preference makePrimarypreference = findPreference(getString(R.string.preferences_make_primary_key));

        RetrofitClient.getInstance(appContext).getApi().setMainDevice(new RequestSetMainDevice(deviceId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(val -> Timber.d("Success, main device registered."),
                        error -> Timber.e("Registering main device failed!: " + error.getMessage()),
                        () ->
                                makePrimarypreference.setEnabled(false)
                );

    }

    /**
     * Continues or rolls back the flows started in onSharedPreferenceChanged. An empty
     * grantResults array, which a cancelled request produces, counts as a denial in every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SEND_SMS:
                // ORs every result together. With granted as 0 and denied as -1, a single denial
                // makes the total -1. Example: results 0 and -1 give -1, which is treated as a
                // denial.
                int permissionSendSMS =0;
                for (int grantResult : grantResults) {
                    permissionSendSMS =permissionSendSMS |grantResult;
                }
                if (grantResults.length <= 0 || permissionSendSMS != PackageManager.PERMISSION_GRANTED) {
                    Timber.e("Send SMS permission denied by user.");
                    // On denial, all SMS fallback boxes are unchecked. setChecked stores false,
                    // which reaches onSharedPreferenceChanged without asking for permission again.
                    // The SOS box may have been removed in updateUI, hence its null check.
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    CheckBoxPreference preferenceLocationSMS =
                            (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_sms_fallback_location_key));
                    preferenceLocationSMS.setChecked(false);
                    CheckBoxPreference preferenceReplySMS =
                            (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_sms_fallback_reply_key));
                    preferenceReplySMS.setChecked(false);
                    CheckBoxPreference preferenceSosSMS =
                            (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_sms_fallback_sos_key));
                    if (preferenceSosSMS != null) {
                        preferenceSosSMS.setChecked(false);
                    }
                    Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            case PERMISSION_REQUEST_CODE_RECEIVE_SMS:

                if (Utils.isDirectSmsEnabledForCurrentBuild()) {
                    // grantResults[0] is the RECEIVE_SMS result, given the order of the request
                    // array.
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                        Timber.e("Receive SMS permission denied by user.");
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        CheckBoxPreference preferenceSMS =
                                (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_sms_reception_enable_key));
                        preferenceSMS.setChecked(false);

                        Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        // Once reception is granted, READ_SMS is requested next if it is missing.
                        // If it is already held, the chain goes straight to the contacts prompt.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_SMS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // This request goes through the activity, not the fragment, using the
                            // READ_SMS code.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_SMS},
                                    PERMISSION_REQUEST_CODE_READ_SMS);
                        } else {
                            promptReadContactsPermission();
                        }
                    }
                }
                return;
            case PERMISSION_REQUEST_CODE_READ_SMS:
                if (Utils.isDirectSmsEnabledForCurrentBuild()) {
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                        Timber.e("Read SMS permission denied by user.");
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        CheckBoxPreference preferenceSMS =
                                (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_sms_reception_enable_key));
                        preferenceSMS.setChecked(false);

                        Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        // With READ_SMS granted, the contacts prompt follows only if contacts
                        // access is still missing.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            promptReadContactsPermission();
                        }
                    }
                }
                return;
            // Contacts results need no action here.
            case PERMISSION_REQUEST_CODE_READ_CONTACTS:
                return;
        }
    }

    /**
     * Explains why write-settings access is needed and opens the system page for this package on
     * Next. The dialog has only that one button, and dismissing it leaves the access unchanged.
     */
    private void promptWriteSettingsPermission() {
        final ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(getActivity());

        builder
                .setTitle(R.string.permission_required)
                .setMessage(getString(R.string.write_settings_permission_rationale, SecappApplication.appName()))
                .setPositiveButton(R.string.next,
                        (dialogInterface, i) -> {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                        }).show();
    }

    /**
     * Shows a rationale before requesting READ_CONTACTS. The request is made only when the user
     * taps Next.
     */
    private void promptReadContactsPermission() {
        Activity activity = getActivity();

        final ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);

        builder
                .setTitle(R.string.permission_required)
                .setMessage(
                        activity.getString(R.string.read_contacts_permission_rationale, SecappApplication.appName()))
                .setPositiveButton(R.string.next,
                        (dialogInterface, i) ->
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{
                                                Manifest.permission.READ_CONTACTS},
                                        PERMISSION_REQUEST_CODE_READ_CONTACTS)).show();
    }

    /**
     * Nested screens get a toolbar and theme styling. setUpNestedScreen returns early if the
     * nested screen has no dialog yet. A tap on either DND warning row opens the DND access page.
     * Returning false leaves the click unconsumed.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            setUpNestedScreen((PreferenceScreen) preference);
        }

        if (highPreferenceWarningKey.equals(preference.getKey()) ||
                medPreferenceWarningKey.equals(preference.getKey())) {
            requestDNDPermission();
        }

        return false;
    }

    /**
     * Updates the status row's summary whenever the status client reports a change. The row may be
     * missing, for example when the XML is not loaded, and the method then does nothing.
     */
    @Override
    public void onStatusChanged(UserStatus userStatus) {
        Preference preference = findPreference("user_status");
        if (preference == null) {
            return;
        }
        setSummary(preference, userStatus.getLabel(getContext()));
    }

    /**
     * Styles a nested screen's dialog: the status bar colour, list padding for the navigation bar
     * and cutouts, and a toolbar on top. Does nothing if the dialog hasn't been created yet.
     */
    public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog == null) {
            return;
        }
        View list = dialog.findViewById(android.R.id.list);
        preferenceScreen.getDialog().getWindow()
                .setStatusBarColor(ThemeUtils.getThemeBackgroundColor(getActivity()));

        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(list, getContext());

        setUpToolbar(preferenceScreen);
    }

    /**
     * Inserts the inflated toolbar at index 0 of the list's LinearLayout parent, so it sits above
     * the list. Its navigation button dismisses the dialog, and its colours follow the theme.
     */
    private void setUpToolbar(final PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog == null) {
            return;
        }
        View list = dialog.findViewById(android.R.id.list);
        LinearLayout parent = getListViewParent(list);
        Toolbar toolbar = (Toolbar) LayoutInflater
                .from(getActivity()).inflate(R.layout.settings_toolbar, parent, false);

        parent.addView(toolbar, 0);
        toolbar.setTitle(preferenceScreen.getTitle());
        toolbar.setNavigationOnClickListener(v -> dialog.dismiss());
        ThemeUtils.setThemeColorToDrawable(toolbar.getNavigationIcon(), ThemeUtils.getThemeForegroundColor(getActivity()));
        toolbar.setBackgroundColor(ThemeUtils.getThemeBackgroundColor(getActivity()));
        toolbar.setTitleTextColor(ThemeUtils.getThemeForegroundColor(getActivity()));

        InsetsUtils.Companion.setToolbarPaddingInRespectToSystemBars(toolbar);
    }

    private LinearLayout getListViewParent(final View list) {
        // The list may be wrapped one level deeper, depending on the root view structure
        if (list.getParent().getParent() instanceof LinearLayout) {
            return (LinearLayout) list.getParent().getParent();
        }
        return (LinearLayout) list.getParent();
    }

    /**
     * Inflates the SMS rows once, then puts the app name into the keyword dialog message and the
     * category title on every call. Either row may be missing, hence the null checks.
     */
    private void addSMSsettings() {
        if (!smsPreferencesLoaded) {
            addPreferencesFromResource(R.xml.sms_preferences);
            smsPreferencesLoaded = true;
        }

        EditTextPreference smsPreference = (EditTextPreference) findPreference(getString(R.string.preferences_sms_reception_keyword_key));

        if (smsPreference != null) {
            smsPreference.setDialogMessage(getString(R.string.preferences_sms_reception_keyword_dialog_message, SecappApplication.appName()));
        }

        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.preferences_sms_reception_key));

        if (preferenceCategory != null) {
            preferenceCategory.setTitle(
                    getString(R.string.preferences_sms_reception_title, SecappApplication.appName()));
        }
    }

    /**
     * Handles the server's notfound reply. It logs the error, tells the user, puts the picker back
     * on the stored company id and reloads the user through the activity.
     */
    private void handleCompanyChangeError(Activity activity, ListPreference prefCompanyName,
                                          ResponseModel response) {
        Timber.w(response.collectError(), "Error changing company");

        Toast
                .makeText(activity,
                        getString(R.string.toast_selected_item_not_found),
                        Toast.LENGTH_LONG)
                .show();
        prefCompanyName.setValue(String.valueOf(PreferencesHelper.getCompanyId(activity)));
        ((SettingsActivity) getActivity()).refreshUser(activity);
    }

    /**
     * Writes the boolean straight to the default preferences and, when the row is a checkbox,
     * updates its checked state so the screen matches without a rebuild. If the value changed, the
     * write also notifies onSharedPreferenceChanged.
     */
    private void setBooleanPreference(final Activity activity, final String preference_key, final boolean preference_value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(preference_key, preference_value).apply();
        Preference preference = findPreference(preference_key);
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(preference_value);
        }
    }

    /**
     * The dialog appears only when bypass is turned on, DND can be modified and access is missing.
     * result starts false and becomes true only on Grant. The one-element array lets the button
     * lambda change a value that the dismiss lambda reads. The dismiss listener also runs after
     * either button and writes that value back. Example: Cancel writes false and turns the switch
     * off, while Grant keeps it on as the access page opens.
     */
    private void handleMuteBypassChanged(final SharedPreferences sharedPreferences, final String key) {
        Activity activity = getActivity();
        boolean muteBypass = sharedPreferences.getBoolean(key, false);
        boolean isAbleToModifyDnd = PermissionUtils.isAbleToModifyDnd(activity);
        final boolean[] result = {false};
        if (muteBypass && !PermissionUtils.hasDoNotDisturbAccess(activity) && isAbleToModifyDnd) {
            new ThemeColorDialogBuilder(activity)
                    .setTitle(R.string.dnd_required_title)
                    .setMessage(R.string.dnd_required_description)
                    .setPositiveButton(R.string.grant_permission, (dialogInterface, i) -> {
                        requestDNDPermission();
                        result[0] = true;
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(dialogInterface -> setBooleanPreference(activity, key, result[0]))
                    .show();
        }
        // Runs in every case, right after the change, without waiting for the dialog to close.
        showProperDndMissingWarnings(activity);
    }

    private void setReportSettingsVisible(boolean visible) {
        final Preference preference = findPreference(getString(R.string.preferences_report_settings_key));
        setPreferenceVisible(visible, preference);
    }

    private void setOneClickSettingsVisible(boolean visible) {
        final Preference preference = findPreference(getString(R.string.preferences_widget_settings_key));
        setPreferenceVisible(visible, preference);
    }

    /**
     * Adds or removes the given row in the settings category. Nothing happens if either the
     * category or the row can't be found.
     */
    private void setPreferenceVisible(boolean visible, Preference preference) {
        PreferenceCategory category =
                (PreferenceCategory) findPreference(getString(R.string.preferences_settings_category_key));
        if (category == null || preference == null) {
            return;
        }
        if (visible) {
            category.addPreference(preference);
        } else {
            category.removePreference(preference);
        }
    }

    /**
     * Called from updateUI and onResume, so the row follows the Bluetooth buttons service state
     * each time the screen comes back.
     */
    private void setStickyPreferenceEnabled() {
        Preference stickyPreference = findPreference(getString(R.string.preferences_login_status_notification_key));
        if (stickyPreference instanceof LineWrappingCheckBoxPreference) {
            // No point to allow this option if bluetooth buttons are on
            boolean enabled = BluetoothButtonsService.shouldRun(getContext());
            stickyPreference.setEnabled(!enabled);

            // Show the effective sticky notification state
            LineWrappingCheckBoxPreference linePreference = (LineWrappingCheckBoxPreference) stickyPreference;
            boolean stickyEnabled = PreferencesHelper.isStickyNotificationEnabled(getContext());
            linePreference.setChecked(stickyEnabled);
        }
    }

    /**
     * Reads both switches whatever key changed, then starts or stops each service to match. Each
     * call therefore leaves both services in line with the stored preferences.
     */
    private void handleNotificationButtonsEnabledChange(SharedPreferences sharedPreferences) {
        boolean notificationButtonsEnabled = sharedPreferences
                .getBoolean(getString(R.string.preferences_show_oneclick_notification_key), false);

        boolean loneworkNotificationButtonEnabled = sharedPreferences
                .getBoolean(getString(R.string.preferences_show_lonework_notification_key), false);

        if (notificationButtonsEnabled) {
            NotificationButtonsService.start(getContext());
        } else {
            NotificationButtonsService.stop(getContext());
        }

        if (loneworkNotificationButtonEnabled) {
            NotificationLoneworkService.start(getContext());
        } else {
            NotificationLoneworkService.stop(getContext());
        }
    }

    /**
     * The lone-work location checkbox can only be changed while the dead man's switch widget is
     * enabled. Rows of any other type are left as they are.
     */
    private void setDeadMansSwitchOptionEnabledState(Context context) {
        boolean isDeadMansSwitchWidgetEnabled = PreferencesHelper.isDeadMansWidgetEnabled(context);
        Preference preference = findPreference(context.getString(R.string.preferences_lonework_use_locations));
        if (preference instanceof CheckBoxPreference) {
            preference.setEnabled(isDeadMansSwitchWidgetEnabled);
        }
    }

    /**
     * Fetches one location when none is cached. It returns early when the fragment has no context,
     * and it switches to the application context so the callback holds no reference to the
     * activity.
     */
    private void getInitialLocationIfNull() {
        Context context = getContext();
        if (context == null) {
            Timber.w("Context is null, cannot fetch initial location.");
            return;
        }
        context = context.getApplicationContext();
        Location location = new CachedLocationClient(context).getCachedLocation();
        if (location != null) {
            return;
        }

        final Context finalContext = context;
        LocationService.getOne(context, new LocationService.Callback() {
            @Override
            public boolean acceptLocationFromProvider(String provider) {
                // Any provider is accepted for this single fix.
                return true;
            }

            @Override
            public void got(Location location) {
                // A fix is both sent and stored locally, while a null fix is only logged.
                if (location != null) {
                    DefaultLocationStore locationStore = new DefaultLocationStore();
                    locationStore.sendLocation(finalContext, location);
                    locationStore.storeLocation(finalContext, location);
                } else {
                    Timber.w("LocationService.getOne returned null location.");
                }
            }

            @Override
            public void got(Throwable throwable) {
                Timber.e(throwable, "Error getting location");
            }
        });
    }
}
