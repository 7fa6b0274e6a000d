/*
 * Handles the reply to the request that creates an authentication attempt. On success it stores
 * the attempt token, challenge list and attempt id in the activity, sorts the challenges by
 * ascending priority and starts the first one. A 429 reply shows the server's developer message in
 * an error dialog. A 412 reply shows a status dialog whose primary action leaves the screen
 * through ReauthDialogCallback. Other error codes show a generic HTTP error dialog, and transport
 * failures offer a retry through RetryAttemptAction.
 */
package in.fortytwo42.iam.activities;

import com.google.gson.Gson;

import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeAttempt;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WebException;

import java.io.IOException;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AttemptCallback implements Callback {
    /**
     * Activity whose state the reply is written into; ReauthDialogCallback and RetryAttemptAction
     * reach it through this field.
     */
    final AuthenticatorActivity activity;
    /**
     * Attempt name that was posted, kept so that a retry posts the same attempt again.
     */
    final String type;
    
    AttemptCallback(AuthenticatorActivity activity, String type) {
        this.activity = activity;
        this.type = type;
    }
    /**
     * Orders challenges by ascending priority; for example priorities 1 and 3 give -2, so the
     * priority-1 challenge runs first.
     */
    private static int comparePriority(WeChallengeInstance lhs, WeChallengeInstance rhs) {
        return lhs.getPriority() - rhs.getPriority();
    }
    
    @Override
    public void onFailure(Call call, Throwable th) {
        // Logs the failure message together with the request before the retry dialog is shown.
        ActivityUtils.writeLog(AuthenticatorActivity.getActivity(activity), AuthenticatorActivity.getLogTag() + activity.getString(2131820966, new Object[]{th.getMessage(), call.request().toString()}));
        // The database flag is passed on to the dialog helper; the retry action re-runs
        // startAttempt with the same attempt name.
        DialogUtils.handleErrorWithRetry(AuthenticatorActivity.getActivity(activity), th, AuthenticatorActivity.isDatabaseUpdated(activity), new RetryAttemptAction(this));
    }
    
    @Override
    public void onResponse(Call call, Response response) {
        // A success status with an empty body is not treated as success and falls through to the
        // status-code checks.
        if (response.isSuccessful() && response.body() != null) {
            WeAttempt weAttempt = (WeAttempt) response.body();
            AuthenticatorActivity.setAttemptToken(activity, weAttempt.getAttemptToken());
            AuthenticatorActivity.setChallengeInstances(activity, weAttempt.getChallengeInstances());
            AuthenticatorActivity.setAttemptId(activity, weAttempt.getAttemptId());
            // Sorts in place the list stored at the line above, so runNextChallenge reads it in
            // priority order; for example priorities [3, 1, 2] become [1, 2, 3].
            Collections.sort(AuthenticatorActivity.getChallengeInstances(activity), (WeChallengeInstance lhs, WeChallengeInstance rhs) -> comparePriority(lhs, rhs));
            // Starts from the current challengeIndex, which restartAttempts resets to 0 before a
            // new attempt.
            AuthenticatorActivity.runNextFromCallback(activity);
        } else if (response.code() == 429) {
            this.activity.hideProgress();
            try {
                // The error body is parsed as a WebException so that its developer message can be
                // shown in the dialog.
                WebException weApi = new Gson().fromJson(response.errorBody().string(), WebException.class);
                ActivityUtils.writeLog(AuthenticatorActivity.getActivity(activity), AuthenticatorActivity.getLogTag() + activity.getString(2131820967, new Object[]{call.request().toString(), response.errorBody().toString()}));
                DialogUtils.showHttpErrorMessageDialog(AuthenticatorActivity.getActivity(activity), response.code(), weApi.getDeveloperMessage());
            } catch (IOException e) {
                AuthenticatorActivity.getLogTag();
                new StringBuilder().append("onResponse: ").append(e.getMessage());
            }
        } else if (response.code() == 412) {
            try {
                WebException weApi = new Gson().fromJson(response.errorBody().string(), WebException.class);
                ActivityUtils.writeLog(AuthenticatorActivity.getActivity(activity), AuthenticatorActivity.getLogTag() + activity.getString(2131820967, new Object[]{call.request().toString(), response.errorBody().toString()}));
                // Status dialog built from the server's developer message; its primary action is
                // handled by ReauthDialogCallback.
                DialogUtils.buildStatusDialog(AuthenticatorActivity.getActivity(activity), 0, activity.getDrawable(2131165653), activity.getString(2131820701).replace(":", ""), weApi.getDeveloperMessage(), activity.getString(2131820923), "", new ReauthDialogCallback(this));
            } catch (IOException e) {
                AuthenticatorActivity.getLogTag();
                new StringBuilder().append("onResponse: ").append(e.getMessage());
            }
        } else {
            this.activity.hideProgress();
            // String.valueOf keeps the log line intact when there is no error body.
            ActivityUtils.writeLog(AuthenticatorActivity.getActivity(activity), AuthenticatorActivity.getLogTag() + activity.getString(2131820967, new Object[]{call.request().toString(), String.valueOf(response.errorBody())}));
            DialogUtils.showHttpErrorDialog(AuthenticatorActivity.getActivity(activity), response.code());
        }
    }
}
