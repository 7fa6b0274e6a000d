/*
 * Retrofit callback for the update-token request; it holds the activity and the request so that
 * every retry path can resend it. On success it stores the IAM token, derives key bytes from the
 * PIN captured in verifyEscPin, maps the attempt, and enables approve, reject and timer. A 401
 * refreshes the token through RetryUpdateTokenCallback, and a transport failure offers a retry
 * through UpdateTokenRetry.
 */
package in.fortytwo42.iam.activities;

import android.util.Log;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeToken;

import java.security.GeneralSecurityException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateTokenCallback implements Callback {
    final NotificationHandlerActivity activity;
    final Object tokenRequest;

    UpdateTokenCallback(NotificationHandlerActivity activity, Object tokenRequest) {
        this.activity = activity;
        this.tokenRequest = tokenRequest;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        activity.hideLoading();
        ActivityUtils.writeLog(activity.activityContext, NotificationHandlerActivity.logTag + activity.getString(R.string.network_error, t.getMessage(), call.request().toString()));
        DialogUtils.handleError(activity.activityContext, t, new UpdateTokenRetry(this));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The loader is hidden first, whatever the outcome.
        activity.hideLoading();
        if (response.isSuccessful()) {
            WeToken weToken = (WeToken) response.body();
            if (weToken != null && weToken.getToken() != null) {
                BaseApplication.getInstance().setIamToken(weToken.getToken());
                Log.e(NotificationHandlerActivity.logTag, "getUpdatedIAMToken onResponse");
                // The key is derived from activity.enteredPin, so verifyEscPin must have filled it
                // before this response arrives.
                BaseApplication.getInstance().setKeyBytes(CryptoHelper.deriveKey(activity.enteredPin));
                try {
                    activity.webApprovalAttempt = ApprovalDataMapper.toWeApprovalAttemptWithConsumer(activity.approvalAttempt);
                    // Records whether the attempt is SIGN; onClick and onResult read this flag.
                    activity.signAttempt = activity.approvalAttempt.getApprovalAttemptType().equals("SIGN");
                    // The actions are enabled only after mapping succeeds, so submitApprovalStatus
                    // never sees an unmapped attempt from a tap.
                    activity.approveLayout.setEnabled(true);
                    activity.rejectButton.setEnabled(true);
                    activity.timerButton.setEnabled(true);
                } catch (GeneralSecurityException e) {
                    // the attempt stays unmapped and cannot be acted on
                    activity.webApprovalAttempt = null;
                    activity.signAttempt = false;
                    Log.e(NotificationHandlerActivity.logTag, "getUpdatedIAMToken unable to map approval attempt " + e);
                    DialogUtils.showDialogDefaultIcon(activity, activity.getString(R.string.server_error), activity.getString(R.string.server_error_message), 1);
                    return;
                }

                // AUTHENTICATION attempts are approved here with no tap, which matches their
                // hidden actions in bindApprovalAttempt.
                if (activity.approvalAttempt.getApprovalAttemptType().equals("AUTHENTICATION")) {
                    activity.approvalStatus = "APPROVED";
                    activity.submitApprovalStatus("APPROVED");
                }
            }
        } else if (response.code() == 401) {
            // A 401 refreshes with the true flag directly, then resends the same request through
            // RetryUpdateTokenCallback.
            TokenRefresher.refreshToken(activity.activityContext, true, new RetryUpdateTokenCallback(this));
        } else {
            activity.hideLoading();
            ActivityUtils.writeLog(activity.activityContext, NotificationHandlerActivity.logTag + activity.getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
            DialogUtils.showHttpErrorDialog(activity.activityContext, response.code());
        }

    }
}
