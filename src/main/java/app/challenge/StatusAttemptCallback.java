/*
 * Callback for the changed-attempt fetch made by ApprovalStatusHandler.onRedirect. A 2xx saves the
 * server copy, and once it is saved StatusResubmitCallback passes it to handleApprovalStatus. A
 * 401 refreshes the token and StatusReauthCallback repeats the fetch. Other statuses are logged
 * and reach onHttpError.
 */
package app.challenge;

import androidx.annotation.NonNull;

import callbacks.RetryableView;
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

class StatusAttemptCallback implements Callback<WeApprovalAttempt> {
    /**
     * StatusReauthCallback and StatusResubmitCallback read the handler and the redirect through
     * these fields.
     */
    final ApprovalStatusHandler handler;
    final String redirect;

    StatusAttemptCallback(final ApprovalStatusHandler handler, final String redirect) {
        this.handler = handler;
        this.redirect = redirect;
    }

    @Override
    public void onResponse(@NonNull final Call<WeApprovalAttempt> call,
                           @NonNull final Response<WeApprovalAttempt> response) {
        // Any 2xx starts the save, even with no body.
        if (response.isSuccessful()) {
            final ApprovalAttemptSaveTask approvalAttemptSaveTask =
                    new ApprovalAttemptSaveTask(response.body(), new StatusResubmitCallback(this,
                            response));
            //skipcq
            approvalAttemptSaveTask.execute();
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // true is passed to the refresher here, while the approval handlers' own refreshes
            // pass false.
            TokenRefresher.refreshToken(handler.context, true, new StatusReauthCallback(this));
        } else {
            ActivityUtils.writeLog(handler.context, handler.getLogTag()
                    + handler.context.getString(R.string.error_message,
                    call.request().toString(), response.errorBody().toString()));
            handler.listener.onHttpError(response.code());
        }
    }

    @Override
    public void onFailure(@NonNull final Call<WeApprovalAttempt> call, @NonNull final Throwable t) {
        // Each failure is logged before the listener is told, including the SSL case that
        // ChangedAttemptCallback does not log.
        ActivityUtils.writeLog(handler.context, handler.getLogTag() + handler.context.getString(
                R.string.exception_message, t.getMessage(), call.request().toString()));

        // On non-SSL failures a RetryableView gets onResult(1), where execute gives it retry().
        // Other listeners see a generic error.
        if (handler.listener instanceof RetryableView) {
            // An SSL failure whose message lacks I/O takes retryNetwork for both kinds of
            // listener.
            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                handler.listener.retryNetwork();
            } else {
                handler.listener.onResult(1);
            }
        } else {
            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                handler.listener.retryNetwork();
            } else {
                handler.listener.showError(handler.context.getString(R.string.title_generic_result),
                        handler.context.getString(R.string.message_generic_result));
            }
        }
    }
}
