/*
 * Maps a transaction type to an ActionHandler and starts it at once: 1 is approval status, 2 is
 * approval request, 3 is consumer update.
 */
package app.challenge;

import callbacks.AttemptView;

import android.content.Context;

public final class HandlerFactory {

    public void create(Context context, Object entity, int txnType, AttemptView attemptView) {
        ActionHandler handler;

        // Decide Handler Class
        switch (txnType) {
            case 1:
                handler = new ApprovalStatusHandler(context, entity, attemptView);
                break;

            case 2:
                handler = new ApprovalRequestHandler(context, entity, attemptView);
                break;

            case 3:
                handler = new ConsumerUpdateHandler(context, entity, attemptView);
                break;

            // Any other type creates nothing, so the call does nothing and attemptView is never
            // called.
            default:
                handler = null;
                break;
        }

        // Decision Made; Handle
        if(handler != null) handler.execute();
    }

}
