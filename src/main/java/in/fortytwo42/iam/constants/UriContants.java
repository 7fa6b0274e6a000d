package in.fortytwo42.iam.constants;

import android.net.Uri;

/**
 * Content Uris the app notifies when stored attempts change.
 */
public final class UriContants {

    private UriContants() {
    }

    public static Uri buildPendingAttemptsUri() {
        return Uri.parse("content://in.fortytwo42.iam/approve_attempt");
    }
}
