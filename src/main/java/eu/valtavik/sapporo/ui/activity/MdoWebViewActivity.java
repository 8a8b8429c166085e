package eu.valtavik.sapporo.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityWebviewBinding;
import eu.valtavik.sapporo.ui.fragment.WebViewFragment;

import timber.log.Timber;

/**
 * Custom web view activity that implements base activity, containing only a fragment with a WebView in it.
 * <p>
 * Acts as a regular web view activity.
 */
public class MdoWebViewActivity extends BaseActivity {
    /**
     * Tag of the WebViewFragment added to R.id.container.
     */
    private static final String TAG = "Taggy McTagface";

    @Override
    protected ViewBinding getBinding() {
        return ActivityWebviewBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }

    /**
     * Set up the needed views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        validateIntentURI(getIntent());
        // On recreation the FragmentManager restores the existing fragment, so adding another one
        // here would create a duplicate. A URI that failed the check gets no fragment.
        if (savedInstanceState == null && !isFinishing()) {
            // getDataString() is null when the intent has no data, and that null is passed
            // through.
            WebViewFragment fragment = WebViewFragment.newInstance(getIntent().getDataString());
            fm.beginTransaction().add(R.id.container, fragment, TAG).commit();
        }
    }

    /**
     * Re-validates the intent URI whenever the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already checked the same URI before creating the fragment.
        validateIntentURI(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the toolbar home button is handled here. It closes the activity instead of
        // navigating to a parent.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        finish();

        return true;
    }

    /**
     * Validates the intent URI. URIs that do not use https with the expected host are assumed to be invalid.
     * <p>
     * Closing the activity if the URI is not valid.
     */
    private void validateIntentURI(Intent intent) {
        // With no intent or no data there is nothing to check, and the activity stays open.
        if (intent == null || intent.getData() == null) {
            return;
        }

        Uri baseUri = intent.getData();
        String includedHost = baseUri.getHost();
        String includedScheme = baseUri.getScheme();

        // Both values must match exactly. A null host or scheme fails because the literals are the
        // receivers of equals.
        if (!"webapp.example".equals(includedHost) || !"https".equals(includedScheme)) {
            Timber.w("URI is not valid");
            finish();
        }
    }
}
