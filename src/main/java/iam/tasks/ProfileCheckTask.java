/*
 * Runs the RootBeer root-detection check on a background thread and reports whether the device
 * appears rooted to the listener on the main thread. With a null listener the answer is dropped.
 */
package iam.tasks;

import callbacks.ProfileCheckCallback;

import android.content.Context;
import android.os.AsyncTask;

import com.scottyab.rootbeer.RootBeer;

public class ProfileCheckTask extends AsyncTask<Boolean, Void, Boolean> {

    private RootBeer checker;
    private ProfileCheckCallback resultListener;

    public ProfileCheckTask(Context context, ProfileCheckCallback listener) {
        this.checker = new RootBeer(context);
        this.resultListener = listener;
    }

    protected Boolean doInBackground(Boolean... whatever) {
        // The input parameters are ignored.
        return checker.isRooted();
    }

    protected void onPostExecute(Boolean result) {
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }
}
