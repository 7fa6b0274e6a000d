package app.challenge;

import app.callbacks.DialogCallback;

/**
 * Resends the same challenge object without running prepareChallenge again, so its data is not
 * refilled and no extra entries are added.
 */
class ChallengeRetryCallback implements DialogCallback {
    final ChallengeVerifyCallback callback;

    ChallengeRetryCallback(final ChallengeVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRetry() {
        callback.handler.verifyChallenge(callback.challenge);
    }
}
