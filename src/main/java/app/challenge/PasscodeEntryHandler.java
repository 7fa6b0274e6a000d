/*
 * Shows an OTP entry fragment for a challenge and routes its clicks. Submit writes the typed code
 * into the first data item and verifies it. Resend disables itself and asks the activity to
 * restart attempts. Back is forwarded to the activity. Help turns off automatic reading and opens
 * the about screen. Verification errors show the attempts left.
 */
package app.challenge;

import callbacks.ViewReadyListener;

import android.view.View;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AboutUsActivity;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.fragments.OtpFragment;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

public final class PasscodeEntryHandler extends ChallengeHandler implements View.OnClickListener, ViewReadyListener {

    private static final String TAG = "l";
    private WeChallengeInstance challenge;
    private OtpFragment entryFragment;

    @Override
    public void onViewReady() {
        // The fragment calls this once its view exists, which is when its click targets can take
        // this handler.
        entryFragment.setClickListeners(this);
    }

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        this.challenge = challenge;

        // Created even without an activity, so onChallengeError and setInputEnabled find a
        // fragment after this runs.
        entryFragment = new OtpFragment();
        if (hasActivity()) {
            AuthenticatorActivity activity = activityRef.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, entryFragment, TAG)
                        .disallowAddToBackStack()
                        .commit();
                // The OTP listener is set right after the commit; click listeners follow later in
                // onViewReady.
                entryFragment.setOtpListener(this);
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        this.challenge = challenge;
        entryFragment.showOtpError(challenge.getAttemptsLeft());
    }

    public void setInputEnabled(boolean enabled) {
        entryFragment.setAutoReadEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_button) {
            String enteredOtp = entryFragment.getEnteredOtp();
            // A null code submits nothing.
            if (enteredOtp != null) {
                // The code is sent as typed, without hashing, in the first data item, so the
                // challenge needs at least one item.
                challenge.getData().get(0).setValue(enteredOtp);
                verifyChallenge(challenge);
            }
        } else if (v.getId() == R.id.resend_text && hasActivity()) {
            // Disabling the view blocks repeated taps until something enables it again.
            v.setEnabled(false);
            activityRef.get().restartAttempts();
        } else if (v.getId() == R.id.back) {
            if (activityRef != null && activityRef.get() != null)
                activityRef.get().onBackPressed();
        } else if (v.getId() == R.id.help_icon || v.getId() == R.id.help_text) {
            // Automatic reading is turned off before the help screen is opened.
            entryFragment.setAutoReadEnabled(false);
            AboutUsActivity.launch(activityRef.get(), false, 1008);
        }
    }
}
