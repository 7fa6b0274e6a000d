/*
 * Requests a Play Integrity token for a nonce and hands the token to a SignResultCallback, or
 * shows an error dialog if the request fails. getInstance lazily creates one shared instance.
 * sendPlayIntegrity hashes the nonce and sends the token request, then attaches success and
 * failure listeners to the returned Task. The success listener passes the token string to the
 * callback. The failure listener parses a numeric code from the exception message and picks the
 * dialog text from it; the callback is not called in that case.
 */
package in.fortytwo42.iam.utils;

import callbacks.SignResultCallback;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import android.app.Activity;
import android.util.Log;

public class PlayIntegrityManager {
    private static final String TAG = "u";
    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static PlayIntegrityManager instance;

    public static PlayIntegrityManager getInstance() {
        if (instance == null) {
            instance = new PlayIntegrityManager();
        }
        return instance;
    }

    private PlayIntegrityManager() {
    }

    /**
     * Returns at once, and the result arrives later through the Task listeners. The failure
     * listener shows its dialog on the activity passed in here.
     */
    public void sendPlayIntegrity(Activity activity, final String nonce, final SignResultCallback callback) {

        Log.e(TAG, "sendPlayIntegrity: " + nonce);

        // 1. Create an instance of a manager.
        IntegrityManager integrityManager = IntegrityManagerFactory.create(activity.getApplicationContext());

        // A null nonce skips the request entirely, so neither the callback nor any dialog fires.
        if (nonce != null) {
            // The nonce is passed through CryptoHelper.sha256WithSalt first, so the request
            // carries this derived value, not the raw nonce.
            String encodedNonce = CryptoHelper.sha256WithSalt(nonce);
            // 2. Request the integrity token by providing a nonce.
            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(encodedNonce).build());

            integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse response) {
                    // The token string is passed on unchanged; nothing here checks its content.
                    String integrityToken = response.token();
                    Log.e(TAG, "onSuccess");
                    callback.onSignResult(integrityToken);
                }
            });

            integrityTokenResponse.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: " + e.getMessage());
                    // The error code is the part of the message before the first ':'; a message
                    // without one (or no message) gets the default text below.
                    int errorcode;
                    try {
                        // Newlines are removed first because . does not match them. Example: "-12:
                        // Google server down\nmore" becomes "-12: Google server downmore", the
                        // regex then removes everything from the first ':', leaving "-12", which
                        // parses to -12. A null message becomes "null", and a message like "Error
                        // -12: x" leaves "Error -12"; both fail to parse.
                        errorcode = Integer.parseInt(String.valueOf(e.getMessage()).replaceAll("\n", "").replaceAll("\\:(.*)", ""));
                    } catch (NumberFormatException notACode) {
                        // Integer.MIN_VALUE matches no case, so an unparseable message falls
                        // through to default.
                        errorcode = Integer.MIN_VALUE;
                    }
                    Log.e(TAG, "onFailuresw: " + errorcode);

                    // Every branch passes " Error:" with its ':' removed, giving the title "
                    // Error" with a leading space, and passes 2 as the last argument; only the
                    // message text differs between branches.
                    switch (errorcode) {
                        case -17:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Client transient error", 2);
                            break;
                        case -16:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Cloud project number is invalid", 2);
                            break;
                        case -15:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Play services version outdated", 2);
                            break;
                        case -14:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Play store version outdated", 2);
                            break;
                        case -13:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Nonce is not BASE64", 2);
                            break;
                        case -12:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Google server unavailable", 2);
                            break;
                        case -11:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Nonce too long", 2);
                            break;
                        case -10:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Nonce too short", 2);
                            break;
                        case -9:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Binding to the service in the Play Store has failed. This can be due to having an old Play Store version installed on the device.", 2);
                            break;
                        case -8:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Too many requests", 2);
                            break;
                        case -7:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "App UID mismatch", 2);
                            break;
                        case -6:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Play Services Not Found", 2);
                            break;
                        case -5:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "App Not Installed", 2);
                            break;
                        case -4:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Account not found", 2);
                            break;
                        case -3:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Network Error", 2);
                            break;
                        case -2:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Play Store Not Found", 2);
                            break;
                        case -1:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "API not available", 2);
                            break;
                        // A code of 0 can still arrive here from a failed task, and it gets a
                        // dialog like any other code.
                        case 0:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "No Error", 2);
                            break;
                        case -100:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Internal Error", 2);
                            break;
                        // Any other parsed number lands here, including positive codes and
                        // negative codes not listed above.
                        default:
                            DialogUtils.showDialogDefaultIcon(activity, (" Error:").replace(":", ""), "Device or App is not authorised.", 2);
                            break;
                    }
                }
            });
        }
    }
}
