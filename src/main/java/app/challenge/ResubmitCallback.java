/*
 * Save-done callback that passes the saved response's body to applyUpdatedAttempt, so the resubmit
 * starts only after the local save finishes.
 */
package app.challenge;

import callbacks.DoneCallback;

import retrofit2.Response;

class ResubmitCallback implements DoneCallback {
    final ChangedAttemptCallback callback;
    final Response response;

    ResubmitCallback(final ChangedAttemptCallback callback, final Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void done() {
        callback.handler.applyUpdatedAttempt(response.body());
    }
}
