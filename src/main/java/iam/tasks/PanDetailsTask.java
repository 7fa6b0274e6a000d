/*
 * Reads the stored PAN, Aadhaar number and email from the user repository on a background thread.
 * The fields carry the values to the main thread, where all three are passed to the listener.
 */
package iam.tasks;

import android.os.AsyncTask;

import app.dao.UserRepository;
import app.dao.ValueReader;

import callbacks.AccountInfoCallback;

public class PanDetailsTask extends AsyncTask<Void, Void, Void> {

    private AccountInfoCallback userProfileInfoListener;

    private String pan;
    private String aadhar;
    private String email;

    public PanDetailsTask(AccountInfoCallback listener) {
        this.userProfileInfoListener = listener;
    }

    protected Void doInBackground(Void... params) {
        ValueReader userRepository = UserRepository.getInstance();
        // Each key is read on its own and passed on as returned; nothing here checks for a missing
        // value.
        pan = userRepository.getValue("pan");
        aadhar = userRepository.getValue("aadhar_number");
        email = userRepository.getValue("email");
        return null;
    }

    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);
        if (userProfileInfoListener != null) {
            userProfileInfoListener.onAccountInfo(pan, aadhar, email);
        }
    }
}
