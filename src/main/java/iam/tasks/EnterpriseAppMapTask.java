package iam.tasks;

import android.database.Cursor;
import android.os.AsyncTask;

import app.dao.ApprovalAttemptDao;

import callbacks.ListCallback;

import in.fortytwo42.iam.webentities.WeApplication;
import in.fortytwo42.iam.webentities.WeEnterprise;

import java.util.HashMap;
import java.util.List;

public class EnterpriseAppMapTask extends AsyncTask<Void, Void, Void> {
    private ListCallback callback;
    private List<WeEnterprise> enterprises;
    private HashMap<String, EnterpriseRef> appToEnterprise = new HashMap<>();

    public EnterpriseAppMapTask(List weEnterprises, ListCallback callback) {
        this.callback = callback;
        this.enterprises = weEnterprises;
    }

    /**
     * Maps each application ID to its enterprise; if two enterprises list the same ID, the later
     * one wins. It then fills in every attempt that lacks an enterprise and whose application is
     * mapped. A null list does nothing, but the callback still runs.
     */
    protected Void doInBackground(Void... params) {
        if (enterprises != null) {
            for (WeEnterprise e : enterprises) {
                EnterpriseRef enterpriseRef = new EnterpriseRef(e.getEnterpriseId(), e.getEnterpriseName());
                for (WeApplication a : e.getApplications()) {
                    appToEnterprise.put(a.getApplicationId(), enterpriseRef);
                }
            }

            // try-with-resources closes the cursor even if an update throws.
            try (Cursor cursor = ApprovalAttemptDao.getInstance().getAttemptsWithNullEnterprise()) {
                while (cursor.moveToNext()) {
                    String applicationId = cursor.getString(cursor.getColumnIndex("application_id"));
                    // An application that no enterprise lists (e.g. a removed one) is left as it is.
                    if (appToEnterprise.containsKey(applicationId)) {
                        ApprovalAttemptDao.getInstance().updateEnterprise(applicationId, appToEnterprise.get(applicationId).getEnterpriseName(), appToEnterprise.get(applicationId).getEnterpriseId());
                    }
                }

            }
        }
        return null;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (callback != null) {
            // Completion is reported with a null list; no data is returned.
            callback.onResult(null);
        }
    }
}
