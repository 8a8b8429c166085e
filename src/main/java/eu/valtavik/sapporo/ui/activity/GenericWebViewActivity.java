/*
 * Hosts a SecappWebViewFragment and picks the page it loads from an integer type passed in the
 * launch Intent. The static launch methods store the type and only the extras that type needs,
 * under string keys that onCreate reads back. onCreate turns them into a relative URL, plus a form
 * data string for continuation messages, and adds the fragment only on a fresh start. Leaving by
 * the back key or the toolbar home button first calls logout on the fragment, then runs the normal
 * handling.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.databinding.ActivityWebviewBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.fragment.SecappWebViewFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import timber.log.Timber;

public class GenericWebViewActivity extends BaseActivity {

    /**
     * Used as the fragment tag, so onCreate can find the restored fragment after recreation.
     */
    private static final String TAG = "TAG:" + GenericWebViewActivity.class.getName();

    /**
     * The type constants below are matched in both launch and onCreate, so each must keep a
     * distinct value.
     */
    public static final int MESSAGE = 0;

    public static final int CONTINUATION_MESSAGE = 1;

    // SETTINGS
    public static final int SETTINGS = 2;

    // CONTACT DETAILS
    public static final int CONTACT_DETAILS = 3;

    public static final int ADD_USER = 4;

    public static final int ADD_GROUP = 5;

    public static final int ONECLICK_MODIFY = 6;


    /**
     * Source-retained marker for the webViewType parameters; the compiler discards it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface WebViewType {
    }

    /**
     * Stays null until onCreate sets it, and stays null after recreation if no fragment with TAG
     * is found, which is why every use is guarded.
     */
    private SecappWebViewFragment fragment = null;

    /**
     * Passes parentMsgId 0 and a null list, so it does not suit CONTINUATION_MESSAGE, whose branch
     * iterates the list.
     */
    static public void launch(final Context context, @WebViewType final int webViewType) {
        launch(context, 0, null, webViewType);
    }

    /**
     * The general launch switch has no ONECLICK_MODIFY case and would store no TYPE, so this
     * method stores the type and the button id itself.
     */
    static public void launchOneClickModify(Context context, long buttonId){
        Intent intent = new Intent(context, GenericWebViewActivity.class);
        intent.putExtra("TYPE", ONECLICK_MODIFY);
        intent.putExtra("button_id", buttonId);
        context.startActivity(intent);
    }


    /**
     * For CONTACT_DETAILS: parentMsgId is 0 and the list is null, neither of which that branch
     * reads.
     */
    static public void launch(final Context context,
                              final String userName,
                              final long userId,
                              @WebViewType final int webViewType) {
        launch(context, userName, userId, 0, null, webViewType);
    }

    /**
     * For CONTINUATION_MESSAGE: the name is empty and the user id is 0, neither of which that
     * branch reads.
     */
    static public void launch(final Context context,
                              final long parentMsgId,
                              final List<User> selectedList,
                              @WebViewType final int webViewType) {
        launch(context, "", 0, parentMsgId, selectedList, webViewType);
    }

    /**
     * A type with no case here stores no TYPE extra, so onCreate reads -1 and loads an empty URL.
     */
    static public void launch(final Context context,
                              final String userName,
                              final long userId,
                              final long parentMsgId,
                              final List<User> selectedList,
                              @WebViewType final int webViewType) {
        final Intent intent = new Intent(context, GenericWebViewActivity.class);
        final String parentId;
        final StringBuilder builder;
        String idsCommaSeparated;

        switch (webViewType) {
            case CONTINUATION_MESSAGE:
                parentId = String.valueOf(parentMsgId);
                builder = new StringBuilder();

                // Each id gets a trailing comma, and the last one is dropped below: ids 12 and 7
                // give "12,7," and then "12,7". The list must be non-empty, or deleteCharAt gets
                // index -1 and throws.
                for (User user : selectedList) {
                    builder.append(String.valueOf(user.getId()) + ",");
                }

                builder.deleteCharAt(builder.length() - 1);
                idsCommaSeparated = builder.toString();

                intent.putExtra("TYPE", webViewType);
                intent.putExtra("user_ids", idsCommaSeparated);
                // Stored as a String, which is how onCreate reads it back.
                intent.putExtra("parent_id", parentId);
                break;

            case CONTACT_DETAILS:
                intent.putExtra("TYPE", webViewType);
                intent.putExtra("user_name", userName);
                // Stored as a long; onCreate reads it with getLongExtra and a default of 0.
                intent.putExtra("user_id", userId);
                break;

            case ADD_USER:
            case ADD_GROUP:
                intent.putExtra("TYPE", webViewType);
                break;

            // SETTINGS falls through to MESSAGE, so both store only the type.
            case SETTINGS:

            case MESSAGE:
                intent.putExtra("TYPE", webViewType);
                break;

            default:
                break;
        }
        context.startActivity(intent);
    }

    @NonNull
    @Override
    protected ViewBinding getBinding() {

        return ActivityWebviewBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the app name as the title first; the CONTACT_DETAILS branch later replaces it with
        // the user's name.
        setAppName();

        // urlData stays empty unless the continuation branch sets it, and that decides which
        // newInstance overload is used.
        String tempMessage, tempUsername, url, urlData = "";
        long user_id = 0;
        String user_name;


        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Intent intent = getIntent();

        // -1 when the extra is absent, which sends the switch to its default branch.
        final int webViewType = intent.getIntExtra("TYPE", -1);
        final String view = intent.getStringExtra("preferences");

        int webViewType2 = webViewType;

        //override webViewType when in preferences
        if (intent.getStringExtra("preferences") != null && view.equals("user_settings"))
            webViewType2 = GenericWebViewActivity.SETTINGS;

        switch (webViewType2) {
            case CONTINUATION_MESSAGE:
                final String ids = intent.getStringExtra("user_ids");
                final String parentId = intent.getStringExtra("parent_id");
                // For example, parent "42" and ids "12,7" give "parent=42&userids=12,7", which is
                // passed apart from the "newalarm" URL.
                tempMessage = String.format("parent=%1$s&userids=%2$s", parentId, ids);

                url = "newalarm";
                urlData = tempMessage;
                break;

            case SETTINGS:
                // Uses the stored id of the signed-in user, not an Intent extra.
                long userId = PreferencesHelper.getUserId(this);
                tempMessage = "user&id=" + userId;
                url = "nav/?hidenavbar#/" + tempMessage;
                break;

            case CONTACT_DETAILS:
                user_id = intent.getLongExtra("user_id", 0);
                user_name = intent.getStringExtra("user_name");
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(user_name);
                }
                // For example, user_id 5 gives "nav/?hidenavbar#/user&id=5".
                tempUsername = "user&id=" + user_id;
                url = "nav/?hidenavbar#/" + tempUsername;
                break;

            case ADD_USER:
                // Unlike the settings and contact pages, this path has no hidenavbar query.
                final String add_user = "user&id=0";
                url = "nav/#/" + add_user;
                break;

            case ADD_GROUP:
                final String add_group = "group&id=0";
                url = "nav/#/" + add_group;
                break;

            case MESSAGE:
                url = "newalarm";
                break;

            case ONECLICK_MODIFY:
                // Defaults to -1 when absent, giving "newalarm?send_oneclick_id=-1".
                long button_id = intent.getLongExtra("button_id",-1);
                url = "newalarm?send_oneclick_id="+button_id;
                break;

            default:
                url = "";
        }


	    Timber.i("webview intent type: %s", webViewType2);
        // On recreation the fragment manager restores the existing fragment, so adding again would
        // duplicate it. After recreation the field is taken from the restored fragment instead.
        if (savedInstanceState == null) {
            // Only the continuation branch fills urlData, so every other type uses the
            // one-argument factory.
            if (TextUtils.isEmpty(urlData))
                fragment = SecappWebViewFragment.newInstance(url);
            else
                fragment = SecappWebViewFragment.newInstance(url, urlData);
            fragmentManager.beginTransaction()
                           .add(R.id.container, fragment, TAG)
                           .commit();
        } else {
            fragment = (SecappWebViewFragment) fragmentManager.findFragmentByTag(TAG);
        }
    }

    private void setAppName() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(SecappApplication.appName());
        }
    }

    @Override
    public void onBackPressed() {
        // Logs out through the fragment before the activity's normal back handling runs.
        if (fragment != null)
            fragment.logout();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button also logs out, then falls through to the superclass, whose
                // result is returned.
                if (fragment != null)
                    fragment.logout();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
