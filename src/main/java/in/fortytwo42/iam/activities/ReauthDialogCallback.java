/*
 * Primary action of the 412 dialog: it turns the back key on first, because onBackPressed ignores
 * back while disabled, then leaves by the normal back path; the secondary action does nothing.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;

class ReauthDialogCallback implements ActionListener {
    final AttemptCallback callback;
    
    ReauthDialogCallback(AttemptCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onSecondaryAction() {
    }
    
    @Override
    public void onPrimaryAction() {
        this.callback.activity.enableBack();
        this.callback.activity.onBackPressed();
    }
}
