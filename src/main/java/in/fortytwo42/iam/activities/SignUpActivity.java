/*
 * Runs sign-up for a mobile number: CreateAccountFragment reports the number, fetchAccount looks
 * the account up, and the account state it returns leads to home, a PIN change, a blocked dialog,
 * account editing or a new account post. createAccount posts through AccountPostCallback, which
 * opens EditAccountActivity once an id is known. showProgress and hideProgress switch the idle
 * flag, which decides whether back offers the cancel dialog. Results from ChangePinActivity and
 * EditAccountActivity come back through onActivityResult and either reset the form, go home or
 * close the screen.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.DialogCallback;

import dialogs.PromptDialogFragment;

import api.ApiClient;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.challenge.StartupRouter;
import app.core.PermissionHelper;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.CreateAccountFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.RequestEncryptor;
import in.fortytwo42.iam.utils.SenderIdFetcher;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import in.fortytwo42.iam.webentities.WeAccount;
import in.fortytwo42.iam.webentities.WeIdentifier;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public final class SignUpActivity extends BaseActivity implements CreateAccountFragment.NumberSubmitListener {

    static final String TAG = SignUpActivity.class.getSimpleName();

    /**
     * Application singleton, also used by AccountPostCallback to store the account id it receives.
     */
    BaseApplication app;
    /**
     * Self reference set in initScreen so that anonymous callbacks and AccountPostCallback can
     * reach this activity.
     */
    SignUpActivity activity;
    private RelativeLayout loadingLayout;
    private ImageView loadingIcon;
    private CreateAccountFragment progressFragment;
    /**
     * Number last submitted; fetchAccount and its retry read this field, so onNumberSubmitted must
     * set it before the lookup starts.
     */
    private String mobileNumber;
    private String accountId;
    /**
     * True while no request is in progress: hideProgress sets it, showProgress clears it, and
     * onBackPressed offers the cancel dialog only while it is true.
     */
    private boolean idle = true;
    /**
     * Static, so the tap count on the offline label carries over between instances of this
     * activity.
     */
    private static int clickCount = 0;
    private FragmentManager fragmentManager;
    private AlertDialog alertDialog;

    @Override
    public void initScreen() {
        activity = this;
        setContentView(R.layout.activity_signup);

        app = BaseApplication.getInstance();
        initViews();

        // The fragment is added only if none is held yet.
        if (progressFragment == null) {
            addProgressFragment();
        }
    }

    @Override
    String getScreenClass() {
        return SignUpActivity.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return SignUpActivity.class.getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + resultCode);
        // Request code 8 is the ChangePinActivity launch from fetchAccount. A result code of 100
        // from any child resets the form so that another number can be entered, and any other
        // outcome closes this screen.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            openHome();
        } else if (resultCode == 100) {
            hideProgress();
            if (progressFragment != null) {
                progressFragment.clearInput();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request runs, idle is false and back does nothing at all, not even calling
        // super.
        if(idle)
        alertDialog = DialogUtils.buildStatusDialog(this, 400, ContextCompat.getDrawable(activity, R.drawable.ic_logout_icon), null, getString(R.string.cancel_title), getString(R.string.ensure_to_cancel), getString(R.string.yes_text), new ActionListener() {
            @Override
            public void onSecondaryAction() {

            }

            @Override
            public void onPrimaryAction() {
                // Confirming clears the session before the screen closes.
                BaseApplication.getInstance().clearSession();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The loading overlay and any open cancel dialog are torn down before the activity is
        // destroyed.
        hideProgress();
        DialogUtils.dismissIfShowing(alertDialog);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1992 with its first permission granted runs the lookup again; denials and
        // other codes go to PermissionHelper along with the rationale text.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED && requestCode == 1992) {
            fetchAccount();
        } else {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, "We need this permission to verify your device");
        }
    }

    private void addProgressFragment() {
        progressFragment = new CreateAccountFragment();
        ActivityUtils.replaceFragment(this, progressFragment, R.id.container, TAG);
        // Registers this activity as the fragment's NumberSubmitListener, so that submissions
        // reach onNumberSubmitted.
        progressFragment.setListener(this);
    }

    /**
     * Builds an account whose only identifier is the mobile number, hashes it with
     * CryptoHelper.sha256Hex and posts the hash together with the account. Nothing is sent when
     * checkNetwork fails. AccountPostCallback handles the response and any retry.
     */
    void createAccount(String mobileNumber) {
        if(checkNetwork()) {
            showProgress();
            WeAccount account = new WeAccount();
            WeIdentifier identifier = new WeIdentifier();
            identifier.setMobileNo(mobileNumber);
            account.setIdentifiers(identifier);
            String hash = CryptoHelper.sha256Hex(account);
            ApiClient.getService().postAccount(hash, account).enqueue(new AccountPostCallback(this, mobileNumber));
        }
    }

    /**
     * Returns the screen to idle: it removes the overlay and re-enables touch and the fragment's
     * input. The null check matters because initViews calls this before the fragment has been
     * added.
     */
    void hideProgress() {
        idle = true;
        ActivityUtils.hideLoadingAnimation(loadingLayout, loadingIcon);
        ActivityUtils.enableInteraction(activity);
        if (progressFragment != null)
            progressFragment.setInputEnabled(true);
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.loadingContainer);
        loadingIcon = findViewById(R.id.loadingIcon);
        View offline = findViewById(R.id.offline_text);
        if(ActivityUtils.isOffline())
            offline.setVisibility(View.VISIBLE);
        fragmentManager = getFragmentManager();
        if (offline != null) {
            // The sixth tap on the offline label opens the prompt dialog.
            offline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps one to five raise clickCount from 0 to 5; the sixth tap finds 5, opens
                    // the dialog and resets the count to 0.
                    if (clickCount == 5) {
                        new PromptDialogFragment().show(fragmentManager, "KEY");
                        clickCount = 0;
                    } else {
                        clickCount++;
                    }
                }
            });
        }

        // The screen starts out idle, with no overlay.
        hideProgress();
    }

    /**
     * With no connection this resets progress, shows a toast and asks the fragment to refresh its
     * submit button, then returns false so that the caller sends nothing.
     */
    private boolean checkNetwork() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            hideProgress();
            String msg = getString(R.string.text_no_network);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            if (progressFragment != null)
                progressFragment.updateSubmitState();
            return false;
        }
        return true;
    }

    private void openHome() {
        // Status 3 is stored under "current_status" before routing is handed to
        // StartupRouter.routeByStatus.
        SharedPrefsManager.getInstance().putValue("current_status", 3);
        StartupRouter.routeByStatus(activity);
    }

    void openEditAccount() {
        // Request code 100. The result comes back through onActivityResult, where only result code
        // 100 keeps this screen open.
        startActivityForResult(new Intent(activity,EditAccountActivity.class), 100);
    }

    /**
     * Looks up the account for mobileNumber, sent as a map under "mobileNo" that RequestEncryptor
     * encrypts. A successful response chooses the next step; a failure or error response hides
     * progress, writes a log entry and shows a dialog.
     */
    public void fetchAccount() {
        if (checkNetwork()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("mobileNo", mobileNumber);
            String url = RequestEncryptor.encrypt(map);
            ApiClient.getService().getAccount(url).enqueue(new retrofit2.Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    hideProgress();
                    ActivityUtils.writeLog(activity, TAG + getString(R.string.logs_failure, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(activity, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            // The retry goes through onNumberSubmitted, which stores the same
                            // number again and calls fetchAccount.
                            showProgress();
                            onNumberSubmitted(mobileNumber);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {

                        // After every successful lookup the sender id is fetched, and the number
                        // is set as the analytics user id, as a user property and as a default
                        // event parameter.
                        SenderIdFetcher.getInstance(activity).fetchSenderId();

                        Bundle bundle = new Bundle();
                        bundle.putString("mobile_number", mobileNumber);
                        firebaseAnalytics.setDefaultEventParameters(bundle);

                        firebaseAnalytics.setUserId(mobileNumber);
                        firebaseAnalytics.setUserProperty("mobile_number", mobileNumber);

                        WeAccount remoteAccount = (WeAccount) response.body();
                        // A missing account or a missing id means no usable account exists yet.
                        // The secure mode from a body without an id is still applied before a new
                        // account is posted.
                        if (remoteAccount == null || remoteAccount.getId() == null) {
                            if (remoteAccount != null)
                                BaseApplication.getInstance().setSecureMode(remoteAccount.getSecureMode());
                            createAccount(mobileNumber);
                        } else {
                            // A stored "secureemode" preference takes precedence over the secure
                            // mode sent by the server.
                            if (SharedPrefsManager.getInstance().containsKey("secureemode")) {
                                boolean storedSecureMode = (boolean) SharedPrefsManager.getInstance().getValue("secureemode", true);
                                BaseApplication.getInstance().setSecureMode(storedSecureMode);
                            } else {
                                BaseApplication.getInstance().setSecureMode(remoteAccount.getSecureMode());
                            }
                            // The id is kept both in this activity and in BaseApplication.
                            accountId = remoteAccount.getId();
                            BaseApplication.getInstance().setAccountId(accountId);
                            switch (remoteAccount.getState()) {
                                case "ACTIVE":
                                    // An active account in the middle of a forgot-password OTP
                                    // goes to ChangePinActivity with extra "intent" set to 4 and
                                    // request code 8; any other active account goes straight home.
                                    if (remoteAccount.getAccountAccessStatus() != null && remoteAccount.getAccountAccessStatus().equals("FORGOT_PASSWORD_OTP_ATTEMPT")) {
                                        Intent intent = new Intent(activity, ChangePinActivity.class);
                                        intent.putExtra("intent", 4);
                                        startActivityForResult(intent, 8);
                                    } else {
                                        openHome();
                                    }
                                    break;
                                case "BLOCKED":
                                    // For a blocked account, progress ends and a dialog explains
                                    // the state; nothing else happens.
                                    hideProgress();
                                    DialogUtils.showDialogDefaultIcon(activity, getString(R.string.title_blocked), getString(R.string.text_blocked), 2);
                                    break;
                                case "PROVISIONED":
                                    // A provisioned account is posted again as if it were new;
                                    // AccountPostCallback treats a 409 with a body the same as a
                                    // success.
                                    createAccount(mobileNumber);
                                    break;
                                case "PARTIALLY_ACTIVE":
                                    // A partially active account goes straight to editing.
                                    openEditAccount();
                                    break;
                            }
                        }
                    } else {
                        hideProgress();
                        ActivityUtils.writeLog(activity, TAG + getString(R.string.logs_error_response, call.request().toString(), response.errorBody().toString()));
                        DialogUtils.showHttpErrorDialog(activity, response.code());
                    }
                }
            });
        }
    }

    /**
     * Marks a request as running: it hides the keyboard, sets the secure window flag, shows the
     * overlay and disables the fragment's input. hideProgress undoes the idle flag, overlay and
     * input parts.
     */
    public void showProgress() {
        idle = false;
        ActivityUtils.hideKeyboard(activity);
        ActivityUtils.setSecureWindow(activity);
        ActivityUtils.showLoadingAnimation(loadingLayout, loadingIcon);
        Log.e(TAG, "showProgress: "+progressFragment );
        if (progressFragment != null)
            progressFragment.setInputEnabled(false);
    }

    @Override
    public void onNumberSubmitted(String mobileNumber) {
        // The number has to be stored first, because fetchAccount reads the field rather than
        // taking a parameter.
        this.mobileNumber = mobileNumber;
        fetchAccount();
    }
}
