/*
 * Sends an approval attempt back to the server as a PATCH and reports the outcome to an
 * AttemptView. execute signs the payload with a SHA-256 digest and the prefixed application token,
 * saves a successful server copy locally, and retries after a token refresh on 401; a 409 goes to
 * handleErrorResponse. onRedirect fetches a changed attempt, and that fetch passes through
 * ChangedAttemptCallback and ResubmitCallback to applyUpdatedAttempt, which copies the server
 * version and calls execute again. retryCount is shared by these paths and caps how many sends
 * execute makes.
 */
package app.challenge;

import callbacks.AttemptView;
import callbacks.AuthRetryCallback;
import callbacks.DoneCallback;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import api.ApiClient;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import iam.tasks.ApprovalAttemptSaveTask;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the approval update request
 */
final class ApprovalRequestHandler extends ActionHandler {

    /**
     * Prefix for log lines written by this handler and, through getLogTag, by
     * ChangedAttemptCallback and ReauthCallback.
     */
    private static final String logTag = "a";

    ApprovalRequestHandler(final Context context, final Object payload, final AttemptView listener) {
        super(context, payload, listener);
    }

    static String getLogTag() {
        return logTag;
    }

    @Override
    protected void onRedirect(final String redirect) {
        // With no network the fetch is skipped and no listener method is called.
        if (ActivityUtils.isNetworkConnected(context)) {
            final Call<WeApprovalAttempt> call = ApiClient.getApi().getChangedApprovalAttempt(
                    ActivityUtils.getApplicationTokenWithPrefix(context), redirect);
            // The callback keeps the redirect so that ReauthCallback can repeat the same fetch
            // after a token refresh.
            call.enqueue(new ChangedAttemptCallback(this, redirect));
        }
    }

    @Override
    protected void execute() {
        // A send is allowed while retryCount is at most 3. If it starts at 0, sends happen at
        // counts 0, 1, 2 and 3, and the fifth call goes to onResult(1) without a request.
        if (retryCount <= 3) {
            // Offline, nothing is sent, retryCount is not raised and the listener is not told.
            if (ActivityUtils.isNetworkConnected(context)) {
                retryCount++;
                final WeApprovalAttempt weApprovalAttempt = ((WeApprovalAttempt) payload);
                final String method = "PATCH";
                final String attemptId = weApprovalAttempt.getId();
                final String name = ActivityUtils.getApplicationTokenWithPrefix(context);
                final String digest = CryptoHelper.sha256Hex(payload);
                final Call<WeApprovalAttempt> call = ApiClient.getApi().approveAttempts(digest, name, method,
                        attemptId, weApprovalAttempt);
                call.enqueue(new Callback<WeApprovalAttempt>() {
                    @Override
                    public void onResponse(@NonNull final Call<WeApprovalAttempt> call,
                                           @NonNull final Response<WeApprovalAttempt> response) {
                        // The server copy is stored locally before the listener hears the result.
                        // A success with no body falls through the checks below and, like any
                        // status other than 409 or 401, is passed to onHttpError.
                        if (response.isSuccessful() && response.body() != null) {
                            // The listener gets onResult(1) only after the save task reports done,
                            // so a listener that reads local data sees the server copy.
                            final ApprovalAttemptSaveTask approvalAttemptSaveTask = new ApprovalAttemptSaveTask(
                                    response.body(), new DoneCallback() {
                                @Override
                                public void done() {
                                    listener.onResult(1);
                                }
                            });
                            //skipcq
                            approvalAttemptSaveTask.execute();
                        } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                            // A 409 conflict hands its error body to handleErrorResponse in
                            // ActionHandler, and this branch calls no listener method itself.
                            handleErrorResponse(response.errorBody());
                        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                            // The refresh passes false here, unlike the true passed in
                            // StatusAttemptCallback. Its callback decides between a resend and an
                            // error.
                            TokenRefresher.refreshToken(context, false,
                                    new AuthRetryCallback() {

                                        @Override
                                        public void onResult(@NonNull final Call call,
                                                                 @NonNull final Response response) {
                                            if (response.isSuccessful()) {
                                                // Undoing the increment from the rejected send keeps
                                                // the resend after a refresh from using up a try. A
                                                // send made when retryCount was 1 left it at 2; this
                                                // drops it to 1, and execute raises it to 2 again.
                                                retryCount--;
                                                execute();
                                            } else {
                                                // A rejected refresh is logged and its code passed
                                                // to the listener.
                                                Log.e(logTag, "onSuccess: In else");
                                                listener.onHttpError(response.code());
                                            }
                                        }

                                        @Override
                                        public void onFailure(@NonNull final Call call,
                                                              @NonNull final Throwable t) {
                                            // SSL failures whose message lacks "I/O" ask the
                                            // listener to retry the network; every other failure
                                            // is written to the log and reported as an error.
                                            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                                                listener.retryNetwork();
                                            } else {
                                                ActivityUtils.writeLog(context, (logTag + context.getString(
                                                        R.string.exception_message, t.getMessage(),
                                                        call.request().toString())));
                                                listener.onError();
                                            }
                                        }
                                    });
                        } else {
                            listener.onHttpError(response.code());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull final Call<WeApprovalAttempt> call, @NonNull final Throwable t) {
                        // The split matches the refresh failure above, and an SSL failure without
                        // I/O in its message reaches retryNetwork without being logged.
                        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                            listener.retryNetwork();
                        } else {
                            ActivityUtils.writeLog(context, (logTag + context.getString(
                                    R.string.exception_message, t.getMessage(),
                                    call.request().toString())));
                            listener.onError();
                        }
                    }
                });

            }

        } else {
            // Past the limit the listener hears onResult(1), the same value a saved success gives,
            // so the argument alone cannot tell the two apart.
            listener.onResult(1);
        }
    }

    /**
     * Takes only the version from the server copy, then resubmits. The version has to be set first
     * because execute computes the digest from the payload.
     */
    protected void applyUpdatedAttempt(final Object attemptObj) {
        // Reached from ResubmitCallback once the fetched copy is saved. Any object that is not a
        // WeApprovalAttempt throws ClassCastException here.
        final WeApprovalAttempt attempt = (WeApprovalAttempt) attemptObj;
        ((WeApprovalAttempt) payload).setVersion(attempt.getVersion());
        // This resend still counts against retryCount, so repeated resubmits from this path end in
        // onResult(1) once the limit is passed.
        execute();
    }
}
