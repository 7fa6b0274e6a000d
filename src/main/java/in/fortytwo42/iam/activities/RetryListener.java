/*
 * Dialog callback that reruns the failed ChangePinActivity server step. It uses the activity and
 * code stored in the ErrorDialogRunnable that created it.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class RetryListener implements DialogCallback {

    final ErrorDialogRunnable errorDialogRunnable;

    RetryListener(ErrorDialogRunnable rr) {
        this.errorDialogRunnable = rr;
    }

    @Override
    public void onAction() {
        // 4 marks a failed PIN change, anything else a failed PIN reset
        if (errorDialogRunnable.errorCode == 4) {
            ChangePinActivity.runChangePin(errorDialogRunnable.activity);
        } else {
            ChangePinActivity.runResetPin(errorDialogRunnable.activity);
        }
    }
}
