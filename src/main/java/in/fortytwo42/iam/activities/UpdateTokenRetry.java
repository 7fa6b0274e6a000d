/*
 * A dialog retry action that calls updateApplicationToken again with the same request held by the
 * failed callback.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class UpdateTokenRetry implements DialogCallback {
    final UpdateTokenCallback callback;

    UpdateTokenRetry(UpdateTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAction() {
        callback.activity.updateApplicationToken(callback.tokenRequest);
    }
}
