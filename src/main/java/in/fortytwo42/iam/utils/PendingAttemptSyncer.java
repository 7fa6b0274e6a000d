/*
 * Sends a RECEIVED_BY_CONSUMER acknowledgement for each row returned by an ApprovalAttemptDao
 * acknowledgement-status query. start runs on a new thread. For each row it builds a
 * WeApprovalAttempt with the row's id and version and passes it to HandlerFactory with the value
 * 2. When type is 151, each per-row callback counts toward processedCount, and the listener gets
 * onResult(3) once every row has reported. That listener also gets onResult(3) straight away when
 * the run cannot start or finds no rows.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;
import android.database.Cursor;

import app.dao.ApprovalAttemptDao;
import app.challenge.HandlerFactory;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttemptData;

import java.lang.ref.WeakReference;

public final class PendingAttemptSyncer {

    /**
     * Declared volatile so the worker thread's reset of the flag is visible to later start calls
     * made on other threads.
     */
    private volatile boolean running = false;
    private int type;
    /**
     * A weak reference lets the Context be collected while the thread runs. Rows whose context is
     * gone are counted as processed without sending a request.
     */
    private WeakReference contextRef;
    private int totalCount;
    private int processedCount;
    private callbacks.AttemptView listener;

    public PendingAttemptSyncer(Context context, int type) {
        contextRef = new WeakReference<>(context);
        this.type = type;
    }

    public void start() {
        // No run starts when one is already in progress or the network is down. A type 151
        // listener still receives its completion value.
        if (running || !ActivityUtils.isNetworkConnected(BaseApplication.getInstance())) {
            if (type == 151 && listener != null) {
                listener.onResult(3);
            }
            return;
        }

        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HandlerFactory handlerFactory = new HandlerFactory();
                ApprovalAttemptDao approvalAttemptDao = ApprovalAttemptDao.getInstance();
                Cursor dataCursor;
                // Type 151 reads the auth-attempt query and any other type reads the general
                // query. Completion callbacks are made only for 151.
                if (type == 151) {
                    dataCursor = approvalAttemptDao.getAuthAttemptsByAcknowledgementStatus();
                } else {
                    dataCursor = approvalAttemptDao.getAttemptsByAcknowledgementStatus();
                }

                // totalCount is set and processedCount reset before any row is processed, so
                // onItemProcessed compares this run's rows against the full row count.
                if (dataCursor != null && dataCursor.getCount() > 0) {
                    processedCount = 0;
                    totalCount = dataCursor.getCount();
                    while (dataCursor.moveToNext()) {
                        // Only the resource id and version come from the row, and the
                        // acknowledgement status is fixed.
                        String attemptId = dataCursor.getString(dataCursor.getColumnIndex("resource_id"));
                        WeApprovalAttempt approvalAttempt = new WeApprovalAttempt();
                        approvalAttempt.setId(attemptId);
                        WeApprovalAttemptData approvalAttemptData = new WeApprovalAttemptData();
                        approvalAttemptData.setAcknowledgementStatus("RECEIVED_BY_CONSUMER");
                        approvalAttempt.setConsumerView(approvalAttemptData);
                        approvalAttempt.setVersion(dataCursor.getLong(dataCursor.getColumnIndex("version")));

                        Context context = (Context) contextRef.get();
                        if (context != null) {
                            // Each row's outcome, whether success, error or HTTP error, counts
                            // exactly once toward completion.
                            handlerFactory.create(context, approvalAttempt, 2, new callbacks.AttemptView() {
                                @Override
                                public void showError(String code, String msg) {
                                    onItemProcessed();
                                }

                                @Override
                                public void onError() {
                                    onItemProcessed();
                                }

                                @Override
                                public void onHttpError(int progress) {
                                    onItemProcessed();
                                }

                                @Override
                                public void onResult(int type) {
                                    onItemProcessed();
                                }

                                @Override
                                public void retryNetwork() {
                                    // An auth retry switches the certificate. The app-wide
                                    // BaseApplication.counter allows one such retry, and later
                                    // retries report the row through showError.
                                    ActivityUtils.setSandboxCertificate();
                                    // With the counter at 0, a retry raises it to 1 and counts the
                                    // row. A later retry sees 1 and goes to showError, which also
                                    // counts the row once.
                                    if (BaseApplication.counter < 1) {
                                        BaseApplication.counter++;
                                        onItemProcessed();
                                    } else {
                                        showError("", "");
                                    }
                                }
                            });
                        } else {
                            onItemProcessed();
                        }
                    }
                    // The flag is cleared once every row has been handed to its handler.
                    running = false;
                } else {
                    running = false;
                    if (type == 151 && listener != null) {
                        listener.onResult(3);
                    }
                }

                if (dataCursor != null) dataCursor.close();
            }
        }).start();
    }

    /**
     * For example, with totalCount 3, the third callback makes processedCount 3 and fires
     * onResult(3) once. Other types never count.
     */
    private void onItemProcessed() {
        if (type == 151) {
            processedCount++;
            if (processedCount == totalCount && listener != null) {
                listener.onResult(3);
            }
        }
    }

    /**
     * This is a callback for the Attempt updation
     * @param listener a listener to update the status
     */
    public void setListener(callbacks.AttemptView listener) {
        // Set this before start, because start's early-return path reads it immediately.
        this.listener = listener;
    }
}
