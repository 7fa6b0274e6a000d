/*
 * Runs a three-step account setup after the user passes an authenticator screen: choose a
 * password, answer security questions, then see a greeting. Once authenticated, it loads the
 * question map and shows step fragments one at a time in a single container. stepIndex tracks the
 * current step, and callbacks from each fragment trigger the next server call. The password is
 * saved with one edit-account request and the hashed answers with a second; that second request,
 * on success, adds this device to the account, registers it on a background thread through
 * iamci2Helper, and then sets the account state to ACTIVE before the greeting appears.
 * showProgress and hideProgress toggle the idle flag that decides whether back presses are
 * handled.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.AuthRetryCallback;
import callbacks.DialogCallback;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import api.ApiClient;
import app.challenge.StartupRouter;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.GreetingsFragment;
import in.fortytwo42.iam.fragments.SetPinFragment;
import in.fortytwo42.iam.fragments.SetQaFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeDevice;
import in.fortytwo42.iam.webentities.WeEditAccount;
import in.fortytwo42.iam.webentities.WeQuestionAnswer;
import in.fortytwo42.iam.webentities.WebException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for its own buttons and as the listener for all three step fragments,
 * so each fragment reports back through the interface methods below.
 */
public final class EditAccountActivity
        extends IamCi2Activity
        implements View.OnClickListener,
        SetQaFragment.SecQAListener,
        SetPinFragment.PasswordSetUpListener,
        GreetingsFragment.ProceedListener {
    /**
     * Index of the step fragment on screen: -1 before any, then 0 for the password, 1 for the
     * questions and 2 for the greeting. goToNextStep and goToPreviousStep keep it within -1..2.
     */
    private int stepIndex = -1;

    private static final String LOG_TAG = EditAccountActivity.class.getSimpleName();

    /**
     * Same object as this, set in initScreen; the anonymous callbacks use it as their Context and
     * Activity.
     */
    private EditAccountActivity activity;
    private RelativeLayout progressLayout;
    private android.widget.ImageView progressImage;
    private TextView nextButton;
    private android.widget.ImageView backButton;
    /**
     * Request body for the edit-account calls. It is replaced with a fresh object after the
     * password save and again in activateAccount, so each request carries only the fields set
     * since.
     */
    private WeEditAccount account;
    /**
     * Replaced by the server's question map before step 1 is built, then handed to
     * SetQaFragment.newInstance.
     */
    private HashMap questions = new HashMap();
    /**
     * Holds the exit dialog so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Fragment for step 0, used by onWindowFocusChanged and by the 412 handler in
     * submitEditAccount. A new one is created each time step 0 is built.
     */
    private SetPinFragment passwordFragment;
    /**
     * Plain password from step 0. It is stored as the session password only after a server save
     * succeeds.
     */
    private String password;
    /**
     * False while the loading animation is shown; onBackPressed does nothing then.
     */
    private boolean idle = true;

    /**
     * Swaps the fragment into resId and hides the loading animation 100 ms later. Callers that
     * showed progress before moving to a new step rely on this to end it. Nothing happens if the
     * activity is finishing or destroyed, or if fragment is null, and in those cases progress
     * stays shown.
     */
    private void replaceFragment(FragmentActivity contextActivity,Fragment fragment, int resId) {
        if (contextActivity.isFinishing() || contextActivity.isDestroyed()) return;
        if (fragment != null) {
            contextActivity.getSupportFragmentManager().beginTransaction().replace(resId, fragment).commit();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run () {
                    hideProgress();
                }
            }, 100L);
        }
    }

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_master);
        activity = this;

        progressLayout = findViewById(R.id.progressLayout);
        progressImage = findViewById(R.id.progress_image);
        nextButton = findViewById(R.id.next_button);
        backButton = findViewById(R.id.back_button);

        account = new WeEditAccount();

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Authentication comes first; the step flow starts only from onActivityResult.
        launchAuthenticator();
        // Starts idle with the loading animation hidden while the authenticator screen is in
        // front.
        hideProgress();
    }

    private void launchAuthenticator() {
        Intent in = new Intent(activity, AuthenticatorActivity.class);
        in.putExtra("attempt_type", 1);
        // Request code 2 must match the check in onActivityResult.
        startActivityForResult(in, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(LOG_TAG, "onActivityResult: required " + resultCode);

        // Only a successful result for request 2 continues the flow. Result 100 is passed on to
        // this activity's caller before finishing; any other result simply finishes.
        if(requestCode == 2 && resultCode == RESULT_OK)
            loadSecurityQuestions();
        else if(resultCode == 100){
            setResult(100);
            finish();
        }
        else finish();
    }

    private void loadSecurityQuestions() {
        // When offline, a dialog is shown whose action calls this method again, so the
        // connectivity check repeats on each retry.
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showErrorDialog(activity, getString(R.string.server_connection_failed_title), getString(R.string.got_network_error), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    loadSecurityQuestions();
                }
            });
        } else {
            showProgress();
            ApiClient.getService().getQuestions().enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The body is parsed as a map from String keys to lists of String, which
                        // later feeds the question step.
                        questions = new Gson().fromJson((JsonElement) response.body(), (new TypeToken<HashMap<String, List<String>>>() {
                        }).getType());
                        // Moves from -1 to step 0. The progress shown above is hidden by the
                        // delayed call in replaceFragment rather than here.
                        goToNextStep();

                    } else {
                        hideProgress();
                        ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), String.valueOf(response.errorBody())));
                        DialogUtils.showHttpErrorDialog(activity, response.code());
                    }
                }
                @Override
                public void onFailure(Call call, Throwable t) {
                    hideProgress();
                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                    // The dialog's action retries the whole load.
                    DialogUtils.handleError(activity, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            loadSecurityQuestions();
                        }
                    });
                }
            });
        }
    }

    private void goToNextStep() {
        // Increments only while below 2, so calls made at the greeting step are ignored. Example:
        // -1 to 0 after the questions load, 0 to 1 after the password dialog is confirmed, 1 to 2
        // after activation succeeds.
        if (stepIndex < 2) {
            this.stepIndex++;
            replaceFragment(this,createStepFragment(this.stepIndex), R.id.ll_holder);
        }
    }

    private void goToPreviousStep() {
        // Decrements only above 0, so step 0 has no previous step. Returning to 0 builds a fresh
        // SetPinFragment instead of restoring the earlier one.
        if (stepIndex > 0) {
            this.stepIndex--;
            replaceFragment(this,createStepFragment(this.stepIndex), R.id.ll_holder);
        }
    }

    private Fragment createStepFragment(int stepIndex) {
        // Also sets the bottom buttons as a side effect: next is hidden at every step, so
        // fragments advance the flow through their listener callbacks, and back is shown only at
        // step 1.
        switch (stepIndex) {
            case 0:
                backButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                passwordFragment = new SetPinFragment();
                return passwordFragment;
            case 1:
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                return SetQaFragment.newInstance(questions);
            case 2:
                backButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                return new GreetingsFragment();
            // Any index outside 0..2 yields null, which replaceFragment ignores.
            default:
                return null;
        }
    }

    private void activateAccount() {
        // A fresh body holds only the state, so this request does not resend the password or
        // answers.
        account = new WeEditAccount();
        account.setState("ACTIVE");
        // advance is true here, so success moves to the greeting step instead of adding the device
        // again.
        sendEditAccount(true);
    }

    @Override
    public void onSuccess(int statusCode, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only these two status codes lead on to activation; any other success code leaves
                // the flow where it is. The work is posted to the UI thread because it touches
                // views and starts requests.
                if (statusCode == 28 || statusCode == 5) {
                    SharedPrefsManager.getInstance().putValue("current_status", 3);
                    activateAccount();
                }
            }
        });
    }

    @Override
    public void onError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ends the progress started by registerDevice and shows the helper's message in an
                // error dialog.
                hideProgress();
                DialogUtils.showDialogDefaultIcon(activity, getString(R.string.title_error), errorMessage, 1);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window regains focus while step 0 is showing, any PIN already typed is
        // cleared.
        if(hasFocus && stepIndex == 0 && passwordFragment != null)
            passwordFragment.clearPins();
    }

    /**
     * Last server step before activation; the helper's result comes back through onSuccess,
     * onError or onNetworkError. When offline it calls onNetworkError directly, whose dialog
     * retries this method.
     */
    private void registerDevice() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            onNetworkError(2);
        } else {
            this.showProgress();
            // The helper call runs off the main thread, and the callbacks above post their work
            // back with runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Uses the PIN held by BaseApplication, not the password field of this class.
                    iamci2Helper.registerAndGenerateESC(BaseApplication.getInstance().getPin());
                }
            }.start();
        }
    }

    /**
     * Posts the current account body. advance decides what follows success: true (from
     * activateAccount) moves to the next step, and false (from onAnswersSubmitted) stores the
     * session password and then adds the device. Every retry passes the same flag, so the chain
     * resumes at the same point. When offline it only hides progress and shows a toast, with no
     * retry.
     */
    private void sendEditAccount(final boolean advance) {
        if (!ActivityUtils.isNetworkConnected(activity)) {
            hideProgress();
            Toast.makeText(activity, getString(R.string.msg_snackbar_no_internet), Toast.LENGTH_SHORT).show();
        } else {
            this.showProgress();
            String authToken = ActivityUtils.getTokenWithPrefix(activity);
            // The content hash is the SHA-256 hex of the same object sent as the body. It must be
            // recomputed whenever the payload changes, which is why every retry calls this whole
            // method again.
            String contentHash = CryptoHelper.sha256Hex(account);
            ApiClient.getService().postEditAccount(contentHash, authToken, ActivityUtils.getAccountId(), account).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        if (advance) goToNextStep();
                        else {
                            ActivityUtils.storeSessionPassword(password);
                            addDeviceToAccount();
                        }
                    } else if (response.code() == 401) {
                        // A 401 refreshes the token. If the refresh succeeds the method runs
                        // again, which reads the new token through getTokenWithPrefix.
                        TokenRefresher.refreshToken(activity, true, new AuthRetryCallback() {
                            @Override
                            public void onResult(Call call, Response response) {
                                if (response.isSuccessful())
                                    sendEditAccount(advance);
                                else {
                                    hideProgress();
                                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                                    DialogUtils.showHttpErrorDialog(activity, response.code());
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                hideProgress();
                                ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                                DialogUtils.handleError(activity, t, new DialogCallback() {
                                    @Override
                                    public void onAction() {
                                        sendEditAccount(advance);
                                    }
                                });
                            }
                        });
                    } else {
                        hideProgress();
                        ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                        DialogUtils.showHttpErrorDialog(activity, response.code());
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    hideProgress();
                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activity, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            sendEditAccount(advance);
                        }
                    });
                }
            });
        }
    }

    private void addDeviceToAccount() {
        // The device object is rebuilt on every call, including each retry, and the content hash
        // is computed from that same object.
        final WeDevice device = ActivityUtils.buildDeviceInfo();

        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showErrorDialog(activity, getString(R.string.server_connection_failed_title), getString(R.string.got_network_error), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    addDeviceToAccount();
                }
            });
        } else {
            this.showProgress();
            String authToken = ActivityUtils.getTokenWithPrefix(activity);
            String contentHash = CryptoHelper.sha256Hex(device);

            ApiClient.getService().addDevice(contentHash, authToken, ActivityUtils.getAccountId(), device).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // A 409 is handled like success, so a device entry that already exists still
                    // leads to saving the id and registering.
                    if (response.isSuccessful() || response.code() == 409) {
                        ActivityUtils.saveDeviceId();
                        registerDevice();
                    } else if (response.code() == 401) {
                        TokenRefresher.refreshToken(activity, true, new AuthRetryCallback() {
                            @Override
                            public void onResult(Call call, Response response) {
                                if (response.isSuccessful())
                                    addDeviceToAccount();
                                else {
                                    hideProgress();
                                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                                    DialogUtils.showHttpErrorDialog(activity, response.code());
                                }
                            }
                            @Override
                            public void onFailure(Call call, Throwable t) {
                                hideProgress();
                                ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                                DialogUtils.handleError(activity, t, new DialogCallback() {
                                    @Override
                                    public void onAction() {
                                        addDeviceToAccount();
                                    }
                                });
                            }
                        });
                    } else {
                        hideProgress();
                        ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                        DialogUtils.showHttpErrorDialog(activity, response.code());
                    }
                }
                @Override
                public void onFailure(Call call, Throwable t) {
                    hideProgress();
                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activity, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            addDeviceToAccount();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onNetworkError(int regOperation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                DialogUtils.showErrorDialog(activity, getString(R.string.server_connection_failed_title), getString(R.string.got_network_error), 3, new DialogCallback() {
                    @Override
                    public void onAction() {
                        // The retry action calls registerDevice again, not the add-device request.
                        registerDevice();
                    }
                });
            }
        });
    }

    /**
     * Saves the password from step 0. Unlike sendEditAccount, success shows a status dialog and
     * the flow waits for its primary button. A 412 with an error body shows the server's developer
     * message inside the password fragment instead of a dialog.
     */
    private void submitEditAccount() {
        if (!ActivityUtils.isNetworkConnected(activity)) {
            hideProgress();
            Toast.makeText(activity, getString(R.string.msg_snackbar_no_internet), Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            String authToken = ActivityUtils.getTokenWithPrefix(activity);
            String contentHash = CryptoHelper.sha256Hex(account);
            ApiClient.getService().postEditAccount(contentHash, authToken, ActivityUtils.getAccountId(), account).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        // Progress stays shown under this dialog; once the user confirms,
                        // goToNextStep leads to replaceFragment, which hides it.
                        DialogUtils.buildStatusDialog(activity,  200, ContextCompat.getDrawable(activity, R.drawable.save_ic), getString(R.string.account_updated), getString(R.string.account_updated_msg), getString(R.string.okay), "", new ActionListener() {
                            @Override
                            public void onPrimaryAction() {
                                ActivityUtils.storeSessionPassword(password);
                                goToNextStep();
                                // The body is reset after moving to step 1, so the later answers
                                // request does not carry the password hash again.
                                account = new WeEditAccount();
                            }

                            @Override
                            public void onSecondaryAction() {
                            }
                        });
                    } else if (response.code() == 412 && response.errorBody() != null) {
                        hideProgress();
                        try {
                            // If the error body cannot be read, the IOException message is shown
                            // in its place.
                            WebException webException = new Gson().fromJson(response.errorBody().string(), WebException.class);
                            passwordFragment.showError(webException.getDeveloperMessage());
                        } catch (IOException ex) {
                            // Shown in the password fragment like the server message, so a 412
                            // always ends inside step 0 rather than in a dialog.
                            passwordFragment.showError(ex.getMessage());
                        }
                    } else if (response.code() == 401) {
                        TokenRefresher.refreshToken(activity, true, new AuthRetryCallback() {
                            @Override
                            public void onResult(Call call, Response response) {
                                if (response.isSuccessful())
                                    submitEditAccount();
                                else {
                                    hideProgress();
                                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                                    DialogUtils.showHttpErrorDialog(activity, response.code());
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                hideProgress();
                                ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                                DialogUtils.handleError(activity, t, new DialogCallback() {
                                    @Override
                                    public void onAction() {
                                        submitEditAccount();
                                    }
                                });
                            }
                        });
                    } else {
                        hideProgress();
                        ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_status_not_ok, call.request().toString(), response.errorBody().toString()));
                        DialogUtils.showHttpErrorDialog(activity, response.code());
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    hideProgress();
                    ActivityUtils.writeLog(activity, LOG_TAG + getString(R.string.log_http_on_failure, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activity, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            submitEditAccount();
                        }
                    });
                }
            });
        }
    }

    public void hideProgress() {
        ActivityUtils.hideLoadingAnimation(progressLayout, progressImage);
        // Marks the screen idle again, which turns back presses back on.
        this.idle = true;
    }

    @Override
    public void onProceed() {
        // Called from the greeting step; the next screen is chosen by StartupRouter.routeByStatus.
        StartupRouter.routeByStatus(activity);
    }

    public void showProgress() {
        // Set before the animation starts, so back presses are ignored from the first moment of a
        // request.
        this.idle = false;
        ActivityUtils.hideKeyboard(activity);
        ActivityUtils.showLoadingAnimation(progressLayout, progressImage);
    }

    @Override
    public void onPasswordSet(String password) {
        // The plain value is kept only for storeSessionPassword after the save succeeds. The request
        // carries only the salted hash.
        this.password = password;
        // The request carries the salted hash set here, not the plain value.
        account.setPassword(CryptoHelper.sha256WithSalt(password));
        submitEditAccount();
    }

    @Override
    public void onAnswersSubmitted(List weQAs) {
        // Each answer is trimmed and then hashed with sha256WithSalt in place in the given list.
        // Example: " Blue " and "Blue" both become the hash of "Blue". The body at this point was
        // reset after the password save, so it carries only the answers.
        for (int i = 0; i < weQAs.size(); i++) {
            WeQuestionAnswer weQA = (WeQuestionAnswer) weQAs.get(i);
            weQA.setAnswer(CryptoHelper.sha256WithSalt(weQA.getAnswer().trim()));
        }
        account.setQuestionAnswers(weQAs);

        // advance is false, so on success this stores the session password and continues to adding
        // and registering the device.
        sendEditAccount(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the exit dialog if it is still showing when the activity is destroyed.
        DialogUtils.dismissIfShowing(dialog);
    }

    @Override
    public void onBackPressed() {
        // Ignored while a request is running. At step 1, back returns to the password step. At any
        // other step, including -1 and the greeting, it offers to exit, and confirming clears the
        // session and finishes.
        if (this.idle) {
            if (stepIndex == 1) goToPreviousStep();
            else {
                dialog = DialogUtils.buildStatusDialog(this, 400, ContextCompat.getDrawable(activity, R.drawable.exit), null, getString(R.string.title_exit_app), getString(R.string.msg_exit_app), getString(R.string.ok), new ActionListener() {
                    @Override
                    public void onPrimaryAction() {
                        BaseApplication.getInstance().clearSession();
                        finish();
                    }

                    @Override
                    public void onSecondaryAction() {

                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before switching steps, and each move still respects the bounds
        // checked in the step methods.
        ActivityUtils.hideKeyboard(activity);
        if(v.getId() == R.id.back_button) goToPreviousStep();
        else if (v.getId() == R.id.next_button) goToNextStep();
    }

    /**
     * Both screen-name methods report the simple class name.
     */
    @Override
    String getScreenClass() {
        return EditAccountActivity.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return EditAccountActivity.class.getSimpleName();
    }
}
