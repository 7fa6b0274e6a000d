/*
 * Shows the user's PAN, Aadhaar and email in a form that is either read-only behind an overlay or
 * editable, chosen by the edit_mode argument, and offers links to further profile screens. Once
 * the view exists, setFormEnabled applies the mode, and the editable mode loads values: from
 * PanDetailsTask once the profile_info_saved flag is set, otherwise from the account service,
 * which sets that flag and stores each value in UserRepository. Typing reports overall validity to
 * the host through ManageProfileListener, and completing input validates the form and hands a
 * WeEditAccount to the host to save. Link clicks go to ProfileActionListener, several of them
 * gated by BaseApplication.isEnabled().
 */
package in.fortytwo42.iam.fragments;

import callbacks.AccountInfoCallback;
import callbacks.AuthResultListener;
import callbacks.DialogCallback;
import callbacks.FormActionListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.RequestEncryptor;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import in.fortytwo42.iam.webentities.WeAccount;
import in.fortytwo42.iam.webentities.WeAccountInfo;
import in.fortytwo42.iam.webentities.WeEditAccount;

import app.dao.UserRepository;
import iam.tasks.PanDetailsTask;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EditProfileFragment extends BaseFragment implements View.OnClickListener, AuthResultListener, FormActionListener {

	private static final String LOG_TAG = "i";
	/**
	 * Set in onAttach when the host implements ProfileActionListener and cleared in onDetach;
	 * onClick does nothing while it is null.
	 */
	private ProfileActionListener actionListener;
	/**
	 * Set in onAttach when the host implements ManageProfileListener; validity updates and saves
	 * are dropped while it is null.
	 */
	private ManageProfileListener manageListener;
	private EditText panEditText;
	private EditText aadharEditText;
	private EditText emailEditText;
	private TextView timestampTextView;
	/**
	 * Copied from the edit_mode argument in onCreate, and false when there are no arguments; it
	 * decides in onViewCreated whether the form is editable, and whether the keyboard opens after
	 * a fetch.
	 */
	private boolean editMode;
	/**
	 * Text shown in timestampTextView; once updateTimestamp has put text here it is reused as is.
	 */
	private String lastUpdated;
	private RelativeLayout loadingOverlay;
	private ImageView loadingAnimation;
	private RelativeLayout overlay;
	private TextView emailEditErrorTextView;
	private TextView aadharEditErrorTextView;
	private TextView panEditErrorTextView;
	/**
	 * Guards fetchAccountDetails against a second concurrent request; it is set just before the
	 * call is enqueued and cleared at the start of both Retrofit callbacks.
	 */
	private boolean requestInProgress;

	/**
	 * Building the fragment here stores edit_mode, which onCreate reads back; a fragment built any
	 * other way starts read-only.
	 */
	public static EditProfileFragment newInstance(boolean editMode) {
		EditProfileFragment fragment = new EditProfileFragment();
		Bundle args = new Bundle();
		args.putBoolean("edit_mode", editMode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Enabling removes the overlay and clears any colour filter on the field backgrounds. It then
	 * attaches watchers that reset each field's error text on change, wires keyboard navigation
	 * and the text callbacks to this fragment, hides the keyboard and loads the profile. Disabling
	 * strips the field backgrounds and shows the overlay, so the form can't be used.
	 */
	private void setFormEnabled(boolean enabled) {
		panEditText.setEnabled(enabled);
		aadharEditText.setEnabled(enabled);
		emailEditText.setEnabled(enabled);
		if (enabled) {
			overlay.setVisibility(View.GONE);
			clearFieldFilters(panEditText, aadharEditText, emailEditText);

			ActivityUtils.addResetOnTextChanged(getActivity(), panEditText, panEditErrorTextView);
			ActivityUtils.addResetOnTextChanged(getActivity(), aadharEditText, aadharEditErrorTextView);
			ActivityUtils.addResetOnTextChanged(getActivity(), emailEditText, emailEditErrorTextView);

			ActivityUtils.setupImeNavigation(this, panEditText, aadharEditText, emailEditText);
			ActivityUtils.addTextWatcherCallbacks(this, panEditText, aadharEditText, emailEditText);
			ActivityUtils.hideKeyboard(getActivity());
			// Only the editable path loads values; a read-only form keeps whatever the layout
			// shows.
			loadProfileIfNeeded();
		} else {
			panEditText.setBackground(null);
			aadharEditText.setBackground(null);
			emailEditText.setBackground(null);
			overlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fields without a background are skipped, so this also works on fields whose background was
	 * set to null.
	 */
	private void clearFieldFilters(EditText... fields) {
		for (EditText field : fields) {
			Drawable background = field.getBackground();
			if (background != null) {
				background.clearColorFilter();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView usernameTextView = view.findViewById(R.id.username_text_view);
		timestampTextView = view.findViewById(R.id.timestamp_text_view);

		loadingOverlay = view.findViewById(R.id.loading_overlay);
		loadingAnimation = view.findViewById(R.id.loading_animation);

		panEditErrorTextView = view.findViewById(R.id.pan_edit_error_text_view);
		aadharEditErrorTextView = view.findViewById(R.id.aadhar_edit_error_text_view);
		emailEditErrorTextView = view.findViewById(R.id.email_edit_error_text_view);

		panEditText = view.findViewById(R.id.pan_edit_text);
		aadharEditText = view.findViewById(R.id.aadhar_edit_text);
		emailEditText = view.findViewById(R.id.email_edit_text);

		View emailTextView = view.findViewById(R.id.edit_email_text_view);
		View addressTextView = view.findViewById(R.id.edit_address_text_view);
		View phoneNumberTextView = view.findViewById(R.id.edit_phone_text_view);
		View aadharTextView = view.findViewById(R.id.edit_aadhar_text_view);
		View documentsTextView = view.findViewById(R.id.edit_documents_text_view);
		View nomineeTextView = view.findViewById(R.id.edit_nominee_text_view);
		View signatureTextView = view.findViewById(R.id.edit_signature_text_view);
		View noOfflineTCDocumentTextView = view.findViewById(R.id.taxCertificate);
		View noOfflineATCDocumentTextView = view.findViewById(R.id.accountTaxCertificate);
		View noOfflineDDLNDocumentTextView = view.findViewById(R.id.directDebitLetterNonEnabled);
		View photoTextView = view.findViewById(R.id.edit_photo_text_view);
		overlay = view.findViewById(R.id.v_overlay);
		Button changePanDetailsButton = view.findViewById(R.id.b_change_pan_details);
		overlay = view.findViewById(R.id.v_overlay);
		changePanDetailsButton.setOnClickListener(this);
		emailTextView.setOnClickListener(this);
		addressTextView.setOnClickListener(this);
		phoneNumberTextView.setOnClickListener(this);
		aadharTextView.setOnClickListener(this);
		documentsTextView.setOnClickListener(this);
		photoTextView.setOnClickListener(this);
		nomineeTextView.setOnClickListener(this);
		signatureTextView.setOnClickListener(this);

		usernameTextView.setText(ActivityUtils.getUserId());
		// Must follow the view lookups above, since setFormEnabled uses the fields, the error
		// views and the overlay, and in edit mode starts loading.
		setFormEnabled(editMode);

		// When isEnabled() is false, the phone, Aadhaar, nominee and signature links and the three
		// certificate views are hidden, and the timestamp is filled. The documents link stays
		// visible and answers with the offline message. When it is true, the timestamp keeps the
		// layout's text.
		boolean isEnabled = BaseApplication.getInstance().isEnabled();
		if (!isEnabled) {
			phoneNumberTextView.setVisibility(View.GONE);
			aadharTextView.setVisibility(View.GONE);
			nomineeTextView.setVisibility(View.GONE);
			signatureTextView.setVisibility(View.GONE);

			noOfflineTCDocumentTextView.setVisibility(View.GONE);
			noOfflineATCDocumentTextView.setVisibility(View.GONE);
			noOfflineDDLNDocumentTextView.setVisibility(View.GONE);
			updateTimestamp();
		}
	}

	/**
	 * After a successful fetch the profile_info_saved preference is true, so later loads fill the
	 * fields from PanDetailsTask's onAccountInfo callback and skip the service; until then
	 * fetchAccountDetails runs.
	 */
	public void loadProfileIfNeeded() {
		boolean isProfileInfoLoaded = (boolean) SharedPrefsManager.getInstance().getValue("profile_info_saved", false);
		if (isProfileInfoLoaded) {
			showLoading();
			PanDetailsTask panDetailsTask = new PanDetailsTask(new AccountInfoCallback() {

				@Override
				public void onAccountInfo(String panDetail, String aadhar, String email) {
					setPanText(panDetail);
					setAadharText(aadhar);
					setEmailText(email);
					hideLoading();
				}
			});
			panDetailsTask.execute();
		} else {
			fetchAccountDetails();
		}
	}

	/**
	 * Places the cursor after the new text, so a 10-character value leaves the selection at index
	 * 10.
	 */
	private void setPanText(String panDetail) {
		panEditText.setText(panDetail);
		panEditText.setSelection(panEditText.getText().length() >= 0 ? panEditText.getText().length() : 0);
	}

	private void setAadharText(String aadhar) {
		aadharEditText.setText(aadhar);
		aadharEditText.setSelection(aadharEditText.getText().length() >= 0 ? aadharEditText.getText().length() : 0);
	}

	private void setEmailText(String email) {
		emailEditText.setText(email);
		emailEditText.setSelection(emailEditText.getText().length() >= 0 ? emailEditText.getText().length() : 0);
	}

	private void fetchAccountDetails() {
		// A call made while another request is pending returns at once, so repeated triggers such
		// as the retry dialogs don't start parallel requests.
		if (requestInProgress) return;
		boolean isConnected = ActivityUtils.isNetworkConnected(getActivity());
		// Offline, no request is made; the error dialog's action calls this method again, which
		// checks the connection again.
		if (!isConnected) {
			DialogUtils.showErrorDialog(getActivity(), getString(R.string.title_network_error), getString(R.string.error_network_issue), 3, new DialogCallback() {
				@Override
				public void onAction() {
					fetchAccountDetails();
				}
			});
			return;
		}
		showLoading();
		requestInProgress = true;
		// The only request field is mobileNo, set to the current user id; RequestEncryptor turns
		// the map into the string that getAccount sends.
		HashMap<String, String> accountRequest = new HashMap<>();
		accountRequest.put("mobileNo", ActivityUtils.getUserId());

		String encryptedRequest = RequestEncryptor.encrypt(accountRequest);

		Call<WeAccount> weAccountCall = ApiClient.getService().getAccount(encryptedRequest);
		weAccountCall.enqueue(new Callback<WeAccount>() {
			@Override
			public void onFailure(Call<WeAccount> call, Throwable t) {
				// Clearing the flag first lets the retry from the error dialog below start a new
				// request.
				requestInProgress = false;
				hideLoading();
				ActivityUtils.writeLog(getActivity(), LOG_TAG + getString(R.string.error_get_profile, t.getMessage(), call.request().toString()));
				DialogUtils.handleError(getActivity(), t, new DialogCallback() {
					@Override
					public void onAction() {
						fetchAccountDetails();
					}
				});
			}

			@Override
			public void onResponse(Call<WeAccount> call, Response<WeAccount> response) {
				requestInProgress = false;
				// The result is handled 200 ms later on a Handler bound to the thread running this
				// callback; the loading overlay stays up during the delay.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The screen may have been left meanwhile.
						if (!isAdded()) return;
						WeAccount weAccount = response.body();
						if (response.isSuccessful() && weAccount != null) {
							if (weAccount.getAccountInfo() != null) {
								fillAccountInfo(weAccount.getAccountInfo());
							}
							// Set even when the body has no account info, so the next
							// loadProfileIfNeeded uses PanDetailsTask and not the service.
							SharedPrefsManager.getInstance().putValue("profile_info_saved", true);
						} else {
							ActivityUtils.writeLog(getActivity(), LOG_TAG + getString(R.string.error_unexpected_response, call.request().toString(), String.valueOf(response.errorBody())));
							// A failed status or an empty body shows the HTTP error dialog for
							// response.code() and leaves the saved flag unset, so the next load
							// calls the service again.
							DialogUtils.showHttpErrorDialog(getActivity(), response.code());
						}
						hideLoading();
					}
				}, 200L);
			}
		});
	}

	/**
	 * Each non-null value is both shown and stored in UserRepository under its own key (pan,
	 * aadhar_number, email); a null value is neither shown nor stored. In edit mode the keyboard
	 * then opens on the PAN field.
	 */
	private void fillAccountInfo(WeAccountInfo accountInfo) {
		if (accountInfo != null) {
			if (accountInfo.getPan() != null) {
				setPanText(accountInfo.getPan());
				UserRepository.getInstance().save(ActivityUtils.buildUser("pan", accountInfo.getPan()));
			}
			if (accountInfo.getAadhar() != null) {
				setAadharText(accountInfo.getAadhar());
				UserRepository.getInstance().save(ActivityUtils.buildUser("aadhar_number", accountInfo.getAadhar()));
			}
			if (accountInfo.getEmail() != null) {
				setEmailText(accountInfo.getEmail());
				UserRepository.getInstance().save(ActivityUtils.buildUser("email", accountInfo.getEmail()));
			}
		}

		if (editMode) {
			ActivityUtils.showSoftKeyboard(getActivity(), panEditText);
		}
	}

	/**
	 * The email, address, PAN and photo links always open their screen. Phone, Aadhaar, documents,
	 * nominee and signature open only while BaseApplication.isEnabled() is true, read at click
	 * time, and otherwise show the offline toast.
	 */
	@Override
	public void onClick(View view) {
		// A host with only ManageProfileListener opens no other screen.
		if (actionListener == null) return;
		switch (view.getId()) {
			case R.id.b_change_pan_details:
				actionListener.onOpenPanEdit();
				break;
			case R.id.edit_email_text_view:
				actionListener.onOpenEmailEdit();
				break;
			case R.id.edit_address_text_view:
				actionListener.onOpenAddressEdit();
				break;
			case R.id.edit_phone_text_view:
				if (BaseApplication.getInstance().isEnabled()) {
					actionListener.onOpenPhoneEdit();
				} else {
					showOfflineMessage();
				}
				break;
			case R.id.edit_aadhar_text_view:
				if (BaseApplication.getInstance().isEnabled()) {
					actionListener.onOpenAadharEdit();
				} else {
					showOfflineMessage();
				}
				break;
			case R.id.edit_documents_text_view:
				if (BaseApplication.getInstance().isEnabled()) {
					actionListener.onOpenDocumentEdit();
				} else {
					showOfflineMessage();
				}
				break;
			case R.id.edit_photo_text_view:
				actionListener.onOpenPhotoEdit();
				break;
			case R.id.edit_nominee_text_view:
				if (BaseApplication.getInstance().isEnabled()) {
					actionListener.onOpenNomineeEdit();
				} else {
					showOfflineMessage();
				}
				break;
			case R.id.edit_signature_text_view:
				if (BaseApplication.getInstance().isEnabled()) {
					actionListener.onOpenSignatureEdit();
				} else {
					showOfflineMessage();
				}
				break;
		}
	}

	/**
	 * Paired with hideLoading: the keyboard is hidden and setSecureWindow applied before the
	 * overlay animation starts.
	 */
	public void showLoading() {
		ActivityUtils.hideKeyboard(getActivity());
		ActivityUtils.setSecureWindow(getActivity());
		ActivityUtils.showLoadingAnimation(loadingOverlay, loadingAnimation);
	}

	/**
	 * Called on every path that ends a load: the PanDetailsTask callback and each branch of the
	 * service response, failure included.
	 */
	public void hideLoading() {
		ActivityUtils.hideLoadingAnimation(loadingOverlay, loadingAnimation);
		ActivityUtils.enableInteraction(getActivity());
	}

	/**
	 * With isEnabled() true, a null or empty value is replaced by the stored login_time formatted
	 * by formatDateTimeGmt530. With it false, a null value is replaced by the current time, passed
	 * as the decimal string of epoch milliseconds. The result is then shown, even if it is still
	 * null.
	 */
	public void updateTimestamp() {
		if ((lastUpdated == null || lastUpdated.isEmpty()) && BaseApplication.getInstance().isEnabled()) {
			String lastLoginTime = UserRepository.getInstance().getValue("login_time");
			lastUpdated = ActivityUtils.formatDateTimeGmt530(getActivity(), lastLoginTime);
		}

		if (lastUpdated == null && !BaseApplication.getInstance().isEnabled()) {
			lastUpdated = ActivityUtils.formatDateTimeGmt530(getActivity(), System.currentTimeMillis() + "");
		}
		timestampTextView.setText(lastUpdated);
	}

	private void showOfflineMessage() {
		Toast.makeText(getActivity(), "This functionality isn't available offline", Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing; validateAndSave already accepts an empty field and sends it as an empty
	 * string.
	 */
	@Override
	public void onFieldEmpty() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			editMode = getArguments().getBoolean("edit_mode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_profile_screen, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Each listener the host implements is assigned. A host implementing neither fails at attach.
		if (context instanceof ProfileActionListener) {
			actionListener = (ProfileActionListener) context;
		}
		if (context instanceof ManageProfileListener) {
			manageListener = (ManageProfileListener) context;
		} else if (actionListener == null) {
			throw new ClassCastException(context.toString()
					+ " must implement EditProfileFragment.ManageProfileListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.actionListener = null;
		this.manageListener = null;
	}

	/**
	 * All three checks run, so each invalid field shows its error at once, and empty fields are
	 * not checked. For example, an empty PAN, an invalid Aadhaar and a valid email mark only the
	 * Aadhaar field, and nothing is sent. When no check fails and the network is up, all three
	 * trimmed values, empty ones included, go to the host in one WeEditAccount.
	 */
	public void validateAndSave() {
		String pan = panEditText.getText().toString().trim();
		String aadhar = aadharEditText.getText().toString().trim();
		String email = emailEditText.getText().toString().trim();
		boolean panError = false;
		boolean aadharError = false;
		boolean emailError = false;

		if (!email.isEmpty()) {
			if (!ActivityUtils.isValidEmail(email)) {
				emailError = true;
				ActivityUtils.setFieldError(getActivity(), emailEditText, emailEditErrorTextView, getString(R.string.error_invalid_email));
			}
		}
		if (!aadhar.isEmpty()) {
			if (!ActivityUtils.isValidAadhaar(aadhar)) {
				aadharError = true;
				ActivityUtils.setFieldError(getActivity(), aadharEditText, aadharEditErrorTextView, getString(R.string.error_invalid_aadhaar));
			}
		}
		if (!pan.isEmpty()) {
			if (!ActivityUtils.isValidPan(pan)) {
				panError = true;
				ActivityUtils.setFieldError(getActivity(), panEditText, panEditErrorTextView, getString(R.string.error_invalid_pan));
			}
		}
		if (!panError && !aadharError && !emailError) {
			boolean isConnected = ActivityUtils.isNetworkConnected(getActivity());
			if (!isConnected) {
				Toast.makeText(getActivity(), getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
			} else if (manageListener != null) {
				// A host with only ProfileActionListener takes no save, as in onFieldChanged.
				WeAccountInfo weAccountInfo = new WeAccountInfo();
				weAccountInfo.setAadhar(aadhar);
				weAccountInfo.setPan(pan);
				weAccountInfo.setEmail(email);
				WeEditAccount weEditAccount = new WeEditAccount();
				weEditAccount.setAccountInfo(weAccountInfo);
				manageListener.onSaveAccount(weEditAccount);
			}
		}
	}

	@Override
	public void onInputComplete() {
		// Input completion runs the same validation and hands the result to the host when it
		// passes.
		validateAndSave();
	}

	@Override
	public void onFieldChanged() {
		// Reports valid when any one field passes its check, whatever the others hold; a valid
		// email with PAN and Aadhaar both empty gives true.
		if (manageListener != null) {
			String panNumber = panEditText.getText().toString().trim();
			String aadhar = aadharEditText.getText().toString().trim();
			String email = emailEditText.getText().toString().trim();
			boolean isEnabled = ActivityUtils.isValidPan(panNumber) || ActivityUtils.isValidAadhaar(aadhar) || ActivityUtils.isValidEmail(email);
			manageListener.onValidityChanged(isEnabled);
		}
	}

	@Override
	String getScreenClass() {
		return "EditProfileFragment";
	}

	@Override
	String getScreenName() {
		return "EditProfileFragment";
	}

	/**
	 * Implemented by a host that saves the profile: onValidityChanged gets the result of
	 * onFieldChanged, and onSaveAccount gets the object built by validateAndSave.
	 */
	public interface ManageProfileListener {
		void onValidityChanged(boolean valid);
		void onSaveAccount(WeEditAccount editAccount);
	}

	/**
	 * Implemented by a host that opens the detailed edit screens; onClick maps each link or button
	 * to one of these methods.
	 */
	public interface ProfileActionListener {
		void onOpenAadharEdit();

		void onOpenPanEdit();

		void onOpenEmailEdit();

		void onOpenAddressEdit();

		void onOpenPhoneEdit();

		void onOpenDocumentEdit();

		void onOpenPhotoEdit();

		void onOpenSignatureEdit();

		void onOpenNomineeEdit();
	}
}
