/*
 * Builds a header value in one step: the JSON text comes from CryptoHelper.toJson and is encoded
 * as UTF-8 bytes, then Base64.
 */
package in.fortytwo42.iam.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Turns a query map into the value of the X-query header: the map's JSON, Base64-encoded.
 */
public final class RequestEncryptor {
    private RequestEncryptor() {
    }

    public static String encrypt(Map<String, ?> query) {
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts, which a header value
        // cannot carry.
        return Base64.encodeToString(CryptoHelper.toJson(query).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
