/*
 * A dialog retry action that, for a failed token refresh, restarts the chain at the activity's
 * refreshIamToken, not at the update call.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class RefreshIamTokenRetry implements DialogCallback {
    final RetryUpdateTokenCallback retry;

    RefreshIamTokenRetry(RetryUpdateTokenCallback retry) {
        this.retry = retry;
    }

    @Override
    public void onAction() {
        retry.callback.activity.refreshIamToken();
    }
}
