/*
 * Callback for the changed-attempt fetch made by ApprovalRequestHandler. It keeps the handler and
 * the redirect, which ReauthCallback and ResubmitCallback later read through its fields.
 */
package app.challenge;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import iam.tasks.ApprovalAttemptSaveTask;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the fetch started by ApprovalRequestHandler.onRedirect. On success the server copy is
 * saved, and ResubmitCallback resubmits once saving is done. On 401 the token is refreshed and the
 * fetch repeated. Other statuses are passed to onHttpError.
 */
class ChangedAttemptCallback implements Callback<WeApprovalAttempt> {
    final ApprovalRequestHandler handler;
    final String redirect;

    ChangedAttemptCallback(final ApprovalRequestHandler handler, final String redirect) {
        this.handler = handler;
        this.redirect = redirect;
    }

    @Override
    public void onResponse(@NonNull final Call<WeApprovalAttempt> call,
                           @NonNull final Response<WeApprovalAttempt> response) {
        // Any 2xx starts the save, even with no body. ResubmitCallback keeps this response so that
        // applyUpdatedAttempt can read its body once saving is done.
        if (response.isSuccessful()) {
            final ApprovalAttemptSaveTask approvalAttemptSaveTask =
                    new ApprovalAttemptSaveTask(response.body(), new ResubmitCallback(this, response));
            //skipcq
            approvalAttemptSaveTask.execute();
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            TokenRefresher.refreshToken(handler.context, false, new ReauthCallback(this));
        } else {
            // Unlike StatusAttemptCallback, other statuses reach onHttpError without a log line.
            handler.listener.onHttpError(response.code());
        }
    }

    @Override
    public void onFailure(@NonNull final Call<WeApprovalAttempt> call, @NonNull final Throwable t) {
        // An SSL failure whose message lacks I/O goes to retryNetwork without logging. Any other
        // failure is logged with the request and reported through onError.
        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
            handler.listener.retryNetwork();
        } else {
            // handler.getLogTag() resolves statically to ApprovalRequestHandler's prefix.
            ActivityUtils.writeLog(handler.context, handler.getLogTag() + handler.context.getString(
                    R.string.exception_message, t.getMessage(), call.request().toString()));
            handler.listener.onError();
        }
    }
}
