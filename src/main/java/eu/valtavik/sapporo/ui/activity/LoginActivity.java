/*
 * Login entry screen: it hosts a LoginFragment on a fresh start and, after a successful login,
 * opens MessageListActivity and finishes itself. launch starts it as the root of a new, cleared
 * task. The toolbar shows the company name in place of the logo when both a custom URL and a
 * company name are stored.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityLoginBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.fragment.LoginFragment;

public class LoginActivity extends BaseActivity {

    public final static String TAG = "secapp.LoginActivity";


    public static void launch(final Context context) {
        final Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK combined with CLEAR_TASK removes the task's existing activities, so login
        // becomes the root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:{
                // The toolbar home button is treated exactly like the back key.
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // Checks the platform fragment manager's back stack and pops one entry if it has any;
        // otherwise it does the default back handling.
        if(getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @NonNull
    @Override
    protected ViewBinding getBinding() {
        return ActivityLoginBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return super.getSupportActionBarSettings();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final FragmentManager fragmentManager;

        fragmentManager = getSupportFragmentManager();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Hides the default title so only the custom toolbar text and logo show.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // On recreation the fragment manager restores the fragment, so it is added only when there
        // is no saved state.
        if (savedInstanceState == null) {
                final LoginFragment fragment = new LoginFragment();
                fragmentManager.beginTransaction()
                               .add(R.id.container, fragment, TAG)
                               .commit();
        }

        setCustomAppTitle();

    }

    public void onSuccessfulLogin() {
        MessageListActivity.launch(this, true);
        // Finishing removes the login screen, so back from the message list does not return here.
        finish();
    }

    private void setCustomAppTitle() {
        TextView toolbarText = findViewById(R.id.toolbarText);
        ImageView toolbarLogo = findViewById(R.id.toolbarLogo);

        // Both stored values must be non-empty; otherwise the layout's default logo and text stay
        // as they are.
        if (!TextUtils.isEmpty(PreferencesHelper.getCustomUrl(this)) && !TextUtils.isEmpty(PreferencesHelper.getCompanyName(this))) {
            toolbarLogo.setVisibility(View.GONE);
            toolbarText.setText(PreferencesHelper.getCompanyName(this));
        }
    }

}
