/*
 * Screen that runs a server-driven authentication attempt as a sequence of challenges. initScreen
 * reads the attempt type and startAttemptForType maps it to an attempt name and token type;
 * startAttempt posts the attempt, and AttemptCallback stores the attempt id, attempt token and
 * priority-sorted challenge list. runNextChallenge builds a handler for the challenge at
 * challengeIndex. Each handler reports back through onVerified or onRejected, and advanceChallenge
 * either runs the next challenge or, once the list is exhausted, calls loadAttempts to fetch the
 * resulting token. acknowledgeAttempt then marks the attempt ACKNOWLEDGED and finishes with
 * RESULT_OK. Results from other screens are recorded in onActivityResult and acted on in
 * onPostResume.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.ChallengeListener;
import callbacks.DialogCallback;
import api.ApiClient;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.challenge.ChallengeHandler;
import app.challenge.ChallengeHandlerFactory;
import app.challenge.ChangePinResultHandler;
import app.challenge.DataFormHandler;
import app.challenge.DeviceInfoChallengeHandler;
import app.challenge.PasscodeEntryHandler;
import app.challenge.PinChangeHandler;
import app.challenge.RegisterDeviceHandler;
import app.challenge.SimChallengeHandler;
import app.challenge.TokenChallengeHandler;
import app.core.PermissionHelper;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.AppState;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import in.fortytwo42.iam.webentities.WeAttempt;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import types.ChallengeType;

/**
 * Acts as the ChallengeListener for every handler it creates, so verification and rejection of the
 * current challenge come back here.
 */
public final class AuthenticatorActivity extends BaseActivity implements ChallengeListener {
    private static final String logTag = "AuthenticatorActivity";
    /**
     * Maps each ChallengeType key to its enum constant; the map is filled once by the static block
     * below.
     */
    private static Map challengeTypesByName = new HashMap();
    /**
     * Self reference set in initScreen; it is used as the dialog context and exposed to helper
     * classes through getActivity.
     */
    private AuthenticatorActivity activity;
    /**
     * Flow selector from 1 to 10, read from the intent only when the caller is a component of this
     * app; otherwise it stays 0 and no attempt is started.
     */
    private int attemptType;
    /**
     * Cleared while the progress spinner shows; onBackPressed does nothing while it is false.
     */
    private boolean backEnabled = true;
    /**
     * Challenges from the attempt reply, in priority order; challengeIndex is the next one to run,
     * so challengeIndex - 1 is the one currently shown.
     */
    private List challengeInstances;
    private int challengeIndex = 0;
    private ChallengeHandler currentChallenge;
    /**
     * Set by refreshDatabaseFlag; when true, non-SSL failures in loadAttempts and
     * acknowledgeAttempt show the offline dialog instead of a retry.
     */
    private boolean databaseUpdated = false;
    private String attemptId;
    /**
     * Token from the attempt reply, sent with a prefix as authorization when the attempt is
     * fetched and acknowledged.
     */
    private String attemptToken;
    /**
     * Set in onActivityResult and consumed once in onPostResume together with pendingRequestCode,
     * so the result is handled after the activity has resumed.
     */
    private boolean hasPendingResult;
    private ImageView loadingImage;
    private RelativeLayout loadingLayout;
    /**
     * Sent with the attempt only when non-empty; it is filled only for attempt type 9, from the
     * "mob_num" extra.
     */
    private String mobileNumber = "";
    /**
     * Set by a challenge screen to receive the code read from the SMS result (request 2) or the
     * cancellation of that request.
     */
    private OtpListener otpListener;
    private int pendingRequestCode;
    /**
     * Created fresh for each attempt in startAttemptForType, except type 6 which reuses the
     * application's token; loadAttempts fills in its token value.
     */
    private Token token;
    private boolean touchFlagged;

    /**
     * Callback for SMS code retrieval: onOtpReceived gets the extracted code, which is empty when
     * no code was found, and onCancel is called when the SMS request is cancelled.
     */
    public static interface OtpListener {
        public void onCancel();

        public void onOtpReceived(String str);
    }

    static {
        // Builds the lookup used by findChallengeType, so a server type string such as a challenge
        // key resolves to its ChallengeType.
        for (ChallengeType value : ChallengeType.values()) {
            challengeTypesByName.put(value.getKey(), value);
        }
    }

    /**
     * Static entry points let the separate callback classes in this package rerun private steps;
     * this one posts an attempt again with the given name.
     */
    static void retryAttempt(AuthenticatorActivity activity, String type) {
        activity.startAttempt(type);
    }

    static void retryAcknowledge(AuthenticatorActivity activity) {
        activity.acknowledgeAttempt();
    }

    /**
     * Called from the update dialog's secondary action to resume the challenge flow where it
     * stopped.
     */
    static void continueAfterUpdate(AuthenticatorActivity activity) {
        activity.advanceChallenge();
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * True only when an offline password exists, the attempt type is 3 and the stored
     * "database_updated" preference is true; the application lock is set to the same value.
     */
    private void refreshDatabaseFlag() {
        databaseUpdated = !ActivityUtils.getOfflinePassword().isEmpty() &&
                attemptType == 3 &&
                (boolean) SharedPrefsManager.getInstance().getValue("database_updated", false);

        BaseApplication.getInstance().setLocked(databaseUpdated);
    }

    /**
     * Runs after the last challenge: it fetches the attempt by id, copies the returned token into
     * this.token and the application, then acknowledges the attempt.
     */
    private void loadAttempts() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showNetworkErrorDialog(activity,
                    getString(2131820655),
                    databaseUpdated,
                    new DialogCallback() {
                        @Override
                        public void onAction() {
                            AuthenticatorActivity.retryLoadAttempts(AuthenticatorActivity.this);
                        }
                    });
            // The spinner is hidden so the network dialog is not left behind a running animation.
            hideProgress();
        } else {
            this.showProgress();
            // The attempt token stored by AttemptCallback, with a prefix added, serves as the
            // authorization for this fetch.
            String formatWithPrefix = ActivityUtils.formatWithPrefix(this.activity, this.attemptToken);
            retrofit2.Call getAttemptCall = ApiClient.getService().getAttempts(this.attemptId, formatWithPrefix);
            getAttemptCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, Throwable th) {
                    // SSL errors always get the retry dialog; other failures show the offline
                    // dialog when the database flag is set and the retry dialog otherwise.
                    if (!(th instanceof SSLException) && AuthenticatorActivity.isDatabaseUpdated(AuthenticatorActivity.this)) {
                        AuthenticatorActivity.this.showOfflineError();
                    } else {
                        ActivityUtils.writeLog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), AuthenticatorActivity.getLogTag() + AuthenticatorActivity.this.getString(2131820966, new Object[]{th.getMessage(), call.request().toString()}));
                        DialogUtils.handleErrorWithRetry(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), th, AuthenticatorActivity.isDatabaseUpdated(AuthenticatorActivity.this), new DialogCallback() {

                            @Override
                            public void onAction() {
                                AuthenticatorActivity.retryLoadAttempts(AuthenticatorActivity.this);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    WeAttempt weAttempt = (WeAttempt) response.body();
                    // An error status and an empty body are both treated as failures and shown by
                    // HTTP code.
                    if (!response.isSuccessful() || weAttempt == null) {
                        AuthenticatorActivity.this.hideProgress();
                        ActivityUtils.writeLog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), AuthenticatorActivity.getLogTag() + AuthenticatorActivity.this.getString(2131820967, new Object[]{call.request().toString(), String.valueOf(response.errorBody())}));
                        DialogUtils.showHttpErrorDialog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), response.code());
                        return;
                    }
                    // Updates the same Token object that startAttemptForType registered; for
                    // attempt type 2, which did not register it, the next line is the first
                    // registration.
                    AuthenticatorActivity.getToken(AuthenticatorActivity.this).setToken(weAttempt.getToken());
                    BaseApplication.getInstance().setAuthToken(AuthenticatorActivity.getToken(AuthenticatorActivity.this));
                    // Acknowledgement happens only after the token has been stored, so a finished
                    // activity always leaves the application with the new token.
                    AuthenticatorActivity.retryAcknowledge(AuthenticatorActivity.this);
                }
            });
        }
    }

    private void runNextChallenge() {
        // Does nothing once every challenge has run; advanceChallenge sends that case to
        // loadAttempts instead.
        if (this.challengeIndex >= this.challengeInstances.size()) {
            return;
        }
        WeChallengeInstance weChallengeInstance = (WeChallengeInstance) this.challengeInstances.get(this.challengeIndex);
        // An unknown type string gives a null ChallengeType from the lookup before it reaches the
        // factory.
        ChallengeHandler createHandler = ChallengeHandlerFactory.createHandler(findChallengeType(weChallengeInstance.getType()));
        this.currentChallenge = createHandler;
        if (createHandler != null) {
            // The attempt id is handed to the handler through setChallengeType.
            createHandler.setChallengeType(this.attemptId);
            this.currentChallenge.attach(this, this);
            this.currentChallenge.prepareChallenge(weChallengeInstance);
            // The index advances only when a handler was created, so it always points one past the
            // challenge being shown.
            this.challengeIndex++;
        }
        // These four handler types show their own input, so the spinner is hidden 200 ms after
        // they are prepared; for other types the spinner is left as it is here.
        if (this.currentChallenge instanceof PasscodeEntryHandler ||
                this.currentChallenge instanceof DataFormHandler ||
                this.currentChallenge instanceof PinChangeHandler ||
                this.currentChallenge instanceof SimChallengeHandler) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AuthenticatorActivity.this.hideProgress();
                }
            }, 200);
        }
    }

    /**
     * Returns null for a key that no ChallengeType declares.
     */
    private static ChallengeType findChallengeType(String key) {
        return (ChallengeType) challengeTypesByName.get(key);
    }

    /**
     * Maps attemptType to an attempt name and token type; for example type 3 posts
     * "MOBILE_LOGIN_ATTEMPT_V3" with token type 2. Types 6 and 8 post the same name but use token
     * types 5 and 7, types 5 and 7 share token type 4, and type 2 does not register its token with
     * the application here. The request is only enqueued, so the token setup after each
     * startAttempt call finishes before the reply is handled.
     */
    private void startAttemptForType() {
        this.token = new Token();
        switch (this.attemptType) {
            case 1:
                this.startAttempt("MOBILE_REGISTRATION_ATTEMPT_V3");
                this.token.setTokenType(1);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 2:
                this.startAttempt("TOKEN_LOGIN_ATTEMPT");
                this.token.setTokenType(6);
                return;
            case 3:
                this.startAttempt("MOBILE_LOGIN_ATTEMPT_V3");
                this.token.setTokenType(2);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 4:
                this.startAttempt("MOBILE_REGISTER_DEVICE_ATTEMPT_V2");
                this.token.setTokenType(3);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 5:
                this.startAttempt("FORGOT_PASSWORD_ATTEMPT");
                this.token.setTokenType(4);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 6:
                this.startAttempt("CHANGE_PASSWORD_ATTEMPT");
                // Change-password type 6 reuses the application's current auth token rather than
                // the fresh one, so that token must already exist.
                Token authToken = BaseApplication.getInstance().getAuthToken();
                this.token = authToken;
                authToken.setTokenType(5);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 7:
                this.startAttempt("MOBILE_FORGOT_PASSWORD_OTP_ATTEMPT_V2");
                this.token.setTokenType(4);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 8:
                this.startAttempt("CHANGE_PASSWORD_ATTEMPT");
                this.token.setTokenType(7);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 9:
                this.startAttempt("CHANGE_MOBILE_ATTEMPT");
                this.token.setTokenType(8);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            case 10:
                this.startAttempt("PUSH_NOTIFICATION_LOGIN_ATTEMPT");
                this.token.setTokenType(9);
                BaseApplication.getInstance().setAuthToken(this.token);
                return;
            // Any other value, including the default 0, starts no attempt.
            default:
                return;
        }
    }

    private void startAttempt(final String attemptName) {
        // With no network a dialog offers a retry of this attempt name and nothing is sent.
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showNetworkErrorDialog(activity,
                    getString(2131820655),
                    databaseUpdated,
                    new DialogCallback() {
                        @Override
                        public void onAction() {

                            AuthenticatorActivity.retryAttempt(AuthenticatorActivity.this, attemptName);
                        }
                    });
            hideProgress();
        } else {
            String mobNum = (String) SharedPrefsManager.getInstance().getValue("user_id", "");
            // No spinner is shown for the mobile-login attempt when a "user_id" is stored; every
            // other attempt, or a login with no stored user, shows it.
            if (!attemptName.equals("MOBILE_LOGIN_ATTEMPT_V3")
                    || mobNum.isEmpty()) {
                this.showProgress();
            }
            WeAttempt attempt = new WeAttempt();
            attempt.setAccountId(ActivityUtils.getAccountId());
            attempt.setAttemptType(attemptName);
            if (!mobileNumber.equals(""))
                attempt.setMobileNumber(mobileNumber);

            // The hash is taken from the fully built attempt and sent with it, so any field must
            // be set before this line.
            String attHash = CryptoHelper.sha256Hex(attempt);

            retrofit2.Call attemptPostCall = ApiClient.getService().postOnAttempts(attHash, attempt);
            // AttemptCallback keeps the name so that its retry dialog can post the same attempt.
            attemptPostCall.enqueue(new AttemptCallback(this, attemptName));
        }
    }

    /**
     * Marks the finished attempt as ACKNOWLEDGED; on success the activity closes with RESULT_OK,
     * which ends the flow.
     */
    private void acknowledgeAttempt() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showNetworkErrorDialog(activity,
                    getString(2131820655),
                    databaseUpdated,
                    new DialogCallback() {
                        @Override
                        public void onAction() {
                            AuthenticatorActivity.retryAcknowledge(AuthenticatorActivity.this);
                        }
                    });
            hideProgress();
        } else {
            this.showProgress();
            WeAttempt attempt = new WeAttempt();
            attempt.setAttemptId(this.attemptId);
            attempt.setAttemptStatus("ACKNOWLEDGED");
            // Hashed the same way as in startAttempt, after the id and status are set.
            String attemptHash = CryptoHelper.sha256Hex(attempt);
            String tokenWithPrefix = ActivityUtils.formatWithPrefix(this.activity, this.attemptToken);
            // The attempt id goes both in the body and as the path argument, with the prefixed
            // attempt token as authorization.
            retrofit2.Call editAttemptCall = ApiClient.getService().editAttempts(attemptHash, tokenWithPrefix, this.attemptId, attempt);
            editAttemptCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable th) {
                    if (!(th instanceof SSLException) && AuthenticatorActivity.isDatabaseUpdated(AuthenticatorActivity.this)) {
                        AuthenticatorActivity.this.showOfflineError();
                    } else {
                        ActivityUtils.writeLog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), AuthenticatorActivity.getLogTag() + AuthenticatorActivity.this.getString(2131820966, new Object[]{th.getMessage(), call.request().toString()}));
                        DialogUtils.handleErrorWithRetry(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), th, AuthenticatorActivity.isDatabaseUpdated(AuthenticatorActivity.this), new DialogCallback() {

                            @Override
                            public void onAction() {
                                AuthenticatorActivity.retryAcknowledge(AuthenticatorActivity.this);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        AuthenticatorActivity.this.hideProgress();
                        ActivityUtils.writeLog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), AuthenticatorActivity.getLogTag() + AuthenticatorActivity.this.getString(2131820967, new Object[]{call.request().toString(), String.valueOf(response.errorBody())}));
                        DialogUtils.showHttpErrorDialog(AuthenticatorActivity.getActivity(AuthenticatorActivity.this), response.code());
                        return;
                    }
                    Intent data = new Intent();
                    // Only the change-password flow, type 6, reports whether the application was
                    // initialized when it returns.
                    if (AuthenticatorActivity.getAttemptType(AuthenticatorActivity.this) == 6) {
                        data.putExtra("isLoggedInAndPaused", BaseApplication.isInitialized());
                    }
                    AuthenticatorActivity.this.setResult(RESULT_OK, data);
                    AuthenticatorActivity.this.finish();
                }
            });
        }
    }

    /**
     * Runs the next challenge while any remain; after the last one it moves on to fetching the
     * attempt result.
     */
    private void advanceChallenge() {
        if (this.challengeIndex < this.challengeInstances.size())
            runNextChallenge();
        else
            loadAttempts();
    }

    /**
     * Static accessors give AttemptCallback and the other package classes access to private state;
     * AttemptCallback uses the setters below to store the attempt reply.
     */
    static int getAttemptType(AuthenticatorActivity activity) {
        return activity.attemptType;
    }

    static AuthenticatorActivity getActivity(AuthenticatorActivity activity) {
        return activity.activity;
    }

    static boolean isDatabaseUpdated(AuthenticatorActivity activity) {
        return activity.databaseUpdated;
    }

    static Token getToken(AuthenticatorActivity activity) {
        return activity.token;
    }

    static List getChallengeInstances(AuthenticatorActivity activity) {
        return activity.challengeInstances;
    }

    static void setAttemptId(AuthenticatorActivity activity, String attemptId) {
        activity.attemptId = attemptId;
    }

    static void setAttemptToken(AuthenticatorActivity activity, String attemptToken) {
        activity.attemptToken = attemptToken;
    }

    static void setChallengeInstances(AuthenticatorActivity activity, List challengeInstances) {
        activity.challengeInstances = challengeInstances;
    }

    static void retryLoadAttempts(AuthenticatorActivity activity) {
        activity.loadAttempts();
    }

    static void runNextFromCallback(AuthenticatorActivity activity) {
        activity.runNextChallenge();
    }

    /**
     * Used by challenge handlers to block the back key; hideProgress sets it back to true.
     */
    public void disableBack() {
        this.backEnabled = false;
    }

    public void enableBack() {
        this.backEnabled = true;
    }

    public String getAttemptToken() {
        return this.attemptToken;
    }

    @Override
    public void onVerified(WeChallengeInstance weChallengeInstance) {
        if (this.currentChallenge instanceof DeviceInfoChallengeHandler) {
            WeData latestVersionData = new WeData();
            latestVersionData.setKey("latestAppVersion");

            // Finds the "latestAppVersion" entry with indexOf, using a probe WeData that carries
            // only that key.
            String latestAppVersion = ((WeData) weChallengeInstance.getData().get(weChallengeInstance.getData().indexOf(latestVersionData))).getValue();
            if (ActivityUtils.isVersionOlder(ActivityUtils.getAppVersion(), latestAppVersion)) {
                SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
                // A stored 0 means the prompt has never been shown or was cleared, so the dialog
                // appears at once.
                long lastUpdateTime = (Long) sharedPrefsManager.getValue("last_update_time", 0L);
                // skip the update prompt until the day after it was last shown
                if (lastUpdateTime != 0) {
                    Calendar askedDate = Calendar.getInstance();
                    askedDate.setTimeInMillis(lastUpdateTime);
                    // For example, a prompt shown at 15:30 moves this to 00:00 the next day.
                    askedDate.add(Calendar.DATE, 1);
                    askedDate.set(Calendar.HOUR_OF_DAY, 0);
                    askedDate.set(Calendar.MINUTE, 0);
                    askedDate.set(Calendar.SECOND, 0);
                    askedDate.set(Calendar.MILLISECOND, 0);
                    Calendar currentTime = Calendar.getInstance();
                    if (askedDate.getTimeInMillis() > currentTime.getTimeInMillis()) {
                        advanceChallenge();
                        return;
                    }
                }
                // The flow stops here until the user picks an action in the update dialog.
                DialogUtils.buildStatusDialog(activity,
                        0,
                        null,
                        getString(2131821008),
                        getString(2131821007),
                        getString(2131821005),
                        getString(2131820621),
                        new ActionListener() {
                            @Override
                            public void onSecondaryAction() {
                                // Either choice records the time, so the prompt is suppressed
                                // until the following midnight.
                                SharedPrefsManager.getInstance().putValue("last_update_time",
                                        Calendar.getInstance().getTimeInMillis());
                                AuthenticatorActivity.continueAfterUpdate(AuthenticatorActivity.this);
                            }

                            @Override
                            public void onPrimaryAction() {
                                SharedPrefsManager.getInstance().putValue("last_update_time",
                                        Calendar.getInstance().getTimeInMillis());
                                // The primary action opens the app store page and does not advance
                                // the challenge flow.
                                DialogUtils.rateApp(AuthenticatorActivity.getActivity(AuthenticatorActivity.this));
                            }
                        });
                return;
            }
            // Once the app is up to date the stored time is cleared, so a later outdated version
            // prompts at once.
            SharedPrefsManager.getInstance().putValue("last_update_time", 0L);
        }
        advanceChallenge();
    }

    public void setOtpListener(OtpListener otpListener) {
        this.otpListener = otpListener;
    }

    /**
     * Paired with showProgress; hiding the spinner also allows the back key again.
     */
    public void hideProgress() {
        this.backEnabled = true;
        ActivityUtils.hideLoadingAnimation(this.loadingLayout, this.loadingImage);
    }

    /**
     * Lets challenge screens check whether the most recent touch arrived while the window was
     * obscured.
     */
    public boolean isTouchFlagged() {
        return this.touchFlagged;
    }

    /**
     * Resets the index so the challenge list of the new attempt runs from its first entry.
     */
    public void restartAttempts() {
        this.challengeIndex = 0;
        this.startAttemptForType();
    }

    /**
     * The offline dialog's only action logs the user out.
     */
    public void showOfflineError() {
        DialogUtils.showDialogWithAction(this,
                getString(2131820655),
                "You are offline",
                8,
                new DialogCallback() {
                    @Override
                    public void onAction() {
                        ActivityUtils.logoutUser(AuthenticatorActivity.this);
                    }
                });
    }

    /**
     * Blocks the back key and hides the keyboard while a request is running.
     */
    public void showProgress() {
        this.backEnabled = false;
        ActivityUtils.hideKeyboard(this.activity);
        ActivityUtils.showLoadingAnimation(this.loadingLayout, this.loadingImage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // remember whether touches arrive while another window covers this one
        touchFlagged = (motionEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Order matters: attemptType must be read before the per-type setup and before
     * refreshDatabaseFlag, which depends on it, and the flag must be set before
     * startAttemptForType passes it to any network dialog.
     */
    @Override
    public void initScreen() {
        setContentView(2131427357);
        this.activity = this;
        BaseApplication.setInitialized(false);
        this.loadingLayout = this.findViewById(R.id.loading_layout);
        this.loadingImage = this.findViewById(R.id.loading_spinner);
        ImageView backbtn = this.findViewById(R.id.back_button);
        // A caller from outside the app leaves attemptType at 0, so no attempt starts.
        if (ActivityUtils.isOwnAppComponent(this.getCallingActivity())) {
            attemptType = getIntent().getIntExtra("attempt_type", 1);
        }
        String versionWithDetails = getString(2131820660, new Object[]{"2.3.7"});
        // The extra line is added to the version text only when isNotOnline is true.
        if (ActivityUtils.isNotOnline()) {
            versionWithDetails = versionWithDetails.concat("\n").concat("iamCi2Production");
        }
        ((TextView) findViewById(R.id.version)).setText(versionWithDetails);
        this.challengeIndex = 0;
        // Type 5 gets a visible back button; types 6 and 9 clear the initialized flag, and type 9
        // also takes the mobile number from the caller.
        switch (this.attemptType) {
            case 6:
                BaseApplication.setInitialized(false);
                break;
            case 5: {
                backbtn.setVisibility(View.VISIBLE);
                backbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AuthenticatorActivity.this.onBackPressed();
                    }
                });
            }
            break;
            case 9:
                BaseApplication.setInitialized(false);
                if (ActivityUtils.isOwnAppComponent(this.getCallingActivity())) {
                    mobileNumber = getIntent().getStringExtra("mob_num");
                }
                break;
        }
        this.refreshDatabaseFlag();
        this.startAttemptForType();
    }

    @Override
    String getScreenClass() {
        return AuthenticatorActivity.class.getSimpleName();
    }

    /**
     * A RESULT_OK is recorded for onPostResume and handled here by request code: 2 extracts the
     * SMS code, 1008 re-enables passcode input and 3 resets the PIN attempt count. A cancelled
     * request 2 notifies the OTP listener, any other cancellation closes the screen, and request 6
     * returning 100 also closes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String otp;
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(logTag, "onActivityResult: " + requestCode + "  " + resultCode);
        if (resultCode == RESULT_OK) {
            this.hasPendingResult = true;
            this.pendingRequestCode = requestCode;
            if (requestCode == 2) {
                // Takes the first run of six digits; for example "Code 482913 expires" gives
                // "482913", and a message without one gives an empty string.
                Pattern p = Pattern.compile("(|^)\\d{6}");
                String smsMessage = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                Matcher m = p.matcher(smsMessage);
                otp = "";
                if (m.find()) {
                    otp = m.group(0).replace("-", "");
                }
                // The listener must have been set by the current challenge before the SMS request
                // was made.
                this.otpListener.onOtpReceived(otp);
            } else if (requestCode == 1008) {
                if (this.currentChallenge instanceof PasscodeEntryHandler) {
                    // The passcode handler gets its input enabled again after this request
                    // returns.
                    BaseApplication.setInitialized(false);
                    ((PasscodeEntryHandler) this.currentChallenge).setInputEnabled(true);
                }
            } else if (resultCode == RESULT_OK && requestCode == 3) {
                Log.e(logTag, "cntreset: ");
                if (this.currentChallenge instanceof PinChangeHandler)
                    ((PinChangeHandler) this.currentChallenge).resetAttemptCount();
            }
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            this.setResult(100);
            this.finish();
        } else if (resultCode == RESULT_CANCELED && requestCode == 2) {
            // A cancelled SMS request is passed to the OTP listener rather than closing the
            // screen.
            this.otpListener.onCancel();
        } else if (resultCode == RESULT_CANCELED) {
            this.finish();
        } else if (requestCode == 6 && resultCode == 100) {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is running.
        if (!this.backEnabled) {
            return;
        }
        ChallengeHandler challengeHandler = this.currentChallenge;
        // On the SIM challenge, back asks for confirmation and then resets and restarts the app.
        if (challengeHandler instanceof SimChallengeHandler) {
            DialogUtils.showCustomDialog(this, getString(2131821031), ContextCompat.getDrawable(this.activity, 2131165653), getString(2131820989), 6, new DialogCallback() {
                @Override
                public void onAction() {
                    ActivityUtils.resetAndRestart(AuthenticatorActivity.getActivity(AuthenticatorActivity.this));
                }
            });
        } else if (attemptType == 5 || attemptType == 6) {
            setResult(100);
            finish();
        } else if (attemptType == 9) {
            setResult(174);
            finish();
        } else if (attemptType == 1) {
            setResult(100);
            finish();
        } else if (this.attemptType == 4) {
            // Device registration, type 4, clears the session and opens the sign-up screen instead
            // of finishing with a result.
            BaseApplication.getInstance().clearSession();
            Intent signIntent = new Intent(this.activity, SignUpActivity.class);
            signIntent.addFlags(268468224);
            this.startActivity(signIntent);
        } else {
            // Every other type asks for confirmation; only the primary action cancels and closes,
            // and the secondary action does nothing.
            DialogUtils.buildStatusDialog(this,
                    400,
                    ContextCompat.getDrawable(this.activity, 2131165707),
                    null,
                    getString(2131820651),
                    getString(2131821034),
                    getString(2131820901),
                    new ActionListener() {
                        @Override
                        public void onSecondaryAction() {
                        }

                        @Override
                        public void onPrimaryAction() {
                            AuthenticatorActivity.this.setResult(RESULT_CANCELED);
                            AuthenticatorActivity.this.finish();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        this.hideProgress();
        // The receiver is unregistered only when both the context and the receiver exist; the
        // catch covers unregisterReceiver throwing when the receiver was not registered.
        if (AppState.getContext() != null && BaseApplication.getInstance().getReceiver() != null)
            try {
                AppState.getContext().unregisterReceiver(BaseApplication.getInstance().getReceiver());
            } catch (Exception e) {
                Log.e(AuthenticatorActivity.logTag, "onDestroy: " + e.getMessage());
            }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only the change-password and change-mobile flows, types 6 and 9, update the login state
        // when paused; onResume checks validation for the same two types.
        if (attemptType == 6 || attemptType == 9) {
            ActivityUtils.updateLoginState();
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The pending result is cleared before it is handled, so it runs once even if the screen
        // resumes again.
        if (this.hasPendingResult) {
            this.hasPendingResult = false;
            int i = this.pendingRequestCode;
            if (i == 2) {
                // For request 2 a token challenge ends the activity with RESULT_OK, while a
                // PIN-result handler gets the current instance at challengeIndex - 1, which is the
                // one runNextChallenge last prepared.
                if (this.currentChallenge instanceof TokenChallengeHandler) {
                    super.setResult(RESULT_OK);
                    super.finish();
                } else if (this.currentChallenge instanceof ChangePinResultHandler) {
                    ((ChangePinResultHandler) this.currentChallenge).forwardResult((WeChallengeInstance) this.challengeInstances.get(this.challengeIndex - 1));
                }
            } else if (i == 3) {
                // In flow type 8, request 3 ends the screen with the "forgot_pin" extra instead of
                // forwarding to the handler.
                if (this.attemptType == 8) {
                    Intent data = new Intent();
                    data.putExtra("extra", "forgot_pin");
                    this.setResult(RESULT_OK, data);
                    this.finish();
                } else if (this.currentChallenge instanceof ChangePinResultHandler) {
                    ((ChangePinResultHandler) this.currentChallenge).forwardResult((WeChallengeInstance) this.challengeInstances.get(this.challengeIndex - 1));
                }
            } else if (i == 6) {
                ((RegisterDeviceHandler) currentChallenge).registerDevice((WeChallengeInstance) challengeInstances.get(challengeIndex - 1));
            } else if (i == 4 && this.currentChallenge instanceof PinChangeHandler) {
                ((PinChangeHandler) this.currentChallenge).dismissFragment();
            }
        }
    }

    /**
     * For request 1992, SMS verification starts only when every one of the one or two results was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any permission reply clears the initialized flag before it is checked.
        BaseApplication.setInitialized(false);
        if (grantResults.length == 2 &&
                !(grantResults[0] == PackageManager.PERMISSION_DENIED) &&
                !(grantResults[1] == PackageManager.PERMISSION_DENIED) &&
                requestCode == 1992) {
            // SMS verification is sent only if the SIM challenge is still the current one.
            if (this.currentChallenge instanceof SimChallengeHandler) {
                ((SimChallengeHandler) this.currentChallenge).sendSmsVerification();
            }
        } else if (grantResults.length == 1 &&
                !(grantResults[0] == PackageManager.PERMISSION_DENIED) &&
                requestCode == 1992) {
            if (this.currentChallenge instanceof SimChallengeHandler) {
                ((SimChallengeHandler) this.currentChallenge).sendSmsVerification();
            }
        } else {
            // Any other request code or any denial goes to PermissionHelper; for example request
            // 1992 with results [granted, denied] ends up here.
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, "We need this permission to verify your device");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (attemptType == 6 || attemptType == 9) {
            ActivityUtils.showValidationIfLoggedIn(activity);
        }
        // Checked again on each resume so that a change to the stored flag while the screen was
        // paused is picked up.
        refreshDatabaseFlag();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ChallengeHandler challengeHandler = this.currentChallenge;
            // Regaining focus clears any partly typed PIN.
            if (challengeHandler != null && (challengeHandler instanceof PinChangeHandler)) {
                ((PinChangeHandler) this.currentChallenge).clearInput();
            }
        }
    }

    @Override
    String getScreenName() {
        return AuthenticatorActivity.class.getSimpleName();
    }

    @Override
    public void onRejected(WeChallengeInstance weChallengeInstance) {
        // The challenge index is not rolled back, so the rejected challenge stays current and its
        // handler shows the error.
        this.hideProgress();
        ChallengeHandler challengeHandler = this.currentChallenge;
        if (challengeHandler != null) {
            challengeHandler.onChallengeError(weChallengeInstance);
        }
    }
}
