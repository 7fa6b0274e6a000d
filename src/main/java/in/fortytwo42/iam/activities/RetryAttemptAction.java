/*
 * Retry action of the failure dialog: it posts the attempt again using the attempt name that
 * AttemptCallback kept.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class RetryAttemptAction implements DialogCallback {
    final AttemptCallback callback;
    
    RetryAttemptAction(AttemptCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onAction() {
        AuthenticatorActivity.retryAttempt(this.callback.activity, this.callback.type);
    }
}
