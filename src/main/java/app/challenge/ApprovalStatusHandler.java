/*
 * Sends an approval attempt as a PATCH and, when the server returns a changed copy, decides from
 * its approval status whether to stop or resubmit. execute mirrors ApprovalRequestHandler.execute,
 * but it has no network check, logs more of its failures and lets a RetryableView listener choose
 * the retry path. onRedirect fetches the changed attempt through StatusAttemptCallback, which
 * saves it and then, through StatusResubmitCallback, calls handleApprovalStatus. That method
 * either shows a final message or copies the server version into the payload and calls execute
 * again, with retryCount capping the sends.
 */
package app.challenge;

import android.content.Context;

import androidx.annotation.NonNull;

import api.ApiClient;
import callbacks.AttemptView;
import callbacks.AuthRetryCallback;
import callbacks.DoneCallback;
import callbacks.RetryableView;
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
 * Handles context of the approval action
 */
public final class ApprovalStatusHandler extends ActionHandler {

    /**
     * Prefix for log lines from this handler and, through getLogTag, from StatusAttemptCallback
     * and StatusReauthCallback.
     */
    private static final String logTag = "c";

    ApprovalStatusHandler(final Context context, final Object payload, final AttemptView listener) {
        super(context, payload, listener);
    }

    static String getLogTag() {
        return logTag;
    }

    @Override
    protected void onRedirect(final String redirect) {
        // No network check is made here, so an offline fetch is left to fail into
        // StatusAttemptCallback.onFailure.
        final Call<WeApprovalAttempt> call = ApiClient.getApi().getChangedApprovalAttempt(
                ActivityUtils.getApplicationTokenWithPrefix(context), redirect);
        call.enqueue(new StatusAttemptCallback(this, redirect));
    }

    @Override
    protected void execute() {
        // Sends while retryCount is at most 3, raising it before each send. If it starts at 0, the
        // fifth call skips the request and gives onResult(1).
        if (retryCount <= 3) {
            retryCount++;
            final WeApprovalAttempt approvalAttempt = (WeApprovalAttempt) payload;
            final String method = "PATCH";
            final String attemptId = approvalAttempt.getId();
            final String name = ActivityUtils.getApplicationTokenWithPrefix(context);
            // The digest is taken from the payload at send time, so a version copied in by
            // handleApprovalStatus is part of what is signed.
            final String digest = CryptoHelper.sha256Hex(approvalAttempt);
            final Call<WeApprovalAttempt> call = ApiClient.getApi().approveAttempts(digest, name, method, attemptId,
                    approvalAttempt);
            call.enqueue(new Callback<WeApprovalAttempt>() {
                @Override
                public void onResponse(@NonNull final Call<WeApprovalAttempt> call,
                                       @NonNull final Response<WeApprovalAttempt> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // onResult(1) waits until the local save of the server copy reports done.
                        final ApprovalAttemptSaveTask approvalAttemptSaveTask = new ApprovalAttemptSaveTask(response.body(),
                                new DoneCallback() {
                                    @Override
                                    public void done() {
                                        listener.onResult(1);
                                    }
                                });
                        //skipcq
                        approvalAttemptSaveTask.execute();
                    } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        // A 409 hands its error body to handleErrorResponse in ActionHandler.
                        handleErrorResponse(response.errorBody());
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // false is passed here as in ApprovalRequestHandler, while
                        // StatusAttemptCallback passes true for its refresh.
                        TokenRefresher.refreshToken(context, false,
                                new AuthRetryCallback() {
                                    @Override
                                    public void onResult(@NonNull final Call call,
                                                             @NonNull final Response response) {
                                        if (response.isSuccessful()) {
                                            // Lowering the count again means the resend after a
                                            // successful refresh does not use up a try.
                                            retryCount--;
                                            execute();
                                        } else {
                                            // A rejected refresh is logged with the refresh
                                            // request and its error body before its code reaches
                                            // onHttpError.
                                            ActivityUtils.writeLog(context,
                                                    (getLogTag() + context.getString(
                                                            R.string.error_message,
                                                            call.request().toString(), response.errorBody().toString())));
                                            listener.onHttpError(response.code());
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull final Call call, @NonNull final Throwable t) {
                                        ActivityUtils.writeLog(context, (getLogTag() + context.getString(
                                                R.string.exception_message, t.getMessage(),
                                                call.request().toString())));

                                        // A RetryableView chooses between retryNetwork and retry,
                                        // and other listeners get retryNetwork or a generic result
                                        // message. In both cases, an SSL failure whose message
                                        // lacks I/O takes the network path.
                                        if (listener instanceof RetryableView) {
                                            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                                                ((RetryableView) listener).retryNetwork();
                                            } else {
                                                ((RetryableView) listener).retry();
                                            }
                                        } else {
                                            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                                                listener.retryNetwork();
                                            } else {
                                                listener.showError(context.getString(R.string.title_generic_result),
                                                        context.getString(R.string.message_generic_result));
                                            }
                                        }
                                    }
                                });
                    } else {
                        // Any other status, or a success without a body, is logged and its code
                        // passed to onHttpError.
                        ActivityUtils.writeLog(context,
                                (getLogTag() + context.getString(R.string.error_message,
                                        call.request().toString(),
                                        (response.errorBody() != null) ? response.errorBody().toString() : "Unknown Error")));
                        listener.onHttpError(response.code());
                    }
                }

                @Override
                public void onFailure(@NonNull final Call<WeApprovalAttempt> call, @NonNull final Throwable t) {
                    // Each transport failure of the PATCH is logged first and then split the same
                    // way as the refresh failure above.
                    ActivityUtils.writeLog(context, (getLogTag() + context.getString(
                            R.string.exception_message, t.getMessage(),
                            call.request().toString())));

                    if (listener instanceof RetryableView) {
                        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                            ((RetryableView) listener).retryNetwork();
                        } else {
                            ((RetryableView) listener).retry();
                        }
                    } else {
                        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                            listener.retryNetwork();
                        } else {
                            listener.showError(context.getString(R.string.title_generic_result), context.getString(R.string.message_generic_result));
                        }
                    }
                }
            });
        } else {
            // Past the limit the listener hears onResult(1), the same value as a saved success.
            listener.onResult(1);
        }
    }

    /**
     * Handles the approval status of the updated attempt
     */
    @SuppressWarnings("skipcq: JAVA-W0043")
    protected void handleApprovalStatus(final Object attemptObj) {
        // Reached from StatusResubmitCallback with the saved server copy. The status comes from
        // its consumer view, and a null status makes the switch throw NullPointerException.
        final WeApprovalAttempt responseAttempt = (WeApprovalAttempt) attemptObj;
        final String status = responseAttempt.getConsumerView().getApprovalStatus();
        switch (status) {
            // Either timeout status ends the flow: the title is filled with TIMEOUT, the
            // description with the app name in upper case, and nothing is resent.
            case "TIMEOUT", "FORCED_TIMEOUT" -> {
                final String title = context.getString(R.string.approval_status_title_complete,
                        "TIMEOUT");
                final String desc = context.getString(R.string.approval_timeout_desc,
                        context.getString(R.string.app_name).toUpperCase());
                listener.showError(title, desc);
            }
            case "REJECTED", "APPROVED" -> {
                // A final decision is not resent. A RetryableView is asked to retry, and any other
                // listener is shown the status (for example APPROVED) in both title and
                // description.
                if (listener instanceof RetryableView) {
                    ((RetryableView) listener).retry();
                } else {
                    final String title = context.getString(R.string.approval_status_title_complete,
                            status);
                    final String desc = context.getString(R.string.approval_status_desc_complete,
                            status);
                    listener.showError(title, desc);
                }
            }
            // Any other status takes the server's version into the local payload and resubmits.
            // This send counts against retryCount, so a status that never settles ends in
            // onResult(1) after the limit.
            default -> {
                ((WeApprovalAttempt) payload).setVersion(responseAttempt.getVersion());
                execute();
            }
        }

    }
}
