/*
 * Sends one SMS over a SIM chosen from the device's active subscriptions and reports the send
 * result to a UI callback. sendSmsViaAvailableSim picks the route from the active count and the
 * slots' display names. When two are active, a single usable slot is used directly and two usable
 * slots open a selection dialog. One active subscription uses the default SMS manager, and none
 * raises onShow. Both send paths record the SIM identifier and carrier name on BaseApplication and
 * rebuild a session id through reportDeviceInfo before sending. registerResultReceiver installs a
 * BroadcastReceiver, stored on BaseApplication, that maps result codes to the callback; the cancel
 * paths unregister it.
 */
package in.fortytwo42.iam.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;

/**
 * Class to manage Sim card information and sending of SMS Over different available sim
 */
public class SimSmsSender extends SimSmsSenderBase {

    /**
     * Method to send registration SMS with a pending intent to set a callback method aka BroadcastReceiver
     *
     * @param statusCallback Pending Intent
     */
    public void sendSmsViaAvailableSim(PendingIntent statusCallback) {
        // Each check builds a fresh SimSmsSender. The class has no fields and reads the static
        // AppState context, so every instance gives the same answers.
        Log.e("hi", "checkCondition: " + new SimSmsSender().getActiveSimCount());
        if (new SimSmsSender().getActiveSimCount() > 1) {
            // A slot counts as usable unless its display name equals "No Service", ignoring case;
            // an empty slot reads as "false" and so counts as usable. Example: slot 0 shows a
            // carrier and slot 1 shows "No Service", so the SMS goes through the first configured
            // slot and a toast names it. If both slots show "No Service", no branch runs and
            // nothing is sent.
            if (!new SimSmsSender().getSimDisplayName(0).toString().equalsIgnoreCase("No Service") && new SimSmsSender().getSimDisplayName(1).toString().equalsIgnoreCase("No Service")) {
                new SimSmsSender().sendSmsViaSubscription(statusCallback, new SimSmsSender().getSubscriptionId(SimSlotConfig.getFirstSlot()), SimSlotConfig.getFirstSlot());
                AppState.getCallback().showToast( new SimSmsSender().getSimDisplayName(SimSlotConfig.getFirstSlot()), SimSlotConfig.getFirstSlot());
            } else if (!new SimSmsSender().getSimDisplayName(1).toString().equalsIgnoreCase("No Service") && new SimSmsSender().getSimDisplayName(0).toString().equalsIgnoreCase("No Service")) {
                new SimSmsSender().sendSmsViaSubscription(statusCallback, new SimSmsSender().getSubscriptionId(SimSlotConfig.getSecondSlot()), SimSlotConfig.getSecondSlot());
                AppState.getCallback().showToast( new SimSmsSender().getSimDisplayName(1), SimSlotConfig.getSecondSlot());
            } else if (!new SimSmsSender().getSimDisplayName(1).toString().equalsIgnoreCase("No Service") && !new SimSmsSender().getSimDisplayName(0).toString().equalsIgnoreCase("No Service")) {
                new SimSmsSender().showSimSelectionDialog(statusCallback);
            }
        } else if (new SimSmsSender().getActiveSimCount() == 1) {
            Log.e("hi", "checkCondition: " + new SimSmsSender().getActiveSimCount());
            // With exactly one subscription, the default SMS manager is used instead of a
            // subscription-specific one.
            new SimSmsSender().sendSmsDefaultSim(statusCallback);
        } else if (new SimSmsSender().getActiveSimCount() == 0) {
            // With no active SIM, progress is hidden and the result receiver is removed, since no
            // send will report back, and onShow is raised.
            if (AppState.getContext() instanceof AuthenticatorActivity) {
                ((AuthenticatorActivity) AppState.getContext()).hideProgress();
            }
            unregisterReceiver();
            AppState.getCallback().onShow();
        }
    }

    /**
     * Method to get a readable SimName
     *
     * @param simSlotIndex SIM slot index
     * @return CharSequence
     */
    public CharSequence getSimDisplayName(int simSlotIndex) {
        // Returns the literal "false" for an empty slot, which callers compare against as text.
        SubscriptionInfo subscriptionInfo = SubscriptionManager.from(AppState.getContext())
                .getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex);
        return subscriptionInfo != null
                ? subscriptionInfo.getDisplayName()
                : "false";
    }

    /**
     * Get the number of active sims on the device
     *
     * @return Integer count of number of active sims
     */
    public int getActiveSimCount() {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(AppState.getContext());
        // The list is fetched twice. A null list means no subscriptions and gives 0.
        return subscriptionManager.getActiveSubscriptionInfoList() != null ?
                subscriptionManager.getActiveSubscriptionInfoList().size() : 0;
    }

    /**
     * Select sim with the given sim slot index
     *
     * @param SimSlotIndex SIM slot index
     * @return CharSequence
     */
    public CharSequence selectSim(int SimSlotIndex) {
        // The slot index is saved under "selected_sim" before the lookup, so it is recorded even
        // when the slot is empty.
        SharedPrefsManager.getInstance().putValue("selected_sim", SimSlotIndex);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(AppState.getContext());
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SimSlotIndex);
        Log.e("hello" + SimSlotIndex, "getSimId: " + subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0)+ "\n"+ subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1));
        // Returns the ICCID, or "false" when the slot has no active subscription.
        return subscriptionInfo != null
                ? subscriptionInfo.getIccId()
                : "false";
    }

    /**
     * Results the subscription id for the sim with given slot index
     *
     * @param SimSlotIndex SIM Slot Index
     * @return Integer value of subscription Id
     */
    public int getSubscriptionId(int SimSlotIndex) {
        SubscriptionInfo subscriptionInfo = SubscriptionManager.from(AppState.getContext())
                .getActiveSubscriptionInfoForSimSlotIndex(SimSlotIndex);
        // -1 marks an empty slot.
        return subscriptionInfo != null
                ? subscriptionInfo.getSubscriptionId()
                : -1;
    }

    /**
     * Method to register receiver that will handle the SMS sending of every SMS sent
     * by this app
     * @param intentName action the receiver listens for
     * @param callback {@link AppStateHelper.UiCallback}
     */
    public void registerResultReceiver(String intentName, AppStateHelper.UiCallback callback) {
        // Replaces any receiver stored earlier; unregisterReceiver only ever targets the one
        // stored last.
        BaseApplication.getInstance().setReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only when the current context is an AuthenticatorActivity does the receiver hide
                // progress and unregister itself; otherwise it stays registered for later
                // broadcasts.
                if (AppState.getContext() instanceof AuthenticatorActivity) {
                    ((AuthenticatorActivity) AppState.getContext()).hideProgress();
                    unregisterReceiver();
                }
                // Result codes other than these five are ignored, and a null callback silences all
                // of them.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (callback != null)
                            callback.onSmsSent();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        if (callback != null)
                            callback.onGenericFailure();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        if (callback != null)
                            callback.onRadioOff();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        if (callback != null)
                            callback.onNullPdu();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        if (callback != null)
                            callback.onNoService();
                        break;
                }
            }
        });

        // The receiver hears only broadcasts whose action matches intentName, so the send's
        // PendingIntent must carry that action for its result to arrive here.
        if (BaseApplication.getInstance().getReceiver() != null) {
            AppState.getContext().registerReceiver(BaseApplication.getInstance().getReceiver(), new IntentFilter(intentName));
        }
    }

    /**
     * Method to send sms via the device default Sim
     *
     * @param statusCallback Pending intent
     */
    public void sendSmsDefaultSim(PendingIntent statusCallback) {
        // Progress is shown first and is hidden later by the receiver or by a cancel path.
        if (AppState.getContext() instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) AppState.getContext()).showProgress();
        }
        // Slot 0's ICCID is tried first. When that slot is empty, the stored identifier is
        // replaced with slot 1's, which may itself be "false".
        String simId = selectSim(0).toString();
        BaseApplication.getInstance().setSimIdentifier(simId);
        if (simId.equals("false")) {
            simId = selectSim(1).toString();
            BaseApplication.getInstance().setSimIdentifier(simId);
        }
        // The carrier comes from the TelephonyManager operator name here, whereas the subscription
        // path uses the slot's display name. reportDeviceInfo must run after both setters because
        // it reads the values back.
        BaseApplication.getInstance().setCarrierName(getSimOperator().toString());
        reportDeviceInfo();

        // Sent to AppState.getReceiverNumber() with the session id as the text; statusCallback fires
        // on the send result only, since no delivery intent is given.
        SmsManager.getDefault().sendTextMessage(
                AppState.getReceiverNumber(),
                null,
                AppState.getSessionId(),
                statusCallback,
                null
        );
    }

    /**
     * Method to send sms via a subscription
     *
     * @param statusCallback Pending intent
     * @param subscriptionId Subscription id of the SIM
     */
    public void sendSmsViaSubscription(PendingIntent statusCallback, int subscriptionId, int SimSlotIndex) {
        if (AppState.getContext() instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) AppState.getContext()).showProgress();
        }
        // Identifier, carrier and session id are all updated before the send, so they stay set
        // even if the send throws.
        String simId = selectSim(SimSlotIndex).toString();
        BaseApplication.getInstance().setSimIdentifier(simId);
        BaseApplication.getInstance().setCarrierName(getSimDisplayName(SimSlotIndex).toString());
        reportDeviceInfo();

        try {
            android.telephony.SmsManager
                    .getSmsManagerForSubscriptionId(subscriptionId)
                    .sendTextMessage(
                            AppState.getReceiverNumber(),
                            null,
                            AppState.getSessionId(),
                            statusCallback,
                            null
                    );
        } catch (IllegalArgumentException mE){
            // An IllegalArgumentException from the send is unwound like a cancel: progress is
            // hidden, the receiver is removed, onCancel is raised, and the message is logged.
            if (AppState.getContext() instanceof AuthenticatorActivity) {
                ((AuthenticatorActivity) AppState.getContext()).hideProgress();
            }
            unregisterReceiver();
            AppState.getCallback().onCancel();

            Log.e(SimSlotConfig.getLogTag(), mE.getMessage());
        }
    }

    /**
     * Method to build the registration message from the available Sim information
     */
    private void reportDeviceInfo() {
        // The session id is prefix, space, identification number, space, digest. The digest is
        // CryptoHelper.sha256Hex of the identification number, device id, carrier and SIM
        // identifier joined by commas, with whitespace stripped from it. Example: prefix "REG" and
        // number "12" give "REG 12 " followed by the digest.
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", ActivityUtils.getDeviceId());
        json.addProperty("carrierName", BaseApplication.getInstance().getCarrierName());
        json.addProperty("simIdentifier", BaseApplication.getInstance().getSimIdentifier());
        json.addProperty("identificationNumber", BaseApplication.getInstance().getIdentificationNumber());
        String sessionId = BaseApplication.getInstance().getMessagePrefix() + " " + BaseApplication.getInstance().getIdentificationNumber() +
                " " + CryptoHelper.sha256Hex(BaseApplication.getInstance().getIdentificationNumber() + "," + ActivityUtils.getDeviceId() + "," + BaseApplication.getInstance().getCarrierName() + "," + BaseApplication.getInstance().getSimIdentifier()).trim().replaceAll("\\s", "");
        AppStateHelper.setSessionId(sessionId);
        Log.e("testtext", BaseApplication.getInstance().getMessagePrefix() + " " + BaseApplication.getInstance().getIdentificationNumber() +
                " " + CryptoHelper.sha256Hex(BaseApplication.getInstance().getIdentificationNumber() + "," + ActivityUtils.getDeviceId() + "," + BaseApplication.getInstance().getCarrierName() + "," + BaseApplication.getInstance().getSimIdentifier()).trim().replaceAll("\\s", ""));
    }

    /**
     * Method to get device network carrier
     */
    private CharSequence getSimOperator() {
        // Falls back to "false" when the service or the operator name is unavailable.
        TelephonyManager mTelephonyMgr = (TelephonyManager) AppState.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            CharSequence simOperatorName = mTelephonyMgr.getSimOperatorName();
            if (simOperatorName != null) {
                return simOperatorName;
            }
        }
        return "false";
    }

    public void showSimSelectionDialog(PendingIntent statusCallback) {
        // Built in code: one radio button per slot, labelled with that slot's display name, plus a
        // Select button that acts only on a checked choice.
        LinearLayout linear = new LinearLayout(AppState.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linear.setOrientation(LinearLayout.VERTICAL);
        final RadioGroup radioGroup = new RadioGroup(AppState.getContext());
        radioGroup.setPadding(SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding());
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        RadioButton sim1 = new RadioButton(AppState.getContext());
        sim1.setPadding(SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding());
        sim1.setId(R.id.radio_delhi);
        sim1.setText(new SimSmsSender().getSimDisplayName(SimSlotConfig.getFirstSlot()).toString());
        radioGroup.addView(sim1);
        RadioButton sim2 = new RadioButton(AppState.getContext());
        sim2.setPadding(SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding(), SimSlotConfig.getPadding());
        sim2.setId(R.id.radio_mumbai);
        sim2.setText(new SimSmsSender().getSimDisplayName(SimSlotConfig.getSecondSlot()).toString());
        radioGroup.addView(sim2);
        Button submit = new Button(AppState.getContext());
        submit.setText("Select");
        linear.addView(radioGroup, 0);
        linear.addView(submit, 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.getContext());
        builder.setTitle("Select Sim");
        builder.setView(linear);
        AlertDialog dialog = builder.create();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked button maps directly to slot 0 or slot 1. With nothing checked, a
                // toast asks for a choice and the dialog stays open.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_delhi) {
                    SimSmsSender.this.sendSmsViaSubscription(statusCallback, new SimSmsSender().getSubscriptionId(0), 0);
                    dialog.dismiss();
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_mumbai) {
                    SimSmsSender.this.sendSmsViaSubscription(statusCallback, new SimSmsSender().getSubscriptionId(1), 1);
                    dialog.dismiss();
                } else {
                    Toast.makeText(AppState.getContext(), AppState.getContext().getString(R.string.please_select_a_sim), Toast.LENGTH_SHORT).show();
                }


            }
        });

        dialog.show();
        // Progress is hidden while the user chooses, and sendSmsViaSubscription shows it again
        // after a selection.
        if (AppState.getContext() instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) AppState.getContext()).hideProgress();
        }
    }

    private void unregisterReceiver() {
        // Any exception, such as the one Android raises for a receiver that is not registered, is
        // swallowed, so calling this twice does not throw.
        if (AppState.getContext() != null && BaseApplication.getInstance().getReceiver() != null) try {
            AppState.getContext().unregisterReceiver(BaseApplication.getInstance().getReceiver());
        } catch (Exception e) {

        }
    }
}
