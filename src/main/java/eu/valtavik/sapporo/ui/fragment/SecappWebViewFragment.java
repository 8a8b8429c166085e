/*
 * Shows a server-hosted web page in a WebView after logging in with a token fetched from the API.
 * onCreateView starts getToken, and on success setWebview configures the WebView and loads the
 * auth URL. Without POST data, that URL carries the target page as its "next" parameter. With POST
 * data, the first finished page load captures the session cookies, and postRequest sends the form
 * with a CSRF token read from them, then renders the returned HTML. Page callbacks and a
 * JavaScript bridge watch for certain URLs and messages, then close the screen and open a message
 * or refresh contacts.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.RequestModels.GetAuthToken;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.databinding.WebViewBinding;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.MessageActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SecappWebViewFragment extends Fragment {

    private WebViewBinding binding;
    private WebView webView;
    /**
     * Set by the factory when the target is the add-user page; onPageFinished then treats landing
     * on the users list as the end of the flow.
     */
    private boolean userAdding = false;
    /**
     * Set in setWebview and cleared by logout, so the logout page is loaded at most once per
     * setup.
     */
    private String logoutUrl = null;
    /**
     * True from setWebview until the first onPageFinished, which then sends the POST instead of
     * revealing the page.
     */
    private boolean shouldRedirectForPOST = false;
    private String postData;
    /**
     * Cookie header captured from the WebView for the POST URL; getCSRFToken parses it and
     * postRequest sends it back unchanged.
     */
    private String cookies;
    private String mNextUrl;

    /**
     * Pending WebView file chooser callback; it is answered once, with picked Uris or null, and
     * then cleared so it is never answered twice.
     */
    private ValueCallback<Uri[]> mFilePathCallbackArray;
    /**
     * Uri returned by FileUtils.pickFile, handed back to FileUtils.handleFilePickResults together
     * with the picker result.
     */
    private Uri mFileUri;
    private static final int REQUEST_CODE_SELECT_FILE = 1;
    /**
     * Holds the token request so onDestroyView can dispose it before the binding it writes to is
     * released.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Name under which page scripts reach JavascriptBridge; also used to remove it when the view
     * is destroyed.
     */
    private static final String JS_BRIDGE_NAME = "bridge";

    /**
     * Creates a new SecappWebViewFragment.
     *
     * @param nextUrl The URL, after login, to go to.
     * @return        The fragment we created.
     */
    public static SecappWebViewFragment newInstance(final String nextUrl) {
        final Bundle args = new Bundle();
        final SecappWebViewFragment fragment = new SecappWebViewFragment();

        // Exact string match only; any other path, even one that differs by a single character,
        // leaves userAdding false.
        if (nextUrl.equals("nav/#/user&id=0")) {
            fragment.setIsUserAdding(true);
        }

        args.putString("url", nextUrl);
        fragment.setArguments(args);

        return fragment;
    }

    private static final String POST_DATA_KEY = "post_data";
    /**
     * Creates a new SecappWebViewFragment that sends a POST
     * after the login is done.
     *
     * @param nextUrl  The URL, after login, to go to.
     * @param postData The data to be POSTed with the request.
     * @return         The fragment we created.
     */
    public static SecappWebViewFragment newInstance(final String nextUrl, final String postData) {
        // Reuses the one-argument factory so the url and the add-user flag are set, then adds the
        // POST data to that same Bundle.
        final SecappWebViewFragment fragment = newInstance(nextUrl);
        final Bundle args = fragment.getArguments();

        if (args != null) {
            args.putString(POST_DATA_KEY, postData);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final Bundle args = getArguments();
            // mNextUrl is a path appended to the API base URL; postData stays null with the
            // one-argument factory, which makes setWebview use the "next" redirect instead of a
            // POST.
            mNextUrl = args.getString("url");
            postData = args.getString(POST_DATA_KEY);
        }

        // The instance is retained across configuration changes, so fields such as mNextUrl and
        // the pending file callback keep their values.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        binding = WebViewBinding.inflate(inflater, container, false);
        // fixes the indeterminate progress bar color
        binding.progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(getContext())));
        webView = binding.webView;

        Timber.d("Created view");

        // The WebView is only configured once the token arrives, so until then only the progress
        // bar is visible.
        getToken();

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing first stops a late token response from touching the binding that is nulled
        // below; the bridge is removed before the WebView is destroyed.
        compositeDisposable.clear();
        webView.removeJavascriptInterface(JS_BRIDGE_NAME);
        webView.destroy();
        this.binding = null;
    }

    @Override
    public void onDestroy() {
        // Alarm data is reloaded whenever this fragment is finally destroyed, so any changes made
        // in the page are picked up.
        AlarmDataService.getInstance().reload();
        super.onDestroy();
    }

    /**
     * Perform the request to the Secapp server for our auth token.
     */
    private void getToken() {
        Timber.d("Token request sent.");

        final Context context = getActivity();
        // The request runs on the io scheduler and results are observed on the main thread, so
        // setWebview and the binding updates below run on the UI thread.
        final Disposable getToken = RetrofitClient
                .getInstance(context)
                .getApi()
                .getAuthToken(new GetAuthToken())

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(authTokenResponse -> {
                    Timber.d("Token response received: %s", authTokenResponse.getToken());
                    setWebview(authTokenResponse.getToken());
                }, e -> {
                    // On failure the spinner is replaced by the error text and the WebView is
                    // never configured or shown.
                    final String error = NetworkUtils.getErrorDescription(context, e);
                    binding.progressBar.setVisibility(View.GONE);
                    binding.noNetworkView.setText(error);
                    binding.noNetworkView.setVisibility(View.VISIBLE);
                    Timber.e(e);
                });

        // Add it to the pile.
        compositeDisposable.add(getToken);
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

        // Results arriving with no pending chooser are ignored.
        if (mFilePathCallbackArray == null) {
            return;
        }

        Uri[] filePaths = null;
        // A cancelled pick, or any other request code, passes null, which the WebView treats as no
        // file chosen.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
            filePaths = new Uri[]{FileUtils.handleFilePickResults(data, mFileUri)};
        }

        mFilePathCallbackArray.onReceiveValue(filePaths);
        mFilePathCallbackArray = null;
    }

    /**
     * Can be called from outside the fragment to show that
     * the user is currently creating a user.
     *
     * @param userAdding true if user adding, else false
     */
    public void setIsUserAdding(final boolean userAdding) {
        this.userAdding = userAdding;
    }

    /**
     * Load the logout URL with the webview if the URL is available.
     */
    public void logout() {
        if (webView == null || logoutUrl == null) {
            Timber.w("logout called while webView or logoutUrl null");
            return;
        }

        Timber.d("logging out");
        webView.loadUrl(logoutUrl);
        logoutUrl = null;
    }

    /**
     * Set up the web interface.
     *
     * @param token token used on login
     */
    private void setWebview(final String token) {
        Timber.d("Settings webView");

        final Context context = getContext();
        final String baseUrl = RetrofitClient.getInstance(context).getEndpoint().getBaseUrl();
        final String loginUrl;
        if (TextUtils.isEmpty(postData)) {
            loginUrl = String.format(baseUrl + "auth?token=%s&next=%s", token, baseUrl + mNextUrl);
        } else {
            loginUrl = String.format(baseUrl + "auth?token=%s", token);
        }

        final WebSettings settings = webView.getSettings();
        // JavaScript is required for the web page to work
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // An HTTPS page loaded here cannot pull in HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        final WebChromeClient webClient = new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                    // An earlier chooser that was never answered is cancelled with null before the
                    // new callback replaces it.
                    if (mFilePathCallbackArray != null) {
                        mFilePathCallbackArray.onReceiveValue(null);
                    }
                    mFilePathCallbackArray = filePathCallback;
                    mFileUri = FileUtils.pickFile(getActivity(),
                                                  SecappWebViewFragment.this,
                                                  REQUEST_CODE_SELECT_FILE);
                    // Returning true tells the WebView the chooser is handled here; the callback
                    // is answered later in onActivityResult.
                    return true;
            }
        };

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(webClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);


                // Only when opened for a new alarm: a navigation to a thread URL carries the new
                // message id after the last '='. For example, "…/nav/#/thread&id=42" splits to a
                // last piece "42".
                if ("newalarm".equals(mNextUrl) && url.contains("nav/#/thread&id=")) {
                    final String[] split = url.split("=");
                    final int id;
                    try {
                        id = Integer.parseInt(split[split.length - 1]);
                    } catch (NumberFormatException ex) {
                        // should not happen, but if it does, no magic for the user, it is a bug
                        Timber.e(ex);
                        // A non-numeric id leaves the user on the web page with no navigation.
                        return;
                    }

                    // we want to go back to alarms even though we have changed views in the webview
                    // this is to avoid going back to the CreateAlarmActivity if the user presses the back key
                    getActivity().onBackPressed();

                    // launch the MessageActivity for the newly created message
                    MessageActivity.launch(getContext(), id);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                // The binding can be null if the fragment was already
                // destroyed but this is still being performed in the background.
                if (binding == null) {
                    return;
                }


                // First finish after login with POST data: the cookies set for this URL are
                // captured, the form is posted to base + mNextUrl, and the flag is reset so later
                // loads take the else branch. The spinner stays until such a later page finishes.
                if (shouldRedirectForPOST) {
                    cookies = CookieManager.getInstance().getCookie(url);
                    final String settingsUrl = baseUrl + mNextUrl;
                    postRequest(settingsUrl, postData);
                    shouldRedirectForPOST = false;
                } else {
                    // this is the URL the user lands on if they come from
                    // the page to add a new user
                    final String returnUrl = baseUrl + "nav/#/users";
                    // Exact URL equality with the users list; other pages during an add-user flow
                    // just display normally.
                    if (userAdding && url.equals(returnUrl)) {
                        // when coming back from adding a user
                        // we need to invalidate the old contact data
                        // so the new user can be displayed
                        ContactDataService.getInstance().reload();
                        // when done, we pop the fragment back to the calling activity
                        getActivity().onBackPressed();
                    }

                    // Every finished load outside the POST step hides the spinner and reveals the
                    // WebView.
                    binding.progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Navigation continues only when the host matches the API base URL's host,
                // ignoring case. Other hosts, and URLs with no host at all, are blocked with a
                // snackbar and the current page stays.
                final String host = request.getUrl().getHost();
                if (host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost())) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    final Snackbar snackbar = Snackbar.make(webView,
                                                            R.string.invalid_host,
                                                            Snackbar.LENGTH_LONG);
                    snackbar.show();

                    return true;
                }
            }
        });

        // Hides the keyboard when moving
        webView.setOnTouchListener((v, event) -> {
            // Only move events hide the keyboard; returning false lets the WebView still handle
            // the touch and scroll.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    final InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                    break;
                default:
                    break;
            }
            return false;
        });

        // Loads the URL
        Timber.d("Loading url %s", loginUrl);
        // Refreshed on each setup, so logout works again after a new login.
        logoutUrl = RetrofitClient.getWebLogoutUrl(getContext());
        // Set before loadUrl so the first onPageFinished already sees it.
        if (!TextUtils.isEmpty(postData)) {
            shouldRedirectForPOST = true;
        }

        // Set up the webview bridge.
        webView.addJavascriptInterface(new JavascriptBridge(), JS_BRIDGE_NAME);

        webView.loadUrl(loginUrl);
    }

    /**
     * Sends postData as a browser-like form POST. The CSRF header comes from the WebView cookies,
     * Referer and Origin are derived from the base URL, and the same cookies are sent back. The
     * response HTML is shown with uri as its base URL, so relative links resolve against it.
     * OkHttp callbacks run off the main thread, so all view work is posted to the WebView.
     */
    private void postRequest(final String uri, final String postData) {
        String domain = RetrofitClient.getInstance(getContext()).getEndpoint().getBaseUrl();
        String contentType = "application/x-www-form-urlencoded";
        String csrfToken = getCSRFToken();
        String referer = domain + "nav";
        String origin = domain;

        // The body has no media type of its own; the Content-Type header below supplies it.
        RequestBody body = RequestBody.create(postData.getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder()
                .url(uri)
                .addHeader("Content-Type", contentType)
                .addHeader("X-CSRFToken", csrfToken)
                .addHeader("Referer", referer)
                .addHeader("Origin", origin)
                .addHeader("Cookie", cookies)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                // The WebView must be touched on the UI thread, so loading is posted to it. The
                // loaded page then triggers onPageFinished, which reveals the WebView.
                webView.post(() -> webView.loadDataWithBaseURL(uri, data, "text/html", "utf-8", null));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e.getMessage());
                webView.post(() -> {
                    // The view may be gone by the time the request fails.
                    if (binding == null) {
                        return;
                    }
                    binding.progressBar.setVisibility(View.GONE);
                    binding.noNetworkView.setText(NetworkUtils.getErrorDescription(getContext(), e));
                    binding.noNetworkView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Parses a cookie header such as "a=1; csrftoken=abc; b=2" by splitting on ';' and then '=',
     * trimming each side; the first "csrftoken" key gives "abc". Pairs without '=' are skipped,
     * and if the key is absent the result is "" with a warning logged.
     */
    private String getCSRFToken() {
        String[] cookieList = cookies.split(";");
        String csrfToken = "";
        for (String str : cookieList) {
            String[] split = str.split("=");
            if (split.length > 1) {
                String key = split[0].strip();
                String value = split[1].strip();
                if ("csrftoken".equals(key)) {
                    csrfToken = value;
                    break;
                }
            }
        }
        if (csrfToken.isEmpty()) {
            Timber.w("Got an empty CSRF token!");
        }
        return csrfToken;
    }

    private class JavascriptBridge {

        private JavascriptBridge() {
        }

        @JavascriptInterface
        public void postMessage(final String message) {
            Timber.i("Received postMessage from webview: %s", message);
            final JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                Timber.e(e, "Failed to parse postMessage JSON");
                return;
            }

            // A missing or unknown type falls through to the default branch and is only logged.
            final String type = json.optString("type", "");
            switch (type) {
                case "sent_oneclick":
                    final JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        Timber.w("sent_oneclick message missing 'data' object");
                        return;
                    }

                    // The id defaults to -1, and any value below 1 is ignored. For example,
                    // {"type":"sent_oneclick","data":{"id":17}} opens message 17.
                    final int id = data.optInt("id", -1);
                    if (id < 1) {
                        Timber.w("sent_oneclick message missing 'id' in data");
                        return;
                    }

                    // one-click send is complete, navigate to view the sent message
                    Timber.d("OneClick send complete, navigating to message: %d", id);

                    // Runs on the UI thread; the activity is checked because the fragment may
                    // already be detached.
                    SecappWebViewFragment.this.webView.post(() -> {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            Timber.w("Cannot navigate to message, activity is null");
                            return;
                        }

                        // close out the current activity, we're going to show the message
                        activity.finish();
                        MessageActivity.launch(activity, id);
                    });

                    break;
                default:
                    Timber.d("Unhandled message type: %s", type);
            }
        }

    }

}
