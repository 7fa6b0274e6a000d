/*
 * Walks a cursor of approval attempts one row at a time and submits the chosen status for each
 * selected row, counting successes, failures and skips. start records the inputs and begins the
 * walk on a new thread. processAttempt handles the current row, and every outcome (skipped,
 * submitted, signed or failed) ends in advanceOrFinish. advanceOrFinish either moves to the next
 * row or reports the totals. Progress therefore depends on one outcome callback firing for each
 * row, and all of these callbacks share the counters, the current attempt and the cursor position.
 */
package iam.tasks;

import callbacks.RetryableView;
import callbacks.StatusListener;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.approvals.SelectableApprovalAdapter;
import app.challenge.HandlerFactory;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.listeners.IAMCI2Listener;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptCsv;
import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.utils.ApprovalKeys;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.IAMCI2Helper;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttemptData;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.List;

public final class ApprovalCursorProcessor {
    private String approvalStatus;
    private Cursor cursor;
    /**
     * One selection entry per cursor row, looked up by cursor position, so it must match the
     * cursor in order and hold at least as many entries.
     */
    private List<SelectableApprovalAdapter.SelectableItem> attempts;
    private int pageSize;
    /**
     * The cursor's row count, fixed at start. The walk ends once the success, fail and skip counts
     * add up to it.
     */
    private int totalCount;
    private StatusListener listener;

    /**
     * Held weakly so the walk does not keep the context alive. Once the context is cleared,
     * submitAttempt sends nothing.
     */
    private WeakReference<Context> contextRef;

    private IAMCI2Helper helper;
    private int successCount, failCount, skipCount;
    /**
     * The attempt being submitted. submitAttempt reads it, including when it resends, so it must
     * be set before any submission path runs.
     */
    private WeApprovalAttempt currentAttempt;
    /**
     * Set by any HTTP 401 reply during the walk and read only when the walk finishes.
     */
    private boolean unauthorized;

    private void processAttempt(final Cursor cursor) {

        final int index = cursor.getPosition();
        // A row that is not selected counts as skipped, and the walk moves on without reading it.
        if (!attempts.get(index).isSelected()) {
            skipCount += 1;
            advanceOrFinish();
            return;
        }

        try {
            final WeApprovalAttempt attempt = ApprovalDataMapper.readWeApprovalAttempt(cursor);
            final WeApprovalAttemptData data = attempt.getConsumerView();
            data.setApprovalStatus(approvalStatus);
            data.setAcknowledgementStatus("ACTED_BY_CONSUMER");
            final String csv = ApprovalAttemptCsv.csvFromCursor(cursor, approvalStatus);
            // The user-signed data comes from CryptoHelper over a CSV built from this row and the
            // chosen status. Any GeneralSecurityException in this block counts the row as failed.
            final String hmac = CryptoHelper.hmacSha256Hex(csv);
            data.setUserSignedData(hmac);
            currentAttempt = attempt;
            // An attempt of type "SIGN" must first be signed through the helper. Only the helper's
            // success leads to submission; a network or other error counts a failure. Attempts of
            // any other type go straight to submission.
            if (data.getApprovalAttemptType() != null &&
                    data.getApprovalAttemptType().equals("SIGN")) {
                helper.setIamci2Listener(new IAMCI2Listener() {
                    @Override
                    public void onSuccess(int statusCode, String statusMessage) {
                        submitAttempt();
                    }

                    @Override
                    public void onNetworkError(int error) {
                        recordFailure();
                    }

                    @Override
                    public void onError(String errorCode) {
                        recordFailure();
                    }
                });

                // Without a network connection the row fails at once and signTransaction is not
                // called.
                if (!ActivityUtils.isNetworkConnected(contextRef.get())) {
                    recordFailure();
                } else {
                    helper.signTransaction(ApprovalKeys.buildKeyFromCursor(cursor), data.getSignTransactionId());
                }
            } else {
                submitAttempt();
            }
        } catch (GeneralSecurityException exception) {
            Log.e("TAG", "Error " + exception);
            recordFailure();
        }
    }

    private void submitAttempt() {

        if (contextRef.get() != null) {
            HandlerFactory factory = new HandlerFactory();
            // Results come back through RetryableView. A success and an HTTP error each update
            // their own counter, while showError, onError and retry all count a failure and move
            // on.
            factory.create(contextRef.get(), this.currentAttempt, 1, new RetryableView() {
                @Override
                public void showError(String msg, String signature) {
                    recordFailure();
                }

                @Override
                public void onError() {

                    recordFailure();
                }

                @Override
                public void retry() {

                    recordFailure();
                }

                @Override
                public void onResult(final int statusCode) {
                    successCount += 1;
                    advanceOrFinish();
                }

                @Override
                public void onHttpError(final int statusCode) {
                    failCount += 1;
                    // A 401 marks the whole walk as unauthorized, but the remaining rows are still
                    // processed.
                    if (statusCode == 401) {
                        unauthorized = true;
                    }
                    advanceOrFinish();
                }

                @Override
                public void retryNetwork() {
                    ActivityUtils.setSandboxCertificate();
                    // Retry only once across the application.
                    if (BaseApplication.counter < 1) {
                        // The counter is static and is not reset in this class, so after one
                        // resend anywhere in the process, later network retries count as failures.
                        BaseApplication.counter += 1;
                        submitAttempt();
                    } else {
                        recordFailure();
                    }
                }
            });
        }
    }

    private void advanceOrFinish() {

        // The walk finishes once every row has an outcome. For example, with 5 rows, 3 successes,
        // 1 failure and 1 skip give 3+1+1 = 5, so the listener is called.
        if (successCount + failCount + skipCount >= totalCount) {
            // onAllProcessed is chosen only when some reply was 401 and at least one submission
            // succeeded. Any other ending, including 3 successes with no 401, goes to
            // onPartiallyProcessed with the counts, here (3, 0).
            if (unauthorized && successCount > 0) {
                listener.onAllProcessed();
            } else {
                listener.onPartiallyProcessed(successCount, failCount);
            }
        } else {
            if (cursor != null) {
                // The next row is handled by a nested call on whichever thread delivered the last
                // outcome. On the synchronous paths, such as skips and immediate failures, each
                // row adds a stack frame.
                cursor.moveToNext();
                processAttempt(cursor);
            }
        }
    }

    private void recordFailure() {

        failCount += 1;
        advanceOrFinish();
    }

    public void start(final Context context, final String status, final Cursor localCursor, final List items, final int pageSize, final StatusListener sumListener) {

        this.contextRef = new WeakReference<>(context);
        this.approvalStatus = status;
        this.cursor = localCursor;
        this.attempts = items;
        this.pageSize = pageSize;
        this.listener = sumListener;
        // Read before the walk begins. items must cover every position up to this count, or the
        // selection lookup fails.
        totalCount = cursor.getCount();
        final BaseApplication application = BaseApplication.getInstance();
        this.helper = application.getStartupRouter().getIamci2Helper();
        // The first row's database reads and signing run on this new thread rather than on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no rows the walk finishes at once and reports zero counts.
                if (cursor.moveToFirst()) {
                    processAttempt(cursor);
                } else {
                    advanceOrFinish();
                }
            }
        }).start();
    }
}
