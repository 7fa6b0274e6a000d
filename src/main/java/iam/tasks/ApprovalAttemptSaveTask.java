/*
 * Saves one approval attempt received from the server. In the background it converts the attempt
 * to the local model, stores it, and signals a change on the pending-attempts URI. It then reports
 * completion on the main thread.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.ApprovalAttemptDao;

import callbacks.DoneCallback;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.constants.UriContants;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;

public final class ApprovalAttemptSaveTask extends AsyncTask<Void, Void, Void> {
    private WeApprovalAttempt attempt;
    private DoneCallback callback;

    public ApprovalAttemptSaveTask(WeApprovalAttempt attempt, DoneCallback callback) {

        this.attempt = attempt;
        this.callback = callback;
    }

    protected Void doInBackground(Void... nothing) {

        ApprovalAttempt approvalAttempt = ApprovalDataMapper.toApprovalAttempt(attempt);
        ApprovalAttemptDao.getInstance().save(approvalAttempt);
        final BaseApplication application = BaseApplication.getInstance();
        // With a null observer, every observer registered on the pending-attempts URI is notified
        // and none is excluded.
        application.getContentResolver().notifyChange(UriContants.buildPendingAttemptsUri(), null);
        return null;
    }

    protected void onPostExecute(Void nothing) {

        super.onPostExecute(nothing);
        callback.done();
    }
}
