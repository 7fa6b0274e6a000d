/*
 * Stores server approval attempts in chunks on a background thread. Back on the main thread it
 * collects their enterprises and chains two tasks: ListBatchSyncTask saves the active
 * applications, and when it completes, EnterpriseAppMapTask fills in enterprise details on stored
 * attempts. The callback fires only after that last task finishes, so setCallback must be called
 * before then.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.ApprovalAttemptDao;
import app.dao.ApprovalAttemptQuery;

import callbacks.DoneCallback;

import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;

import java.util.ArrayList;
import java.util.List;

public final class BatchInsertTask extends AsyncTask<Void, Void, Void> {

    public BatchInsertTask(List attempts) {

        items = attempts;
        dao = ApprovalAttemptDao.getInstance();
    }

    protected Void doInBackground(Void... none) {

        final int fromLength = items.size();
        // Insert in chunks of 1000 items.
        for (int i = 0; i < fromLength; i += 1000) {
            // Copying the subList detaches each chunk from items. For example, 2,500 items give
            // the chunks 0–999, 1000–1999 and 2000–2499.
            final List portion = new ArrayList<>(items.subList(i, Math.min(fromLength, i + 1000)));
            final List localEntities = ApprovalDataMapper.toApprovalAttempts(portion);
            dao.saveAll(localEntities);
        }
        return null;
    }

    protected void onPostExecute(Void none) {
        super.onPostExecute(none);
        // The synced attempts' enterprises: their active applications become the subscribed ones,
        // then stored attempts without an enterprise get theirs.
        final List enterprises = new ArrayList();
        for (Object item : items) {
            WeApprovalAttempt attempt = (WeApprovalAttempt) item;
            // Attempts with no consumer view or no enterprise add nothing, so the list can be
            // empty or hold the same enterprise more than once.
            if (attempt.getConsumerView() != null && attempt.getConsumerView().getEnterprise() != null) {
                enterprises.add(attempt.getConsumerView().getEnterprise());
            }
        }
        new ListBatchSyncTask(enterprises, () -> new EnterpriseAppMapTask(enterprises, list -> callback.done()).execute()).execute();
    }

    public void setCallback(DoneCallback doneCallback) {

        callback = doneCallback;
    }

    private List items;
    private ApprovalAttemptQuery dao;
    private DoneCallback callback;
}
