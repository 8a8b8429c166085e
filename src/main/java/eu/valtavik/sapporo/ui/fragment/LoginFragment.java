/*
 * Drives the login screen. It checks the typed credentials or a Microsoft access token, splits the
 * username into user and backend, creates a session through the shared REST client, and turns each
 * session status into a follow-up step: SMS two-factor, TOTP, a forced password change, or a
 * resubmit once a push token arrives. Every network call runs as an RxJava chain on the io
 * scheduler, delivers on the main thread, and is added to one CompositeDisposable that onDestroy
 * clears. A successful user fetch passes through handleUserResponse, which stores profile data,
 * and then userResponseAction, which settles the main device and starts background services.
 * Failures from every chain go to the loginError consumer, which dispatches by exception type.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.TwoFactorData;
import eu.valtavik.sapporo.data.model.Device;
import eu.valtavik.sapporo.data.model.RequestModels.ChangePasswordRequest;
import eu.valtavik.sapporo.data.model.RequestModels.CreateSessionRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetMainDevice;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.databinding.FragmentLoginBinding;
import eu.valtavik.sapporo.enums.LoginEnvironment;
import eu.valtavik.sapporo.misc.Backender;
import eu.valtavik.sapporo.misc.KeyStorerImpl;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.StringUtils;
import eu.valtavik.sapporo.push.TokenHandler;
import eu.valtavik.sapporo.rest.PasswordChangeRequiredException;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.rest.TotpCodeRequiredException;
import eu.valtavik.sapporo.rest.TwoFactorException;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.service.NotificationLoneworkService;
import eu.valtavik.sapporo.service.UnregisterSessionService;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.TotpActivity;
import eu.valtavik.sapporo.ui.activity.TwoFactorLoginActivity;
import eu.valtavik.sapporo.ui.adapter.EnvironmentAdapter;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;
import javax.security.cert.X509Certificate;

import retrofit2.HttpException;

import timber.log.Timber;

/**
 * The in-flight CreateSessionRequestModel and the two-factor values stay in fields between steps,
 * so a TOTP code, a second factor or a late push token can be resubmitted on the same request;
 * setRetainInstance in onCreate keeps them across configuration changes.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "CheckResult"})
public class LoginFragment extends Fragment {
    public static final String TAG = "secapp.LoginFragment";
    // Handed to TokenHandler.startPollingForToken in pollToken; when that gives up,
    // onTokenFetchTimeout ends the wait and restores the login button.
    private static final int MAX_TOKEN_RETRIES = 5;  // Maximum number of token retrieval attempts

    // Assigned in onCreateView and set to null in onDestroyView; every view access in this class
    // goes through it.
    private FragmentLoginBinding binding;
    // A new instance is made for each login attempt in login(...); saveKeyName is only called
    // after a session key is returned.
    private KeyStorerImpl keyStorer;
    private Backender backender;
    private RetrofitClient mClient;
    private ISingleAccountPublicClientApplication singleAccountPublicClientApplication;
    // Kept after the first createSession call so that loginWithTotpToken and
    // retryLoginWithDeviceToken can set one more value and send the same request again.
    private CreateSessionRequestModel createSessionRequestModel;
    // Starts as EUROPE and is updated by the spinner listener; microsoftLoginClick uses it to pick
    // the client id when the username field is empty.
    private LoginEnvironment selectedEnvironment = LoginEnvironment.EUROPE;

    // These three values are copied from a session response in login(model), passed as extras to
    // TwoFactorLoginActivity, and overwritten from that activity's result in loginWithSms2FACode.
    private String twoFactorRequestId;
    private long twoFactorCodeExpires;
    private int twoFactorTriesLeft;

    // The only request code that onRequestPermissionsResult reacts to.
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 2;

    // Server error codes. They are compared with SecappError.getErrorCode() or
    // sessionResponse.getError_code() using equals, so they must match the server's strings
    // exactly.
    public static final String TWO_FACTOR_CODE_ALREADY_EXISTS = "verificationcodealreadyexists";
    public static final String TWO_FACTOR_CODE_NOT_FOUND = "verificationrequestnotfound";

    public static final String CREATE_SESSION_INVALID_TOTP_TOKEN = "invalid_verification_token";
    public static final String CREATE_SESSION_ERROR_MISSING_VALUE = "missingvalue";
    public static final String TWO_FACTOR_INVALID_CHARACTERS = "invalid_characters";

    public static final String NO_PHONE_NUMBER = "nophonenumber";
    public static final String ERROR_CODE_NO_MAIN_COMPANY = "no_main_company";
    public static final String ERROR_CODE_INVALID_CREDENTIALS = "invalidcredentials";
    public static final String ERROR_CODE_MULTIPLE_CREDENTIALS = "multiplecredentials";
    public static final String ERROR_CODE_IDENTICAL_OLD_PASWORD = "identicaloldpassword";
    public static final String ERROR_CODE_PASSWORD_TOO_SHORT = "passwordtooshort";

    // Holds the same string as TWO_FACTOR_INVALID_CHARACTERS; the handlers in this class compare
    // against this constant.
    public static final String INVALIC_CHARACTERS_TWO_FACTOR_ERROR_CODE = "invalid_characters";
    public static final String INVALID_TWO_FACTOR_ERROR_CODE = "invalid_code";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    // Registered in the field initializer because registerForActivityResult must be called before
    // the fragment is created. The result goes to loginWithSms2FACode whatever its result code is,
    // so cancellations are handled there too.
    private final ActivityResultLauncher<Intent> smsTwoFactorActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> loginWithSms2FACode(result.getResultCode(), result.getData()));
    private final ActivityResultLauncher<Intent> totpRequestActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only an OK result that carries data moves on to the TOTP login. Any other result
                // brings the login button back so the user can try again.
                if (result.getResultCode() == Activity.RESULT_OK && Objects.nonNull(result.getData())) {
                    loginWithTotpCode(result.getData());
                } else {
                    toggleProgress(false);
                }
            });
    // Set by login(model) when the request carries no device token. handleMissingValue uses it to
    // decide whether a "missingvalue" error means the push token was missing.
    private boolean loginWithoutToken = false;
    private TokenHandler tokenHandler;
    // Subscription to the TokenHandler publisher while handleMissingValue waits for a token. It is
    // non-null only during that wait and is reset by cleanupTokenRetrieval.
    private Disposable tokenSubscription;
    private boolean isPollingToken;
    // Only the last snackbar stored here can be dismissed by hideSnackbar; snackbars made directly
    // through DeviceUtils are not tracked.
    private Snackbar snackbar;

    // Runs on the main thread after handleUserResponse has saved the user. checkMainDevice comes
    // first; it may open a dialog or call finish() while the polling, keep-alive and notification
    // services are being started below.
    private final Consumer<UserResponse> userResponseAction = userResponse -> {
        Context context = getContext();

        checkMainDevice(userResponse);
        Timber.d("Logged in");

        // The services need a Context, so they are skipped if the fragment has already been
        // detached when the response arrives.
        if (context != null) {
            Poller.start(context);
            startKeepAliveChecking();

            if (PreferencesHelper.isStickyNotificationEnabled(context)) {
                ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
            }

            // isStickyNotificationEnabled is static, but the one-click and lone-work checks are
            // instance methods, so a PreferencesHelper is created for them.
            PreferencesHelper preferencesHelper = new PreferencesHelper();

            if (preferencesHelper.isOneClickStickyNotificationEnabled(context)) {
                NotificationButtonsService.start(context);
            }

            if (preferencesHelper.isLoneWorkStickyNotificationEnabled(context)) {
                NotificationLoneworkService.start(context);
            }
        }
    };

    // Error sink for every login chain. Network and HTTP failures are checked first, then the
    // app's own exception types. The TwoFactorException and TOTP branches leave the progress bar
    // showing, because the activity they launch resets it from its result. The catch shows the
    // message of any exception a handler throws.
    private final Consumer<Throwable> loginError = throwable -> {
        try {
            if (throwable instanceof HttpException ||
                    throwable instanceof UnknownHostException ||
                    throwable instanceof SSLHandshakeException ||
                    throwable instanceof ConnectException) {
                handleNetworkOrServerError(throwable);
            } else if (throwable instanceof SecappError) {
                handleException_SecappError((SecappError) throwable);
            } else if (throwable instanceof TwoFactorException) {
                handleException_TwoFactorException((TwoFactorException) throwable);
            } else if (throwable instanceof TotpCodeRequiredException) {
                showTotpDialog();
            } else if (throwable instanceof PasswordChangeRequiredException) {
                handleException_PasswordChangeRequiredException((PasswordChangeRequiredException) throwable);
            } else {
                toggleProgress(false);
                DeviceUtils.makeSnackbar(binding.getRoot(), throwable.getMessage()).show();
            }
        } catch (Exception e) {
            DeviceUtils.makeSnackbar(binding.getRoot(), e.getMessage()).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is a shared singleton, so the endpoint and session set here are seen
        // elsewhere in the app. fetch() starts loading the push token early so tryLoggingIn may
        // already have it.
        mClient = RetrofitClient.getInstance(getActivity());
        backender = new Backender(getActivity());
        setRetainInstance(true);

        // Initialize TokenHandler
        tokenHandler = new TokenHandler();
        tokenHandler.fetch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The username watcher keeps the environment spinner in step with an endpoint suffix typed
        // after a slash.
        binding = FragmentLoginBinding.inflate(inflater, container, false);

        binding.bLogin.setOnClickListener(v -> logIn());
        binding.msLoginButton.setOnClickListener(v -> microsoftLoginClick());
        binding.forgotPasswordLabel.setOnClickListener(view -> onForgotPasswordClicked());

        binding.etUsername.addTextChangedListener(new EndpointTextWatcher());

        if (getContext() != null) {
            String customUrl = PreferencesHelper.getCustomUrl(getContext());
            // The custom logo is shown only when a custom URL is stored and the file exists;
            // handleUserResponse downloads the file when the company's logo URL changes.
            if (!TextUtils.isEmpty(customUrl)) {
                File logoFile = FileUtils.getLogoFile(getContext());
                if (logoFile.exists()) {
                    Picasso.get().load(logoFile).into(binding.imageView);
                }
            }
        }

        // Called after binding is set because autoLogin writes into the username field; it runs
        // each time the view is created.
        autoLogin();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tracked snackbar is dismissed before binding is cleared. Token polling is stopped so
        // no polling callback reaches a destroyed view.
        hideSnackbar();
        binding = null;
        // Clean up TokenHandler resources
        tokenHandler.stopPollingForToken();
    }

    @Override
    public void onDestroy() {
        // clear() disposes every tracked subscription and leaves the container usable.
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter and listener are rebuilt on every resume, then the saved or time-zone
        // environment is reselected. The network watch is tied to the view lifecycle owner.
        setEnvironmentSelector();
        tokenHandler.watchNetwork(getContext(), getViewLifecycleOwner());
    }

    // Resumes a stored login. With saved login info it fills the username and asks the server for
    // the current user with the stored session. On success it runs the same handleUserResponse and
    // userResponseAction pipeline as a fresh login, with no DeviceData. Without saved info it does
    // nothing.
    private void autoLogin() {
        Context context = getContext();

        String[] loginInfo = PreferencesHelper.getLoginInfo(context);
        if (loginInfo != null) {
            // Index 0 holds the username and index 2 the backend. For the default backend only the
            // username is shown; otherwise it becomes user@backend, so a user "anna" on another
            // backend shows "anna@" followed by that backend, and Backender can split it again on
            // the next manual login.
            String backend = loginInfo[2];
            if (backend.equals("https://service.example/")) {
                binding.etUsername.setText(loginInfo[0]);
            } else {
                binding.etUsername.setText(String.format("%s@%s", loginInfo[0], backend));
            }
            // Puts the cursor after the restored text.
            binding.etUsername.setSelection(binding.etUsername.getText().length());
            toggleProgress(true);

            Disposable disposable = mClient.getApi().getUser()
                    .subscribeOn(Schedulers.io())
                    .map(handleUserResponse(context, null))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userResponseAction, loginError, () -> binding.etPassword.setVisibility(View.GONE));

            compositeDisposable.add(disposable);
        }
    }

    // Writes the MSAL JSON configuration for a client id to app-private storage and returns the
    // file, or null if writing fails. oldSHASign chooses both the redirect URI resource and the
    // file name, so the two signing variants never share a file. Each call overwrites the earlier
    // content.
    private File createConfigFile(final Context context, final String azureClientId, boolean oldSHASign) {
        String config = "{" +
                "\"client_id\":\"" + azureClientId + "\"," +
                "\"redirect_uri\":\"" + (oldSHASign ? context.getString(R.string.msal_redirect_uri) : context.getString(R.string.msal_redirect_uri_google_signed)) + "\"," +
                "\"broker_redirect_uri_registered\":true," +
                "\"account_mode\": SINGLE" +
                "}";

        File azure_config_dir = context.getFilesDir();
        File file = new File(azure_config_dir, "azure_config_google_signed");
        if (oldSHASign)
            file = new File(azure_config_dir, "azure_config");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(config.getBytes());
            out.flush();
        } catch (Exception e) {
            Timber.e(e);
            file = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.w(e);
                }
            }
        }
        return file;
    }

    // Chooses the Azure client id from the username field. Empty means use the selected
    // environment; a "/ca" or "/can" prefix means the Canadian id; any other "@" or "/" prefix
    // means the subsidiary id; any other text is refused with a snackbar. The "/ca" test must stay
    // before the general "/" test, or "/ca" would get the subsidiary id.
    protected void microsoftLoginClick() {
        Activity context = getActivity();
        if (context == null) {
            Timber.w("Couldn't login because the activity was null!");
            return;
        }
        String issuer = binding.etUsername.getText().toString().trim();
        String azureClientId;
        if (TextUtils.isEmpty(issuer)) {
            if (selectedEnvironment == LoginEnvironment.CANADA)
                azureClientId = "<AZURE_CA_CLIENT_ID>";
            else
                azureClientId = "<AZURE_CLIENT_ID>";
        } else if (issuer.startsWith("/ca") || issuer.startsWith("/can")) {
            azureClientId = "<AZURE_CA_CLIENT_ID>";
        } else if (issuer.startsWith("@") || issuer.startsWith("/")) {
            azureClientId = "<AZURE_SUBSIDIARY_CLIENT_ID>";
        } else {
            Timber.w("invalid username field entry for microsoft login");
            DeviceUtils.makeSnackbar(binding.getRoot(), getString(R.string.multiple_credentials_user_error), Snackbar.LENGTH_LONG).show();
            return;
        }

        toggleProgress(true);
        // The first attempt always uses the new-signature redirect URI; attemptAzureAuthentication
        // falls back by itself.
        attemptAzureAuthentication(context, azureClientId, true);
    }

    // Builds an MSAL single-account application from a generated config and signs in. If MSAL
    // cannot create the application with the new-signature config, it calls itself once with
    // newSHASign false; a second failure shows the warning. The recursion stops because the false
    // branch never recurses.
    private void attemptAzureAuthentication(final Activity context, final String azureClientId, boolean newSHASign) {
        File azureConfigFile = createConfigFile(context, azureClientId, !newSHASign);

        // A null file means the config could not be written, so MSAL is never called.
        if (azureConfigFile == null) {
            toggleProgress(false);
            showMicrosoftLoginWarning();
            return;
        }

        PublicClientApplication.createSingleAccountPublicClientApplication(context, azureConfigFile, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                // Any previously signed-in account is signed out first. A failed sign-out is only
                // logged and sign-in goes ahead anyway.
                singleAccountPublicClientApplication = application;
                application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                    @Override
                    public void onSignOut() {
                        signInAndAcquireToken(application, azureClientId, context);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Timber.w(exception, "sign out failed, will try normal sign in");
                        signInAndAcquireToken(application, azureClientId, context);
                    }
                });
            }

            @Override
            public void onError(MsalException exception) {
                Timber.w(exception);
                if (newSHASign) {
                    attemptAzureAuthentication(context, azureClientId, false);
                } else {
                    toggleProgress(false);
                    showMicrosoftLoginWarning();
                }
            }
        });
    }

    private void showMicrosoftLoginWarning() {
        DeviceUtils.makeSnackbar(binding.getRoot(), getString(R.string.microsoft_login_warning, SecappApplication.appName()), Snackbar.LENGTH_LONG).show();
    }

    // Starts interactive MSAL sign-in with no login hint and the scope clientId + "/.default". A
    // non-empty access token continues into logIn(null, token). An empty result shows the warning.
    private void signInAndAcquireToken(final ISingleAccountPublicClientApplication application, final String azureClientId, final Activity context) {
        application.signIn(context, "",
                new String[]{azureClientId + "/.default"},
                new AuthenticationCallback() {
                    @Override
                    public void onCancel() {
                        toggleProgress(false);
                    }

                    @Override
                    public void onSuccess(IAuthenticationResult authenticationResult) {
                        if (authenticationResult != null) {
                            String accessToken = authenticationResult.getAccessToken();
                            if (!TextUtils.isEmpty(accessToken)) {
                                Timber.d("Azure token expires on: %s", authenticationResult.getExpiresOn().toString());
                                logInWithAccessToken(accessToken);
                                return;
                            }
                        }
                        Timber.e("Token is empty");
                        toggleProgress(false);
                        showMicrosoftLoginWarning();
                    }

                    @Override
                    public void onError(MsalException exception) {
                        toggleProgress(false);
                        // SDK cancellation, user cancellation and access_denied only reset the
                        // progress bar, with no warning. Every other MSAL error logs and shows the
                        // warning.
                        if ("auth_cancelled_by_sdk".equals(exception.getErrorCode()))
                            return;
                        if (exception instanceof MsalUserCancelException) { // user cancelled flow
                            return;
                        }
                        if ("access_denied".equals(exception.getErrorCode())) {
                            return;
                        }
                        Timber.w(exception, "Authentication error");
                        showMicrosoftLoginWarning();
                    }
                });
    }

    private void logInWithAccessToken(String accessToken) {
        logIn(null, accessToken);
    }

    // Resubmits the last request with the TOTP token set. Nothing is sent if no request has been
    // built yet.
    private void loginWithTotpToken(String totpToken) {
        if (createSessionRequestModel != null) {
            createSessionRequestModel.setTotpToken(totpToken);
            login(createSessionRequestModel);
        }
    }

    private void logInWithTwoFactorCode(TwoFactorData data) {
        logIn(data, null);
    }

    private void logIn() {
        logIn(null, null);
    }

    // Shared entry point for password, two-factor and access-token logins. The password is read
    // untrimmed and the username trimmed. Backender splits the username into user and backend and
    // calls back into tryLoggingIn. Its last argument tells it an access token is in use.
    private void logIn(TwoFactorData twoFactorData, String accessToken) {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        if (validateInput(accessToken)) {
            // Hides the soft keyboard so it does not cover the progress bar or the snackbars that
            // follow.
            if (getActivity().getCurrentFocus() != null)
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            final String password = binding.etPassword.getText().toString();
            final String username = binding.etUsername.getText().toString().trim();

            toggleProgress(true);

            backender.extractBackend(username, new Backender.Callback() {
                @Override
                public void result(String extractedUsername, String backend) {
                    tryLoggingIn(extractedUsername, password, backend, twoFactorData, accessToken);
                }

                @Override
                public void error(Exception e) {
                    toggleProgress(false);
                    DeviceUtils.makeSnackbar(binding.getRoot(), e.getMessage()).show();
                }
            }, !TextUtils.isEmpty(accessToken));

        } else if (binding.getRoot().getContext() != null && !NetworkUtils.isDataConnectionAvailable(context)) {
            Snackbar.make(binding.getRoot(), getString(R.string.error_no_network_connection), Snackbar.LENGTH_SHORT).show();
        } else {
            Timber.w("Something happened during login process.");
        }
    }

    // An access token skips the field checks, because MSAL logins have no password. Both fields
    // are checked every time, so both errors can show at once. A password of only spaces fails
    // here, yet logIn sends the password untrimmed.
    private boolean validateInput(String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            return true;
        }
        boolean isValid = true;
        if (TextUtils.isEmpty(binding.etUsername.getText().toString().trim())) {
            binding.etUsername.setError(getString(R.string.error_username_empty));
            isValid = false;
        } else {
            binding.etUsername.setError(null);
        }

        if (TextUtils.isEmpty(binding.etPassword.getText().toString().trim())) {
            binding.etPassword.setError(getString(R.string.error_password_empty));
            isValid = false;
        } else {
            binding.etPassword.setError(null);
        }
        return isValid;
    }

    // Maps transport failures to one snackbar and restores the login button. Example: HTTP 500
    // gives the server error text and 401 gives the generic sign-in failure. An SSL failure opens
    // the certificate dialog and still falls through to the generic message, because its message
    // stays empty.
    private void handleNetworkOrServerError(Throwable e) {
        String message = "";

        if (e instanceof SSLHandshakeException) {
            openCertDialog();
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            // Without a Context the exception's own message is used; an empty or null result is
            // replaced below.
            if (getContext() == null) {
                message = e.getMessage();
            } else {
                message = NetworkUtils.getNetworkErrorDescription(getContext());
            }
        } else if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            int statusCode = httpException.code();

            if (statusCode == 500) {
                message = getString(R.string.error_server);
            } else {
                message = getString(R.string.error_sign_in_failed);
            }
        }

        if (message == null || message.equals("")) {
            message = getString(R.string.error_sign_in_failed);
        }

        DeviceUtils.makeSnackbar(binding.getRoot(), message).show();
        toggleProgress(false);
    }

    // Routes server error codes. An existing code reopens the two-factor screen with the request
    // id, expiry and tries stored from the last response instead of requesting a new code. A
    // missing value may start the push-token wait. An invalid TOTP token reopens the TOTP screen
    // with the progress bar still showing. Every other code, including a missing value that
    // handleMissingValue declines, ends in the generic snackbar below.
    private void handleException_SecappError(SecappError secappError) {
        if (TWO_FACTOR_CODE_ALREADY_EXISTS.equals(secappError.getErrorCode())) {
            Intent twoFactorLoginActivity = new Intent(getContext(), TwoFactorLoginActivity.class)
                    .putExtra("two_factor_request_id", twoFactorRequestId)
                    .putExtra("two_factor_code_expires", twoFactorCodeExpires)
                    .putExtra("two_factor_tries_left", twoFactorTriesLeft);
            smsTwoFactorActivityLauncher.launch(twoFactorLoginActivity);
            return;
        } else if (NO_PHONE_NUMBER.equals(secappError.getErrorCode())) {
            DeviceUtils.makeSnackbar(binding.getRoot(), getString(R.string.no_phone_number_error), Snackbar.LENGTH_LONG).show();
            toggleProgress(false);
            return;
        } else if (TWO_FACTOR_CODE_NOT_FOUND.equals(secappError.getErrorCode())) {
            DeviceUtils.makeSnackbar(binding.getRoot(), getString(R.string.verification_request_not_found), Snackbar.LENGTH_LONG).show();
            toggleProgress(false);
            return;
        } else if (INVALIC_CHARACTERS_TWO_FACTOR_ERROR_CODE.equals(secappError.getErrorCode())) {
            DeviceUtils.makeSnackbar(binding.getRoot(), getString(R.string.invalid_characters_two_factor_error), Snackbar.LENGTH_LONG).show();
            toggleProgress(false);
            return;
        } else if (CREATE_SESSION_ERROR_MISSING_VALUE.equals(secappError.getErrorCode())) {
            if (handleMissingValue()) {
                return;
            }
        } else if (CREATE_SESSION_INVALID_TOTP_TOKEN.equals(secappError.getErrorCode())) {
            Toast.makeText(getContext(), R.string.totp_error_wrong_code, Toast.LENGTH_LONG).show();
            showTotpDialog();
            return;
        }
        toggleProgress(false);
        DeviceUtils.makeSnackbar(binding.getRoot(), secappError.getLocalizedMessage()).show();
    }

    // The result arrives at totpRequestActivityLauncher, which either resubmits with the code or
    // resets the button.
    private void showTotpDialog() {
        if (getContext() == null) {
            return;
        }
        Intent totpIntent = new Intent(getContext(), TotpActivity.class);
        totpRequestActivityLauncher.launch(totpIntent);
    }

    // The request id comes from the exception, while expiry and tries come from the fields that
    // login(model) filled from the same response. The exception message carries text such as the
    // wrong-code notice to the two-factor screen.
    private void handleException_TwoFactorException(TwoFactorException e) {
        String twoFactorRequestId = e.getRequestId();

        Intent twoFactorLoginActivity = new Intent(getContext(), TwoFactorLoginActivity.class)
                .putExtra("two_factor_request_id", twoFactorRequestId)
                .putExtra("two_factor_message", e.getMessage())
                .putExtra("two_factor_code_expires", twoFactorCodeExpires)
                .putExtra("two_factor_tries_left", twoFactorTriesLeft);
        smsTwoFactorActivityLauncher.launch(twoFactorLoginActivity);
    }

    // Asks for a new password after the server demanded a change. OK is enabled only while both
    // fields are non-empty and equal: "abc" and "abc" enable it, "abc" and "ab" do not. Cancel
    // restores the login button. A server error code in the exception's extra message shows a
    // matching text, and unknown codes are shown as they are.
    private void handleException_PasswordChangeRequiredException(final PasswordChangeRequiredException e) {
        Activity context = getActivity();

        if (context == null) {
            return;
        }

        LayoutInflater factory = context.getLayoutInflater();
        View primaryView = factory.inflate(R.layout.dialog_change_password, null, false);
        final EditText password1View = (EditText) primaryView.findViewById(R.id.password1);
        final EditText password2View = (EditText) primaryView.findViewById(R.id.password2);

        password1View.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password2View.setImeOptions(EditorInfo.IME_ACTION_DONE);

        AlertDialog dialog = new ThemeColorDialogBuilder(context)
                .setTitle(R.string.password_change_required_title)
                .setView(primaryView)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    String newValue = password1View.getText().toString();
                    changePassword(newValue, e);
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> toggleProgress(false))
                .setOnCancelListener(dialog1 -> toggleProgress(false))
                .setCancelable(false)
                .show();

        // getButton returns null until the dialog has been shown, so this lookup must come after
        // show().
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        String extraMessage = e.getExtraMessage();
        if (!TextUtils.isEmpty(extraMessage)) {
            TextView messageView = (TextView) primaryView.findViewById(R.id.message);
            if (ERROR_CODE_IDENTICAL_OLD_PASWORD.equals(extraMessage)) {
                messageView.setText(R.string.password_change_required_error_identicalOld);
            } else if (ERROR_CODE_PASSWORD_TOO_SHORT.equals(extraMessage)) {
                messageView.setText(R.string.password_change_required_error_tooshort);
            } else {
                messageView.setText(extraMessage);
            }
            messageView.setVisibility(View.VISIBLE);
        }

        password1View.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                password2View.requestFocus();
                return true;
            }
            return false;
        });

        password2View.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the second field runs the positive button's click handler, the same as
                // tapping OK.
                return okButton.callOnClick();
            }
            return false;
        });

        Observable<String> pw1 = RxTextView.textChangeEvents(password1View)
                .map(textViewTextChangeEvent -> textViewTextChangeEvent.getText().toString());

        Observable<String> pw2 = RxTextView.textChangeEvents(password2View)
                .map(textViewTextChangeEvent -> textViewTextChangeEvent.getText().toString());

        // combineLatest emits only once both fields have emitted; RxTextView emits the current
        // text on subscription, so the button starts disabled while both fields are empty.
        Disposable disposable = Observable.combineLatest(pw1, pw2, (s1, s2) -> !TextUtils.isEmpty(s1) && s1.equals(s2))
                .subscribe(okButton::setEnabled);

        compositeDisposable.add(disposable);
    }

    // Sends the new password with the session key from the exception. A returned session key is
    // set on the client, and the user is fetched with the original DeviceData. Without one, "too
    // short" and "identical" codes are put back into the same exception and rethrown through
    // loginError, which reopens the dialog with that message. Other codes become a plain Exception
    // shown as a snackbar.
    private void changePassword(String newPassword, final PasswordChangeRequiredException oldException) {
        final Context context = getContext();
        String sessionKey = oldException.getSession_key();

        final ChangePasswordRequest request = new ChangePasswordRequest(newPassword, sessionKey);
        Disposable disposable = mClient.getApi()
                .changePassword(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sessionModel -> {
                    final String sessionKey1 = sessionModel.getSessionKey();

                    if (!TextUtils.isEmpty(sessionKey1)) {
                        mClient.setSession(sessionKey1);

                        Disposable sub = mClient.getApi().getUser()
                                .map(handleUserResponse(context, oldException.getDeviceData()))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(userResponseAction, loginError, () -> {
                                    binding.etPassword.setVisibility(View.GONE);
                                });

                        compositeDisposable.add(sub);
                    } else {
                        String errorCode = sessionModel.getError_code();
                        if (ERROR_CODE_PASSWORD_TOO_SHORT.equals(errorCode) || ERROR_CODE_IDENTICAL_OLD_PASWORD.equals(errorCode)) {
                            oldException.setExtraMessage(errorCode);
                            loginError.accept(oldException);
                        } else {
                            loginError.accept(new Exception(errorCode));
                        }
                    }
                }, loginError);

        compositeDisposable.add(disposable);
    }

    // Returns the mapping step placed between the io and main threads in each login chain, so its
    // disk and preference work runs off the main thread. It syncs the company logo, loads stashed
    // preferences once by user id or else by username and deletes them, resets keep-alive
    // timestamps, saves the user and stores login data. loginData is null for auto-login.
    private Function<UserResponse, UserResponse> handleUserResponse(final Context context, final DeviceData loginData) {
        return userResponse -> {
            String currentUrl;
            String url = userResponse.getProfile().getCompany().getLogo_url();

            // An empty logo URL clears the custom URL, so onCreateView shows the default logo. A
            // URL different from the stored one starts a new download.
            if (TextUtils.isEmpty(url)) {
                PreferencesHelper.setCustomUrl(context, "");
            } else {
                currentUrl = PreferencesHelper.getCustomUrl(context);
                if (!currentUrl.equals(url)) {
                    FileUtils.downloadLogo(context, url);
                }
            }

            if (PreferencesHelper.loadStashedPreferences(context, userResponse.getId())) {
                PreferencesHelper.deletePreferencesFile(context, userResponse.getId());
            } else if (PreferencesHelper.loadStashedPreferences(context, userResponse.getUsername())) {
                PreferencesHelper.deletePreferencesFile(context, userResponse.getUsername());
            }

            // Sent time 0 with received time now treats the connection as freshly alive for the
            // keep-alive check that starts after login.
            PreferencesHelper.setLastKeepAliveTimeSent(context, 0);
            PreferencesHelper.setLastKeepAliveTimeReceived(context, System.currentTimeMillis());

            userResponse.save(context, true);

            RetrofitClient.getInstance(context).storeLogin(context, userResponse, loginData);

            return userResponse;
        };
    }

    // Generates a fresh key for every attempt and sends its string with the credentials. The model
    // is stored so later steps can resend it.
    private void login(String username, String password, String deviceID, String pushToken, TwoFactorData twoFactorData, String accessToken) {
        Context context = getContext();

        keyStorer = new KeyStorerImpl(context);
        keyStorer.generateKey();
        String keyString = keyStorer.getKey();

        createSessionRequestModel = new CreateSessionRequestModel(username, password, pushToken, deviceID, twoFactorData, accessToken, keyString);
        login(createSessionRequestModel);
    }

    private void login(CreateSessionRequestModel model) {
        // Recomputed on every send; a resend with a device token clears it, so a second
        // "missingvalue" is not treated as a token problem.
        this.loginWithoutToken = model.getDevice_token() == null;
        Context context = getContext();
        DeviceData loginData = new DeviceData(context, model);

        // flatMap turns each session status into either a user fetch or an error for loginError,
        // tested in this order: two-factor, password change, TOTP, success with a session key, a
        // wrong code for a two-factor attempt, and an existing code. Everything else, including
        // the existing-code case after it stores its values, becomes a SecappError.
        Disposable disposable = mClient.getApi().createSession(model)
                .flatMap(sessionResponse -> {
                    // Pending unregister tasks are cancelled as soon as the server answers, before
                    // the status is read.
                    UnregisterSessionService.cancelAllTasks(getContext());
                    Timber.d("Got user id : %d", sessionResponse.getUserId());
                    String sessionKey = sessionResponse.getSessionKey();

                    // The fields are stored before the error is raised because
                    // handleException_TwoFactorException reads expiry and tries from them.
                    if (sessionResponse.getStatus() == LoginResult.TWO_FACTOR_REQUIRED) {
                        twoFactorCodeExpires = sessionResponse.getTwoFactoreCodeExpires();
                        twoFactorTriesLeft = sessionResponse.getTwoFactorTriesLeft();
                        twoFactorRequestId = sessionResponse.getTwoFactorRequestId();

                        return Observable.error(new TwoFactorException(sessionResponse.getTwoFactorRequestId()));
                    } else if (sessionResponse.getStatus() == LoginResult.PASSWORD_CHANGE_REQUIRED) {
                        // A password-change status without a change key cannot go on to the
                        // dialog, so it becomes a plain SecappError.
                        if (TextUtils.isEmpty(sessionResponse.getPasswordChangeSessionKey())) {
                            return Observable.error(new SecappError(getContext(), sessionResponse));
                        }

                        return Observable.error(new PasswordChangeRequiredException(sessionResponse.getPasswordChangeSessionKey(), loginData));
                    } else if (sessionResponse.getStatus() == LoginResult.TOTP_REQUIRED) {
                        return Observable.error(new TotpCodeRequiredException());
                    } else if (sessionResponse.isOK() && !TextUtils.isEmpty(sessionKey)) {

                        // Only on success are the backend, session, key name and push key
                        // persisted; the chain then continues with getUser on the new session.
                        PreferencesHelper.setBackend(context, mClient.getEndpoint().getBaseUrl());
                        mClient.setSession(sessionResponse.getSessionKey());
                        keyStorer.saveKeyName();

                        String pushKey = sessionResponse.getPushKey();
                        if (!TextUtils.isEmpty(pushKey)) {
                            new PreferencesHelper().setPushKey(context, pushKey);
                        }
                        return mClient.getApi().getUser();

                    } else if (model.hasTwoFactorData() && (INVALID_TWO_FACTOR_ERROR_CODE.equals(sessionResponse.getError_code()) ||
                            INVALIC_CHARACTERS_TWO_FACTOR_ERROR_CODE.equals(sessionResponse.getError_code()))) {
                        Timber.d("invalid two factor code");
                        return Observable.error(new TwoFactorException(model.getTwoFactorRequestId(), context.getString(R.string.wrong_authentication_code)));
                    } else if (TWO_FACTOR_CODE_ALREADY_EXISTS.equals(sessionResponse.getError_code())) {
                        // These values are kept for handleException_SecappError, which reopens the
                        // two-factor screen with them once the SecappError below reaches it.
                        twoFactorRequestId = sessionResponse.getTwoFactorRequestId();
                        twoFactorCodeExpires = sessionResponse.getTwoFactoreCodeExpires();
                        twoFactorTriesLeft = sessionResponse.getTwoFactorTriesLeft();
                    }
                    Timber.w("login failed");
                    return Observable.error(new SecappError(getContext(), sessionResponse));
                })
                .subscribeOn(Schedulers.io())
                .map(handleUserResponse(context, loginData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userResponseAction, loginError, () -> binding.etPassword.setVisibility(View.GONE));

        compositeDisposable.add(disposable);
    }

    // Points the shared client at the extracted backend before any request, then reads the push
    // token from TokenHandler. An empty token is still sent; the server's "missingvalue" reply
    // then starts the wait in handleMissingValue. The token is logged masked, showing 4
    // characters.
    private void tryLoggingIn(final String username, final String password, final String targetEndpoint, TwoFactorData twoFactorData, String accessToken) {
        mClient.setEndpoint(getContext(), targetEndpoint);
        toggleProgress(true);

        final Activity activity = getActivity();
        if (activity == null) {
            Timber.e("Context null really?");
            return;
        }

        String deviceID = DeviceUtils.getDeviceId(activity);
        Timber.d("deviceID %s", deviceID);
        Timber.i("Trying to login");

        // Get current token from handler
        String pushNotificationToken = tokenHandler.getToken();

        if (TextUtils.isEmpty(pushNotificationToken)) {
            Timber.i("No push token available, will not send it to server.");
        } else {
            Timber.i("Got push token: %s", StringUtils.maskString(pushNotificationToken, 4));
        }

        login(username, password, deviceID, pushNotificationToken, twoFactorData, accessToken);
    }

    // Null or empty main device: register this device. A different device: ask the user. The same
    // device: mark it main and finish.
    private void checkMainDevice(UserResponse userResponse) {
        Device mainDevice = userResponse.getProfile().getMain_device();
        String currentDevice = DeviceUtils.getDeviceId(getContext());

        if (mainDevice == null || mainDevice.getDevice_id().equals("")) {
            // we have no main device, so set current as main
            Timber.d("Main device null. Setting current device " + currentDevice + " as main device.");
            setMainDevice(currentDevice);
        } else if (!mainDevice.getDevice_id().equals(currentDevice)) {
            // we have a MAIN device, but it's not the current one
            Timber.d("Main device " + mainDevice.getDevice_id() + " is not the same as current device " + currentDevice + ". Prompting user to select main device.");
            // The stored main device's name goes into the prompt so the user can see which device
            // would be replaced.
            promptDeviceSelection(currentDevice, userResponse.getProfile().getMain_device().getDevice_name());
        } else {
            // we have the MAIN device as current
            Timber.d("Current device " + currentDevice + " is the main device " + mainDevice.getDevice_id() + ". Nothing to do here.");
            PreferencesHelper.setIsMainDevice(getContext(), true);
            finish();
        }
    }

    // The dialog cannot be cancelled, so the user has to pick a button. Yes registers this device,
    // and finish() follows once that request ends. No marks this device as not main and finishes
    // at once.
    private void promptDeviceSelection(final String currentDevice, final String currentMainDeviceName) {
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    setMainDevice(currentDevice);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    PreferencesHelper.setIsMainDevice(getContext(), false);
                    finish();
                    break;
            }
        };

        Context context = getContext();
        AlertDialog dialog = new ThemeColorDialogBuilder(context)
                .setCancelable(false)
                .setView(R.layout.dialog_main_device)
                .setPositiveButton(getString(R.string.yes), onClickListener)
                .setNegativeButton(getString(R.string.no), onClickListener)
                .show();

        TextView textView = (TextView) dialog.findViewById(R.id.mainDeviceDialogTextview);
        // Without the text view the dialog is hidden and the method returns, and neither button
        // handler runs.
        if (textView == null) {
            dialog.hide();
            return;
        }

        if (currentMainDeviceName != null && !currentMainDeviceName.equals("")) {
            textView.setText(String.format(getString(R.string.dialog_primary_device_prompt_text_with_previous), currentMainDeviceName, SecappApplication.appName()));
        } else {
            textView.setText(getString(R.string.dialog_primary_device_prompt_text, SecappApplication.appName()));
        }
    }

    // True slides the login button down 100 pixels over 300 ms and then removes it, while the
    // progress bar starts 100 pixels up and slides into place. False does the reverse. Each call
    // sets a new listener, replacing the one from the previous animation on that view.
    private void toggleProgress(boolean toggle) {
        if (toggle) {
            binding.bLogin.animate()
                    .setDuration(300)
                    .translationY(100)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animator) {
                            binding.bLogin.setVisibility(View.GONE);
                        }
                    })
                    .start();
            binding.pbLogin.setTranslationY(-100);
            binding.pbLogin.setVisibility(View.VISIBLE);
            binding.pbLogin.animate()
                    .setDuration(300)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animator) {
                            binding.pbLogin.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        } else {
            binding.bLogin.setVisibility(View.VISIBLE);
            binding.bLogin.animate()
                    .setDuration(300)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animator) {
                            binding.bLogin.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
            binding.pbLogin.animate()
                    .setDuration(300)
                    .translationY(-100)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animator) {
                            binding.pbLogin.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    // The host activity must be a LoginActivity; the cast fails with any other host.
    public void finish() {
        ((LoginActivity) getActivity()).onSuccessfulLogin();
    }

    // Opens the password-reset page with ACTION_VIEW, so a browser or another URL handler shows
    // it.
    protected void onForgotPasswordClicked() {
        Timber.i("Forgot password clicked");

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://service.example/forgotpassword"));
        getContext().startActivity(intent);
    }

    // Both success and failure call finish(), so a failed registration does not block login; only
    // success marks this device as main. The completion handler is empty.
    private void setMainDevice(final String deviceID) {
        Disposable disposable = RetrofitClient.getInstance(getContext())
                .getApi()
                .setMainDevice(new RequestSetMainDevice(deviceID))
                .subscribe(model -> {
                    Timber.d("Success, main device registered.");
                    PreferencesHelper.setIsMainDevice(getContext(), true);
                    finish();
                }, e -> {
                    Timber.e(e, "Registering main device failed");
                    finish();
                }, () -> {
                });

        compositeDisposable.add(disposable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logIn();
                } else {
                    Timber.w("Location permission denied by user.");
                    logIn();
                }
                break;
        }
    }

    // Called right after login so the keep-alive alarm is postponed from the new session's start.
    private void startKeepAliveChecking() {
        Utils.postPoneKeepAliveAlarm(getContext());
    }

    // Shown on an SSL handshake failure; Install hands the bundled root certificate to the system
    // installer, and Cancel only closes the dialog.
    private void openCertDialog() {
        new ThemeColorDialogBuilder(getContext())
                .setTitle(R.string.dialog_missing_certs_title)
                .setMessage(getString(R.string.dialog_missing_certs_message, SecappApplication.appName()))
                .setPositiveButton(R.string.install, (dialog, which) -> installCert())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .show();
    }

    // Reads the raw certificate resource byte by byte while available() reports data, parses it as
    // X.509, and puts its encoded form and a display name into the KeyChain install intent. If
    // reading or parsing fails, the error is logged and the intent is started without a
    // certificate. The two streams are closed in separate blocks, so a failure closing one does
    // not skip the other.
    private void installCert() {
        Intent installIntent = KeyChain.createInstallIntent();
        InputStream inStream = null;
        ByteArrayOutputStream outStream = null;
        try {
            inStream = getContext().getResources().openRawResource(R.raw.isrgrootx1);

            outStream = new ByteArrayOutputStream();
            while (inStream.available() > 0) {
                outStream.write(inStream.read());
            }
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, (X509Certificate.getInstance(outStream.toByteArray())).getEncoded());
            installIntent.putExtra(KeyChain.EXTRA_NAME, "ISRG Root X1");
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioException) {
                    Timber.e(ioException);
                }
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        startActivity(installIntent);
    }

    // A result without the code shows a generic TOTP error and restores the button; otherwise the
    // code is set on the stored request and sent.
    private void loginWithTotpCode(Intent data) {
        if (!data.hasExtra(TotpActivity.EXTRA_TOTP_CODE)) {
            toggleProgress(false);
            Snackbar.make(binding.getRoot(), getString(R.string.totp_error_generic), Snackbar.LENGTH_SHORT).show();
            return;
        }

        String totpCode = data.getStringExtra(TotpActivity.EXTRA_TOTP_CODE);
        loginWithTotpToken(totpCode);
    }

    // Takes the two-factor screen's result. Expiry, tries and request id are copied back only when
    // present, with -1 or null meaning absent, and this happens even on cancel, so a reopened
    // screen shows current values. OK with a resend flag runs a full new login with the typed
    // fields. OK without it sends the code under the stored request id. Any other result restores
    // the button.
    private void loginWithSms2FACode(int resultCode, Intent data) {
        if (data == null) {
            toggleProgress(false);
            return;
        }

        long twoFactorCodeExpires = data.getLongExtra("two_factor_code_expires", -1);
        if (twoFactorCodeExpires > -1) {
            // The qualified names are needed because the locals shadow the fields.
            LoginFragment.this.twoFactorCodeExpires = twoFactorCodeExpires;
        }

        int twoFactorTriesLeft = data.getIntExtra("two_factor_tries_left", -1);
        if (twoFactorTriesLeft > -1) {
            LoginFragment.this.twoFactorTriesLeft = twoFactorTriesLeft;
        }

        String twoFactorRequestId = data.getStringExtra("two_factor_request_id");
        if (twoFactorRequestId != null) {
            LoginFragment.this.twoFactorRequestId = twoFactorRequestId;
        }

        if (resultCode == Activity.RESULT_OK) {
            boolean resendRequested = data.getBooleanExtra("two_factor_resend", false);
            if (resendRequested) {
                logIn();
                return;
            }

            String twoFactorCodeString = data.getStringExtra("two_factor_code");
            TwoFactorData twoFactorData = new TwoFactorData(LoginFragment.this.twoFactorRequestId, twoFactorCodeString);

            logInWithTwoFactorCode(twoFactorData);
        } else {
            toggleProgress(false);
        }
    }

    // Fills the environment spinner and keeps three things in step on each selection: Backender's
    // default backend, selectedEnvironment and the saved environment name. A saved environment is
    // reselected if there is one, otherwise one is chosen from the time zone.
    private void setEnvironmentSelector() {
        Context context = getContext();
        if (Objects.isNull(context)) {
            return;
        }

        EnvironmentAdapter environmentAdapter = new EnvironmentAdapter(context, LoginEnvironment.values());
        binding.environmentSelector.setAdapter(environmentAdapter);
        binding.environmentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof LoginEnvironment) {
                    LoginEnvironment environment = (LoginEnvironment) item;
                    backender.setDefaultBackend(environment.serverUrl);
                    selectedEnvironment = environment;
                    new PreferencesHelper().setLoginEnvironment(context, selectedEnvironment.name());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Set previous environment on resume. If previous not found, set environment by timezone
        if (!restorePreviousLoginEnvironment()) {
            setEnvironmentByTimeZone();
        }
    }

    // Returns false when there is no context or adapter, nothing is saved, or the saved id maps to
    // null; the caller then falls back to the time zone.
    private boolean restorePreviousLoginEnvironment() {
        SpinnerAdapter adapter = binding.environmentSelector.getAdapter();
        if (Objects.isNull(getContext()) || Objects.isNull(adapter)) {
            return false;
        }

        LoginEnvironment environment = getSavedLoginEnvironment();
        if (Objects.isNull(environment)) {
            return false;
        }

        setEnvironmentSelectorValue(environment);
        return true;
    }

    // Only time zones starting with "America" choose CANADA; every other zone gets EUROPE.
    private void setEnvironmentByTimeZone() {
        if (getCurrentContinent().equals("America")) {
            setEnvironmentSelectorValue(LoginEnvironment.CANADA);
        } else {
            setEnvironmentSelectorValue(LoginEnvironment.EUROPE); // default endpoint
        }
    }

    // Returns the part of the zone id before the first slash: "America/Toronto" gives "America",
    // "Europe/Helsinki" gives "Europe", and an id without a slash such as "UTC" comes back whole.
    private String getCurrentContinent() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID().split("/")[0];
    }

    // Selects the adapter position holding the given environment. Enum identity makes == correct
    // here. If nothing matches the selection stays unchanged. The selection change reaches the
    // listener set in setEnvironmentSelector.
    private void setEnvironmentSelectorValue(final LoginEnvironment environment) {
        SpinnerAdapter adapter = binding.environmentSelector.getAdapter();
        if (Objects.isNull(adapter) || Objects.isNull(environment)) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == environment) {
                binding.environmentSelector.setSelection(i);
                break;
            }
        }
    }

    // Null when detached or when nothing was saved; otherwise whatever getInstanceById returns for
    // the stored name.
    private LoginEnvironment getSavedLoginEnvironment() {
        Context context = getContext();
        if (Objects.isNull(context)) {
            return null;
        }
        String environmentId = new PreferencesHelper().getLoginEnvironment(context);
        if (Objects.isNull(environmentId)) {
            return null;
        }
        return LoginEnvironment.getInstanceById(environmentId);
    }

    // Sets the device token on the stored request and sends it again; with a token present,
    // login(model) clears loginWithoutToken.
    private void retryLoginWithDeviceToken(String token) {
        if (createSessionRequestModel != null) {
            createSessionRequestModel.setDeviceToken(token);
            login(createSessionRequestModel);
        }
    }

    // Status codes compared with sessionResponse.getStatus() in login(model).
    public static final class LoginResult {
        public static final int TWO_FACTOR_REQUIRED = 3;
        public static final int PASSWORD_CHANGE_REQUIRED = 4;
        public static final int TOTP_REQUIRED = 5;
    }

    // Returns true when the "missingvalue" error was taken care of as a missing push token, so
    // handleException_SecappError stops there. If a token exists now, it resends at once. If a
    // wait is already running, it does nothing. Otherwise it waits through both the publisher and
    // polling, and whichever delivers first resends the request. Without Play services it shows an
    // error and restores the button.
    private boolean handleMissingValue() {
        if (!loginWithoutToken) {
            return false; // Not a token issue, handle normally
        }

        String currentToken = tokenHandler.getToken();

        if (currentToken != null) {
            // Token available, retry immediately
            retryLoginWithDeviceToken(currentToken);
        } else {
            if (isRetrievingToken()) {
                Timber.d("Token retrieval already in progress");
            } else if (Poller.checkPlayServices(getContext())) {
                // Show waiting UI and start retrieval
                showTokenWaitSnackbar();
                subscribeToTokenPublisher(); // Listen for token updates
                pollToken(); // Start polling
            } else {
                showGooglePlayServicesErrorSnackbar();
                toggleProgress(false);
            }
        }
        return true; // Error handled
    }

    // A wait counts as running if either the publisher subscription is still live or polling has
    // not ended.
    private boolean isRetrievingToken() {
        return (tokenSubscription != null && !tokenSubscription.isDisposed()) || isPollingToken;
    }

    // Marks polling as running before starting it. Every callback calls cleanupTokenRetrieval to
    // end the publisher side as well; a retrieved token then resends the request, while a timeout
    // or error shows the connection snackbar and restores the button.
    private void pollToken() {
        isPollingToken = true;

        tokenHandler.startPollingForToken(new TokenHandler.TokenPollCallback() {
            @Override
            public void onTokenRetrieved(String token) {
                Timber.i("Token retrieved via polling, retrying login");
                cleanupTokenRetrieval();
                retryLoginWithDeviceToken(token);
            }

            @Override
            public void onTokenFetchTimeout(String message) {
                Timber.w("Token fetch timeout: %s", message);
                cleanupTokenRetrieval();
                showConnectionErrorSnackbar();
                toggleProgress(false);
            }

            @Override
            public void onTokenFetchError(Throwable error) {
                Timber.e(error, "Polling error");
                cleanupTokenRetrieval();
                showConnectionErrorSnackbar();
                toggleProgress(false);
            }
        }, MAX_TOKEN_RETRIES);
    }

    // Runs alongside pollToken. A token from the publisher stops polling, resends the request and
    // cleans up. The subscription is also added to compositeDisposable so onDestroy disposes it.
    private void subscribeToTokenPublisher() {
        tokenSubscription = tokenHandler.getTokenPublisher()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        token -> {
                            Timber.i("Token received via publisher, retrying login");
                            tokenHandler.stopPollingForToken();
                            retryLoginWithDeviceToken(token);
                            cleanupTokenRetrieval();
                        },
                        error -> {
                            Timber.e(error, "Error getting token via publisher");
                            showConnectionErrorSnackbar();
                            cleanupTokenRetrieval();
                        }
                );
        compositeDisposable.add(tokenSubscription);
    }

    // Stays up until a token arrives or the user cancels. Cancel restores the button and stops
    // both polling and the publisher subscription. Up to 10 lines of text are shown.
    private void showTokenWaitSnackbar() {
        snackbar = Snackbar.make(binding.getRoot(), R.string.delayed_login, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cancel, v -> {
            Timber.d("User cancelled login attempt");
            toggleProgress(false);
            tokenHandler.stopPollingForToken();
            cleanupTokenRetrieval();
        });
        DeviceUtils.setSnackbarMaxLine(snackbar, 10).show();
    }

    // The OK action has an empty handler; tapping a snackbar action dismisses it.
    private void showGooglePlayServicesErrorSnackbar() {
        snackbar = Snackbar.make(binding.getRoot(), R.string.google_play_services_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, v -> {
                });
        DeviceUtils.setSnackbarMaxLine(snackbar, 10).show();
    }

    private void showConnectionErrorSnackbar() {
        snackbar = Snackbar.make(binding.getRoot(), R.string.error_no_connection, Snackbar.LENGTH_LONG);
        DeviceUtils.setSnackbarMaxLine(snackbar, 10).show();
    }

    private void hideSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    // Safe to call repeatedly. It disposes the publisher subscription, clears the polling flag and
    // dismisses the tracked snackbar. It does not stop TokenHandler polling itself; callers that
    // need that call stopPollingForToken.
    private void cleanupTokenRetrieval() {
        if (tokenSubscription != null && !tokenSubscription.isDisposed()) {
            tokenSubscription.dispose();
        }
        tokenSubscription = null;
        isPollingToken = false;
        hideSnackbar();
    }

    // Remembers the environment chosen before the user starts editing. While the username has a
    // slash and some environment's endpoint identifier matches it, that environment is selected.
    // When the text stops matching, the remembered environment comes back and is forgotten, so the
    // next edit remembers the current one.
    private class EndpointTextWatcher implements TextWatcher {
        private LoginEnvironment initialEnvironment;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Called before every edit, but only the first call fills initialEnvironment; later
            // automatic switches do not overwrite it.
            saveInitialEnvironment();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setEnvironmentIfExistsIn(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        private void setEnvironmentIfExistsIn(final String s) {
            if (!s.contains("/")) {
                restoreInitialEnvironment();
                return;
            }

            // The first match in LoginEnvironment.values() order wins.
            for (LoginEnvironment env : LoginEnvironment.values()) {
                if (env.endpointIdentifierMatchesIn(s)) {
                    setEnvironmentSelectorValue(env);
                    return;
                }
            }
            restoreInitialEnvironment();
        }

        private void saveInitialEnvironment() {
            if (Objects.isNull(initialEnvironment)) {
                initialEnvironment = selectedEnvironment;
            }
        }

        private void restoreInitialEnvironment() {
            // The selector is reset only if the selection differs. A null initialEnvironment
            // leaves the selection as it is, because setEnvironmentSelectorValue returns early on
            // null.
            if (selectedEnvironment != initialEnvironment) {
                setEnvironmentSelectorValue(initialEnvironment);
            }
            initialEnvironment = null;
        }
    }
}
