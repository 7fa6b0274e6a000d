/*
 * When the partially-active-account dialog is confirmed, this action deletes what
 * SharedPrefsManager stores for the looked-up mobile number, then resets and restarts the app from
 * the lookup's activity.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;

class AcceptPartialAccountAction implements DialogCallback {
    final AccountLookupCallback owner;

    AcceptPartialAccountAction(AccountLookupCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {
        SharedPrefsManager.getInstance().deleteFile(owner.activity, owner.mobileNo);
        ActivityUtils.resetAndRestart(owner.activity);
    }
}
