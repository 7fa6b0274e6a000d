/*
 * Drives the approval screen opened from a notification: it parses the attempt from the intent,
 * shows it with its actions disabled, and unlocks those actions only after a six-character PIN has
 * been verified and a token chain has run. The PIN goes first through AuthenticatorActivity
 * (onActivityResult), then through iamci2Helper.verifyESC. onSuccess with state 3 then calls
 * refreshIamToken, which leads to fetchApplicationOption and then updateApplicationToken, whose
 * UpdateTokenCallback maps the attempt and enables approve, reject and timer. A tap in onClick
 * leads to submitApprovalStatus, which either signs the transaction or goes through
 * HandlerFactory; onResult, onError, onHttpError or showError end the flow. The steps share
 * mutable fields (enteredPin, approvalAttempt, webApprovalAttempt, signAttempt, approvalStatus,
 * pinInputEnabled), and the package-private ones are read and written by the helper callback
 * classes.
 */
package in.fortytwo42.iam.activities;

import callbacks.AttemptView;
import callbacks.AuthResultListener;
import callbacks.AuthRetryCallback;
import callbacks.DialogCallback;
import callbacks.PinFailureListener;

import api.ApiClient;

import android.content.Intent;
import android.graphics.Typeface;
import android.inputmethodservice.KeyboardView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.challenge.HandlerFactory;
import app.challenge.PinFailureHandler;
import app.core.CustomKeyboardController;
import app.dao.IamDatabaseHelper;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.PinEntryView;
import in.fortytwo42.iam.custom.TextViewWithImages;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptCsv;
import in.fortytwo42.iam.utils.ApprovalKeys;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttemptData;
import in.fortytwo42.iam.webentities.WeToken;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity shall be launched when user taps on an approval notification and
 * enters the Device name via custom keyboard
 */
public class NotificationHandlerActivity extends IamCi2Activity implements AuthResultListener, View.OnClickListener, AttemptView, PinFailureListener{

   /**
    * Package-visible so the helper callback classes can prefix their log entries with the same
    * tag.
    */
   static final String logTag = "NotificationHandlerActivity";
    ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    private PinEntryView pinEntryView;
    private ImageView statusIcon;
    private TextView subtitleView;
    private TextView attemptsTextView;
    private TextView messageTextView;
    private Button actionButton;
    /**
     * Holds the token from onSuccess state 3, which opens the second database connection.
     */
    private String pendingToken;
    /**
     * Assigned to this activity in initScreen and used as the Context by the callbacks and
     * dialogs; it is null before initScreen runs.
     */
    NotificationHandlerActivity activityContext;
    private String notificationPayload;
    /**
     * Parsed from the intent payload in readIntentData; it stays null when the payload is missing
     * or empty. UpdateTokenCallback reads it to build webApprovalAttempt.
     */
    ApprovalAttempt approvalAttempt;
    private RelativeLayout containerLayout;
    private CardView cardView;
    /**
     * Gates handlePinInput. It is cleared as soon as a six-character entry is accepted, so that
     * later delayed checks cannot launch the authenticator again. Every failure path sets it back
     * to true so the user can retype.
     */
    private boolean pinInputEnabled = true;
    private TextView summaryTextView;
    private TextView timeTextView;
    private TextView dateTextView;
    private ImageView typeIconView;
    private TextView detailsTextView, expiryTextView;
    private TextViewWithImages imageTextView;
    private LinearLayout actionsLayout;
    Button rejectButton, timerButton;
    LinearLayout approveLayout;
    private KeyboardView keyboardView;
    private RelativeLayout loadingLayout;
    private ImageView loadingIcon;
    /**
     * Built from approvalAttempt by UpdateTokenCallback; submitApprovalStatus and
     * showBiometricPrompt read it. It is set to null again when mapping fails.
     */
    WeApprovalAttempt webApprovalAttempt;
    private ImageView statusBackgroundView;
    private RelativeLayout overlayLayout;
    /**
     * Set by UpdateTokenCallback once the attempt is mapped. It picks the overlay path in
     * onResult and the status drawable in onClick.
     */
    boolean signAttempt;
    /**
     * Set to APPROVED or REJECTED just before submitApprovalStatus, so that onResult can show it
     * in its toast, for example "Transaction APPROVED".
     */
    String approvalStatus;

    /**
     * Filled by verifyEscPin from the entry view. UpdateTokenCallback derives the key bytes from
     * it, and onSuccess and onWindowFocusChanged write it back into the view.
     */
    String enteredPin = "";
    /**
     * Maps a transaction id to the milliseconds left at the last countdown tick; only
     * startCountdown writes it.
     */
    private HashMap remainingTimes = new HashMap();

    /**
     * This fetches the application option from the server
     */
    private void fetchApplicationOption() {
        // With no network nothing is enqueued; the dialog's action calls this method again, so a
        // retry starts the whole request over.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            DialogUtils.showErrorDialog(activityContext, getString(R.string.server_error), getString(R.string.check_internet_connection), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    fetchApplicationOption();
                }
            });
        } else {
            showLoading();
            // The application token and user id are read on each call, so a retry after a token
            // refresh sends the refreshed header.
            String authHeader = ActivityUtils.getApplicationTokenWithPrefix(activityContext);
            String userId = ActivityUtils.getUserId();
            Call call = ApiClient.getOptionService().getApplicationOption(authHeader, userId);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        // The body is passed on untouched as the request object for the
                        // update-token call.
                        updateApplicationToken(response.body());
                    } else {
                        // A 401 first triggers TokenRefresher with false; a successful refresh
                        // restarts this method. Example: 401, then refresh(false) gets 401, then
                        // refresh(true) gets 200, then fetchApplicationOption runs again.
                        if (response.code() == 401) {
                            TokenRefresher.refreshToken(activityContext, false, new AuthRetryCallback() {
                                @Override
                                public void onResult(Call call, Response response) {
                                    if (response.isSuccessful()) {
                                        fetchApplicationOption();
                                    } else {
                                        if (response.code() == 401) {
                                            // The second refresh attempt passes true; if it fails
                                            // too, the HTTP error dialog ends the chain.
                                            TokenRefresher.refreshToken(activityContext, true, new AuthRetryCallback() {
                                                @Override
                                                public void onResult(Call call, Response response) {
                                                    if (response.isSuccessful()) {
                                                        fetchApplicationOption();
                                                    } else {
                                                        ActivityUtils.writeLog(activityContext, logTag + getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
                                                        DialogUtils.showHttpErrorDialog(activityContext, response.code());
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call call, Throwable t) {
                                                    hideLoading();
                                                    ActivityUtils.writeLog(activityContext, logTag + getString(R.string.network_error, t.getMessage(), call.request().toString()));
                                                    DialogUtils.handleError(activityContext, t, new DialogCallback() {
                                                        @Override
                                                        public void onAction() {
                                                            fetchApplicationOption();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            ActivityUtils.writeLog(activityContext, logTag + getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
                                            DialogUtils.showHttpErrorDialog(activityContext, response.code());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call call, Throwable t) {
                                    hideLoading();
                                    ActivityUtils.writeLog(activityContext, logTag + getString(R.string.network_error, t.getMessage(), call.request().toString()));
                                    DialogUtils.handleError(activityContext, t, new DialogCallback() {
                                        @Override
                                        public void onAction() {
                                            fetchApplicationOption();
                                        }
                                    });
                                }
                            });
                        } else {
                            // Any non-401 error is logged with the request and the error body, and
                            // then shown as an HTTP error dialog.
                            hideLoading();
                            ActivityUtils.writeLog(activityContext, logTag + getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
                            DialogUtils.showHttpErrorDialog(activityContext, response.code());
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A transport failure hides the loader and hands the throwable to
                    // DialogUtils.handleError, with a retry that restarts this method.
                    hideLoading();
                    ActivityUtils.writeLog(activityContext, logTag + getString(R.string.network_error, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activityContext, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            fetchApplicationOption();
                        }
                    });
                }
            });
        }
    }

    /**
     * This launches the authenticator activity
     */
    private void launchAuthenticator() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            // Without network the PIN is not sent anywhere: the entry is cleared and its first
            // cell highlighted, input is re-enabled and the view blinks.
            showErrorToast();
            showMessage(getString(R.string.network_not_available), getColor(R.color.red));
            pinEntryView.setText("");
            pinEntryView.highlightFirstCell();
            pinInputEnabled = true;
            ActivityUtils.startViewAnimation(this, pinEntryView, R.anim.blink);
        } else {
            // Request code 2 is the one onActivityResult checks for a cancelled authenticator; the
            // attempt_type extra is 10.
            Intent intent = new Intent(activityContext, AuthenticatorActivity.class);
            intent.putExtra("attempt_type", 10);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * This refreshes the IAM token
     */
    void refreshIamToken() {
        // The offline handling matches fetchApplicationOption: a retry dialog that re-runs this
        // method.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            DialogUtils.showErrorDialog(activityContext, getString(R.string.server_error), getString(R.string.check_internet_connection), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    refreshIamToken();
                }
            });
        } else {
            showLoading();
            String bearer = ActivityUtils.getTokenWithPrefix(activityContext);
            WeToken weToken = new WeToken();
            // The request body carries only the application name "IAM".
            weToken.setApplicationName("IAM");

            // The SHA-256 hex from CryptoHelper is computed over the same WeToken object that is
            // sent as the body, and is passed as the first argument of getIAMToken.
            String canonicalString = CryptoHelper.sha256Hex(weToken);

            Call<WeToken> call = ApiClient.getTokenService().getIAMToken(canonicalString, bearer, weToken);
            call.enqueue(new Callback<WeToken>() {
                @Override
                public void onResponse(Call<WeToken> call, Response<WeToken> response) {
                    if (response.isSuccessful()) {
                        WeToken weToken = response.body();
                        // A successful response without a token ends the chain here, with no
                        // dialog and no next call.
                        if (weToken != null && weToken.getToken() != null) {
                            // The token is stored on the application singleton before
                            // fetchApplicationOption continues the chain.
                            BaseApplication.getInstance().setIamToken(weToken.getToken());
                            fetchApplicationOption();
                        }
                    } else if (response.code() == 401) {
                        // Here a 401 goes straight to the refresh flagged true;
                        // fetchApplicationOption tries false first.
                        TokenRefresher.refreshToken(activityContext, true, new AuthRetryCallback() {
                            @Override
                            public void onResult(Call call, Response response) {
                                if (response.isSuccessful()) {
                                    refreshIamToken();
                                } else {
                                    ActivityUtils.writeLog(activityContext, logTag + getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
                                    DialogUtils.showHttpErrorDialog(activityContext, response.code());
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                hideLoading();
                                ActivityUtils.writeLog(activityContext, logTag + getString(R.string.network_error, t.getMessage(), call.request().toString()));
                                DialogUtils.handleError(activityContext, t,new DialogCallback() {
                                    @Override
                                    public void onAction() {
                                        refreshIamToken();
                                    }
                                });
                            }
                        });
                    } else {
                        ActivityUtils.writeLog(activityContext, logTag + getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
                        DialogUtils.showHttpErrorDialog(activityContext, response.code());
                    }
                }

                @Override
                public void onFailure(Call<WeToken> call, Throwable t) {
                    hideLoading();
                    ActivityUtils.writeLog(activityContext, logTag + getString(R.string.network_error, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activityContext, t,new DialogCallback() {
                        @Override
                        public void onAction() {
                            refreshIamToken();
                        }
                    });
                }
            });
        }
    }

    /**
     * This reads the notification intent
     */
    private void readIntentData() {
        // The JSON comes from the NOTIFICATION_PAYLOAD extra; a null or empty value leaves
        // approvalAttempt null and binds nothing.
        notificationPayload = getIntent().getStringExtra("NOTIFICATION_PAYLOAD");
        if (notificationPayload != null && !notificationPayload.equals("")) {
            approvalAttempt = new Gson().fromJson(notificationPayload, ApprovalAttempt.class);
            // Logs the transaction id right after parsing.
            Log.e(logTag, "getIntentData: " + approvalAttempt.getTransactionId());
            bindApprovalAttempt();
        }
    }

    /**
     * This updates the Application token
     */
    void updateApplicationToken(Object tokenRequest) {
        // tokenRequest is the option body from fetchApplicationOption. It is kept as a plain
        // Object so that retries can resend the identical instance.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            DialogUtils.showErrorDialog(activityContext, getString(R.string.server_error), getString(R.string.check_internet_connection), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    updateApplicationToken(tokenRequest);
                }
            });
        } else {
            showLoading();
            String bearer = ActivityUtils.getTokenWithPrefix(activityContext);
            // The digest is taken over the same object that is sent as the body.
            String canonicalString = CryptoHelper.sha256Hex(tokenRequest);
            Call<WeToken> call = ApiClient.getTokenService().updateApplicationToken(canonicalString, bearer, tokenRequest);
            // The callback keeps both the activity and tokenRequest, which lets its retry paths
            // call this method again with the same request.
            call.enqueue(new UpdateTokenCallback(this, tokenRequest));
        }
    }

    /**
     * This shows biometric prompt
     */
    private void showBiometricPrompt() {
        // This method is reached from the worker thread in submitApprovalStatus, so the offline UI
        // work is posted with runOnUiThread.
        if (!ActivityUtils.isNetworkConnected(NotificationHandlerActivity.this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    showErrorToast();
                }
            });
        } else {

            // Passes the mapped webApprovalAttempt to what HandlerFactory creates; this activity
            // is the first and last argument, and 1 is passed as given.
            new HandlerFactory()
                    .create(this,webApprovalAttempt,1,this);
        }


    }

    /**
     * This handles PIN input {Device Name}
     */
    private void handlePinInput(CharSequence text) {
        // Each text change posts its own check 300 ms later, using the text captured at that
        // change. The Handler is made on the thread running the TextWatcher.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pinInputEnabled) {
                    // Only an entry of exactly six characters goes on. For example, typing
                    // "123456" makes the check for the sixth character lock input, store the PIN
                    // and launch the authenticator, while the checks for one to five characters
                    // only hide the old message and status icon. Empty text does nothing.
                    if (text.toString().length() == 6) {
                        pinInputEnabled = false;
                        // The six-character entry itself is stored as the PIN before the
                        // authenticator starts.
                        BaseApplication.getInstance().setPin(text.toString());
                        launchAuthenticator();
                    } else if (text.toString().length() != 0) {
                        messageTextView.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.GONE);
                    }
                }
            }
        }, 300);
    }

    /**
     * This submits the approval status
     */
    void submitApprovalStatus(final String status) {
        // Offline, only a toast is shown; the loader is not started.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            showErrorToast();
        } else {
            showLoading();
            // The signing and submission work runs on a new background thread, so callbacks
            // reached from it must post UI work to the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The consumer view of the mapped attempt is changed in place: it gets the
                        // new status, the ACTED_BY_CONSUMER acknowledgement and, as user-signed
                        // data, the HMAC-SHA256 hex of the CSV built from the attempt and status.
                        WeApprovalAttemptData consumerAttemptData = webApprovalAttempt.getConsumerView();
                        consumerAttemptData.setApprovalStatus(status);
                        consumerAttemptData.setAcknowledgementStatus("ACTED_BY_CONSUMER");
                        String csv = ApprovalAttemptCsv.csvFromWeAttempt(webApprovalAttempt, status);
                        String hmac = CryptoHelper.hmacSha256Hex(csv);
                        consumerAttemptData.setUserSignedData(hmac);
                        // SIGN attempts register this activity as the iamci2 listener and then
                        // sign with a key from ApprovalKeys; any other type, including a null
                        // type, goes to showBiometricPrompt.
                        if (consumerAttemptData.getApprovalAttemptType() != null && consumerAttemptData.getApprovalAttemptType().equals("SIGN")) {
                            iamci2Helper.setIamci2Listener(NotificationHandlerActivity.this);
                            signTransaction(consumerAttemptData.getSignTransactionId(), ApprovalKeys.buildKeyFromAttempt(webApprovalAttempt));
                        } else {
                            showBiometricPrompt();
                        }
                    } catch (GeneralSecurityException e) {
                        // A GeneralSecurityException from the CSV or HMAC step is only logged
                        // here; no dialog or callback follows.
                        Log.e(logTag, getString(R.string.iam_unable_to_create_hartbeat_record_log) + e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * This binds the approval attempt object
     */
    private void bindApprovalAttempt() {

        // INFORMATION attempts hide the card; every other type shows it.
        if (approvalAttempt.getApprovalAttemptType().equals("INFORMATION")) {
            cardView.setVisibility(View.GONE);
        } else {
            cardView.setVisibility(View.VISIBLE);
        }
        // The progress bar starts hidden; the INFORMATION branch of the switch shows it again for
        // the countdown.
        progressBar.setVisibility(View.GONE);
        // The actions stay disabled until UpdateTokenCallback has mapped the attempt.
        approveLayout.setEnabled(false);
        rejectButton.setEnabled(false);
        timerButton.setEnabled(false);
        // Only ENCRPYTED_MESSAGE gets the message icon; every other type gets the command icon.
        if (approvalAttempt.getApprovalAttemptType().equals("ENCRPYTED_MESSAGE")) {
            typeIconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_msg_active));
        } else {
            typeIconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_command_active));
        }

        String transactionId = approvalAttempt.getTransactionId();
        // This is the remaining validity in milliseconds. For example, valid till 10:05:00 with
        // now at 10:04:30 gives 30000; an attempt that has already expired gives a negative value.
        long timeLeft = approvalAttempt.getValidtill()-Calendar.getInstance().getTimeInMillis();

        // The expiry line is built from the same validtill value, as a date and an am/pm time.
        String expiredMessage = activityContext.getString(R.string.valid_till,ActivityUtils.formatDateMonthName(approvalAttempt.getValidtill()),ActivityUtils.formatTimeAmPm(approvalAttempt.getValidtill()));
        expiryTextView.setText(expiredMessage);
        timeTextView.setText(ActivityUtils.formatTimeAmPm(approvalAttempt.getDateTimeCreated()));
        dateTextView.setText(ActivityUtils.formatDateMonthName(approvalAttempt.getDateTimeCreated()));
        detailsTextView.setText(approvalAttempt.getTransactionDetails());
        summaryTextView.setText(approvalAttempt.getTransactionSummary());

        // ENCRPYTED_MESSAGE has no break, so after its expiry text is cleared it falls through
        // into the INFORMATION layout: timer button and countdown, with reject and approve hidden.
        switch (approvalAttempt.getApprovalAttemptType()) {
            case "ENCRPYTED_MESSAGE":
                expiryTextView.setText("");
            case "INFORMATION":
                progressBar.setVisibility(View.VISIBLE);
                actionsLayout.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.GONE);
                approveLayout.setVisibility(View.GONE);
                timerButton.setVisibility(View.VISIBLE);
                detailsTextView.setTextSize(18);
                detailsTextView.setTypeface(null, Typeface.BOLD);
                detailsTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The countdown is started from the timeLeft computed above, so it reflects the
                // time at binding, not at creation.
                startCountdown(transactionId, timeLeft);
                imageTextView.setVisibility(View.GONE);
                break;
            // AUTHENTICATION shows no actions, because UpdateTokenCallback submits APPROVED for it
            // without a tap.
            case "AUTHENTICATION":
                actionsLayout.setVisibility(View.GONE);
                timerButton.setVisibility(View.GONE);
                break;
            case "SIGN":
                // SIGN is the only type that shows the image text view.
                imageTextView.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
                actionsLayout.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.GONE);
                break;
            // Any other type shows the reject button without the image text or the timer.
            default:
                rejectButton.setVisibility(View.VISIBLE);
                actionsLayout.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.GONE);
                imageTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This shows the error toast
     */
    private void showErrorToast() {
        Toast.makeText(NotificationHandlerActivity.this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
    }

    /**
     * This shows the messages
     */
    private void showMessage(String message, int color) {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
        messageTextView.setTextColor(color);
    }


    /**
     * The parameters arrive as (txnId, key) but are handed to iamci2Helper in the order (key,
     * txnId). A further thread is started even when the caller is already off the UI thread.
     */
    private void signTransaction(String txnId, String key) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                iamci2Helper.signTransaction(key, txnId);
            }
        });
        thread.start();

    }

    @Override
    public void onAttemptsFailed(Integer remainingAttempts) {
        // A positive count shows it next to the attempts-left string (2 gives "2 attempts left")
        // and resets the entry for another try.
        if (remainingAttempts > 0) {
            String attemptsText = remainingAttempts + " " + getResources().getString(R.string.attempts_left);
            attemptsTextView.setText(attemptsText);
            showMessage(getString(R.string.invalid_pin), getColor(R.color.red));
            pinEntryView.setText("");
            pinEntryView.highlightFirstCell();
            statusIcon.setVisibility(View.VISIBLE);
            ActivityUtils.startViewAnimation(this, pinEntryView, R.anim.blink);
            pinInputEnabled = true;
        } else {
            // At zero or below, the offline password counter is set to -1, the account-blocked
            // dialog is shown, and PIN input is not re-enabled.
            ActivityUtils.setOfflinePasswordCounter(-1);
            DialogUtils.showDialogDefaultIcon(this, getString(R.string.account_blocked), getString(R.string.account_blocked_message), 2);
        }
    }

    @Override
    public void onError() {
        // Clearing signAttempt keeps any later result from taking the overlay path; the UI work is
        // posted because this can be called off the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signAttempt = false;
                hideLoading();
                DialogUtils.showDialogDefaultIcon(NotificationHandlerActivity.this, getString(R.string.server_error), getString(R.string.server_error_message), 1);
            }
        });
    }

    @Override
    public void onInputComplete() {

    }

    @Override
    public void onResult(int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a signed attempt, the overlay is animated over the status drawable that
                // onClick picked, with a secure window; after 2000 ms the overlay is removed, the
                // status toast shown and the activity finished.
                if (signAttempt) {
                    signAttempt = false;
                    hideLoading();
                    ActivityUtils.setSecureWindow(NotificationHandlerActivity.this);
                    ActivityUtils.showLoadingAnimation(overlayLayout, statusBackgroundView);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtils.hideLoadingAnimation(overlayLayout, statusBackgroundView);
                            overlayLayout.setVisibility(View.GONE);
                            Toast.makeText(NotificationHandlerActivity.this, "Transaction " + approvalStatus, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, 2000);
                } else {
                    // Other attempts show only the status toast, also after 2000 ms, before
                    // finishing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NotificationHandlerActivity.this, "Transaction " + approvalStatus, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, 2000);
                }


            }
        });

    }

    @Override
    public void onHttpError(int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in onError, signAttempt is reset and the loader hidden before the HTTP error
                // dialog is shown.
                signAttempt = false;
                hideLoading();
                DialogUtils.showHttpErrorDialog(NotificationHandlerActivity.this, status);
            }
        });

    }

    @Override
    public void retryNetwork() {
        // The sandbox certificate is set first, then the invalid-certificate dialog is shown,
        // which closes the screen.
        ActivityUtils.setSandboxCertificate();
        showError(getString(R.string.invalid_certificate),
                getString(R.string.invalid_certificate_log));
    }

    @Override
    public void showError(String title, String cause) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signAttempt = false;
                hideLoading();
                // Whatever the dialog's action, it finishes the activity; there is no retry from
                // this path.
                DialogUtils.showDialog(NotificationHandlerActivity.this, title, ContextCompat.getDrawable(NotificationHandlerActivity.this, R.drawable.ic_certificate_warning), cause, getString(R.string.close), 2, new DialogCallback() {
                    @Override
                    public void onAction() {
                        finish();
                    }
                });
            }
        });

    }

    /**
     * This shows the loading animation
     */
    public void showLoading() {
        // The keyboard is hidden before the overlay animates in.
        ActivityUtils.hideKeyboard(activityContext);
        ActivityUtils.showLoadingAnimation(loadingLayout, loadingIcon);

    }

    /**
     * This hides the loading animation
     */
    public void hideLoading() {
        ActivityUtils.hideLoadingAnimation(loadingLayout, loadingIcon);
    }

    public void startCountdown(String trxId, long timeLeft) {

        Log.e(logTag, "bindCursor: Binding for Time = " + timeLeft);
        // The timer ticks once a second. The cast binds before the division, so the progress is
        // whole seconds: 30000 ms gives 30. Each tick records the remaining milliseconds under
        // trxId.
        countDownTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressBar.setProgress((int) millisUntilFinished / 1000);
                remainingTimes.put(trxId, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // On expiry the timer button can no longer approve: it is disabled, relabelled
                // EXPIRED and turned red, and the progress bar is hidden.
                timerButton.setEnabled(false);
                timerButton.setText("EXPIRED");
                timerButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activityContext, R.color.solid_red));
                progressBar.setVisibility(View.GONE);
            }
        }.start();

    }

    @Override
    public void initScreen() {
        Log.e(logTag, "onSetupUI: ");
        // The layout must be set before any findViewById below, and activityContext must be
        // assigned before anything uses it as a Context.
        setContentView(R.layout.activity_notification_handler);
        activityContext = this;
        BaseApplication.getInstance().setHidden(true);
        Log.e("ActivityUtils", "onSetupUI: " + BaseApplication.getInstance());
        // The custom keyboard uses regKeyboardView and the qwerty XML; it is attached to the PIN
        // field later, in bindEditTexts.
        CustomKeyboardController customKeyboard = new CustomKeyboardController(this, null, R.id.regKeyboardView, R.xml.qwerty_keyboard, this);
        pinEntryView = findViewById(R.id.pin_entry_view);
        statusIcon = findViewById(R.id.status_icon);
        keyboardView = findViewById(R.id.regKeyboardView);
        subtitleView = findViewById(R.id.subtitle_view);
        actionButton = findViewById(R.id.action_button);
        messageTextView = findViewById(R.id.message_text_view);
        attemptsTextView = findViewById(R.id.attempts_text_view);
        containerLayout = findViewById(R.id.container_layout);
        summaryTextView = findViewById(R.id.name_text_view);
        timeTextView = findViewById(R.id.time_text_view);
        dateTextView = findViewById(R.id.date_text_view);
        typeIconView = findViewById(R.id.type_icon_view);
        detailsTextView = findViewById(R.id.detail_text_view);
        expiryTextView = findViewById(R.id.expiry_text_view);
        imageTextView = findViewById(R.id.image_text_view);
        actionsLayout = findViewById(R.id.action_layout);
        statusBackgroundView = findViewById(R.id.status_background_image_view);
        overlayLayout = findViewById(R.id.overlay_layout);
        cardView = findViewById(R.id.notification_card_view);
        rejectButton = findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(this);
        approveLayout = findViewById(R.id.approve_layout);
        approveLayout.setOnClickListener(this);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingIcon = findViewById(R.id.loading_icon);
        subtitleView.setVisibility(View.GONE);
        pinEntryView.getEditText().requestFocus();
        pinEntryView.updateCells();
        timerButton = findViewById(R.id.expiry_button);
        timerButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progress_count_down);
        // Routes PIN failures to onAttemptsFailed in this activity.
        PinFailureHandler.setFailureListener(this);


        // Only onTextChanged acts: each change, including clearing the field, schedules a delayed
        // check in handlePinInput.
        pinEntryView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                Log.e(logTag, "afterTextChanged: " + sequence.toString().length());
                handlePinInput(sequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        customKeyboard.bindEditTexts(pinEntryView.getEditText());
        ActivityUtils.setupImeNavigation(this, pinEntryView.getEditText());
        // The second database helper is initialised here because onSuccess later calls
        // getInstance2 to open its connection.
        IamDatabaseHelper.initialize2(this);
        ActivityUtils.hideKeyboard(this);
        // Reading the intent comes last, because bindApprovalAttempt needs every view above to be
        // found already.
        readIntentData();
    }

    @Override
    String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    String getScreenClass() {
        return getClass().getSimpleName();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(logTag, "onActivityResult: Request Code = " + requestCode + " ResultCode = " + resultCode);
        // The global auth token is read and its type logged before the result code is checked, so
        // it has to be present on every return.
        Token token = BaseApplication.getInstance().getAuthToken();
        Log.e(logTag, "onActivityResult: " + token.getTokenType());
        // A cancel from the authenticator (request code 2) finishes the screen only when offline;
        // an online cancel leaves it as it is.
        if (resultCode == RESULT_CANCELED && requestCode == 2) {
            if (!ActivityUtils.isNetworkConnected(this)) {
                finish();
            }
        } else {
            // Every other result continues to ESC verification, but only when the auth token has a
            // value.
            if (token.getToken() != null) {
                verifyEscPin();
            }
        }
    }

    /**
     * This verifies ESC pin
     */
    private void verifyEscPin() {
        // The offline handling is the same reset as in launchAuthenticator.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoading();
            showErrorToast();
            showMessage(getString(R.string.network_not_available), getColor(R.color.red));
            pinEntryView.setText("");
            pinEntryView.highlightFirstCell();
            pinInputEnabled = true;
            ActivityUtils.startViewAnimation(this, pinEntryView, R.anim.blink);
        } else {
            // The PIN is taken from the view here, and this is what UpdateTokenCallback later
            // turns into key bytes; an empty entry stops the step.
            enteredPin = pinEntryView.getText().toString();
            if (enteredPin != null && !enteredPin.equals("")) {
                Log.e(logTag, "verifyEsc");
                showMessage(getString(R.string.verifying), getColor(R.color.ghost_white));
                // The result is not returned here; onSuccess with state 3 carries the flow
                // forward, while onError and onNetworkError reset the entry.
                iamci2Helper.verifyESC(enteredPin);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The approve layout and the timer button both approve; the only other registered view,
        // the reject button, rejects.
        if (view.getId() == R.id.approve_layout || view.getId() == R.id.expiry_button) {

            // The status drawable is set only for signed attempts, because only onResult's overlay
            // path shows it.
            if (signAttempt) {
                statusBackgroundView.setBackground(ContextCompat.getDrawable(NotificationHandlerActivity.this, R.drawable.status_approved));
            }
            // approvalStatus is set before the submit so that the final toast can name the
            // outcome.
            approvalStatus = "APPROVED";
            submitApprovalStatus("APPROVED");


        } else {
            if (signAttempt) {
                statusBackgroundView.setBackground(ContextCompat.getDrawable(NotificationHandlerActivity.this, R.drawable.status_rejected));
            }
            approvalStatus = "REJECTED";
            submitApprovalStatus("REJECTED");
        }
    }

    @Override
    public void onError(String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The entry is cleared with the error text shown in red, and input reopens for
                // another six characters.
                Log.e(logTag, "run: Verify ESC error" + errorMessage);
                hideLoading();
                showMessage(errorMessage, getColor(R.color.red));
                pinEntryView.setText("");
                pinEntryView.highlightFirstCell();
                pinInputEnabled = true;
                ActivityUtils.startViewAnimation(NotificationHandlerActivity.this, pinEntryView, R.anim.blink);
            }
        });

    }

    @Override
    public void onNetworkError(int errorCode) {
        Log.e(logTag, "onNetworkError: " + errorCode);
        hideLoading();
        showErrorToast();
        showMessage(getString(R.string.network_not_available), getColor(R.color.red));
        pinEntryView.setText("");
        pinEntryView.highlightFirstCell();
        pinInputEnabled = true;
        ActivityUtils.startViewAnimation(this, pinEntryView, R.anim.blink);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityUtils.updateLoginState();
    }

    @Override
    public void onSuccess(int state, String token) {
        // State 3 marks successful verification: the database is opened with the returned token,
        // the PIN view is locked and shows the entered PIN, the keyboard and attempts text are
        // hidden, and refreshIamToken starts the token chain.
        if (state == 3) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingToken = token;
                    IamDatabaseHelper.getInstance2().openDatabaseConnection2(pendingToken);
                    cardView.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_pnc_check));
                    messageTextView.setVisibility(View.GONE);
                    keyboardView.setVisibility(View.GONE);
                    showMessage(getString(R.string.activation_success_message), getColor(R.color.solid_green));
                    cardView.setVisibility(View.VISIBLE);
                    pinEntryView.setText(enteredPin);
                    pinEntryView.setEnabled(false);
                    attemptsTextView.setVisibility(View.GONE);

                    refreshIamToken();
                }
            });

        } else if (state == 7) {
            // State 7 goes straight to the HandlerFactory step; any other state is ignored.
            showBiometricPrompt();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e(logTag, "onWindowFocusChanged: ");
        // On regaining focus the stored PIN is written back into the view; the null check covers
        // focus changes before initScreen has found the view.
        if (hasFocus && pinEntryView != null) {
            pinEntryView.setText(enteredPin);
        }
    }

}
