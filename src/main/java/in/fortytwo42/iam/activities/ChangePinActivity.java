/*
 * Runs a PIN change or reset in three stages. The user is first verified in AuthenticatorActivity,
 * then enters a new PIN in SetPinFragment, and the new PIN's salted hash is posted as an account
 * edit. After a successful edit, attemptType picks iamci2Helper.changePIN (type 2) or resetPin
 * (types 1, 3 and 4), each run on a worker thread. Results come back through onSuccess, onError
 * and onNetworkError, which post their work to the UI thread. newPin is held from the fragment
 * callback through the server call. Static accessors let the anonymous callbacks,
 * ErrorDialogRunnable and RetryListener reach private state and rerun a step.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.AuthRetryCallback;
import callbacks.DialogCallback;

import api.ApiClient;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.SetPinFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeEditAccount;
import in.fortytwo42.iam.webentities.WebException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ChangePinActivity extends IamCi2Activity implements SetPinFragment.PasswordSetUpListener {

    private static final String TAG = ChangePinActivity.class.getSimpleName();
    private RelativeLayout overlayLayout;
    private ImageView overlayImage;
    private ChangePinActivity thisActivity;
    private SetPinFragment pinFragment;
    /**
     * Read from the "intent" extra only when the caller is this app's own component, otherwise it
     * stays 0. With 0, no attempt_type extra is sent, no back button is shown, and a successful
     * edit starts neither server call.
     */
    private int attemptType;
    /**
     * False while the loader is showing; onBackPressed does nothing then.
     */
    private boolean backEnabled = true;
    private WeEditAccount editAccount;
    /**
     * The plain new PIN, kept from onPasswordSet for changePIN or resetPin and saved in onSuccess.
     */
    private String newPin;

    @Override
    String getScreenClass() {
        return ChangePinActivity.class.getSimpleName();
    }

    /**
     * When offline it reports code 4, which the retry dialog maps back to this method. Otherwise
     * it sends the current PIN from BaseApplication together with the new one, off the UI thread.
     */
    private void changePinOnServer() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            onNetworkError(4);
        } else {
            showLoader();
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    iamci2Helper.changePIN(BaseApplication.getInstance().getPin(), newPin);
                }
            };
            t.start();
        }
    }

    /**
     * Maps the screen's type to the authenticator's: 2 becomes 6, 1 becomes 5, 3 becomes 8 and 4
     * becomes 7. Any other value sends no attempt_type extra.
     */
    private void launchAuthenticator() {
        Intent authenticatorIntent = new Intent(thisActivity, AuthenticatorActivity.class);
        if (attemptType == 2) {
            authenticatorIntent.putExtra("attempt_type", 6);
        } else if (attemptType == 1) {
            authenticatorIntent.putExtra("attempt_type", 5);
        } else if (attemptType == 3) {
            authenticatorIntent.putExtra("attempt_type", 8);
        } else if (attemptType == 4) {
            authenticatorIntent.putExtra("attempt_type", 7);
        }
        startActivityForResult(authenticatorIntent, 2);
    }

    /**
     * Public so that ErrorDialogRunnable can hide the overlay before showing its dialog.
     */
    public void hideLoader() {
        backEnabled = true;
        ActivityUtils.hideLoadingAnimation(overlayLayout, overlayImage);
    }

    public void showLoader() {
        backEnabled = false;
        ActivityUtils.showLoadingAnimation(overlayLayout, overlayImage);
    }

    @Override
    public void onPasswordSet(String pin) {
        newPin = pin;
        editAccount.setPassword(CryptoHelper.sha256WithSalt(pin));
        submitAccountEdit();
    }

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_set_password);
        thisActivity = this;
        BaseApplication.setInitialized(false);

        overlayImage = findViewById(R.id.iv_overlay);
        overlayLayout = findViewById(R.id.rl_overlay);
        ImageView backButton = findViewById(R.id.tv_back);
        // getCallingActivity is only non-null when this screen was started for a result; a missing
        // extra defaults to 6.
        if (ActivityUtils.isOwnAppComponent(getCallingActivity())) {
            attemptType = getIntent().getIntExtra("intent", 6);
        }
        editAccount = new WeEditAccount();
        // Only types 1 and 2 get a visible back button.
        if (attemptType == 1 || attemptType == 2) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Verification starts at once; the PIN fragment appears only after the authenticator
        // returns RESULT_OK.
        launchAuthenticator();
        hideLoader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseApplication.setInitialized(false);
        // requestCode is not checked. An OK result carrying extra "forgot_pin" ends this screen
        // with RESULT_OK, and any other OK shows the PIN fragment. A non-OK code is passed
        // straight on to the caller.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String extra = data.getStringExtra("extra");
                if (extra != null && extra.equals("forgot_pin")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showSetPinFragment();
                }
            } else {
                showSetPinFragment();
            }
        } else {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (backEnabled) {
            // Types 3 and 4 ask for confirmation first, and the primary action finishes with
            // RESULT_CANCELED. Other types finish at once with result 100.
            if (attemptType == 4 || attemptType == 3) {
                DialogUtils.buildStatusDialog(this, 400,
                        ContextCompat.getDrawable(thisActivity, R.drawable.ic_back_key),
                        null, getString(R.string.new_iam_fail_notice_title),
                        getString(R.string.new_iam_fail_notice_desc),
                        getString(R.string.cancel_top),
                        new ActionListener() {
                            @Override
                            public void onSecondaryAction() {

                            }

                            @Override
                            public void onPrimaryAction() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
            } else {
                setResult(100);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the overlay so the loader animation does not outlive the screen.
        hideLoader();
        super.onDestroy();
    }

    @Override
    public void onError(final String errorMessage) {
        // Posted to the UI thread because it may be called from the worker threads started by the
        // server methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoader();
                DialogUtils.showDialogDefaultIcon(thisActivity, getString(R.string.error_title), errorMessage, 1);
            }
        });
    }

    @Override
    public void onNetworkError(int attemptType) {
        // The parameter shadows the field: it holds 4 or 5 from the server methods, not the
        // screen's attemptType.
        runOnUiThread(new ErrorDialogRunnable(this, attemptType));
    }

    @Override
    protected void onPause() {
        // Login-state tracking on pause and resume applies only to type 2.
        if (attemptType == 2) {
            ActivityUtils.updateLoginState();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (attemptType == 2) {
            ActivityUtils.showValidationIfLoggedIn(thisActivity);
        }
    }

    @Override
    public void onSuccess(int attemptType, String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new PIN becomes the app's current and offline PIN before the caller is told
                // of success. isLoggedInAndPaused carries BaseApplication.isInitialized() back to
                // the caller.
                BaseApplication.getInstance().setPin(newPin);
                ActivityUtils.setOfflinePassword(newPin);
                Toast.makeText(thisActivity, getString(R.string.pin_changed_success), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "run1: ");
                Intent intent = new Intent();
                intent.putExtra("isLoggedInAndPaused", BaseApplication.isInitialized());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears the PIN fields each time the window regains focus, such as after a dialog closes.
        if (hasFocus) {
            if (pinFragment != null) {
                pinFragment.clearPins();
            }
        }
    }

    /**
     * Same shape as changePinOnServer, but it reports code 5 when offline and sends only the new
     * PIN.
     */
    private void resetPinOnServer() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            onNetworkError(5);
        } else {
            showLoader();
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    iamci2Helper.resetPin(newPin);
                }
            };
            t.start();
        }
    }

    private void showSetPinFragment() {
        // A fresh fragment replaces any earlier one, so entered digits do not survive a repeat.
        pinFragment = new SetPinFragment();
        Log.e(TAG, "setPassword: ");
        ActivityUtils.replaceFragment(this, pinFragment, R.id.frame_container, TAG);
        hideLoader();
    }

    private void submitAccountEdit() {
        // Offline, this shows only a toast with no retry, unlike the server methods.
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideLoader();
            Toast.makeText(this, getString(R.string.connection_error_title), Toast.LENGTH_SHORT).show();
        } else {
            showLoader();
            String token = ActivityUtils.getTokenWithPrefix(thisActivity);
            // The SHA-256 hex of the body is sent alongside the prefixed token and the account id.
            final String requestHash = CryptoHelper.sha256Hex(editAccount);
            Call call = ApiClient.getService().postEditAccount(requestHash, token, ActivityUtils.getAccountId(), editAccount);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    hideLoader();
                    ActivityUtils.writeLog(getThisActivity(ChangePinActivity.this), TAG + (getString(R.string.verbose_error_failure, t.getMessage(), call.request().toString())));
                    DialogUtils.handleError(getThisActivity(ChangePinActivity.this), t,
                            new DialogCallback() {
                                @Override
                                public void onAction() {
                                    runSubmitEdit(ChangePinActivity.this);
                                }
                            });

                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        // A successful edit routes on attemptType: type 2 changes the PIN, while
                        // types 1, 3 and 4 reset it.
                        if (getAttemptType(ChangePinActivity.this) == 2) {
                            runChangePin(ChangePinActivity.this);
                        } else if (getAttemptType(ChangePinActivity.this) == 1 || getAttemptType(ChangePinActivity.this) == 4 || getAttemptType(ChangePinActivity.this) == 3) {
                            Log.e(TAG, "loge: ");
                            runResetPin(ChangePinActivity.this);
                        }
                    } else if (response.code() == 412 && response.errorBody() != null) {
                        hideLoader();
                        try {
                            WebException webException = new Gson().fromJson(response.errorBody().string(), WebException.class);
                            getPinFragment(ChangePinActivity.this).showError(webException.getDeveloperMessage());
                        } catch (IOException e) {
                            getPinFragment(ChangePinActivity.this).showError(e.getMessage());
                        }
                    } else if (response.code() == 401) {
                        // On 401 the token is refreshed, and a successful refresh resubmits the
                        // whole edit. A refresh failure shows an error and offers a resubmit.
                        TokenRefresher.refreshToken(getThisActivity(ChangePinActivity.this), true, new AuthRetryCallback() {
                            @Override
                            public void onResult(Call retryCall, Response retryResponse) {
                                if (retryResponse.isSuccessful()) {
                                    runSubmitEdit(ChangePinActivity.this);
                                } else {
                                    hideLoader();
                                    ActivityUtils.writeLog(getThisActivity(ChangePinActivity.this), TAG + (getString(R.string.verbose_error_response, retryCall.request().toString(), retryResponse.errorBody().toString())));
                                    DialogUtils.showHttpErrorDialog(getThisActivity(ChangePinActivity.this),retryResponse.code());
                                }
                            }

                            @Override
                            public void onFailure(Call retryCall, Throwable t) {
                                hideLoader();
                                ActivityUtils.writeLog(getThisActivity(ChangePinActivity.this),TAG + (getString(R.string.verbose_error_failure, t.getMessage(), retryCall.request().toString())));
                                DialogUtils.handleError(getThisActivity(ChangePinActivity.this), t,
                                        new DialogCallback() {
                                            @Override
                                            public void onAction() {
                                                runSubmitEdit(ChangePinActivity.this);
                                            }
                                        });
                            }
                        });
                    } else {
                        // Any other status hides the loader, logs the response and shows the HTTP
                        // error dialog for its code.
                        hideLoader();
                        ActivityUtils.writeLog(getThisActivity(ChangePinActivity.this),TAG + (getString(R.string.verbose_error_response, call.request().toString(), response.errorBody().toString())));
                        DialogUtils.showHttpErrorDialog(getThisActivity(ChangePinActivity.this),response.code());
                    }
                }
            });
        }
    }

    @Override
    String getScreenName() {
        return ChangePinActivity.class.getSimpleName();
    }

    /**
     * These static accessors give the anonymous callbacks, ErrorDialogRunnable and RetryListener
     * access to private fields and private steps.
     */
    static int getAttemptType(ChangePinActivity activity) {
        return activity.attemptType;
    }

    static ChangePinActivity getThisActivity(ChangePinActivity activity) {
        return activity.thisActivity;
    }

    static String getNewPin(ChangePinActivity cpa) {
        return cpa.newPin;
    }

    static SetPinFragment getPinFragment(ChangePinActivity cpa) {
        return cpa.pinFragment;
    }

    static void runChangePin(ChangePinActivity cpa) {
        cpa.changePinOnServer();
    }

    static void runResetPin(ChangePinActivity cpa) {
        cpa.resetPinOnServer();
    }

    static void runSubmitEdit(ChangePinActivity cpa) {
        cpa.submitAccountEdit();
    }

    static String getLogTag2() {
        return TAG;
    }
}
