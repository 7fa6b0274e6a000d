/*
 * Saves the active entries picked from a given list into the application store, in chunks of up to
 * 1000, on a background thread. It then runs the completion callback on the main thread. A null
 * list saves nothing, but the callback still runs.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.ApplicationDao;

import callbacks.OnCompleteCallback;

import in.fortytwo42.iam.utils.ApprovalDataMapper;

import java.util.ArrayList;
import java.util.List;

public class ListBatchSyncTask extends AsyncTask<Void, Void, Void> {
    private List weApplications;
    private OnCompleteCallback callback;

    public ListBatchSyncTask(List applications, OnCompleteCallback callback) {
        this.weApplications = applications;
        this.callback = callback;
    }

    protected Void doInBackground(Void... params) {
        if (weApplications != null) {
            List weApplicationList = ApprovalDataMapper.getActiveApplications(weApplications);
            // The chunk end is capped by the filtered list's size. For example, 1,200 active
            // entries give the chunks 0–999 and 1000–1199.
            int size = weApplicationList.size();
            // Save in chunks of 1000 items.
            for (int i = 0; i < weApplicationList.size(); i += 1000) {
                List portion = new ArrayList<>(weApplicationList.subList(i, Math.min(size, i + 1000)));
                ApplicationDao.getInstance().saveAll(ApprovalDataMapper.toApplications(portion));
            }
        }
        return null;
    }

    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);
        if (callback != null)
            callback.onComplete();
    }
}
