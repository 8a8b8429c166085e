package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.valtavik.sapporo.databinding.WebViewBinding;
import eu.valtavik.sapporo.misc.utils.FileUtils;

/**
 * Used for displaying web pages.
 */
public class WebViewFragment extends Fragment {

    private WebViewBinding binding;
    private WebView webView;
    private String mUrl;
    private View rootView;

    private ValueCallback<Uri[]> mFilePathCallbackArray;
    private Uri mFileUri;
    private static final int REQUEST_CODE_SELECT_FILE = 1;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 2;

    /**
     * Creates a new WebViewFragment with the specified string URL.
     *
     * @param url String of url.
     * @return new fragment
     */
    public static WebViewFragment newInstance(final String url) {
        final Bundle args = new Bundle();
        final WebViewFragment fragment = new WebViewFragment();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mUrl = args.getString("url");

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (rootView == null) {
            binding = WebViewBinding.inflate(inflater, container, false);
            rootView = binding.getRoot();
        } else {
            binding = WebViewBinding.bind(rootView);
        }

        webView = binding.webView;
        loadUrl();

        return rootView;
    }

    /**
     * Cleans up the binding when the view is destroyed.
     * We will still have a reference to the WebView though.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    /**
     * Cleanup when the fragment is actually gonna be destroyed.
     */
    @Override
    public void onDestroy() {
        // Bind the webview to nothing.
        webView.loadUrl("about:blank");
        rootView = null;

        super.onDestroy();
    }

    /**
     * Get the file picker result, set the file uri, and call the set response part of the WebViewFragment.
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent data containing file uri data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFilePathCallbackArray == null) {
            return;
        }

        Uri[] filePaths = null;
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
            filePaths = new Uri[]{FileUtils.handleFilePickResults(data, mFileUri)};
        }

        mFilePathCallbackArray.onReceiveValue(filePaths);
        mFilePathCallbackArray = null;
    }

    /**
     * Loads the WebView.
     */
    private void loadUrl() {
        // Used by Android and Android Chrome WebView with native interface to pick files
        final WebChromeClient webClient = new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                final FragmentActivity activity = getActivity();

                if (activity == null) {
                    return false;
                }

                mFilePathCallbackArray = filePathCallback;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_PERMISSION_CAMERA
                    );
                } else {
                    // go ahead if we have permission
                    mFileUri = FileUtils.pickFile(activity,
                                                  WebViewFragment.this,
                                                  REQUEST_CODE_SELECT_FILE);
                }

                return true;
            }
        };

        webView.post(new Runnable() {
            @Override
            public void run() {
                final WebSettings settings = webView.getSettings();
                // JavaScript is required for the web page to work
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.setWebChromeClient(webClient);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // The view may already be destroyed while the page keeps loading.
                        if (binding == null) {
                            return;
                        }

                        // Assume loading is done, remove progress bar and show content.
                        binding.progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                });

                // Loads the url.
                webView.loadUrl(mUrl);
            }
        });
    }

    /**
     * Callback for when an activity returns with a result from asking for permission.
     *
     * @param requestCode The request code used when asking for permission.
     * @param permissions An array of requested permissions.
     * @param grantResults The results, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pick the file while still attached.
        if (getContext() != null) {
            mFileUri = FileUtils.pickFile(
                getActivity(), this, REQUEST_CODE_SELECT_FILE);
        } else {
            // Not attached anymore, cancel the pending file chooser.
            if (mFilePathCallbackArray != null) {
                mFilePathCallbackArray.onReceiveValue(null);
                mFilePathCallbackArray = null;
            }
        }
    }
}
