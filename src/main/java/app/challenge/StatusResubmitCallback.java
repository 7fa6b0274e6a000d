/*
 * Save-done callback that passes the saved response's body to handleApprovalStatus, so the status
 * is acted on only after the local save finishes.
 */
package app.challenge;

import callbacks.DoneCallback;

import retrofit2.Response;

class StatusResubmitCallback implements DoneCallback {
    final StatusAttemptCallback callback;
    final Response response;

    StatusResubmitCallback(final StatusAttemptCallback callback, final Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void done() {
        callback.handler.handleApprovalStatus(response.body());
    }
}
