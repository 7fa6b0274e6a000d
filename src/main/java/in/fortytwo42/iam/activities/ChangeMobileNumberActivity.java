/*
 * Lets the user enter a new mobile number and hands it to AuthenticatorActivity for verification.
 * initScreen inflates the layout, binds the overlay views and adds a CreateAccountFragment in
 * mobile mode. The fragment reports the number back through onNumberSubmitted, which starts the
 * authenticator, and onActivityResult then handles the outcome. The BaseApplication
 * mobile-change-in-progress flag is set before the authenticator starts, and cleared after a
 * verified change or on back press. showLoader and hideLoader switch the overlay, window
 * interaction and fragment input together.
 */
package in.fortytwo42.iam.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import callbacks.ActionListener;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.CreateAccountFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

/**
 * Serves both as the fragment's number-submit listener and as the ActionListener of the success
 * dialog, so that dialog's button reaches onPrimaryAction here.
 */
public class ChangeMobileNumberActivity extends IamCi2Activity implements CreateAccountFragment.NumberSubmitListener, ActionListener {

    private static final String TAG = ChangeMobileNumberActivity.class.getSimpleName();

    private CreateAccountFragment mobileFragment;

    private RelativeLayout overlayLayout;
    /**
     * Flipped to false by showLoader and back to true by hideLoader.
     */
    private boolean idle = true;
    /**
     * Set to this in initScreen, so every method that uses it depends on initScreen having run
     * first.
     */
    private Activity hostActivity;

    private ImageView overlayImage;

    /**
     * The arguments are attached before the replace transaction so the fragment already has them
     * when it is created; the listener is wired after the replace.
     */
    private void addMobileFragment() {
        mobileFragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_mob", true);
        mobileFragment.setArguments(args);

        ActivityUtils.replaceFragment(ChangeMobileNumberActivity.this, mobileFragment, R.id.fragment_container, TAG);

        mobileFragment.setListener(this);
    }

    private void hideLoader() {
        idle = true;
        ActivityUtils.hideLoadingAnimation(overlayLayout, overlayImage);
        ActivityUtils.enableInteraction(hostActivity);

        // The null check matters because bindViews calls this before addMobileFragment has created
        // the fragment.
        if (mobileFragment != null) mobileFragment.setInputEnabled(true);
    }

    private void bindViews() {
        overlayLayout = findViewById(R.id.rl_overlay);
        overlayImage = findViewById(R.id.iv_overlay);
        // Starts the screen in the idle state, with the overlay hidden and interaction enabled.
        hideLoader();
    }

    @Override
    public void onSecondaryAction() {
    }

    @Override
    public void onPrimaryAction() {
        // Reached from the Close button of the success dialog built in onActivityResult.
        ActivityUtils.navigateToInitialize(hostActivity);
    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void onNetworkError(int attemptType) {

    }

    @Override
    public void onNumberSubmitted(String mobileNumber) {
        // Request code 2 is the value onActivityResult checks for a verified change; attempt_type
        // 9 and the number travel as extras.
        Intent intent = new Intent(hostActivity, AuthenticatorActivity.class);
        intent.putExtra("mob_num", mobileNumber);
        intent.putExtra("attempt_type", 9);
        BaseApplication.getInstance().setMobileChangeInProgress(true);
        startActivityForResult(intent, 2);
    }

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_change_mobile_number);
        BaseApplication.setInitialized(false);
        hostActivity = this;
        bindViews();

        // Keeps a second fragment from being added if initScreen runs again while one is already
        // held.
        if (mobileFragment == null) addMobileFragment();

    }

    @Override
    String getScreenClass() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loader is hidden before branching, so the overlay is gone whatever the result is.
        hideLoader();
        BaseApplication.setInitialized(false);
        // Only request 2 with RESULT_OK completes the change: session data is cleared, crypto is
        // disposed and a success dialog is shown. Any other OK only marks the app uninitialized.
        // 174 clears the input so the user can retry here. RESULT_CANCELED finishes with result
        // 999, and every other code finishes without setting a result.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            ActivityUtils.clearAllSessionData(hostActivity);
            iamci2Helper.disposeCrypto();
            // The secondary label is empty and this activity is the listener, so pressing Close
            // runs onPrimaryAction.
            DialogUtils.buildStatusDialog(hostActivity, 200,
                    ContextCompat.getDrawable(this, R.drawable.ic_mobile_success), getString(R.string.mobile_number_success_title),
                    getString(R.string.mobile_number_success_desc), getString(R.string.close), "", this);
            BaseApplication.getInstance().setMobileChangeInProgress(false);
        } else if (resultCode == RESULT_OK) {
            BaseApplication.setInitialized(false);
        } else {
            if (resultCode == 174) {
                mobileFragment.clearInput();
            }else if (resultCode == Activity.RESULT_CANCELED){
                Log.i(TAG, "onActivityResult: Finishing it");
                setResult(999);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out drops the stored user id and the in-progress flag, yet still reports
        // RESULT_OK to the caller.
        BaseApplication.getInstance().setUserId(null);
        BaseApplication.getInstance().setMobileChangeInProgress(false);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        // The login state is updated before super.onPause, and onResume shows validation only
        // after super.onResume.
        ActivityUtils.updateLoginState();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.showValidationIfLoggedIn(hostActivity);
    }

    @Override
    public void onSuccess(int attemptType, String message) {

    }

    @Override
    String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Besides showing the overlay, it hides the keyboard, secures the window and disables fragment
     * input; hideLoader re-enables input but does not touch the secure-window setting.
     */
    public void showLoader() {
        idle = false;
        ActivityUtils.hideKeyboard(hostActivity);
        ActivityUtils.setSecureWindow(hostActivity);
        ActivityUtils.showLoadingAnimation(overlayLayout, overlayImage);

        if (mobileFragment != null) mobileFragment.setInputEnabled(false);
    }
}
