/*
 * Deletes every stored application on a background thread. After the deletion returns, it calls
 * the success callback, if one was given, on the main thread.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.ApplicationDao;

import callbacks.OnSuccessCallback;

public class SessionClearTask extends AsyncTask<Void, Void, Void> {

    private OnSuccessCallback callback;

    public SessionClearTask(OnSuccessCallback callback) {
        this.callback = callback;
    }

    protected Void doInBackground(Void... params) {
        ApplicationDao.getInstance().deleteAll();
        return null;
    }

    @Override
    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);
        if (callback != null) {
            callback.onSuccess();
        }
    }

}
