/*
 * Answers a challenge with a salted SHA-256 of the device identifier from BaseApplication. On
 * failure it finishes the activity and tells the static listener how many attempts remain.
 */
package app.challenge;

import callbacks.PinFailureListener;

import android.util.Log;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

public class PinFailureHandler extends ChallengeHandler {

    private static final String TAG = "p";

    /**
     * Static, so one listener serves every instance; setFailureListener must have run before
     * onChallengeError is called.
     */
    private static PinFailureListener failureListener;

    public static void setFailureListener(PinFailureListener listener) {
        failureListener = listener;
    }

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        Log.e(TAG, "handle: " + challenge.toString());
        if (hasActivity()) {
            String currentDeviceId =
                    BaseApplication.getInstance().getDeviceIdentifier();

            // With no identifier nothing is submitted.
            if (currentDeviceId != null) {
                challenge.getData().get(0).setValue(CryptoHelper.sha256WithSalt(currentDeviceId));
                verifyChallenge(challenge);
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        Log.e(TAG, "handleFailure: " + challenge.toString());
        activityRef.get().finish();
        failureListener.onAttemptsFailed(challenge.getAttemptsLeft());
    }

}
