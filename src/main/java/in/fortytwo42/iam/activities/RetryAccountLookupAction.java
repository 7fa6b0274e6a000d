/*
 * Retry action for the account lookup dialog: it sends the lookup again for the same activity and
 * mobile number through InitializeActivity.runLookupAccount.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class RetryAccountLookupAction implements DialogCallback {
    final AccountLookupCallback owner;

    RetryAccountLookupAction(AccountLookupCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {
        InitializeActivity.runLookupAccount(owner.activity, owner.mobileNo);
    }
}
