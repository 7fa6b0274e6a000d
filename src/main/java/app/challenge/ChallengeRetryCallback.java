/*
 * Dialog action that reruns verifyChallenge on the failed callback's handler, passing the same
 * challenge object that callback held.
 */
package app.challenge;

import callbacks.DialogCallback;

class ChallengeRetryCallback implements DialogCallback {
    final ChallengeVerifyCallback callback;

    ChallengeRetryCallback(final ChallengeVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAction() {
        callback.handler.verifyChallenge(callback.challenge);
    }
}
