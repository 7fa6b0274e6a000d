/*
 * Shows the connection error dialog for ChangePinActivity on the UI thread after hiding its
 * loader. It attaches a RetryListener that reads this runnable's stored errorCode to pick which
 * step to repeat.
 */
package in.fortytwo42.iam.activities;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.DialogUtils;

class ErrorDialogRunnable implements Runnable {

    final ChangePinActivity activity;
    final int errorCode;

    ErrorDialogRunnable(ChangePinActivity cpa, int ec) {
        activity = cpa;
        errorCode = ec;
    }

    @Override
    public void run() {
        activity.hideLoader();
        DialogUtils.showErrorDialog(ChangePinActivity.getThisActivity(activity),
                activity.getString(R.string.connection_error_code),
                activity.getString(R.string.connection_error_desc),
                3,
                new RetryListener(this));
    }
}
