/*
 * Derives key bytes from the application's stored PIN on a background thread and stores them on
 * the application object. It then tells the callback on the main thread that initialization is
 * done.
 */
package iam.tasks;

import android.os.AsyncTask;

import callbacks.AppInitCallback;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.utils.CryptoHelper;

public final class AppSyncTask extends AsyncTask<Void, Void, Void> {
    private AppInitCallback callback;

    public AppSyncTask(AppInitCallback initCallback) {

        callback = initCallback;
    }

    protected Void doInBackground(Void... nothing) {

        final BaseApplication application = BaseApplication.getInstance();
        final String identifier = application.getPin();
        final byte[] sharedSecret = CryptoHelper.deriveKey(identifier);
        application.setKeyBytes(sharedSecret);
        return null;
    }

    protected void onPostExecute(Void nothing) {

        super.onPostExecute(nothing);
        // This runs only after setKeyBytes has returned, so code started by the callback can read
        // the key.
        callback.onInitialized();
    }
}
