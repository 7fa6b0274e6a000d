/*
 * Checks a six-digit PIN offline with ActivityUtils.verifyOfflinePassword and tracks failed tries
 * in a stored counter. A correct PIN resets the counter and calls the ConfirmListener given
 * through setListener. A wrong PIN lowers the counter and shows an inline error with the attempts
 * left. Once the count reaches zero, a dialog appears whose action restarts the app. Entry uses
 * the custom PIN keyboard, whose completion key submits once six characters are entered.
 */
package in.fortytwo42.iam.fragments;

import callbacks.AuthResultListener;
import callbacks.ConfirmListener;
import callbacks.DialogCallback;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.BaseApplication;
import app.core.CustomKeyboardController;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.PinEntryView;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

public final class ValidationPinFragment extends BaseFragment implements View.OnClickListener, AuthResultListener {

    private PinEntryView pinEntryView;
    private ImageView pinIcon;
    private TextView hintText, errorText ,attemptText;
    private Button submitButton;
    /**
     * Set through setListener, not onAttach; onClick calls it on success, so it must be set before
     * a PIN is submitted.
     */
    private ConfirmListener listener;

    public ValidationPinFragment() {
        // Required empty public constructor
    }

    /**
     * onClick has already lowered the counter when this runs, so the text shows the attempts left
     * after this failure. For example, a counter of 1 before the try shows 0, sets the counter to
     * -1 and opens the restart dialog.
     */
    private void showError(String message) {
        pinEntryView.setText("");
        String titleCopy = ActivityUtils.getOfflinePasswordCounter()+" "+getResources().getString(R.string.attempt_left);
        attemptText.setText(titleCopy);
        if(ActivityUtils.getOfflinePasswordCounter()<= 0){
            ActivityUtils.setOfflinePasswordCounter(-1);
            DialogUtils.showDialogWithDrawable(getContext(), getString(R.string.error_retries), ContextCompat.getDrawable(getContext(), R.drawable.ic_knox_error), getString(R.string.okay), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    ActivityUtils.restartApp(getContext());
                }
            });
        }
        pinEntryView.highlightFirstCell();
        pinIcon.setVisibility(View.VISIBLE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        ActivityUtils.startViewAnimation(getActivity(), pinEntryView, R.anim.shake);

    }

    public void clearPin() {
        if (pinEntryView != null) {
            pinEntryView.updateCells();
        }
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CustomKeyboardController pinKeyboardHelper = new CustomKeyboardController(getActivity(), null, R.id.keyboard_view, R.xml.pin_keyboard, this);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        pinEntryView = linearLayout.findViewById(R.id.pinEntryView);
        pinIcon = linearLayout.findViewById(R.id.pinIcon);
        hintText = view.findViewById(R.id.hintTextView);
        TextView emailDisplay = view.findViewById(R.id.emailView);
        submitButton = view.findViewById(R.id.submitButton);
        errorText = view.findViewById(R.id.errorTextView);
        attemptText = view.findViewById(R.id.attemptTextView);
        // The shared layout's email row is hidden, so only the PIN is asked for.
        emailDisplay.setVisibility(View.GONE);
        pinEntryView.getEditText().requestFocus();
        pinEntryView.updateCells();
        String titleCopy = ActivityUtils.getOfflinePasswordCounter()+" "+getResources().getString(R.string.attempt_left);
        attemptText.setText(titleCopy);
        Log.e("TAG", "onViewCreatedftkd: "+titleCopy );

        if(!BaseApplication.getInstance().isEnabled()){
            hintText.setText(getText(R.string.set_pin_hint_text));
        }

        pinEntryView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Submit is enabled only at exactly six characters, and any edit also hides the
                // error state that showError made visible.
                submitButton.setEnabled(s.toString().length() == 6);
                pinIcon.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }
        });

        pinKeyboardHelper.bindEditTexts(pinEntryView.getEditText());
        submitButton.setOnClickListener(this);

    }

    /**
     * The keyboard's completion key submits only when the button is enabled, which means at six
     * characters.
     */
    @Override
    public void onInputComplete() {
        if (submitButton.isEnabled()) {
            submitButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_validation, container, false);
    }

    @Override
    public void onClick(View v) {
        // On success the counter is set to -1 and then initialised with 5, and BaseApplication's
        // initialized flag is cleared before the listener is told.
        if(ActivityUtils.verifyOfflinePassword(pinEntryView.getText().toString())){
            ActivityUtils.setOfflinePasswordCounter(-1);
            ActivityUtils.initOfflinePasswordCounter(5);
            BaseApplication.setInitialized(false);
            listener.onConfirmed();
        } else {
            // Each wrong PIN lowers the stored counter by one before showError reads it.
            ActivityUtils.setOfflinePasswordCounter(ActivityUtils.getOfflinePasswordCounter()-1);
            showError(getString(R.string.wrong_pin));
        }
    }

    @Override
    String getScreenClass() {
        return ValidationPinFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return ValidationPinFragment.class.getSimpleName();
    }
}
