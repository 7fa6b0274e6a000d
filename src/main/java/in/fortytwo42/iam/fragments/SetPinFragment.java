/*
 * Collects a new six-digit PIN twice, checks that the two entries match and sends it to the
 * server, then passes the PIN to the host activity through PasswordSetUpListener. When the view is
 * created it wires two PinEntryView fields to a custom keyboard and enables submit only when both
 * fields hold six characters. It also fetches the password policy text that the info icon shows.
 * Submitting builds a WePassword from the encrypted PIN and the account id, then sends it with a
 * hash of that object and the auth token. A success response reports the PIN, a 400 shows an
 * inline error, a 401 refreshes the token and resubmits, and any other status opens an HTTP error
 * dialog. A progress indicator appears only when the host is EditAccountActivity or
 * ChangePinActivity.
 */
package in.fortytwo42.iam.fragments;

import callbacks.AuthResultListener;
import callbacks.AuthRetryCallback;
import callbacks.DialogCallback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import app.core.CustomKeyboardController;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.ChangePinActivity;
import in.fortytwo42.iam.activities.EditAccountActivity;
import in.fortytwo42.iam.custom.PinEntryView;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WePassword;
import in.fortytwo42.iam.webentities.WePasswordPolicies;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for both the submit button and the policy icon. It also hears from the first
 * PinEntryView when that entry is complete, and gets the custom keyboard's completion key through
 * AuthResultListener.
 */
public final class SetPinFragment extends BaseFragment implements View.OnClickListener, PinEntryView.OnPinEnteredListener, AuthResultListener
{
    /**
     * pinView holds the first entry and confirmPinView the repeat; both are the same custom view
     * type, each found inside its own container.
     */
    private PinEntryView pinView, confirmPinView;
    private EditText pinEditText, confirmEditText;
    private TextView errorText;
    private Button submitButton;
    private ImageView pinClearIcon, confirmClearIcon;
    /**
     * Set from the host in onAttach; it receives the plain PIN only after the server accepts the
     * submission.
     */
    private PasswordSetUpListener listener = null;
    /**
     * Rich text for the policy dialog; it is assigned only when the policy request succeeds, so
     * before that it is null.
     */
    private SpannableStringBuilder policyText;
    private RelativeLayout overlayLayout;
    /**
     * Prefix put in front of every log line this fragment writes.
     */
    private static final String logTag = "q";

    /**
     * The host activity must implement this; onAttach throws for any host that doesn't.
     */
    public interface PasswordSetUpListener {
        void onPasswordSet(String pass);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment is passed as the listener, so the keyboard's next key reaches
        // onInputComplete.
        CustomKeyboardController pinKeyboardHelper = new CustomKeyboardController(getActivity(), null, R.id.keyboard_view, R.xml.pin_keyboard, this);

        // Both entry rows use the same view ids, so each row's views are looked up inside that
        // row's own LinearLayout. That is what separates the first-entry views from the confirm
        // ones.
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        LinearLayout confirmLinearLayout = view.findViewById(R.id.confirmLinearLayout);
        ImageView passwordPolicyIcon = view.findViewById(R.id.txtPasswordPolicy);
        overlayLayout = view.findViewById(R.id.overlayLayout);
        submitButton = view.findViewById(R.id.submitButton);
        pinView = linearLayout.findViewById(R.id.pinEntryView);
        confirmPinView = confirmLinearLayout.findViewById(R.id.pinEntryView);
        pinClearIcon = linearLayout.findViewById(R.id.pinIcon);
        confirmClearIcon = confirmLinearLayout.findViewById(R.id.pinIcon);
        pinEditText = pinView.getEditText();
        confirmEditText = confirmPinView.getEditText();
        errorText = view.findViewById(R.id.errorTextView);
        // Only the first field reports completion, and onPinEntered uses it to move focus to the
        // confirm field.
        pinView.setOnPinEnteredListener(this);

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are checked on each change because either one can finish the pair.
                // For example, six digits in the first field and five in the confirm field leave
                // submit disabled. The trimmed length must be exactly six.
                submitButton.setEnabled(pinEditText.getText().toString().trim().length() == 6
                        && confirmEditText.getText().toString().trim().length() == 6);
                // Any edit to the first field hides that field's clear icon.
                pinClearIcon.setVisibility(View.GONE);
            }
        });

        confirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(pinEditText.getText().toString().trim().length() == 6
                        && confirmEditText.getText().toString().trim().length() == 6);
                // Editing the confirm field hides the inline error and the clear icon that
                // showError makes visible.
                errorText.setVisibility(View.GONE);
                confirmClearIcon.setVisibility(View.GONE);
            }
        });

        // Resets both cell displays and puts focus on the first field before the keyboard is bound
        // to the two edit texts.
        resetPinViews();
        pinKeyboardHelper.bindEditTexts(pinEditText, confirmEditText);
        passwordPolicyIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        pinView.setText("");
        confirmPinView.setText("");
        // The policy fetch runs on every view creation and shows the host's progress indicator
        // until it ends.
        loadPasswordPolicies();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs at attach time, so a host without the interface fails as soon as the
        // fragment is added.
        if (context instanceof PasswordSetUpListener) {
            listener = (PasswordSetUpListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement SetPinFragment.PasswordSetUpListener");
        }
    }

    @Override
    public void onInputComplete() {
        // Completing the first field moves focus to the confirm field. Completion anywhere else
        // submits, but only if both fields already hold six characters.
        if (pinView.hasFocus()) {
            confirmPinView.requestFocus();
        }
        else
        {
            if (submitButton.isEnabled()) {
                submitButton.performClick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity() != null) {
            if (getActivity().getWindow() != null) {
                // The system soft keyboard stays hidden; entry goes through the keyboard bound by
                // the CustomKeyboardController.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_set_pin, container, false);
    }

    @Override
    public void onClick(View v) {

        // Clicks that ActivityUtils.isClickAllowed rejects are dropped for both buttons.
        if(ActivityUtils.isClickAllowed()){
            if (v.getId() == R.id.submitButton) {

                // The window is made secure before the PIN is read and sent.
                ActivityUtils.setSecureWindow(getActivity());
                submitPassword();

            } else if (v.getId() == R.id.txtPasswordPolicy) {

                // Shows policyText, which holds the result of the last successful policy fetch.
                DialogUtils.showRichDialog(getActivity(), getString(R.string.password_policy), getString(R.string.ok), policyText, getString(R.string.PasswordTips), null);

            }
        }

    }

    /**
     * Compares the two entries, checks the network, encrypts the PIN and posts it. Each path out
     * of this method or its callbacks calls ActivityUtils.enableInteraction. The retry and 401
     * paths call this method again, which reruns the whole sequence from the comparison onward.
     */
    private void submitPassword() {
        // The trimmed PIN is what gets encrypted and later given to the listener, while the match
        // check below compares the untrimmed texts.
        final String newPin = pinEditText.getText().toString().trim();
        if (String.valueOf(pinEditText.getText()).equals(String.valueOf(confirmEditText.getText()))) {
            errorText.setVisibility(View.GONE);

            // This check comes before showProgress, so an offline submit never shows the indicator
            // and only has to re-enable interaction.
            if (!ActivityUtils.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                ActivityUtils.enableInteraction(getActivity());

                return;
            }

            showProgress();
            WePassword password = new WePassword();
            // The PIN is encrypted with the auth token as the first argument. Any of the five
            // checked crypto exceptions ends the submit with the same inline error, hides progress
            // and sends no request.
            try {
                password.setPassword(CryptoHelper.encryptPin(ActivityUtils.getAuthToken(getActivity()),newPin));
            } catch (NoSuchAlgorithmException e) {
                ActivityUtils.enableInteraction(getActivity());
                showError(getString(R.string.pin_not_matching));
                hideProgress();
                return;
            } catch (BadPaddingException e) {
                ActivityUtils.enableInteraction(getActivity());
                showError(getString(R.string.pin_not_matching));
                hideProgress();
                return;
            } catch (NoSuchPaddingException e) {
                ActivityUtils.enableInteraction(getActivity());
                showError(getString(R.string.pin_not_matching));
                hideProgress();
                return;
            } catch (IllegalBlockSizeException e) {
                ActivityUtils.enableInteraction(getActivity());
                showError(getString(R.string.pin_not_matching));
                hideProgress();
                return;
            } catch (InvalidKeyException e) {
                ActivityUtils.enableInteraction(getActivity());
                showError(getString(R.string.pin_not_matching));
                hideProgress();
                return;
            }
            // The account id is set after encryption, so it is part of the object hashed below and
            // sent as the body.
            password.setAccountObjectId(ActivityUtils.getAccountId());

            // The hash of the complete WePassword object is sent as the first argument of
            // validatePasswords, together with the prefixed token and the object itself.
            String hashSecret = CryptoHelper.sha256Hex(password);

            Call<ResponseBody> call = ApiClient.getService().validatePasswords(hashSecret, ActivityUtils.getTokenWithPrefix(getActivity()), password);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    hideProgress();
                    ActivityUtils.enableInteraction(getActivity());
                    ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.failure_log_lbl,t.getMessage(),call.request().toString()));
                    // The dialog action reruns submitPassword from the start, so the PIN is
                    // compared and encrypted again with the token current at that time.
                    DialogUtils.handleError(getActivity(), t, new DialogCallback() {
                        @Override
                        public void onAction() {

                            submitPassword();
                        }
                    });
                }

                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {

                    // Each response is handled 200 ms later on a Handler bound to the calling
                    // thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Success requires both a non-null body and a successful status code.
                            if (response.body() != null && response.isSuccessful()) {

                                if (listener != null) {

                                    // The host receives the plain trimmed PIN, not the encrypted
                                    // form that was sent.
                                    listener.onPasswordSet(newPin);
                                }

                            } else if (response.code() == 400) {

                                // A 400 response is shown as the inline PIN error, not as a
                                // dialog.
                                hideProgress();
                                showError(getString(R.string.pin_not_matching));

                            } else if (response.code() == 401) {
                                // On 401 the token is refreshed; if the refresh succeeds, the
                                // whole submit runs again with the new token, and if not, progress
                                // is hidden and an error is shown.
                                TokenRefresher.refreshToken(getActivity(), true, new AuthRetryCallback() {
                                            @Override
                                            public void onResult(Call call, Response response) {
                                                if (response.isSuccessful()) {
                                                    submitPassword();
                                                } else {
                                                    hideProgress();
                                                    ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.response_log_lbl,call.request().toString(),response.errorBody().toString()));
                                                    DialogUtils.showHttpErrorDialog(getActivity(), response.code());

                                                }
                                            }

                                            @Override
                                            public void onFailure(Call call, Throwable t) {
                                                hideProgress();
                                                ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.failure_log_lbl,t.getMessage(),call.request().toString()));
                                                DialogUtils.handleError(getActivity(), t, new DialogCallback() {
                                                    @Override
                                                    public void onAction() {
                                                        submitPassword();
                                                    }
                                                });
                                            }
                                        }

                                );
                            } else {

                                hideProgress();
                                ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.response_log_lbl,call.request().toString(),response.errorBody().toString()));
                                DialogUtils.showHttpErrorDialog(getActivity(), response.code());

                            }

                           // Runs after every branch, including 401, where the token refresh is
                           // still in flight at this point.
                           ActivityUtils.enableInteraction(getActivity());


                        }
                    },200);



                }
            });

        } else {

            ActivityUtils.enableInteraction(getActivity());
            showError(getString(R.string.pins_not_matching));

        }
    }



    /**
     * Fetches the policy text for the info dialog. When offline it shows a retry dialog instead
     * and no progress indicator. A 401 refreshes the token and then calls this method again.
     */
    private void loadPasswordPolicies() {
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            DialogUtils.showErrorDialog(getActivity(), getString(R.string.error_loading_data), getString(R.string.no_network_message), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    loadPasswordPolicies();
                }
            });
            return;
        }

        // Hidden by showOverlay on success, or by hideProgress on each failure path.
        showProgress();
        Call<WePasswordPolicies> call = ApiClient.getService().getPasswordPolicies(ActivityUtils.getTokenWithPrefix(getActivity()));
        call.enqueue(new Callback<WePasswordPolicies>() {
            @Override
            public void onResponse(Call<WePasswordPolicies> call, final Response<WePasswordPolicies> response) {

                if (response.body() != null && response.isSuccessful()) {
                    policyText = ActivityUtils.buildPasswordPolicyText(response.body());
                    // showOverlay also hides the progress indicator.
                    showOverlay();
                } else if (response.code() == 401) {

                    TokenRefresher.refreshToken(getActivity(), true, new AuthRetryCallback() {
                        @Override
                        public void onResult(Call call, Response response) {
                            if (response.isSuccessful()) {
                                loadPasswordPolicies();
                            } else {
                                hideProgress();
                                ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.response_log_lbl,call.request().toString(),response.errorBody().toString()));
                                DialogUtils.showHttpErrorDialog(getActivity(), response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            hideProgress();
                            ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.failure_log_lbl,t.getMessage(),call.request().toString()));
                            DialogUtils.handleError(getActivity(), t, new DialogCallback() {
                                @Override
                                public void onAction() {
                                    loadPasswordPolicies();
                                }
                            });
                        }
                    });
                } else {
                    hideProgress();
                    ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.response_log_lbl,call.request().toString(),response.errorBody().toString()));
                    DialogUtils.showHttpErrorDialog(getActivity(), response.code());
                }
            }

            @Override
            public void onFailure(Call<WePasswordPolicies> call, Throwable t) {
                hideProgress();
                ActivityUtils.writeLog(getActivity(),logTag + getString(R.string.failure_log_lbl,t.getMessage(),call.request().toString()));
                DialogUtils.handleError(getActivity(), t, new DialogCallback() {
                    @Override
                    public void onAction() {
                        loadPasswordPolicies();
                    }
                });
            }
        });
    }


    /**
     * Only the two known host types have a progress indicator. For any other host, or when
     * getActivity is null, this does nothing.
     */
    private void hideProgress() {
        if (getActivity() instanceof EditAccountActivity) {
            ((EditAccountActivity) getActivity()).hideProgress();
        } else if (getActivity() instanceof ChangePinActivity) {
            ((ChangePinActivity) getActivity()).hideLoader();
        }
    }

    /**
     * Refreshes both cell displays and leaves focus in the first field, where entry starts.
     */
    private void resetPinViews() {
        pinView.updateCells();
        confirmPinView.updateCells();
        pinEditText.requestFocus();

    }

    /**
     * Called only after the policies load, so the overlay appears once policyText is set.
     */
    private void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        hideProgress();
    }

    private void showProgress() {
        if (getActivity() instanceof EditAccountActivity) {
            ((EditAccountActivity) getActivity()).showProgress();
        } else if (getActivity() instanceof ChangePinActivity) {
            ((ChangePinActivity) getActivity()).showLoader();
        }
    }

    /**
     * The entered PIN is not used here. Completing the first field only moves focus, first to the
     * confirm view and then to its edit text.
     */
    @Override
    public void onPinEntered(String pin) {

        confirmPinView.requestFocus();
        confirmEditText.requestFocus();
    }

    /**
     * The views are assigned in onViewCreated, so the null check lets a host call this before a
     * view exists.
     */
    public void clearPins() {
        if (pinView != null && confirmPinView != null) {
            pinView.updateCells();
            confirmPinView.updateCells();
        }

    }

    /**
     * Clears both entries so the user retypes the pair, returns focus to the first field, and
     * shakes the confirm view with its first cell highlighted and its clear icon shown.
     */
    public void showError(CharSequence message) {
        confirmPinView.setText("");
        confirmPinView.highlightFirstCell();
        confirmClearIcon.setVisibility(View.VISIBLE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        pinView.setText("");
        pinView.requestFocus();
        confirmPinView.clearFocus();
        ActivityUtils.startViewAnimation(getActivity(), confirmPinView, R.anim.shake);

    }

    /**
     * Both screen class and screen name report the simple class name.
     */
    @Override
    String getScreenClass() {
        return SetPinFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return SetPinFragment.class.getSimpleName();
    }
}
