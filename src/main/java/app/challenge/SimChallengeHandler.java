/*
 * Drives the SIM step of a challenge: prepareChallenge stores the challenge and shows a
 * SimStateFragment, and onViewReady gives the fragment's button to this handler. A click either
 * requests the permissions or starts sending. Sending copies values from the challenge's data into
 * BaseApplication and AppStateHelper, then registers this handler for the outcome. onSmsSent puts
 * the fragment into its waiting state, and onSimReady fills in the SIM fields and verifies.
 * challenge and simFragment are shared by all callbacks, so prepareChallenge must run first, and
 * every failure callback ends in the same retry dialog.
 */
package app.challenge;

import callbacks.ViewReadyListener;
import listeners.SimListener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.fragments.SimStateFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.AppState;
import in.fortytwo42.iam.utils.AppStateHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

/**
 * SIM_STATE challenge: shows SimStateFragment, whose button asks for the SMS permissions (request
 * 1992) and sends the registration SMS ("messagePrefix", "identificationNumber" to
 * "receiverNumber" from the challenge's data) from the SIM. Once it is sent, the fragment polls the
 * server until the SMS arrived there; then the challenge is verified with the SIM's details.
 */
public final class SimChallengeHandler extends ChallengeHandler implements View.OnClickListener,
        ViewReadyListener, SimListener, AppStateHelper.UiCallback {

    /**
     * Fragment tag used when the SIM fragment replaces the content container.
     */
    private static final String TAG = "s";
    /**
     * Both permissions are asked for together, and a click goes on to send only when every one of
     * them is granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
    private WeChallengeInstance challenge;
    private SimStateFragment simFragment;

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        this.challenge = challenge;
        // The fragment is created even when no activity is held, so simFragment is never null in
        // the later callbacks.
        simFragment = new SimStateFragment();
        if (hasActivity()) {
            AuthenticatorActivity activity = activityRef.get();
            // No fragment transaction is attempted on an activity that is finishing or already
            // destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The challenge's "timeout" value is passed on as a string, with "60" used when
                // the key is absent.
                String timeout = getValue("timeout");
                simFragment.configure(this, this, timeout != null ? timeout : "60");
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, simFragment, TAG)
                        .disallowAddToBackStack()
                        .commit();
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        showFailure();
    }

    @Override
    public void onViewReady() {
        simFragment.setClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!hasActivity()) return;
        AuthenticatorActivity activity = activityRef.get();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The permission dialog pauses the screen; that pause must not restart the app.
                simFragment.setSuppressRedirect(true);
                // The whole PERMISSIONS array is requested even if only one is missing. The click
                // then returns without sending, so sending happens only on a later click or on a
                // call to sendSmsVerification.
                ActivityCompat.requestPermissions(activity, PERMISSIONS, 1992);
                return;
            }
        }
        sendSmsVerification();
    }

    /**
     * Sends the registration SMS; SimSmsSender reports the outcome to this handler.
     */
    public void sendSmsVerification() {
        // With no activity held, nothing is stored and this handler is not registered.
        if (!hasActivity()) return;
        // A key missing from the challenge data puts null here, because getValue returns null for
        // an absent key.
        BaseApplication.getInstance().setMessagePrefix(getValue("messagePrefix"));
        BaseApplication.getInstance().setIdentificationNumber(getValue("identificationNumber"));
        AppStateHelper.setReceiverNumber(getValue("receiverNumber"));
        // The context and receiver number are stored first and the registration comes last, so
        // these values are in place before this handler is registered.
        AppState.setContext(activityRef.get());
        AppStateHelper.registerCallback(this);
    }

    @Override
    public void onSimReady() {
        // Only the three known keys are filled in, and the same WeData objects are changed in
        // place, so the challenge passed to verifyChallenge carries the new values while all other
        // items stay unchanged.
        for (WeData item : challenge.getData()) {
            if ("simIdentifier".equals(item.getKey())) {
                item.setValue(BaseApplication.getInstance().getSimIdentifier());
            } else if ("carrierName".equals(item.getKey())) {
                item.setValue(BaseApplication.getInstance().getCarrierName());
            } else if ("deviceId".equals(item.getKey())) {
                item.setValue(ActivityUtils.getDeviceId());
            }
        }
        verifyChallenge(challenge);
    }

    @Override
    public void onSmsSent() {
        // Only switches the fragment to its waiting state; verification comes later, in
        // onSimReady.
        simFragment.waitForSim();
    }

    /**
     * simSlot is ignored; the text is shown as a short toast, and only while the activity is held.
     */
    @Override
    public void showToast(CharSequence body, int simSlot) {
        if (hasActivity()) Toast.makeText(activityRef.get(), body, Toast.LENGTH_SHORT).show();
    }

    /**
     * The cancel, show, generic, radio-off, null-PDU and no-service outcomes all lead to the same
     * failure dialog.
     */
    @Override
    public void onCancel() {
        showFailure();
    }

    @Override
    public void onShow() {
        showFailure();
    }

    @Override
    public void onGenericFailure() {
        showFailure();
    }

    @Override
    public void onRadioOff() {
        showFailure();
    }

    @Override
    public void onNullPdu() {
        showFailure();
    }

    @Override
    public void onNoService() {
        showFailure();
    }

    /**
     * Hides the progress indicator before showing the please_retry dialog; does nothing once the
     * activity is gone.
     */
    private void showFailure() {
        if (hasActivity()) {
            activityRef.get().hideProgress();
            DialogUtils.showDialogDefaultIcon(activityRef.get(),
                    activityRef.get().getString(R.string.account_error).replace(":", ""),
                    activityRef.get().getString(R.string.please_retry), 2);
        }
    }

    /**
     * Linear search that returns the value of the first item with a matching key, or null.
     * Example: with data [("timeout","30")], getValue("timeout") gives "30" and getValue("x")
     * gives null. key must not be null and challenge must already be set.
     */
    private String getValue(String key) {
        for (WeData item : challenge.getData()) {
            if (key.equals(item.getKey())) return item.getValue();
        }
        return null;
    }
}
