/*
 * Runs the main signed-in screen: a tabbed ViewPager2 with message, chat, contact or group, and
 * file pages, and an options menu rebuilt for whichever page is showing. onCreate sends a
 * signed-out user to login. Otherwise it runs one-time startup work, such as syncing the user,
 * showing the welcome screen, scheduling periodic cleanup and fetching a push key. onResume builds
 * the tabs from preferences on the first resume and whenever the company id changes. Other code
 * triggers tab, menu or colour refreshes through the static updateTabs, updateMenu and
 * updateColors broadcasts. These reach the receiver registered in onCreate and removed in
 * onDestroy. The static logout tears down stored data, services and workers and opens the login
 * screen, and network subscriptions are held in compositeDisposable so onDestroy can dispose them.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.data.AlarmListFilter;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Group;
import eu.valtavik.sapporo.data.model.PreferenceData;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToChatRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.CreateChatGroupRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetPushKeyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ListGroupUsersRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.GetPushKeyResponseModel;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.data_services.GroupDataService;
import eu.valtavik.sapporo.data_services.SearchHandler;
import eu.valtavik.sapporo.databinding.ActivityViewpagerWithTabsBinding;
import eu.valtavik.sapporo.indoor_maps.IndoorMapDatabase;
import eu.valtavik.sapporo.location.LocationUpdater;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.KeyStorerImpl;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappAPI;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.FCMReceiver;
import eu.valtavik.sapporo.service.ForegroundNotificationService;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.service.SOSDmsService;
import eu.valtavik.sapporo.service.ScheduledJobService;
import eu.valtavik.sapporo.service.SettingsSyncService;
import eu.valtavik.sapporo.ui.adapter.MessageViewPagerAdapter;
import eu.valtavik.sapporo.ui.fragment.ChatListFragment;
import eu.valtavik.sapporo.ui.fragment.ContactListFragment;
import eu.valtavik.sapporo.ui.fragment.FilesFragment;
import eu.valtavik.sapporo.ui.fragment.MessageListFragment;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.videocall.VideoCallLauncher;
import eu.valtavik.sapporo.videocall.VideoCallUrlValidator;
import eu.valtavik.sapporo.workers.LocationCleanWorker;
import eu.valtavik.sapporo.workers.LogCleanWorker;
import eu.valtavik.sapporo.workers.RealTimeSyncWorker;
import eu.valtavik.sapporo.workers.TokenRenewalWorker;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Extends BaseActivity with the view-pager-with-tabs binding; the inflated binding's viewPager and
 * tabs are what setupViewPager and setTabs populate.
 */
public class MessageListActivity extends BaseActivity<ActivityViewpagerWithTabsBinding> {

    /**
     * Request code for the welcome screen started in runFirstLaunch; onActivityResult matches it
     * as the literal 743, so both places must change together.
     */
    private static final int WELCOME_SCREEN_REQUEST = 743;
    /**
     * Per-instance guard around the startup checks in onCreate; since it starts false for each new
     * instance, a recreated activity runs those checks again.
     */
    private boolean onCreateChecksDone = false;
    /**
     * Set by handleForceLogout so that an onResume on the same instance after the redirect does
     * not start a second logout.
     */
    private boolean finishing = false;
    /**
     * Boolean extra written by launch(context, skipSync); startupChecks skips syncUser when it is
     * true.
     */
    private static final String EXTRA_SKIP_SYNC = "skip_user_sync";

    public static final String ACTION_UPDATE_TABS = "action_update_tabs";
    public static final String ACTION_UPDATE_MENU = "action_update_menu";
    public static final String ACTION_UPDATE_COLORS = "action_update_colors";
    /**
     * Doubles as the menu item id of the battery-optimization warning and as the request code for
     * the screen it opens; onActivityResult matches it as the literal 1003.
     */
    private final int BATTERY_OPTIMIZATION_ID = 1003;
    /**
     * Held apart from compositeDisposable because onPause disposes it, so a user sync still in
     * flight is abandoned when the screen pauses.
     */
    private Disposable mUserSync;
    /**
     * Replaced on every setTabs call and null until the first onResume builds it, which is why
     * onCreateOptionsMenu returns false before then.
     */
    MessageViewPagerAdapter adapter;
    private Toolbar mToolbar;
    private ActionMode mActionMode;
    private boolean mPendingAnimation;
    private boolean receiverRegistered = false;
    /**
     * These four fields are reassigned with new instances on each setupViewPager call, so they
     * always refer to the fragments of the current adapter.
     */
    private MessageListFragment mMessageListFragment;
    private ChatListFragment mChatListFragment;
    private ContactListFragment mContactListFragment;
    private FilesFragment mFilesFragment;
    /**
     * Group of the view whose context menu was last opened; onContextItemSelected reads and clears
     * it.
     */
    private Group menuGroup;
    /**
     * Together with previousCompanyId, decides in onResume whether the tabs must be rebuilt: on
     * the first resume, or when the stored company id differs from the last one built for.
     */
    private boolean firstStart = true;
    private long previousCompanyId = 0;
    /**
     * Collects the network subscriptions started by this activity so onDestroy can dispose them
     * together; RxJava disposes anything added after that at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Maps each local broadcast action to a refresh; a colour change recolours the app bar and
     * rebuilds the tabs so the new theme colours reach every view.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                if (MessageListActivity.ACTION_UPDATE_TABS.equals(intent.getAction())) {
                    setTabs();
                } else if (MessageListActivity.ACTION_UPDATE_MENU.equals(intent.getAction())) {
                    invalidateOptionsMenu();
                } else if (MessageListActivity.ACTION_UPDATE_COLORS.equals(intent.getAction())) {
                    refreshUIColors();
                    updateAppBarLayoutColor();
                    setTabs();
                    refreshTitle();
                }
            }
        }
    };

    /**
     * Sends a local broadcast, so it only has an effect while an instance has its receiver
     * registered, between onCreate and onDestroy.
     */
    public static void updateTabs(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessageListActivity.ACTION_UPDATE_TABS));
    }

    public static void updateMenu(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessageListActivity.ACTION_UPDATE_MENU));
    }

    public static void updateColors(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessageListActivity.ACTION_UPDATE_COLORS));
    }

    /**
     * NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP removes activities
     * above an existing instance instead of stacking a new one.
     */
    public static void launchWithoutBackstack(final Context context) {
        context.startActivity(
                new Intent(context, MessageListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void launch(final Context context) {
        launch(context, false);
    }

    public static void launch(final Context context, final boolean skipSync) {
        context.startActivity(
                new Intent(context, MessageListActivity.class)
                        .putExtra(MessageListActivity.EXTRA_SKIP_SYNC, skipSync));
    }

    /**
     * Clears local state before the login screen is used again. The legacy database is wiped at
     * once, and Room data is wiped on a background thread. Then the network client, location
     * updates, logs, scheduled work, Bluetooth buttons, preferences, caches, data services,
     * workers and the stored key are reset in turn, and LoginActivity is launched part-way
     * through. Callers are expected to finish their own activity afterwards, as the instance
     * logout does.
     */
    public static void logout(final Context context) {
        DatabaseHelper.getInstance(context).deleteAllTables(true);
        // Room rejects queries on the main thread by default, so the wipe and the file compaction
        // run on AsyncTask's executor.
        AsyncTask.execute(() -> {
            final AppDatabase appDatabase = AppDatabase.getAppDatabase(context);
            appDatabase.mdoDao().nukeAll();
            clearSdoDbWalFile(appDatabase.getOpenHelper().getWritableDatabase());
        });
        RetrofitClient.logout();
        LocationUpdater.stopLocationUpdates(context);
        Timber.d("Logout and kill Location Update and Live Service");
        // Logs survive logout only when the user has enabled keeping them.
        if (!PreferencesHelper.isSaveLogsAfterLogoutEnabled(context)) {
            deleteLogs(context);
        }
        // Cancels by the same unique name that scheduleLogCleaningWork enqueues under, so the next
        // signed-in onCreate schedules it afresh.
        WorkManager.getInstance().cancelUniqueWork("logs_clean_work");
        ScheduledJobService.cancelScheduledSync(context, 0, 0);
        BluetoothButtonsService.clearConnectedDevices(context);
        BluetoothButtonsService.stopService(context);
        PreferencesHelper.logout(context);

        final Context applicationContext = context.getApplicationContext();
        // A WebView must be created on the main thread, so the cache clear is posted to the main
        // looper 500 ms later, and the folder deletions it triggers then move to a background
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            new WebView(applicationContext).clearCache(false);

            ThreadUtils.asyncExecute(() -> {
                FileUtils.deletePrivateFolder("webview", context);
                FileUtils.deleteFilesInDirectoryTree(context.getCacheDir());
                FileUtils.deleteFolder("no_backup", context);
                FileUtils.deleteFolder("code_cache", context);
                FileUtils.deleteFolder("files", context);
            });
        }, 500);
        IndoorMapDatabase.deleteAll(context);
        IconHandler.getInstance(context).clear();
        AttachmentHandler.getInstance().clearCache(context);
        RingService.kill(context);
        LoginActivity.launch(context);
        Poller.stop(context);
        AlarmDataService.getInstance().clear();
        ContactDataService.getInstance().clear();
        ConversationDataService.getInstance().clear();
        ConversationDataService.getInstance().clearSilencedChats();
        RealTimeSyncWorker.cancel();
        TokenRenewalWorker.stop(context);
        // Runs the connection-status worker right away, after sign-out has begun.
        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
        AlarmListFilter.getInstance().setToDefaults();
        new KeyStorerImpl(context).clearKey();
        NotificationButtonsService.stop(context);
    }

    /**
     * VACUUM rebuilds the database file so the pages of deleted rows are dropped. The TRUNCATE
     * checkpoint copies the write-ahead log into the main file and cuts the log to zero bytes.
     * Each statement goes through query and moveToFirst because stepping the cursor is what makes
     * SQLite run it.
     */
    private static void clearSdoDbWalFile(final SupportSQLiteDatabase sqlDb) {
        try (final Cursor cursor = sqlDb.query("VACUUM;")) {
            cursor.moveToFirst();
        }
        try (final Cursor cursor = sqlDb.query("PRAGMA main.wal_checkpoint(TRUNCATE);")) {
            cursor.moveToFirst();
        }
    }

    /**
     * Context.getDir creates each folder if it is missing, then every file found in the custom log
     * and crash log folders is deleted.
     */
    private static void deleteLogs(final Context context) {
        final File customLogFolder = context.getDir("custom_logs", Context.MODE_PRIVATE);
        final File crashLogFolder = context.getDir("crash_logs", Context.MODE_PRIVATE);
        for (final File oldFile : (File[]) ArrayUtils.concat(customLogFolder.listFiles(), crashLogFolder.listFiles())) {
            oldFile.delete();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A signed-out user is redirected before any view setup, startup work or receiver
        // registration, so none of those run for this instance.
        if (!isUserSignedIn()) {
            handleForceLogout();
            return;
        }
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        updateAppBarLayoutColor();
        setUpEdgeToEdge();
        // Startup checks, work scheduling and the Bluetooth service start run once per instance,
        // not on every onCreate of the same object.
        if (!onCreateChecksDone) {
            onCreateChecksDone = true;
            startupChecks();
            scheduleLogCleaningWork();
            scheduleLocationCleaningWork();
            RealTimeSyncWorker.schedule();
            BluetoothButtonsService.startIfShould(this);
        }
        // Check Intent
        final Intent intent = getIntent();
        // An intent replayed from the recents list carries the original data URL; skipping it
        // keeps an old video-call link from starting a call again.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleIntentDataString(intent);
        }
        // This registers at most once per instance. The matching unregister runs in onDestroy.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(MessageListActivity.ACTION_UPDATE_TABS);
            filter.addAction(MessageListActivity.ACTION_UPDATE_MENU);
            filter.addAction(MessageListActivity.ACTION_UPDATE_COLORS);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Every path calls super.onResume, which the framework requires. The forced logout runs only
     * once per instance because handleForceLogout sets finishing; a signed-out instance that is
     * already finishing falls through to the normal branch.
     */
    @Override
    protected void onResume() {
        if (!isUserSignedIn() && !finishing) {
            super.onResume();
            handleForceLogout();
        } else {
            // Example: previousCompanyId starts at 0. The first resume with company 7 builds the
            // tabs because firstStart is true and records 7. A later resume with company 9 counts
            // as changed and builds them again, while a resume still on 7 keeps them.
            final long companyId = PreferencesHelper.getCompanyId(this);
            final boolean changedCompany = companyId != previousCompanyId;
            if (firstStart || changedCompany) {
                setTabs();
                firstStart = false;
                previousCompanyId = companyId;
            }

            // Forces the options menu to be rebuilt so it follows the preferences as they stand
            // now.
            invalidateOptionsMenu();
            super.onResume();
            // 1212 is the request code that onRequestPermissionsResult matches.
            SecappApplication.tryAskTetraPermissions(this, 1212);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            actionBar.setTitle(SecappApplication.appName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing here means user data from a sync that has not finished is not saved; the next
        // onCreate whose startup checks run starts a new sync.
        if (mUserSync != null && !mUserSync.isDisposed()) {
            mUserSync.dispose();
        }
        SearchHandler.saveLastSearches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops callbacks from network requests still in flight, including those
        // nested inside createChatFromGroup.
        compositeDisposable.dispose();
        // The receiver is removed only if it was registered.
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Dropping the saved fragment-manager state means a recreated activity does not restore
        // old fragment instances; setupViewPager creates new ones on the next setTabs.
        if (savedInstanceState.containsKey("android:support:fragments")) {
            savedInstanceState.remove("android:support:fragments");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the menu for the page now showing. It returns false, so no menu, while the adapter
     * does not exist yet. It then adds the battery warning, the stop-DMS item and SOS visibility,
     * refreshes widgets and tints the icons.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (adapter == null) {
            return false;
        }
        if (mPendingAnimation) {
            mPendingAnimation = false;
            startIntroAnimation();
        }

        inflateMenu(menu);

        // The callback may arrive after the menu is built; the findItem check stops the warning
        // item from being added twice to the same menu.
        PermissionUtils.needsBypassUnusedAppException(this, bypassNeeded -> {
            if (PermissionUtils.shouldShowMessageListWarning(MessageListActivity.this, bypassNeeded) && menu.findItem(BATTERY_OPTIMIZATION_ID) == null) {
                addWarningIconToActionBar(menu);
            }
        });

        // A positive value is read as an end time in milliseconds. Example: with dmsEnds = now +
        // 60000 the stop item is shown. With dmsEnds = now - 1 the notification with id 808 is
        // cancelled instead. With 0 nothing happens.
        final long dmsEnds = PreferencesHelper.getDMS(this);
        if (dmsEnds > 0) {
            if (dmsEnds > System.currentTimeMillis()) {
                final MenuItem stop_dms = menu.findItem(R.id.stop_dms);
                if (stop_dms != null) {
                    stop_dms.setVisible(true);
                }
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(808);
            }
        }
        if (!PreferencesHelper.isSosEnabled(this)) {
            final MenuItem sos = menu.findItem(R.id.action_create_alarm);
            sos.setVisible(false);
        }

        // Update widget
        WidgetUtils.updateAllWidgets(this);
        setColorsToIcons(menu);
        return true;
    }

    private void setColorsToIcons(final Menu menu) {
        // Only the listed item ids are recoloured to the theme; other items keep their own icon
        // colours.
        ThemeUtils.setThemeColorsToIconsInMenu(this, menu,
                new int[]{R.id.search, R.id.action_create_alarm_with_token, R.id.action_filter, R.id.action_create_chat, R.id.action_add_user, R.id.action_sync, R.id.stop_dms});
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Only views tagged with a Group get the single item (id 1); any other view clears
        // menuGroup so a stale group cannot be used later.
        if (v.getTag() instanceof Group) {
            menu.add(0, 1, 0, R.string.dialog_conversation_start_title);
            menuGroup = (Group) v.getTag();
        } else {
            menuGroup = null;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Any selected item is handled while menuGroup is set. menuGroup is cleared before the
        // dialog opens, so the group is captured locally for the positive-button callback.
        final Group group = menuGroup;
        if (group == null) {
            return false;
        }
        menuGroup = null;
        final float scale = getResources().getDisplayMetrics().density;
        final EditText editText = new EditText(this);
        editText.setHint(group.getName());
        FrameLayout container = new FrameLayout(MessageListActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 19 dp becomes pixels through the display density; example: density 2.0 gives a 38 px
        // margin on each side.
        final int margin = (int) (19 * scale);
        params.setMargins(margin, 0, margin, 0);
        editText.setLayoutParams(params);
        container.addView(editText);
        new ThemeColorDialogBuilder(MessageListActivity.this)
                .setTitle(R.string.dialog_conversation_start_title)
                .setMessage(R.string.dialog_conversation_start_message)
                .setView(container)
                .setPositiveButton(R.string.positive, (dialog, which) -> createChatFromGroup(group, editText.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Applied after show, so the field is recoloured once the dialog is on screen.
        ThemeUtils.setThemeColorToViewWithWhiteBackground(this, editText);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 1212 is the code used by tryAskTetraPermissions in onResume; the service start is tried
        // whatever the grant results are.
        if (requestCode == 1212) {
            SecappApplication.tryStartTetraMessagService(this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // Kept so stopActionMode can end it when the user switches pages.
        mActionMode = super.startSupportActionMode(callback);
        setSupportActionBarColor();
        return mActionMode;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Whatever the welcome screen returns, location updates start here; startupChecks
            // defers them to this point when the welcome screen runs. Only RESULT_OK records the
            // first-launch version as done.
            case 743:
                if (resultCode == RESULT_OK) {
                    Timber.d("start up checks done");
                    PreferencesHelper.setCurrentFirstLaunchVersionRan(this);
                } else if (resultCode == RESULT_CANCELED) {
                    Timber.d("start up checks cancelled/failed");
                }
                startLocationUpdates();
                break;
            // Returning from the battery-optimization flow rebuilds the menu, so
            // onCreateOptionsMenu checks again whether the warning item is needed.
            case 1003:
                invalidateOptionsMenu();
                break;
            default:
                // Any other request code refreshes the message list, but only while the message
                // page is the one showing.
                final Fragment fragment = MessageViewPagerAdapter.getCurrentFragment(viewBinding.viewPager, adapter);
                if (fragment != null && fragment instanceof MessageListFragment) {
                    if (mMessageListFragment != null) {
                        mMessageListFragment.refreshListing();
                    }
                }
        }
    }

    /**
     * Runs each time the menu is about to show; the null checks cover menus inflated for pages
     * that lack these items.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_create_alarm_with_token);
        if (item != null) {
            item.setVisible(PreferencesHelper.canUserSendMessages(this));
        }
        final MenuItem mapItem = menu.findItem(R.id.action_show_map_view);
        if (mapItem != null) {
            mapItem.setVisible(PreferencesHelper.isMapViewEnabled(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_user_guide:
                // Opens the configured manual URL through whatever app handles ACTION_VIEW for it.
                final String url = PreferencesHelper.getCustomManualUrl(this);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            case R.id.action_settings:
                SettingsActivity.launch(this);
                return true;
            case R.id.stop_dms:
                stopDMS();
                return true;
            case R.id.action_create_alarm_with_token:
                GenericWebViewActivity.launch(this, GenericWebViewActivity.MESSAGE);
                return true;
            case R.id.action_create_alarm:
                CreateMessageActivity.launch(this);
                return true;
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_create_chat:
                createChatNameDialog();
                return true;
            case R.id.action_add_user:
                // Passes 5 while the contact page shows groups and 4 otherwise, matching the
                // add-group and add-user labels set in setAddUserMenuItemVisibility.
                GenericWebViewActivity.launch(this, mContactListFragment.getSelection() == ContactListFragment.ContactView.GROUPS ? 5 : 4);
                return true;
            case R.id.action_order_by_firstname:
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Flips the stored flag, false to true on the first tap and back on the next, then
                // reloads contacts so the new order takes effect.
                final boolean isOrderedByFirstname = !preferences.getBoolean("sort_by_firstname", false);
                preferences.edit().putBoolean("sort_by_firstname", isOrderedByFirstname).apply();
                ContactDataService.getInstance().load();
                return true;
            case R.id.action_filter:
                FilterActivity.launch(this);
                return true;
            case R.id.action_show_map_view:
                MapActivity.launch(this);
                return true;
            case BATTERY_OPTIMIZATION_ID:
                // Starts the returned intent with BATTERY_OPTIMIZATION_ID as request code so
                // onActivityResult's case 1003 rebuilds the menu afterwards.
                WelcomeActivity.intent(this, true, true, intent -> startActivityForResult(intent, BATTERY_OPTIMIZATION_ID));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The files page gets the back press first, and only while it is the current page; if it
        // reports the press handled, the activity stays open.
        if (mFilesFragment != null && MessageViewPagerAdapter.getCurrentFragment(viewBinding.viewPager, adapter) == mFilesFragment && mFilesFragment.backHandled()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when an existing instance is reused, such as through launchWithoutBackstack; the
        // URL handling and extras are processed on the new intent.
        super.onNewIntent(intent);
        if (intent != null) {
            handleIntentDataString(intent);

            // The presence of the extra alone triggers the menu rebuild, so the stop-DMS item is
            // re-evaluated.
            if (intent.hasExtra("old_dms_stopped")) {
                invalidateOptionsMenu();
            }
            if (intent.getBooleanExtra("ForegroundNotificationService.UpdateUser", false)) {
                ForegroundNotificationService.updateNotification(this);
                SettingsSyncService.startSync(this, null);
            }
        }
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        // Title is set in onResume()
        return new SupportActionBarSettings(null, null, null);
    }

    @Override
    protected ActivityViewpagerWithTabsBinding getBinding() {
        return ActivityViewpagerWithTabsBinding.inflate(getLayoutInflater());
    }

    /**
     * Called from the page-change callback so an action mode started on one page does not stay
     * open on another.
     */
    public void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void setUpEdgeToEdge() {
        // Pads the app bar and the pager so content stays clear of system bars, the navigation bar
        // and display cutouts.
        InsetsUtils.Companion.setAppBarLayoutPaddingInRespectToSystemBars(findViewById(R.id.appBarLayout));
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(viewBinding.viewPager, this);
    }

    /**
     * Used both in onCreate and on the colours broadcast; the null check lets a layout without
     * this view skip the recolour.
     */
    private void updateAppBarLayoutColor() {
        final AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(ThemeUtils.getThemeBackgroundColor(this));
        }
    }

    /**
     * Chooses the menu resource and the search handler from the type of the current page. If no
     * page fragment is found, nothing is inflated and the later steps find no items.
     */
    private void inflateMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        final Fragment fragment = MessageViewPagerAdapter.getCurrentFragment(viewBinding.viewPager, adapter);
        if (fragment instanceof MessageListFragment) {
            menuInflater.inflate(R.menu.message_list, menu);
            setUpSearchView(SearchHandler.getMessageSearchInstance(), menu);
            setUpFilterMenuItem(menu);
        } else if (fragment instanceof ChatListFragment) {
            menuInflater.inflate(R.menu.chat_list, menu);
            setUpSearchView(SearchHandler.getChatListSearchInstance(), menu);
            setUpCreateChatMenuItem(menu);
        } else if (fragment instanceof ContactListFragment) {
            menuInflater.inflate(R.menu.contact_list, menu);
            setAddUserMenuItemVisibility(menu);
            // Contacts and groups keep separate search handlers, so the saved query restored
            // depends on which view the contact page shows.
            if (mContactListFragment.getSelection() == ContactListFragment.ContactView.CONTACTS) {
                setUpSearchView(SearchHandler.getContactsSearchInstance(), menu);
            } else if (mContactListFragment.getSelection() == ContactListFragment.ContactView.GROUPS) {
                setUpSearchView(SearchHandler.getGroupsSearchInstance(), menu);
            }
        } else if (fragment instanceof FilesFragment) {
            menuInflater.inflate(R.menu.files_list, menu);
        }
    }

    /**
     * Contacts mode shows the add-user item when the user may add users. Groups mode relabels it
     * as add-group and shows it to staff only. In any other selection the item is left as
     * inflated.
     */
    private void setAddUserMenuItemVisibility(final Menu menu) {
        final MenuItem addUserItem = menu.findItem(R.id.action_add_user);
        if (addUserItem == null) {
            return;
        }
        if (mContactListFragment.getSelection() == ContactListFragment.ContactView.CONTACTS) {
            addUserItem.setTitle(getString(R.string.action_add_user));
            addUserItem.setIcon(R.drawable.ic_person_add_white_24dp);
            addUserItem.setVisible(PreferencesHelper.canAddUsers(this));
        } else if (mContactListFragment.getSelection() == ContactListFragment.ContactView.GROUPS) {
            if (PreferencesHelper.getIsStaff(this)) {
                addUserItem.setTitle(getString(R.string.action_add_group));
                addUserItem.setIcon(R.drawable.ic_group_add_white_48dp);
                addUserItem.setVisible(true);
            } else {
                addUserItem.setVisible(false);
            }
        }
    }

    /**
     * The listener is attached before restoreLastSearch, so the restored query text also reaches
     * the handler's text-change callback.
     */
    private void setUpSearchView(final SearchHandler searchHandler, final Menu menu) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView == null) {
            return;
        }
        setUpSearchViewColors(searchView);
        setSearchManagerOn(searchView);
        searchView.setOnQueryTextListener(searchHandler);
        restoreLastSearch(searchHandler, menu);
    }

    /**
     * The item is expanded before the query is set so the search field is open to receive it; the
     * saved search is then cleared so it is restored only once.
     */
    private void restoreLastSearch(final SearchHandler searchHandler, final Menu menu) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView != null && searchHandler.hasSavedSearch()) {
            final MenuItem item = menu.findItem(R.id.search);
            if (item != null)
                item.expandActionView();
            searchView.setQuery(searchHandler.getSavedSearch(), false);
            searchHandler.clearSavedSearch();
        }
    }

    private void setSearchManagerOn(final SearchView searchView) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager == null) {
            return;
        }
        // Uses the searchable configuration declared for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    private void setUpSearchViewColors(final SearchView searchView) {
        final int backgroundColor = ThemeUtils.getThemeBackgroundColor(this);
        final int foregroundColor = ThemeUtils.getThemeForegroundColor(this);

        final ImageView searchViewCloseButton = searchView.findViewById(R.id.search_close_btn);
        if (searchViewCloseButton != null) {
            searchViewCloseButton.setColorFilter(foregroundColor);
        }
        setSearchUpButtonColorTo(foregroundColor);
        final EditText editText = searchView.findViewById(R.id.search_src_text);
        if (editText == null) {
            return;
        }
        editText.setTextColor(foregroundColor);
        editText.setBackgroundColor(backgroundColor);
        // The hint colour is a blend of foreground and background, so it reads as dimmer than the
        // typed text.
        editText.setHintTextColor(ColorUtils.getBlendedColor(foregroundColor, backgroundColor));
        editText.setCursorVisible(true);
        ThemeUtils.setCustomCursorColor(editText, foregroundColor, backgroundColor);
    }

    /**
     * Reaches the toolbar's private collapse icon by reflection. Any exception, such as a missing
     * field, a null drawable or a null toolbar, is caught and logged, and the icon is left
     * untinted.
     */
    private void setSearchUpButtonColorTo(final int foregroundColor) {
        try {
            final Field mCollapseIcon = mToolbar.getClass().getDeclaredField("mCollapseIcon");
            mCollapseIcon.setAccessible(true);
            ((Drawable) mCollapseIcon.get(mToolbar)).setTint(foregroundColor);
        } catch (final Exception e) {
            Timber.e(e, "Failed to set the search view cursor");
        }
    }

    /**
     * The adapter must exist before the mediator attaches, because the tab titles come from the
     * new adapter's page titles.
     */
    private void setTabs() {
        setupViewPager();

        new TabLayoutMediator(viewBinding.tabs, viewBinding.viewPager, (tab, position) -> tab.setText(adapter.getPageTitle(position))).attach();

        final int backgroundColor = ThemeUtils.getThemeBackgroundColor(this);
        final int foregroundColor = ThemeUtils.getThemeForegroundColor(this);

        // The indicator uses a blend of the two theme colours so it stands apart from both the tab
        // background and the text.
        viewBinding.tabs.setSelectedTabIndicatorColor(ColorUtils.getBlendedColor(backgroundColor, foregroundColor));
        viewBinding.tabs.setTabTextColors(foregroundColor, foregroundColor);
        viewBinding.tabs.setBackgroundColor(backgroundColor);
    }

    /**
     * Only a non-empty data URL that passes the video-call check starts a call, with the
     * microphone closed. Marking the intent with videoLaunched makes any later pass over the same
     * Intent object skip it.
     */
    private void handleIntentDataString(final Intent intent) {
        final String url = intent.getDataString();
        if (!TextUtils.isEmpty(url)) {
            final boolean videoLaunched = intent.getBooleanExtra("videoLaunched", false);
            final VideoCallUrlValidator urlValidator = new VideoCallUrlValidator(this, url);
            if (!videoLaunched) {
                if (urlValidator.isValidVideoCallUrl()) {
                    new VideoCallLauncher(this).startVideoCallWithMicClosed(urlValidator);
                    intent.putExtra("videoLaunched", true);
                }
            }
        }
    }

    /**
     * Runs a chain of three requests. It lists the group's users and checks the count, creates a
     * chat with the chosen name, opens NativeChatActivity, and then adds the users in a separate
     * request. Only the first request observes on the main thread. The nested ones complete on an
     * io thread, which is why errorConsumer posts its toast to the main looper. Every subscription
     * goes into compositeDisposable.
     */
    private void createChatFromGroup(final Group group, final String name) {
        final SecappAPI api = RetrofitClient.getInstance(this).getApi();
        final ListGroupUsersRequest usersRequest = new ListGroupUsersRequest(group.getId(), null);
        final MessageListActivity activity = this;
        final Consumer<Throwable> errorConsumer = e -> new Handler(getMainLooper()).post(() -> {
            Timber.w(e, "Error creating group");
            Toast.makeText(activity, NetworkUtils.getErrorDescription(this, e), Toast.LENGTH_LONG).show();
        });
        final String groupName = TextUtils.isEmpty(name) ? group.getName() : name;
        final Disposable disposable = api.listGroupUsers(usersRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(listGroupUsersResponse -> {
            if (!listGroupUsersResponse.isOK()) {
                errorConsumer.accept(new SecappError(activity, listGroupUsersResponse));
            } else if (listGroupUsersResponse.getTotal() == 0) {
                new Handler(getMainLooper()).post(() -> Toast.makeText(activity, getString(R.string.toast_no_users_in_group), Toast.LENGTH_LONG).show());
            } else if (listGroupUsersResponse.getTotal() > 1000) {
                new Handler(getMainLooper()).post(() -> Toast.makeText(activity, getString(R.string.toast_too_many_users_in_group, 1000), Toast.LENGTH_LONG).show());
            } else {
                final CreateChatGroupRequest createChatGroupRequest = new CreateChatGroupRequest(groupName);
                final Disposable createGroupDisposable = api.createGroupChat(createChatGroupRequest).subscribeOn(Schedulers.io()).subscribe(groupChatResponseModel -> {
                    if (groupChatResponseModel.isOK()) {
                        final Intent intent = new Intent(activity, NativeChatActivity.class);
                        intent.putExtra("group_id", groupChatResponseModel.id);
                        intent.putExtra("name", groupName);
                        activity.startActivity(intent);
                        // The chat screen is started before this request is sent; a failure here
                        // only shows a toast and leaves the chat already created.
                        final Disposable addUsersDisposable = api.addUsersToChat(new AddUsersToChatRequestModel(0, groupChatResponseModel.id, listGroupUsersResponse.userIds()))
                                .subscribeOn(Schedulers.io()).subscribe(chatUpdateResponseModel -> {
                                    if (!chatUpdateResponseModel.isOK()) {
                                        errorConsumer.accept(new SecappError(activity, chatUpdateResponseModel));
                                    }
                                }, errorConsumer);
                        compositeDisposable.add(addUsersDisposable);
                    } else {
                        errorConsumer.accept(new SecappError(activity, groupChatResponseModel));
                    }
                }, errorConsumer);
                compositeDisposable.add(createGroupDisposable);
            }
        }, errorConsumer);
        compositeDisposable.add(disposable);
    }

    private void startLocationUpdates() {
        // Both startupChecks and the welcome-screen result route through here.
        LocationUpdater.queueWork(this, true);
    }

    /**
     * Builds a new adapter and new fragment instances on every call. The messages page is always
     * first. Chats, contacts or groups, and files are each added or removed according to
     * preferences, in that order.
     */
    private void setupViewPager() {
        adapter = new MessageViewPagerAdapter(getSupportFragmentManager(), getLifecycle());
        mMessageListFragment = new MessageListFragment();
        mChatListFragment = new ChatListFragment();
        mContactListFragment = new ContactListFragment();
        mFilesFragment = new FilesFragment(PreferencesHelper.getCompanyId(this));
        adapter.addFragment(mMessageListFragment, getString(R.string.label_messages));
        if (PreferencesHelper.chatsEnabledInAnyCompany(this)) {
            adapter.addFragment(mChatListFragment, getString(R.string.conversations));
        } else {
            adapter.removeFragment(mChatListFragment, getString(R.string.conversations));
        }
        final boolean isStaff = PreferencesHelper.getIsStaff(this);
        final boolean isPublic = PreferencesHelper.showContactsToEveryone(this);
        final boolean visibleGroups = PreferencesHelper.getVisibleGroups(this);
        // The page is labelled Groups only when groups are visible and the user is neither staff
        // nor in a company that shows contacts to everyone. Example: staff false, public false,
        // groups true gives Groups; staff true gives Contacts. With all three false the page is
        // left out.
        final int contactLabel = visibleGroups && !isStaff && !isPublic ? R.string.groups : R.string.contacts;
        if (isStaff || isPublic || visibleGroups) {
            adapter.addFragment(mContactListFragment, getString(contactLabel));
        } else {
            adapter.removeFragment(mContactListFragment, getString(contactLabel));
        }
        if (PreferencesHelper.isMdoFilesEnabled(this)) {
            adapter.addFragment(mFilesFragment, getString(R.string.mdo_files));
        } else {
            adapter.removeFragment(mFilesFragment, getString(R.string.mdo_files));
        }
        viewBinding.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Ends any open action mode whenever another page is selected.
                MessageListActivity.this.stopActionMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewBinding.viewPager.setAdapter(adapter);
        // With at most four pages, a limit of 3 keeps every page alive, so switching tabs does not
        // recreate the fragments.
        viewBinding.viewPager.setOffscreenPageLimit(3);
    }

    private void scheduleLocationCleaningWork() {
        // Periodic work with a 7-day interval and a 24-hour flex window runs somewhere in the last
        // day of each period. KEEP leaves an existing schedule untouched when onCreate runs again.
        final PeriodicWorkRequest logCleaningRequest = new PeriodicWorkRequest.Builder(LocationCleanWorker.class, 7, TimeUnit.DAYS, 24, TimeUnit.HOURS).build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("locations_clean_work", ExistingPeriodicWorkPolicy.KEEP, logCleaningRequest);
    }

    private void scheduleLogCleaningWork() {
        // Same pattern every 3 days; the unique name is the one the static logout cancels.
        final PeriodicWorkRequest logCleaningRequest = new PeriodicWorkRequest.Builder(LogCleanWorker.class, 3, TimeUnit.DAYS, 24, TimeUnit.HOURS).build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("logs_clean_work", ExistingPeriodicWorkPolicy.KEEP, logCleaningRequest);
    }

    /**
     * Work that must run once per instance before the user works with the screen. The order
     * matters: default preferences are written before anything reads them. Then come the user
     * sync, data reloads and push registration. The welcome screen starts location updates through
     * onActivityResult, and otherwise they start here directly.
     */
    private void startupChecks() {
        // Passing false writes XML defaults only if they have never been applied, so values the
        // user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains(getString(R.string.preferences_bypass_volume_medium_key))) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.preferences_bypass_volume_medium_key), false).apply();
        }
        if (!getIntent().getBooleanExtra(EXTRA_SKIP_SYNC, false)) {
            syncUser();
        }
        // Groups are reloaded exactly when setupViewPager leaves out the contact page, since all
        // three of the same flags are false.
        if (!PreferencesHelper.getIsStaff(this) && !PreferencesHelper.showContactsToEveryone(this) && !PreferencesHelper.getVisibleGroups(this)) {
            GroupDataService.getInstance().reload();
        }
        Utils.registerGCM(this);
        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
        if (PreferencesHelper.shouldRunWelcomeScreen(this)) {
            runFirstLaunch();
        } else {
            startLocationUpdates();
        }
        final String SMS_FALLBACK_SOS_KEY = getString(R.string.preferences_sms_fallback_sos_key);
        // A stored true is switched off, and smsFallbackWasOn records that it had been on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SMS_FALLBACK_SOS_KEY, false)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SMS_FALLBACK_SOS_KEY, false).putBoolean("smsFallbackWasOn", true).apply();
        }
        if (!PreferencesHelper.isRingtonesMigrated(this)) {
            Utils.migrateRingtones(this);
        }
        // Runs a session backup on a background thread, and only when the legacy database holds no
        // stored preference data.
        if (!PreferencesHelper.isCredentialsBackupDone(this)) {
            AsyncTask.execute(() -> {
                final PreferenceData backuped = DatabaseHelper.getInstance(this).getPreferenceData();
                final Context context = getApplicationContext();
                if (backuped == null && context != null) {
                    final RetrofitClient retrofitClient = RetrofitClient.getInstance(context);
                    retrofitClient.backUpSession(context);
                }
            });
        }
        fetchPushKeyIfMissing();
        // Removes the preference files stored under the current username and under "saved_users".
        PreferencesHelper.deletePreferencesFile(this, PreferencesHelper.getUsername(this));
        PreferencesHelper.deletePreferencesFile(this, "saved_users");
    }

    /**
     * userResponse.save runs in map, before observeOn, so the write happens on the io thread; the
     * main-thread subscriber only logs the outcome.
     */
    private void syncUser() {
        mUserSync = RetrofitClient.getInstance(this).getApi().getUser()
                .subscribeOn(Schedulers.io())
                .map(userResponse -> {
                    userResponse.save(this);
                    return userResponse;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userResponse -> Timber.d("User sync'd"),
                        throwable -> Timber.w(throwable, "Failed to sync user settings"));
    }

    private boolean isUserSignedIn() {
        return RetrofitClient.getInstance(this).isAuthenticated();
    }

    private void startIntroAnimation() {
        // The toolbar starts one 56 dp action-bar height above its place and slides down to it
        // over 300 ms.
        final int actionbarSize = DeviceUtils.dpToPx(56);
        mToolbar.setTranslationY(-actionbarSize);
        mToolbar.animate().translationY(0).setDuration(300);
    }

    private void stopDMS() {
        SOSDmsService.stopSOSDms(this);
    }

    /**
     * The static logout has already launched LoginActivity; finishing removes this screen so back
     * does not return to it.
     */
    private void logout() {
        logout(MessageListActivity.this);
        finish();
    }

    /**
     * Unlike createChatFromGroup, this creates an empty chat and adds no members. Both results are
     * handled on the main thread, and a non-OK response shows a toast instead of opening the chat.
     * An empty name is sent as it is.
     */
    private void createGroupChat(final String groupName) {
        final Intent intent = new Intent(this, NativeChatActivity.class);
        final RetrofitClient retrofit = RetrofitClient.getInstance(getApplicationContext());
        final SecappAPI api = retrofit.getApi();
        final Disposable disposable = api.createGroupChat(new CreateChatGroupRequest(groupName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        groupChatResponseModel -> {
                            if (!groupChatResponseModel.isOK()) {
                                Toast.makeText(this, NetworkUtils.getErrorDescription(this, new SecappError(this, groupChatResponseModel)), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Timber.d("Group created, id = %d", groupChatResponseModel.id);
                            intent.putExtra("group_id", groupChatResponseModel.id);
                            intent.putExtra("name", groupName);
                            startActivity(intent);
                            // After the chat screen is started, the conversation service is asked
                            // for its head of conversations.
                            ConversationDataService.getInstance().getHead();
                        }, throwable -> {
                            Timber.w(throwable, "Creating group chat failed");
                            Toast.makeText(this, NetworkUtils.getErrorDescription(this, throwable), Toast.LENGTH_SHORT).show();
                        });
        compositeDisposable.add(disposable);
    }

    private void createChatNameDialog() {
        final float scale = getResources().getDisplayMetrics().density;
        final EditText editText = new EditText(this);
        editText.setHint(R.string.dialog_create_new_group_hint);
        // Here the field is recoloured before the dialog is shown, while onContextItemSelected
        // does it after show.
        ThemeUtils.setThemeColorToViewWithWhiteBackground(this, editText);
        final FrameLayout container = new FrameLayout(MessageListActivity.this);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final int margin = (int) (19 * scale);
        params.setMargins(margin, 0, margin, 0);
        editText.setLayoutParams(params);
        container.addView(editText);
        AlertDialog createNameDialog = new ThemeColorDialogBuilder(MessageListActivity.this)
                .setTitle(R.string.dialog_create_new_group_title)
                .setView(container)
                .setPositiveButton(R.string.positive, (dialog, which) -> createGroupChat(editText.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // AlertDialog buttons exist only once the dialog is shown, so the recolouring has to
        // follow show.
        createNameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeBackgroundColor(this));
        createNameDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getThemeBackgroundColor(this));
    }

    /**
     * The stored session only changes the log message; both cases set finishing, open the login
     * screen and finish this activity.
     */
    private void handleForceLogout() {
        final String[] prefData = PreferencesHelper.getLoginInfo(this);
        if (prefData == null || prefData.length <= 1 || TextUtils.isEmpty(prefData[1])) {
            Timber.i("Logging out. Session was null");
        } else {
            Timber.i("Logging out. Session exists");
        }
        finishing = true;
        LoginActivity.launch(this);
        finish();
    }

    private void runFirstLaunch() {
        // Starts the intent with WELCOME_SCREEN_REQUEST so onActivityResult can record completion
        // and start location updates.
        WelcomeActivity.intent(this, false, false, intent -> startActivityForResult(intent, WELCOME_SCREEN_REQUEST));
    }

    private void setUpCreateChatMenuItem(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_create_chat);
        // The item is both hidden and disabled, so it cannot be triggered while chat creation is
        // off in the main company.
        final boolean chatEnabled = PreferencesHelper.chatCreationEnabledInMainCompany(this);
        item.setVisible(chatEnabled);
        item.setEnabled(chatEnabled);
    }

    /**
     * The filter item uses a custom action view, which does not send taps to onOptionsItemSelected
     * by itself, so the click listener forwards them. Example: with 2 active filters the badge
     * shows "2"; with 0 it turns INVISIBLE and still keeps its space.
     */
    private void setUpFilterMenuItem(final Menu menu) {
        final MenuItem filterItem = menu.findItem(R.id.action_filter);
        final View filterAction = filterItem.getActionView();
        final TextView badge = filterAction.findViewById(R.id.filters_badge);
        final int activeNumber = AlarmListFilter.getInstance().getActiveFilterCount();
        badge.setVisibility(activeNumber != 0 ? View.VISIBLE : View.INVISIBLE);
        badge.setText(String.valueOf(activeNumber));
        filterAction.setOnClickListener(v -> onOptionsItemSelected(filterItem));
    }

    private void addWarningIconToActionBar(final Menu menu) {
        // Uses BATTERY_OPTIMIZATION_ID as the item id so onOptionsItemSelected and the findItem
        // check in onCreateOptionsMenu can recognise it; SHOW_AS_ACTION_ALWAYS keeps the icon in
        // the bar.
        menu.add(0, BATTERY_OPTIMIZATION_ID, 0, R.string.battery_optimization_menu_item)
                .setIcon(ThemeUtils.getWarningIconResource())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void fetchPushKeyIfMissing() {
        // PreferencesHelper serves as the push-key store, so the key is read from and written to
        // preferences.
        final FCMReceiver.PushKeyStore keyStore = new PreferencesHelper();
        if (TextUtils.isEmpty(keyStore.getPushKey(this))) {
            Timber.i("Push key missing, fetching new one");
            final Disposable disposable = RetrofitClient.getInstance(this).getApi()
                    .getPushKey(new GetPushKeyRequestModel())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (final GetPushKeyResponseModel response) -> {
                                // An empty key in the response is not saved, so the stored key
                                // stays empty and the next run of the startup checks fetches
                                // again.
                                if (TextUtils.isEmpty(response.getPushKey())) {
                                    Timber.w("Fetched push key is empty, not saving");
                                } else {
                                    keyStore.setPushKey(this, response.getPushKey());
                                    Timber.i("Push key fetched successfully");
                                }
                            },
                            throwable -> Timber.w(throwable, "Failed to get push key")
                    );
            compositeDisposable.add(disposable);
        }
    }
}
