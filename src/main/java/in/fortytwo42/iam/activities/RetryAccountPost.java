/*
 * Retry action that AccountPostCallback hands to DialogUtils.handleError: it shows progress again
 * and posts the account once more for the stored number.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class RetryAccountPost implements DialogCallback {

    final AccountPostCallback accountPostCallback;

    RetryAccountPost(AccountPostCallback accountPostCallback) {
        this.accountPostCallback = accountPostCallback;
    }

    @Override
    public void onAction() {
        accountPostCallback.activity.showProgress();
        accountPostCallback.activity.createAccount(accountPostCallback.mobileNumber);
    }
}
