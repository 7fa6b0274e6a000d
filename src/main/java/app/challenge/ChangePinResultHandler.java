/*
 * Submits the challenge unchanged, both when it is first prepared and when a result is forwarded;
 * on a verification error it opens ChangePinActivity for a result, with intent extra 3 and request
 * code 3.
 */
package app.challenge;

import android.content.Intent;

import in.fortytwo42.iam.activities.ChangePinActivity;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

public final class ChangePinResultHandler extends ChallengeHandler {

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        verifyChallenge(challenge);
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if(hasActivity()) {
            Intent changePinIntent = new Intent(activityRef.get(), ChangePinActivity.class);
            changePinIntent.putExtra("intent", 3);
            activityRef.get().startActivityForResult(changePinIntent, 3);
        }
    }

    /**
     * Does the same as prepareChallenge, so a returning result is verified without changes.
     */
    public void forwardResult(WeChallengeInstance challenge) {
        verifyChallenge(challenge);
    }
}
