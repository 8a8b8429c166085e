/*
 * Shows the licenses.html file bundled in the app's assets in a WebView under an action bar.
 */
package eu.valtavik.sapporo.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityLicensesBinding;

public class LicensesActivity extends BaseActivity {

    private static final String TAG = "Licenses Tag";

    @NonNull
    @Override
    protected ViewBinding getBinding() {
        return ActivityLicensesBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings("", true, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = findViewById(R.id.licensesWebView);
        webView.loadUrl("file:///android_asset/licenses.html");
    }

}
