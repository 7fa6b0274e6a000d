/*
 * Collects a one-time code, either typed by the user or filled from an SMS through the
 * SmsRetriever user-consent flow. onViewCreated binds the views, tells any ViewReadyListener it is
 * ready and starts a 59-second resend countdown. Outside secure mode it registers as
 * AuthenticatorActivity's OtpListener, asks for SMS consent for each cached sender and keeps the
 * input disabled. A successful consent request registers the receiver created in onStart, which
 * opens the consent screen, and onOtpReceived fills in the code. Submit, resend and help taps go
 * to the PasscodeEntryHandler given to setClickListeners, which must be called after the view
 * exists.
 */
package in.fortytwo42.iam.fragments;

import callbacks.AuthResultListener;
import callbacks.ViewReadyListener;
import callbacks.DialogCallback;
import callbacks.FormActionListener;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.core.CountDownTimer2;
import app.challenge.PasscodeEntryHandler;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.models.WeSenders;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for entering the OTP.
 */
public final class OtpFragment extends BaseFragment implements AuthResultListener,
        FormActionListener, AuthenticatorActivity.OtpListener {

    /**
     * All view fields are null until onViewCreated, so public methods that touch them need the
     * view created first.
     */
    private TextView descriptionText, helpText, resendText, errorText;
    private EditText otpInput;
    private ImageView helpIcon;
    private Button submitButton;

    /**
     * Called through onViewReady once the views are bound; it must be set before the view is
     * created or that call is missed.
     */
    private ViewReadyListener otpListener;
    /**
     * Holds the latest countdown so onOtpReceived can cancel it.
     */
    private CountDownTimer2 resendTimer;
    /**
     * Created in the first onStart, registered only after a consent request succeeds, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver smsReceiver;
    private List senderList = new ArrayList<>();
    /**
     * When false, the receiver still gets the SMS broadcast but does not open the consent screen.
     */
    private boolean autoReadEnabled = true;

    @Override
    public void onFieldChanged() {
        // Whitespace-only input keeps submit disabled, and any change clears the field's error
        // state.
        boolean isValid = !otpInput.getText().toString().trim().isEmpty();
        submitButton.setEnabled(isValid);
        ActivityUtils.resetEditTextState(getActivity(), otpInput, errorText);
    }

    private void startResendTimer() {
        resendText.setEnabled(false);
        helpText.setVisibility(View.INVISIBLE);
        // Counts down 59 seconds in one-second ticks; resend stays disabled and the help text
        // hidden until it finishes.
        resendTimer = new CountDownTimer2(59000L, 1000L) {
            @Override
            public void onFinish() {
                helpText.setVisibility(View.VISIBLE);
                resendText.setEnabled(true);
                resendText.setText(R.string.resend_button);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds by integer division: 58400 ms left shows "58s".
                resendText.setText(String.format("%s%s", millisUntilFinished / 1000L, "s"));
            }
        }.start();
    }


    private void requestSmsConsent() {

        // Only used when the flag is false. One consent request is made per cached sender, and
        // each success calls registerSmsReceiver. A failure allows manual entry of the code.
        if (!Boolean.TRUE.equals(BaseApplication.getInstance().getSecureMode())) {
            if (BaseApplication.getInstance().getSenders() != null && !BaseApplication.getInstance().getSenders().isEmpty()) {
                // Each sender gets its own consent request, so several cached senders give several
                // requests, and each success registers the receiver.
                List<WeSenders> senderList = (List<WeSenders>) BaseApplication.getInstance().getSenders();
                for (WeSenders weSenders : senderList) {
                    Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsUserConsent(
                            weSenders.getSenderId());
                    task.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            registerSmsReceiver();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (otpInput != null) otpInput.setEnabled(true);
                        }
                    });
                }
            }
        }
    }


    public String getEnteredOtp() {
        // Returns the text untrimmed; an empty field gets an error mark and the caller gets null.
        String otp = otpInput.getText().toString();
        if (otp.length() > 0)
            return otp;
        ActivityUtils.setFieldError(getActivity(), otpInput, errorText, getString(R.string.enter_otp));
        return null;
    }

    public void showOtpError(int responseCode) {
        // A positive code marks the entry as wrong; zero or below runs the resend click handler
        // instead, as if the user had tapped resend.
        if (responseCode > 0) {
            ActivityUtils.setFieldError(getActivity(), otpInput, errorText, getString(R.string.error_otp));
        } else {
            resendText.performClick();
        }
    }

    public void setOtpListener(ViewReadyListener listener) {
        this.otpListener = listener;
    }

    @Override
    String getScreenClass() {
        return "OtpFragment";
    }

    public void setAutoReadEnabled(boolean autoReadEnabled) {
        this.autoReadEnabled = autoReadEnabled;
    }

    @Override
    public void onFieldEmpty() {
    }

    public void setClickListeners(PasscodeEntryHandler entryHandler) {
        // All four views share one handler, so it has to tell them apart by view.
        submitButton.setOnClickListener(entryHandler);
        resendText.setOnClickListener(entryHandler);
        helpIcon.setOnClickListener(entryHandler);
        helpText.setOnClickListener(entryHandler);
        // Falls back to ActivityUtils.getUserId when the application has no user identifier; that
        // value replaces "PHONE" in the description, which is rendered as HTML.
        String userId = BaseApplication.getInstance().getUserIdentifier() != null ? BaseApplication
                .getInstance().getUserIdentifier() : ActivityUtils.getUserId();
        String description = getString(R.string.otp_code_description).replace("PHONE", userId);
        descriptionText.setText(Html.fromHtml(description));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.otp_fragment, container, false);
    }

    @Override
    public void onInputComplete() {
        // Finishing input from the keyboard submits only when onFieldChanged has enabled the
        // button.
        if (submitButton.isEnabled())
            submitButton.performClick();
    }

    @Override
    public void onCancel() {
        // Choosing the dialog action repeats the resend click through the entry handler.
        DialogUtils.showDialog(getActivity(), "Permission needed!",
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_baseline_warning_24px),
                "We need this permission to verify your number.", "Enable",
                3, new DialogCallback() {
                    @Override
                    public void onAction() {
                        resendText.performClick();
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionText = view.findViewById(R.id.description_text);
        helpText = view.findViewById(R.id.help_text);
        otpInput = view.findViewById(R.id.otp_input);
        submitButton = view.findViewById(R.id.submit_button);
        resendText = view.findViewById(R.id.resend_text);
        errorText = view.findViewById(R.id.error_text);
        helpIcon = view.findViewById(R.id.help_icon);

        // This fragment is the FormActionListener for the input, so typing and keyboard actions
        // come back to onFieldChanged and onInputComplete.
        ActivityUtils.addTextWatcherCallbacks(this, otpInput);
        ActivityUtils.setupImeNavigation(this, otpInput);
        Token authToken = BaseApplication.getInstance().getAuthToken();
        if ((authToken != null) && authToken.getTokenType() == 4) {
            helpIcon.setVisibility(View.GONE);
        }

        if (otpListener != null)
            otpListener.onViewReady();
        ActivityUtils.resetEditTextState(getActivity(), otpInput, errorText);
        Toast.makeText(getActivity(), getString(R.string.sending_otp), Toast.LENGTH_SHORT).show();
        // In secure mode the code is typed by hand and no consent is requested; otherwise the
        // input stays disabled until a code arrives or a consent request fails.
        if (Boolean.TRUE.equals(BaseApplication.getInstance().getSecureMode())) {
            otpInput.setEnabled(true);
        } else {
            ((AuthenticatorActivity) getActivity()).setOtpListener(this);
            requestSmsConsent();
            otpInput.setEnabled(false);
        }

        // For this one user id the field is enabled whatever the mode.
        if (ActivityUtils.getUserId().equals("+912222222222")) {
            otpInput.setEnabled(true);
        }
        // The countdown starts in both modes, so resend is unavailable for the first 59 seconds.
        startResendTimer();
    }

    @Override
    String getScreenName() {
        return "OtpFragment";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void registerSmsReceiver() {
        // The SEND permission limits delivery to broadcasters holding it.
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (getActivity() != null) {
            // From Tiramisu the overload with an export flag is used; the receiver is exported
            // because the broadcast comes from another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(smsReceiver, intentFilter,
                        "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(smsReceiver, intentFilter,
                        "com.google.android.gms.auth.api.phone.permission.SEND", null);
            }
        } else {
            Log.e("TAG", "registerBroadcastReceiver: is null");
        }
    }


    @Override
    public void onOtpReceived(String otp) {
        // Filling the field does not enable it; the countdown is stopped so resend is available at
        // once.
        otpInput.setText(otp);
        if (resendTimer != null) {
            resendTimer.cancel();
            resendText.setText(R.string.resend_button);
            resendText.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered, as in secure mode or when no consent
        // request succeeded, throws; the exception is only logged.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(smsReceiver);
            }
        } catch (Exception e) {
            Log.e("TAG", "onDestroy: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is made on the first onStart and kept, so onDestroy unregisters the one
        // registered. It only receives broadcasts once registerSmsReceiver has run.
        if (smsReceiver == null) smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // The status picks the path: SUCCESS opens the consent screen, TIMEOUT is
                    // logged, and other codes are ignored.
                    Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    switch (smsRetrieverStatus.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            // Get consent intent
                            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            try {
                                // The consent screen is opened only while the host is an
                                // AuthenticatorActivity and auto-read is on; its result goes to
                                // that activity's onActivityResult.
                                if (getActivity() != null && getActivity() instanceof AuthenticatorActivity && autoReadEnabled) {
                                    // Start activity to show consent dialog to user
                                    getActivity().startActivityForResult(consentIntent, 2);
                                } else {
                                    Log.e("TAG", "onReceive: getActivity is null");
                                }
                            } catch (ActivityNotFoundException e) {
                            }
                            break;
                        case CommonStatusCodes.TIMEOUT:
                            // Time out occurred.
                            Log.e("TAG", "onReceive: " + "timeout");
                            break;
                    }
                }
            }
        };
    }
}
