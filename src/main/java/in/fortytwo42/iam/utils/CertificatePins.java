/*
 * Derives a public-key pin for the build's server certificate and chooses an HTTP logging level,
 * both selected through FeatureFlags. getCertificatePin maps the build to a certificate file in
 * the app's assets and parses it as X.509. It then hashes the encoded public key with SHA-256 and
 * returns "sha256/" followed by the Base64 digest. getLoggingInterceptor logs full bodies for
 * backup, sandbox and debug builds, and nothing for release or unmatched builds.
 */
package in.fortytwo42.iam.utils;

import android.util.Base64;
import android.util.Log;

import in.fortytwo42.iam.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class CertificatePins {

    private final static String LOG_TAG = "D";

    /**
     * to create a certificatePin
     * @return the SHA-256 pin of the certificate's public key, or null if none applies
     */
    public static String getCertificatePin() {
        String certificatePin = null;
        String certificateName = null;
        // The flags are checked in order, so a build matching several takes the first branch. A
        // build matching none leaves certificateName null, and the method returns null.
        if (FeatureFlags.isReleaseBuild()) {
            certificateName = "sandbox.fortytwo42.in_new.cer";
            if (SharedPrefsManager.getInstance().getValue("certificate_name", "").toString()
                    .equals("sandbox.fortytwo42.in_new.cer")) {
                certificateName = SharedPrefsManager.getInstance().getValue("certificate_name", "").toString();
            }
        } else if (FeatureFlags.isStagingBuild()) {
            certificateName = "staging.cer";

        } else if (FeatureFlags.isBackupBuild()) {
            certificateName = "backup.cer";
        } else if (FeatureFlags.isSandboxBuild() || FeatureFlags.isSandboxDebugBuild()) {
            certificateName = "sandbox.fortytwo42.in_new.cer";
            if (SharedPrefsManager.getInstance().getValue("certificate_name", "").toString()
                    .equals("sandbox.fortytwo42.in_new.cer")) {
                certificateName = SharedPrefsManager.getInstance().getValue("certificate_name", "").toString();
            }

        }
        if (certificateName != null && !certificateName.isEmpty()) {
            try {
                // The file is opened from the assets folder by name, and a missing file throws an
                // IOException that is caught below.
                InputStream inputStream = BaseApplication.getInstance().getAssets().open(certificateName);
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(inputStream);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(certificate.getPublicKey().getEncoded());
                // A SHA-256 digest is 32 bytes, so the pin is "sha256/" followed by 44 Base64
                // characters.
                certificatePin = "sha256/" + Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
                Log.e(LOG_TAG, "getCertificateFromBuildType: " + e);
            }
        }
        Log.e(LOG_TAG, "getCertificateSha1: " + certificatePin);
        return certificatePin;
    }

    /**
     * Creates the HTTP logging interceptor for the current build type
     * @return the logging interceptor
     */
    public static HttpLoggingInterceptor getLoggingInterceptor() {
        // Release is checked first, so a release build gets Level.NONE even if a later flag also
        // holds.
        if (FeatureFlags.isReleaseBuild()) {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        } else if (FeatureFlags.isBackupBuild()) {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        } else if (FeatureFlags.isSandboxDebugBuild()) {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        } else if (FeatureFlags.isSandboxBuild()) {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        } else if (FeatureFlags.isDebugBuild()) {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        }
    }
}
