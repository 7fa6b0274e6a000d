/*
 * Handles the token refresh that UpdateTokenCallback starts after a 401. A successful refresh
 * sends the same tokenRequest to updateApplicationToken again. An error response is logged with
 * the request and error body and shown as an HTTP error dialog. A transport failure hides the
 * loader and offers a retry through RefreshIamTokenRetry, which restarts at refreshIamToken.
 */
package in.fortytwo42.iam.activities;

import callbacks.AuthRetryCallback;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Response;

class RetryUpdateTokenCallback implements AuthRetryCallback {
    final UpdateTokenCallback callback;

    RetryUpdateTokenCallback(UpdateTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Call call, Response response) {
        if (response.isSuccessful()) {
            // It goes back through the activity held by the originating callback, so the retried
            // request is the identical object.
            callback.activity.updateApplicationToken(callback.tokenRequest);
        } else {
            ActivityUtils.writeLog(callback.activity.activityContext, NotificationHandlerActivity.logTag + callback.activity.getString(R.string.api_call_failed, call.request().toString(), response.errorBody().toString()));
            DialogUtils.showHttpErrorDialog(callback.activity.activityContext, response.code());
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        callback.activity.hideLoading();
        ActivityUtils.writeLog(callback.activity.activityContext, NotificationHandlerActivity.logTag + callback.activity.getString(R.string.network_error, t.getMessage(), call.request().toString()));
        DialogUtils.handleError(callback.activity.activityContext, t, new RefreshIamTokenRetry(this));
    }
}
