/*
 * Challenge handler that sends a TOKEN challenge to verification unchanged and, on rejection,
 * finishes the held activity if it is still there.
 */
package app.challenge;

import in.fortytwo42.iam.webentities.WeChallengeInstance;

/**
 * TOKEN challenge: verified as received; a rejection ends the authentication with RESULT_CANCELED.
 */
public final class TokenChallengeHandler extends ChallengeHandler {

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        verifyChallenge(challenge);
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if (hasActivity()) {
            activityRef.get().finish();
        }
    }
}
