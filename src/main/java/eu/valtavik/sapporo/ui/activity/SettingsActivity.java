/*
 * Shows the app settings and lets preference entries open androidx sub-screens in the same
 * container. The framework SettingsFragment lives in the framework FragmentManager and is hidden,
 * not removed, while a sub-screen from the support FragmentManager is on that manager's back
 * stack; a back-stack listener shows it again once that stack empties. refreshUser fetches the
 * user on an I/O thread, saves it and passes its companies to the fragment through updateSettings.
 * updateSettings drops the update once the activity is finishing or the fragment has no view.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.widget.Toolbar;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.databinding.ActivityWebviewBinding;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.fragment.SettingsFragment;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Hosts SettingsFragment (a framework PreferenceFragment) under the toolbar of activity_webview.
 * Started for a result, so MessageListActivity refreshes its listing on return.
 */
public class SettingsActivity extends BaseActivity<ActivityWebviewBinding>
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    private static final String SETTINGS_FRAGMENT_TAG = "settings";
    /**
     * Request code the launching activity gets back with the result; the result is RESULT_OK only
     * after setCompanyChanged.
     */
    private static final int SETTINGS_REQUEST = 4821;

    /**
     * Holds refreshUser requests. disposeDisposables clears it and leaves it usable for later
     * calls; onDestroy disposes it for good.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SettingsFragment settingsFragment;

    public static void launch(MessageListActivity activity) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), SETTINGS_REQUEST);
    }

    @Override
    protected ActivityWebviewBinding getBinding() {
        return ActivityWebviewBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);

        // The settings screen is a framework fragment, so it goes through getFragmentManager,
        // while sub-screens go through getSupportFragmentManager; both use R.id.container.
        FragmentManager fragmentManager = getFragmentManager();
        // A recreated activity gets its fragment back from the FragmentManager.
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, settingsFragment, SETTINGS_FRAGMENT_TAG)
                    .commit();
        }

        // Only sub-screens go on the support back stack, so an empty stack means the user is back
        // at the settings list, which onPreferenceStartFragment had hidden.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getFragmentManager().beginTransaction().show(settingsFragment).commit();
            }
        });

        InsetsUtils.Companion.setToolbarPaddingInRespectToSystemBars((Toolbar) findViewById(R.id.toolbar));
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(viewBinding.container, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment view exists from onStart on; an empty list means the stored companies.
        settingsFragment.updateUI(new ArrayList<>());
    }

    /** Shows an entry's androidx fragment (android:fragment in the preferences XML) in place of the settings. */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Hidden rather than replaced, since it belongs to the other FragmentManager; it keeps its
        // state until it is shown again.
        getFragmentManager().beginTransaction().hide(settingsFragment).commit();
        // pref.getFragment() gives a class name, which the fragment factory instantiates;
        // addToBackStack lets Back return to the list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment()))
                .addToBackStack(null)
                .commit();
        // true tells the framework the entry was handled here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment asks some permissions through this activity.
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending refreshes so no callback reaches the fragment after the activity is
        // destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Repeated calls do no harm; the result stays RESULT_OK until the activity finishes.
     */
    public void setCompanyChanged() {
        setResult(RESULT_OK);
    }

    /**
     * Loads the user from the server, stores it and rebuilds the settings with its companies. On
     * failure the stored companies are used.
     */
    public void refreshUser(Activity activity) {
        // The user is saved inside map, still on the I/O thread, so it is stored before the main
        // thread rebuilds the settings.
        disposables.add(RetrofitClient.getInstance(activity).getApi().getUser()
                .subscribeOn(Schedulers.io())
                .map(userResponse -> {
                    userResponse.save(activity);
                    return userResponse;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userResponse -> updateSettings(userResponse.getCompanies() != null
                                ? new ArrayList<>(userResponse.getCompanies()) : new ArrayList<>()),
                        throwable -> {
                            Timber.w(throwable, "Failed to refresh user");
                            updateSettings(new ArrayList<>());
                        }));
    }

    private void updateSettings(ArrayList<ListCompany> companies) {
        // The response can arrive after the activity started finishing, or while the fragment has
        // no view; the update is then dropped.
        if (!isFinishing() && settingsFragment.getView() != null) {
            settingsFragment.updateUI(companies);
        }
    }

    public void disposeDisposables() {
        // clear cancels running requests but, unlike dispose, leaves the container open for new
        // ones.
        disposables.clear();
    }
}
