/*
 * Takes a two-factor code for a pending login and reports it back to the caller. The request id,
 * message, expiry and remaining tries come from the starting intent in onCreate. onResume wires
 * the buttons and starts a timer that shows the countdown each second and, once the code has
 * expired or no tries remain, turns the login button into a resend button. onPause cancels that
 * timer and the next onResume starts a new one. Cancel and submitted codes go through setResults,
 * which attaches the request fields; a resend result carries only its flag.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityTwofactorBinding;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class TwoFactorLoginActivity extends BaseActivity<ActivityTwofactorBinding> {

    /**
     * Countdown tick, in milliseconds.
     */
    private final int TIMER_TASK_RUN_INTERVAL_MILLIS = 1000;
    private String requestId;
    private String message;
    /**
     * Compared with the current time in whole seconds; -1 when the extra is missing, which reads
     * as already expired on the first tick.
     */
    private long twoFactorCodeExpires;
    /**
     * -1 when the extra is missing, which, like 0, switches to resend on the first tick; lowered
     * by one for each non-empty code submitted.
     */
    private int twoFactorTriesLeft;
    private Timer timer;
    /**
     * Set by the timer once the code can no longer be used; from then on both the Done key and the
     * login button send a resend request instead of a code.
     */
    private boolean resendInsteadOfLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        requestId = intent.getStringExtra("two_factor_request_id");
        message = intent.getStringExtra("two_factor_message");
        twoFactorCodeExpires = intent.getLongExtra("two_factor_code_expires", -1);
        twoFactorTriesLeft = intent.getIntExtra("two_factor_tries_left", -1);

        Timber.d("Twofactor request id: %s", requestId);
        Timber.d("Twofactor message: %s", message);
        Timber.d("Twofactor code expires: %d", twoFactorCodeExpires);
        Timber.d("Twofactor tries left: %d", twoFactorTriesLeft);

        viewBinding.twoFLoginButton.setEnabled(false);

        viewBinding.inputCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button is usable only while the field has text, until the timer
                // enables it for resend.
                viewBinding.twoFLoginButton.setEnabled(viewBinding.inputCodeField.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!TextUtils.isEmpty(message)) {
            viewBinding.twofactorHint.setText(message);
            viewBinding.twofactorHint.setTextColor(Color.RED);
        }
        viewBinding.inputCodeField.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                setResultWithKey();
                finish();
                return true;
            }
            return false;
        });
        viewBinding.twoFLoginButton.setOnClickListener((v) -> {
            setResultWithKey();
            finish();
        });
        viewBinding.cancelButton.setOnClickListener((v) -> {
            setResults(RESULT_CANCELED, null);
            finish();
        });

        // Cancels any leftover timer so that only one countdown runs at a time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        Handler handler = new Handler(getMainLooper());
        // This local shadows the message field inside the task; it is formatted with the seconds
        // left and the tries left, in that order.
        String message = getString(R.string.code_expires_in);
        Timer countdownTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Epoch seconds; e.g. an expiry of 1000 at a current time of 940 leaves 60
                // seconds.
                long currentTime = new Date().getTime() / 1000;
                long timeLeft = twoFactorCodeExpires - currentTime;
                if (timeLeft <= 0 || twoFactorTriesLeft <= 0) {

                    // The TimerTask runs on the Timer's own thread, so view changes are posted to
                    // the main looper.
                    handler.post(() -> {
                        resendInsteadOfLogin = true;
                        viewBinding.twoFLoginButton.setEnabled(true);
                        viewBinding.twoFLoginButton.setText(R.string.resend_code);
                        viewBinding.inputCodeField.setEnabled(false);
                        viewBinding.twoFactorCodeExpiration.setVisibility(View.INVISIBLE);
                        viewBinding.twofactorHint.setText(getString(R.string.code_expired));
                    });

                    // Stops further ticks, so the resend state is applied once.
                    countdownTimer.cancel();
                } else {
                    String countdownMessage = String.format(message, timeLeft, twoFactorTriesLeft);
                    handler.post(() -> viewBinding.twoFactorCodeExpiration.setText(countdownMessage));
                }
            }
        };
        timer = countdownTimer;
        // Delay 0 shows the countdown at once and then refreshes it every second.
        timer.scheduleAtFixedRate(timerTask, 0, TIMER_TASK_RUN_INTERVAL_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    protected ActivityTwofactorBinding getBinding() {
        return ActivityTwofactorBinding.inflate(getLayoutInflater());
    }

    private void setResultWithKey() {
        Intent resultIntent = new Intent();
        if(resendInsteadOfLogin) {
            // This path skips setResults, so the result has no request id, tries or expiry.
            resultIntent.putExtra("two_factor_resend", true);
            setResult(Activity.RESULT_OK, resultIntent);
            return;
        }
        if(viewBinding.inputCodeField.getText() == null) {
            Timber.w("viewBinding.inputCodeField.getText() was null: %s", viewBinding.inputCodeField.toString());
            // With null text no result is set here, yet the callers still finish.
            return;
        }
        String inputCode = viewBinding.inputCodeField.getText().toString();
        resultIntent.putExtra("two_factor_code", inputCode);

        // Only count a try when a code was entered
        if(!inputCode.isEmpty()) {
            // Lowered before setResults, so the returned tries_left already counts this attempt.
            twoFactorTriesLeft--;
        }
        setResults(Activity.RESULT_OK, resultIntent);
    }

    private void setResults(int result, Intent resultIntent) {
        if(resultIntent == null) {
            // Cancel passes null, so it gets a fresh intent that still carries the request fields.
            resultIntent = new Intent();
        }
        resultIntent
                .putExtra("two_factor_request_id", requestId)
                .putExtra("two_factor_tries_left", twoFactorTriesLeft)
                .putExtra("two_factor_code_expires", twoFactorCodeExpires);
        setResult(result, resultIntent);
    }
}
