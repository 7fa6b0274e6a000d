/*
 * Base for asynchronous server actions. It holds the context, payload, retry counter and result
 * listener that subclasses share. Subclasses start their work in execute and handle a
 * server-supplied link in onRedirect.
 */
package app.challenge;

import callbacks.AttemptView;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import api.ApiClient;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.webentities.WeError;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

// Base Handler Class
abstract class ActionHandler {
    Context context;
    Object payload;
    /**
     * Starts at zero; only subclasses change it, to limit how often execute sends its request.
     */
    int retryCount;
    AttemptView listener;
    private Handler mainHandler;
    private static final String TAG = "h";

    ActionHandler(Context context, Object payload, AttemptView listener) {
        this.context = context;
        this.payload = payload;
        this.listener = listener;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Converts a failed response body into a WeError with ApiClient's Retrofit converter and
     * passes its href to onRedirect. An IOException during conversion is only logged, so in that
     * case the listener is never told.
     */
    void handleErrorResponse(ResponseBody errorBody) {
        try {
            WeError extractedError = (WeError)
                    ApiClient.getRetrofit()
                    .responseBodyConverter(WeError.class, new Annotation[0])
                    .convert(errorBody);

            String redirectUrl = extractedError.getHref();
            onRedirect(redirectUrl);
        }

        catch(IOException jsonException) {
            Log.e(TAG, context.getString(R.string.account_error) + jsonException);
        }
    }

    protected abstract void onRedirect(String href);
    protected abstract void execute();
}
