/*
 * Collects a six-character PIN through a custom keyboard and shows the failure state for each
 * wrong attempt. The owner sets a ViewReadyListener before the view is created, and onViewCreated
 * calls it once setup ends. The owner then wires submit and forgot-PIN through bindListeners or
 * onPinFailed with a PinChangeHandler. The keyboard reports completion via onInputComplete, which
 * clicks submit only when six characters are present. onPinFailed shows the error and remaining
 * count while attempts remain, and shows the limit dialog otherwise.
 */
package in.fortytwo42.iam.fragments;

import callbacks.ViewReadyListener;
import callbacks.AuthResultListener;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.challenge.PinChangeHandler;
import app.core.CustomKeyboardController;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.PinEntryView;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

public final class AuthenticatePinFragment extends BaseFragment implements AuthResultListener {

    private TextView attemptsText, errorText, forgotPinView;
    private PinEntryView pinEntryView;
    private Button submitButton;
    private ViewReadyListener listener;
    private ImageView errorIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authenticate_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is passed as the AuthResultListener, so the keyboard's completion reaches
        // onInputComplete.
        final CustomKeyboardController keyboardController = new CustomKeyboardController(getActivity(), null, R.id.pin_keyboard_container, R.xml.pin_num_and_alpha, this);
        LinearLayout parent = view.findViewById(R.id.pin_edit_text_container);
        pinEntryView = parent.findViewById(R.id.pin_entry_view);
        errorIcon = parent.findViewById(R.id.error_icon);
        forgotPinView = view.findViewById(R.id.label_forgot_pin);
        submitButton = view.findViewById(R.id.btn_submit);
        errorText = view.findViewById(R.id.text_error);
        attemptsText = view.findViewById(R.id.text_attempts);
        TextView title = view.findViewById(R.id.label_sign_in);
        Token token = BaseApplication.getInstance().getAuthToken();
        // A stored auth token of type 5 gets the offline PIN title and hides forgot-PIN. Any other
        // type, or no token, shows both.
        if (token != null && token.getTokenType() == 5) {
            title.setText(getString(R.string.offline_pin_entry_title));
            forgotPinView.setVisibility(View.GONE);
        } else {
            title.setText(getString(R.string.authentication_pin_title));
            forgotPinView.setVisibility(View.VISIBLE);
        }
        pinEntryView.getEditText().requestFocus();
        pinEntryView.updateCells();
        pinEntryView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only at exactly six characters, and any edit clears the error
                // icon and text.
                submitButton.setEnabled(s.toString().length() == 6);
                errorIcon.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);

            }
        });
        keyboardController.bindEditTexts(pinEntryView.getEditText());
        ActivityUtils.setupImeNavigation(this, pinEntryView.getEditText());
        // The listener must be set before the view is created, or this throws
        // NullPointerException.
        listener.onViewReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            if (getActivity().getWindow() != null) {
                // The system keyboard stays hidden, since input comes from the custom keyboard
                // bound to the PIN field.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    public void clearPin() {
        if (pinEntryView != null) {
            pinEntryView.setText("");
        }
    }

    /**
     * Valid only after onViewCreated, since pinEntryView is null before then.
     */
    public String getPin() {
        return pinEntryView.getText().toString();
    }

    /**
     * count is the number of attempts left. If it is above zero, the error is shown and the
     * handler and count are rebound. If it is zero or negative, the offline password counter is
     * set to -1 and the limit dialog is shown.
     */
    public void onPinFailed(PinChangeHandler handler, int count) {
        if (count > 0) {
            showError(getString(R.string.incorrect_pin));
            pinEntryView.requestFocus();
            bindListeners(handler, count);
        } else {
            ActivityUtils.setOfflinePasswordCounter(-1);
            DialogUtils.showDialogDefaultIcon(getActivity(), getString(R.string.invalid_credentials), getString(R.string.pin_limit_exceeded_msg), 2);
        }
    }

    /**
     * Does nothing before the view exists. It also clears the entered PIN.
     */
    public void hideError() {
        if (pinEntryView != null) {
            errorText.setVisibility(View.GONE);
            errorIcon.setVisibility(View.GONE);
            pinEntryView.setText("");
        }
    }

    /**
     * Always shows 5, whatever count the handler last passed.
     */
    public void resetAttemptCount() {
        Log.e("TAG", "resetAttemptCount12: ");
        int attempts = 5;
        String text = attempts + " " + getResources().getString(R.string.attempts_left);
        attemptsText.setText(text);
    }

    public void refreshPinView() {
        if (pinEntryView != null) {
            pinEntryView.updateCells();
        }
    }

    public void setListener(ViewReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityUtils.hideKeyboard(getActivity());
    }

    /**
     * The same handler receives both submit and forgot-PIN clicks, and the attempts label is
     * rewritten, e.g. 3 becomes "3 " plus the attempts_left string.
     */
    public void bindListeners(PinChangeHandler handler, int count) {
        submitButton.setOnClickListener(handler);
        forgotPinView.setOnClickListener(handler);
        String text = count + " " + getResources().getString(R.string.attempts_left);
        attemptsText.setText(text);
    }

    /**
     * Because the click happens only when submit is enabled, incomplete input never reaches the
     * handler.
     */
    @Override
    public void onInputComplete() {
        if (submitButton.isEnabled()) {
            submitButton.performClick();
        }
    }

    /**
     * Clears the PIN and highlights the first cell for re-entry, shows the error, then plays the
     * tremble animation on the PIN view.
     */
    private void showError(String error) {
        pinEntryView.setText("");
        pinEntryView.highlightFirstCell();
        errorIcon.setVisibility(View.VISIBLE);
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
        ActivityUtils.startViewAnimation(getActivity(), pinEntryView, R.anim.tremble);
    }

    @Override
    String getScreenClass() {
        return AuthenticatePinFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return AuthenticatePinFragment.class.getSimpleName();
    }
}
