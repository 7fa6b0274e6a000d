/*
 * Loads every stored application in the background and maps the rows to view objects. It then
 * hands the list to the listener on the main thread; with a null listener the result is dropped.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.ApplicationDao;

import callbacks.ListCallback;

import in.fortytwo42.iam.utils.ApprovalDataMapper;

import java.util.List;

public class ApplicationListTask extends AsyncTask<Void, Void, List> {

    private ListCallback resultListener;

    public ApplicationListTask(ListCallback listener) {
        resultListener = listener;
    }

    protected List doInBackground(Void... params) {

        return ApprovalDataMapper.readApplications(ApplicationDao.getInstance().findAll());
    }

    protected void onPostExecute(List consumerViews) {

        super.onPostExecute(consumerViews);
        if (resultListener != null) {
            resultListener.onResult(consumerViews);
        }
    }
}
