package in.fortytwo42.iam.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's signature hashes, as the SMS Retriever API computes them: for each signing certificate,
 * Base64 of the first 9 bytes of SHA-256("packageName signature"), 11 characters.
 */
public final class KeyProvider {
    private final Context context;

    public KeyProvider(Context context) {
        this.context = context;
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((packageName + " " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
                keys.add(Base64.encodeToString(Arrays.copyOf(digest, 9), Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // no package info: no keys
        }
        return keys;
    }
}
