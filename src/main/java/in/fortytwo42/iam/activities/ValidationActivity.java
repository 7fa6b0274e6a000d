/*
 * Asks the user to confirm their identity, with a fingerprint prompt when the device supports one
 * and a PIN fragment otherwise. The PIN fragment reports to this activity as its listener, and
 * onConfirmed finishes with RESULT_OK. Confirming the back dialog finishes with RESULT_CANCELED
 * instead. Both of these paths call BaseApplication.setInitialized(false) before finishing.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.ConfirmListener;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.FingerprintDialogFragment;
import in.fortytwo42.iam.fragments.ValidationPinFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.FingerprintCipherManager;

public final class ValidationActivity extends BaseActivity implements ConfirmListener, FingerprintDialogFragment.FingerprintListener {

    private static final String TAG = ValidationActivity.class.getSimpleName();

    private ValidationActivity activity;
    private ValidationPinFragment passwordFragment;
    private AlertDialog alertDialog;
    /**
     * When true, the PIN path is used even if a fingerprint is available.
     */
    private boolean firstLogin = false;

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_signup);
        activity = this;

        // The "firstlogin" extra is read only when ActivityUtils.isOwnAppComponent accepts the
        // calling activity; otherwise firstLogin stays false.
        if (getIntent() != null && ActivityUtils.isOwnAppComponent(getCallingActivity())) {
            firstLogin = getIntent().getBooleanExtra("firstlogin", false);
        }

        if(ActivityUtils.isFingerprintAvailable(this) && !firstLogin) {
            FingerprintCipherManager manager = new FingerprintCipherManager(activity, this);
            // The manager receives this activity as its listener and shows its UI in the shared
            // container.
            manager.showInContainer(R.id.container);
        } else {
            showPasswordFragment();
        }
    }

    @Override
    String getScreenClass() {
        return ValidationActivity.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return ValidationActivity.class.getSimpleName();
    }

    /**
     * Each call creates a new ValidationPinFragment and replaces whatever the container holds,
     * including the fingerprint UI.
     */
    private void showPasswordFragment() {
        passwordFragment = new ValidationPinFragment();
        passwordFragment.setListener(this);
        ActivityUtils.replaceFragment(this, passwordFragment, R.id.container, TAG);
    }

    @Override
    public void onBackPressed() {
        // Unlike the sign-up screen, back here always offers the cancel dialog.
        alertDialog = DialogUtils.buildStatusDialog(this, 400, ContextCompat.getDrawable(activity, R.drawable.ic_logout_icon), null, getString(R.string.cancel_title), getString(R.string.ensure_to_cancel), getString(R.string.yes_text), new ActionListener() {
            @Override
            public void onSecondaryAction() {

            }

            @Override
            public void onPrimaryAction() {
                // Confirming the cancel reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                BaseApplication.setInitialized(false);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissIfShowing(alertDialog);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, the PIN entered so far is cleared.
        if(hasFocus) {
            if(passwordFragment != null) {
                passwordFragment.clearPin();
            }
        }
    }

    @Override
    public void onConfirmed() {
        Log.e(TAG, "onValidPassword: " );
        BaseApplication.setInitialized(false);
        setResult(RESULT_OK);
        finish();
    }

    /** The fingerprint was closed or failed: the PIN is asked instead, so nothing unlocks. */
    @Override
    public void onFingerprintCancelled() {
        showPasswordFragment();
    }

    @Override
    public void onFingerprintDismissed() {
        onConfirmed();
    }

    @Override
    public void onUsePasswordInstead() {
        // Choosing the password replaces the fingerprint UI in the container with the PIN
        // fragment.
        showPasswordFragment();
    }
}
