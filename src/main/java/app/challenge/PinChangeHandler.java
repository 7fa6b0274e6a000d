/*
 * Shows a PIN fragment for a challenge. On submit it keeps the raw PIN in BaseApplication, puts a
 * salted SHA-256 of it in the first data item and verifies. Forgot-PIN clears the entry and opens
 * ChangePinActivity with intent extra 1 and request code 3. Clicks go through
 * ActivityUtils.isClickAllowed first.
 */
package app.challenge;

import callbacks.ViewReadyListener;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.activities.ChangePinActivity;
import in.fortytwo42.iam.fragments.AuthenticatePinFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

public final class PinChangeHandler extends ChallengeHandler implements View.OnClickListener, ViewReadyListener {

    private static final String TAG = "m";
    private AuthenticatePinFragment fragment;
    private WeChallengeInstance challenge;

    @Override
    public void onViewReady() {
        // Relies on prepareChallenge having set challenge, because it reads the attempts left from
        // it.
        fragment.bindListeners(this, challenge.getAttemptsLeft());
    }

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        this.challenge = challenge;
        fragment = new AuthenticatePinFragment();
        Log.e(TAG, "handle: ");
        if (hasActivity()) {
            AuthenticatorActivity activity = activityRef.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, fragment, TAG)
                        .disallowAddToBackStack()
                        .commit();
                fragment.setListener(this);
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        // Only the attempts-left count is taken from the returned challenge; the held challenge
        // and its data otherwise stay as they were prepared.
        this.challenge.setAttemptsLeft(challenge.getAttemptsLeft());
        fragment.onPinFailed(this, challenge.getAttemptsLeft());
    }

    public void clearInput() {
        fragment.refreshPinView();
    }

    public void resetAttemptCount() {
        Log.e(TAG, "resetAttemptCount11: ");
        fragment.resetAttemptCount();
    }

    public void dismissFragment() {
        // Does nothing before prepareChallenge has created the fragment.
        if (fragment != null) fragment.hideError();
    }

    @Override
    public void onClick(View view) {
        // Clicks that isClickAllowed rejects are ignored entirely.
        if (ActivityUtils.isClickAllowed()) {
            if (view.getId() == R.id.btn_submit) {
                String pinValue = fragment.getPin();

                // The raw PIN is kept in the application instance, while only its salted hash goes
                // into the challenge.
                BaseApplication.getInstance().setPin(pinValue);

                challenge.getData()
                        .get(0)
                        .setValue(CryptoHelper.sha256WithSalt(pinValue));

                verifyChallenge(challenge);
            } else if (view.getId() == R.id.label_forgot_pin && hasActivity()) {
                fragment.clearPin();

                Intent intent = new Intent(activityRef.get(), ChangePinActivity.class);
                intent.putExtra("intent", 1);
                activityRef.get().startActivityForResult(intent, 3);
            }
        }
    }
}
