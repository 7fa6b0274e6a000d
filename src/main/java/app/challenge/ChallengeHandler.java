package app.challenge;

import android.util.Log;

import api.ApiClient;
import callbacks.ChallengeListener;
import callbacks.DialogCallback;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

import java.lang.ref.WeakReference;

import retrofit2.Call;

/**
 * Base class for all the challenges
 */
public abstract class ChallengeHandler {

    private static final String logTag = "d";
    private String challengeType;
    /**
     * Weak references keep a pending request from holding the activity or the listener alive, so
     * each use has to check them first.
     */
    private WeakReference<ChallengeListener> callbackRef;
    protected WeakReference<AuthenticatorActivity> activityRef;

    /**
     * Gives the callback classes package access to the private listener reference and check.
     */
    static WeakReference<ChallengeListener> getCallbackRef(final ChallengeHandler handler) {
        return handler.callbackRef;
    }

    static boolean isCallbackAlive(final ChallengeHandler handler) {
        return handler.hasCallback();
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * check if the callback is set
     *
     * @return true if callback is set, false otherwise
     */
    private boolean hasCallback() {
        return callbackRef != null && callbackRef.get() != null;
    }

    /**
     * Check if the activity is accessible
     *
     * @return true if activity is accessible, false otherwise
     */
    boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Sets the type of the challenge
     *
     * @param challengeType the challenge type sent with the verification request
     */
    public void setChallengeType(final String challengeType) {
        this.challengeType = challengeType;
    }

    /**
     * Add Activity and the listener to the challenge instance
     *
     * @param activity the activity to be attached
     * @param listener the listener to be attached
     */
    public void attach(final AuthenticatorActivity activity, final ChallengeListener listener) {
        // Must be called before prepareChallenge, because until then hasActivity is false and
        // verifyChallenge sends nothing.
        this.activityRef = new WeakReference<>(activity);
        this.callbackRef = new WeakReference<>(listener);
    }

    /**
     * Prepares the challenge instance to be verified
     *
     * @param challengeRequest the challenge instance object
     */
    public abstract void prepareChallenge(WeChallengeInstance challengeRequest);

    /**
     * Perform additional and error handling for challenge
     *
     * @param challengeRequest the challenge instance
     */
    public abstract void onChallengeError(WeChallengeInstance challengeRequest);

    /**
     * Verifies the challenge instance
     *
     * @param challengeRequest challenge instance
     */
    void verifyChallenge(final WeChallengeInstance challengeRequest) {
        // With no activity nothing is sent and no callback ever runs.
        if (hasActivity()) {
            final AuthenticatorActivity authActivity = activityRef.get();
            if (!ActivityUtils.isNetworkConnected(authActivity)) {
                // The retry dialog is shown only for a live listener, but progress is hidden
                // either way.
                if (hasCallback()) {
                    DialogUtils.showNetworkErrorDialog(authActivity, authActivity.getString(R.string.error_no_auth),
                            BaseApplication.getInstance().isLocked(), new DialogCallback() {
                                @Override
                                public void onAction() {
                                    // Retries with the same request object, so the network is
                                    // checked again.
                                    verifyChallenge(challengeRequest);
                                }
                            });
                }
                authActivity.hideProgress();
            } else {
                // Progress stays up until ChallengeVerifyCallback hides it on an error or a
                // failure.
                authActivity.showProgress();
                // The digest is taken from the request as sent, so prepareChallenge must finish
                // changing it before this call.
                final String digest = CryptoHelper.sha256Hex(challengeRequest);
                final String name = ActivityUtils.formatWithPrefix(authActivity,
                        activityRef.get().getAttemptToken());
                Log.e(logTag, "verifyChallengedoubt: ");
                // challengeType is null until setChallengeType is called, and it is sent as it is.
                final Call<WeChallengeInstance> call = ApiClient.getChallengeApi()
                        .postAttemptChallenges(digest, name, challengeType,
                                challengeRequest);
                call.enqueue(new ChallengeVerifyCallback(this, challengeRequest, authActivity));
            }
        }
    }
}
