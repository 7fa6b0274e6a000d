/*
 * Startup screen that runs device checks before routing the user on. Each resume with a network
 * starts the chain, and the two onResult overloads link the steps. A clean result on the primitive
 * one starts ProfileCheckTask, and a clean result on the boxed one calls handleCrashLogs; a
 * vulnerable result on either shows a dialog and stops there. handleCrashLogs clears the session
 * and offers any stored crash logs by email. It then either looks up the stored user's account or
 * routes on through StartupRouter after splashDelay. AccountLookupCallback and
 * RetryAccountLookupAction reach the private state through the static accessors.
 */
package in.fortytwo42.iam.activities;

import callbacks.ProfileCheckCallback;
import callbacks.RootCheckCallback;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import api.ApiClient;
import app.dao.IamDatabaseHelper;
import app.challenge.StartupRouter;
import iam.tasks.ProfileCheckTask;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.RequestEncryptor;
import in.fortytwo42.iam.utils.RootDetector;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.util.HashMap;
import java.util.UUID;

public final class InitializeActivity extends IamCi2Activity implements RootCheckCallback, ProfileCheckCallback {
    private static final String TAG = InitializeActivity.class.getSimpleName();
    private RelativeLayout rootLayout;
    private ImageView logoImage;
    private InitializeActivity activity;
    /**
     * Read from the current_status preference in handleCrashLogs, defaulting to 1. A value of 4
     * makes startup look up the stored user's account before routing.
     */
    private int currentStatus;
    private String mobileNumber;
    /**
     * Delay in ms before routing. It is 1000 by default and 500 before a stored-number lookup, and
     * a sent lookup sets it to 0. So after a lookup the callback routes at once, while an offline
     * lookup routes after 500.
     */
    private int splashDelay = 1000;
    private boolean rootCheckEnabled = true;
    /** Startup goes on from the crash-log mail's result: the resume after it runs no checks again. */
    private boolean crashLogsHandled;

    static ImageView getLogoImage(InitializeActivity initializeActivity) {
        return initializeActivity.logoImage;
    }

    static InitializeActivity getActivity(InitializeActivity initializeActivity) {
        return initializeActivity.activity;
    }

    static RelativeLayout getRootLayout(InitializeActivity initializeActivity) {
        return initializeActivity.rootLayout;
    }

    static void runLookupAccount(InitializeActivity initializeActivity, String mobileNo) {
        initializeActivity.lookupAccount(mobileNo);
    }

    static void runProceedToNextScreen(InitializeActivity initializeActivity) {
        initializeActivity.proceedToNextScreen();
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public void onNetworkError(int requestType) {
    }

    @Override
    public void onSuccess(int requestType, String successMessage) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 is the crash-log mail chooser started in handleCrashLogs. Whatever its
        // result, the logs are cleared and startup continues the same way as when no logs were
        // stored.
        if (requestCode == 7) {
            crashLogsHandled = true;
            SharedPrefsManager.getInstance().putValue("crash_logs", "");
            if (currentStatus == 4) {
                mobileNumber = ActivityUtils.getUserId();
                splashDelay = 500;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lookupStoredMobile();
                    }
                }, splashDelay);
            } else {
                proceedToNextScreen();
            }
        } else if (resultCode == RESULT_OK) {
            // Routed at once, so that the resume that follows sees the screen finishing and does
            // not start the checks (which clear the session) again.
            StartupRouter.routeByStatus(this);
        } else {
            finish();
        }
    }

    @Override
        String getScreenClass() {
            return InitializeActivity.class.getSimpleName();
        }

    @Override
    protected void onResume() {
        super.onResume();
        // When offline, the checks do not start and a dialog asks for a restart; nothing routes
        // on.
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showDialogDefaultIcon(activity, getString(2131820578),
                    "The device is offline. Please use mobile data and restart the app to try again.", 2);
        } else if (!isFinishing() && !crashLogsHandled) {
            checkDeviceIntegrity();
        }
    }

    private void lookupAccount(String mobileNo) {
        if (!ActivityUtils.isNetworkConnected(this)) {
            BaseApplication.getInstance().setEnabled(false);
            proceedToNextScreen();
        } else {
            // The loading animation shows only when no user_id is stored yet.
            if (((String) SharedPrefsManager.getInstance().getValue("user_id", "")).isEmpty()) {
                ActivityUtils.showLoadingAnimation(rootLayout, logoImage);
            }
            splashDelay = 0;
            HashMap map = new HashMap<>();
            // The number becomes the Crashlytics and analytics user id before the request. It is
            // then sent in a map passed through RequestEncryptor.encrypt.
            FirebaseCrashlytics.getInstance().setUserId(mobileNo);
            firebaseAnalytics.setUserProperty("mobile_number", mobileNo);
            firebaseAnalytics.setUserId(mobileNo);
            map.put("mobileNo", mobileNo);
            ApiClient.getService().getAccount(RequestEncryptor.encrypt(map))
                    .enqueue(new AccountLookupCallback(this, mobileNo));
        }
    }

    private void lookupStoredMobile() {
        lookupAccount(mobileNumber);
    }

    private void proceedToNextScreen() {
        // Routing is posted rather than run at once. The delay is the splashDelay value at this
        // call, not at the time the handler fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StartupRouter.routeByStatus(getActivity(activity));
            }
        }, splashDelay);
    }

    private void handleCrashLogs() {
        // A check that ends after this screen has routed on (a resume on the login's result) must
        // not wipe the new session.
        if (isFinishing()) return;
        // Every check pass clears the session here: the auth token is dropped, the initialized
        // flag is reset, and legacy preferences are deleted.
        BaseApplication.getInstance().setAuthToken(null);
        BaseApplication.setInitialized(false);
        SharedPrefsManager prefsManager = SharedPrefsManager.getInstance();
        prefsManager.deleteLegacyPrefs();
        String crashLogs = (String) prefsManager.getValue("crash_logs", "");
        currentStatus = (Integer) prefsManager.getValue("current_status", 1);
        if (!crashLogs.isEmpty()) {
            // Stored logs go to an email chooser, and crash_logs is cleared only when its result
            // returns in onActivityResult.
            startActivityForResult(Intent.createChooser(ActivityUtils.createEmailIntent(crashLogs), "Send email..."), 7);
        } else {
            if (currentStatus == 4) {
                mobileNumber = ActivityUtils.getUserId();
                splashDelay = 500;
                new Handler().postDelayed(() -> lookupStoredMobile(), splashDelay);
            } else {
                proceedToNextScreen();
            }
        }
    }

    private void checkDeviceIntegrity() {
        RootDetector rootDetector = new RootDetector(activity);
        rootDetector.checkRoot(this);
    }

    private void checkSafetyNet() {
        // rootCheckEnabled starts true and nothing shown changes it, so the profile check runs;
        // the else branch only logs.
        if (rootCheckEnabled) {
            ProfileCheckTask task = new ProfileCheckTask(this, this);
            task.execute(new Boolean[]{Boolean.TRUE});
        } else {
            Log.i(TAG, "checkRootBeer: cancelled by user");
        }
    }

    @Override
    public void onResult(Boolean isVulnerableDevice) {
        // A vulnerable result stops startup with a dialog; only a clean result goes on to
        // handleCrashLogs.
        if (isVulnerableDevice) {
            DialogUtils.showDialogDefaultIcon(activity, getString(2131820578), getString(2131820706), 2);
        } else {
            Log.e(TAG, "onRootDetected: RootBeer");
            handleCrashLogs();
        }
    }

    @Override
    public void onResult(boolean isVulnerableDevice) {
        // A clean result here starts the next check, checkSafetyNet, instead of handling crash
        // logs.
        if (isVulnerableDevice) {
            DialogUtils.showDialogDefaultIcon(activity, getString(2131820578), getString(2131820706), 2);
        } else {
            Log.e(TAG, "onRootDetectionComplete: SafetyNet");
            checkSafetyNet();
        }
    }

    @Override
    public void initScreen() {
        setContentView(2131427363);
        activity = this;

        TextView versionText = findViewById(R.id.versionText);
        rootLayout = findViewById(R.id.parent);
        logoImage = findViewById(R.id.loading);
        IamDatabaseHelper.initialize2(this);
        String text = getString(2131820660, "2.3.7");
        if (ActivityUtils.isNotOnline()) {
            text = text.concat("\n").concat("iamCi2Production");
        }
        // A fresh random device id is generated every time this screen initializes.
        BaseApplication.getInstance().setDeviceUuid(UUID.randomUUID().toString());
        versionText.setText(text);
        // When the launcher opens the app while this task already holds other activities, the app
        // is marked active and this screen finishes. onResume then skips the checks, though the
        // offline dialog can still appear. Otherwise the FCM token is set from the helper's
        // app-sign key.
        if (getIntent() != null && !isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            BaseApplication.getInstance().setActive(true);
            finish();
        } else {
            BaseApplication.getInstance().setFcmToken(iamci2Helper.getAppSignAuthKey());
        }
    }

    @Override
    String getScreenName() {
        return InitializeActivity.class.getSimpleName();
    }
}
