/*
 * Retry action for a failed edit-account request: it resubmits the same account through the
 * activity's onSaveAccount.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

class EditAccountRetryAction implements DialogCallback {
    final EditAccountCallback owner;

    EditAccountRetryAction(EditAccountCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {
        owner.activity.onSaveAccount(owner.account);
    }
}
