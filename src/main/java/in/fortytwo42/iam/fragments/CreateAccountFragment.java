/*
 * Screen for entering a phone number with a country spinner. Countries are read from the
 * countries.dat asset by a background AsyncTask, which fills the spinner and a map from calling
 * code to countries. As the number is typed, PhoneNumberWatcher reports it, and the fragment
 * selects the priority-0 country for its calling code. Choosing a country clears the input and
 * passes the new code to the watcher. Submit is enabled only when the country code plus the number
 * is valid for libphonenumber; on submit the full number is stored in BaseApplication according to
 * the host activity and then passed to the NumberSubmitListener.
 */
package in.fortytwo42.iam.fragments;

import callbacks.AuthResultListener;
import callbacks.FormActionListener;
import callbacks.PhoneNumberCallback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import adapters.CountryAdapter;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.ChangeMobileNumberActivity;
import in.fortytwo42.iam.activities.SignUpActivity;
import in.fortytwo42.iam.models.Country;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.PhoneNumberWatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public final class CreateAccountFragment extends BaseFragment implements View.OnClickListener, AuthResultListener, FormActionListener {
    private static final String TAG;
    private Button submitButton;
    private EditText phoneInput;
    private Spinner countrySpinner;
    private CountryAdapter countryAdapter;
    /**
     * volatile because it is replaced on the background thread in doInBackground and read on the
     * main thread. It stays empty until loading ends, so earlier lookups find nothing.
     */
    private volatile SparseArray<ArrayList<Country>> countriesByCode = new SparseArray();
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private NumberSubmitListener listener;
    private PhoneNumberWatcher phoneWatcher;
    /**
     * Also runs for selections made in code, such as the one in onPostExecute or the one posted by
     * numberFormatListener.
     */
    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Country country = (Country) countrySpinner.getItemAtPosition(position);
            phoneInput.getText().clear();
            countrySpinner.requestLayout();
            countrySpinner.invalidate();
            // Guarded because this listener is attached in onViewCreated before phoneWatcher is
            // created.
            if (phoneWatcher != null) {
                phoneWatcher.setCountryCode(country.getCountryCodeStr());
            }
            phoneInput.setSelection(phoneInput.length());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    private ImageView mobileIcon;
    private TextView emailIcon;
    private boolean isMobile = false;

    /**
     * An inner class, so it can reach the fragment's fields and getString.
     */
    class CountryLoadTask extends AsyncTask<Void, Void, ArrayList<Country>> {
        private Context context;

        CountryLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<Country> doInBackground(Void... voids) {
            ArrayList<Country> countries = new ArrayList(233);
            // Filled here and published whole, so the main thread never reads it half-written.
            SparseArray<ArrayList<Country>> byCode = new SparseArray();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(this.context.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
                // i is the zero-based line index and is passed to each Country; it is also the
                // country's position in the list and therefore in the adapter.
                int i = 0;
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    Country c = new Country(this.context, line, i);
                    countries.add(c);
                    // Groups countries that share a calling code; each group keeps file order.
                    ArrayList<Country> priorityList = byCode.get(c.getCountryCode());
                    if (priorityList == null) {
                        priorityList = new ArrayList();
                        byCode.put(c.getCountryCode(), priorityList);
                    }
                    priorityList.add(c);
                    i++;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, CreateAccountFragment.this.getString(R.string.generic) + e);
                    }
                }
            } catch (IOException e2) {
                Log.e(TAG, CreateAccountFragment.this.getString(R.string.generic) + e2);
                // On a read error the reader is closed, and execution falls through to publish and
                // return the countries read so far.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e3) {
                        Log.e(TAG, CreateAccountFragment.this.getString(R.string.generic) + e3);
                    }
                }
            } catch (Throwable th) {
                // Any other throwable closes the reader and is rethrown, so nothing is published.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e32) {
                        Log.e(TAG, CreateAccountFragment.this.getString(R.string.generic) + e32);
                    }
                }
                throw th;
            }
            // The map is published only after it is filled, so readers see either the empty map or
            // the finished one.
            CreateAccountFragment.this.countriesByCode = byCode;
            return countries;
        }

        @Override
        protected void onPostExecute(ArrayList<Country> countries) {
            // Runs on the main thread once loading ends, so the adapter is touched only there.
            countryAdapter.addAll(countries);
            // Selects a fixed default position; as a change of selection this goes through
            // countrySelectedListener, which clears the input and sets the watcher's code.
            countrySpinner.setSelection(94);
        }
    }

    static {
        TAG = "g";
    }

    private PhoneNumberCallback numberFormatListener = new PhoneNumberCallback() {
        // Selects the priority-0 country for the typed number's calling code.
        @Override
        public void onPhoneNumberChanged(final String number) {
            try {
                Country found = null;
                // Parsing with a null region needs a leading '+'; otherwise it throws and is
                // logged. If the code has no countries, or loading has not finished, nothing
                // changes.
                ArrayList<Country> candidates = countriesByCode.get(phoneUtil.parse(number, null).getCountryCode());
                if (candidates != null) {
                    Iterator iterator = candidates.iterator();
                    while (iterator.hasNext()) {
                        Country c = (Country) iterator.next();
                        // Only a country with priority 0 is chosen; if the code has none, the
                        // selection stays as it is.
                        if (c.getPriority() == 0) {
                            found = c;
                            break;
                        }
                    }
                }
                if (found != null) {
                    final int position = found.getNum();
                    // Posted, so the selection happens on the main thread after the current text
                    // callback returns.
                    countrySpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            countrySpinner.setSelection(position);
                        }
                    });
                }
            } catch (NumberParseException e) {
                Log.e(TAG, CreateAccountFragment.this.getString(R.string.generic) + e);
            }
        }
    };

    public interface NumberSubmitListener {
        void onNumberSubmitted(String str);
    }

    private void applyContactType() {
        Bundle b = getArguments();
        // Without arguments, isMobile stays false and both icons keep the state from the layout.
        if (b != null) {
            this.isMobile = b.getBoolean("is_mob");
            if (this.isMobile) {
                this.mobileIcon.setVisibility(View.VISIBLE);
                this.emailIcon.setVisibility(View.GONE);
            } else {
                this.mobileIcon.setVisibility(View.GONE);
                this.emailIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public void clearInput() {
        this.phoneInput.requestFocus();
        this.phoneInput.setText("");
    }

    /**
     * Submit is enabled only when the code plus number parses and passes
     * phoneUtil.isValidNumber. A parse failure leaves the button state unchanged.
     */
    public void updateSubmitState() {
        String number = this.phoneInput.getText().toString().trim();
        try {
            // Before the countries load no item is selected, and the button is left as it is.
            if (this.countrySpinner != null && this.countrySpinner.getSelectedItem() != null) {
                // The typed digits are appended to the country's code string, for example "+91"
                // followed by the digits, so the leading '+' lets parse work without a default
                // region.
                this.submitButton.setEnabled(this.phoneUtil.isValidNumber(this.phoneUtil.parse(((Country) this.countrySpinner.getSelectedItem()).getCountryCodeStr() + number, null)));
            }
        } catch (NumberParseException e) {
            Log.e(TAG, getString(R.string.generic) + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countrySpinner = view.findViewById(R.id.s_region);
        countrySpinner.setOnItemSelectedListener(countrySelectedListener);

        countryAdapter = new CountryAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);
        phoneInput = view.findViewById(R.id.ed_phone);

        phoneWatcher = new PhoneNumberWatcher(numberFormatListener);
        // The starting code used until a country is selected.
        phoneWatcher.setCountryCode("+91");
        phoneInput.addTextChangedListener(phoneWatcher);

        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Next keeps focus on this field and consumes the action; every other action falls
                // through to default handling.
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                phoneInput.requestFocus();
                return true;
            }
        });

        submitButton = view.findViewById(R.id.btn_submit_mobile);

        // Passes this fragment as the FormActionListener whose onFieldChanged and onFieldEmpty
        // drive the submit state.
        ActivityUtils.addTextWatcherCallbacks(this, phoneInput);
        ActivityUtils.setupImeNavigation(this, phoneInput);

        ActivityUtils.showSoftKeyboard(getActivity(), phoneInput);

        submitButton.setOnClickListener(this);

        mobileIcon = view.findViewById(R.id.iv_mobile);
        mobileIcon.setOnClickListener(this);

        emailIcon = view.findViewById(R.id.tv_emailicon);

        applyContactType();

        // Started last, because onPostExecute uses the adapter, the spinner and the listeners set
        // up above.
        loadCountries(getActivity());
    }

    private void disableSubmit() {
        submitButton.setEnabled(false);
    }

    private void loadCountries(Context context) {
        new CountryLoadTask(context).execute(new Void[0]);
    }

    public void setListener(NumberSubmitListener l) {
        listener = l;
    }

    public void setInputEnabled(boolean enabled) {
        phoneInput.setEnabled(enabled);
    }

    @Override
    public void onInputComplete() {
        // Completing input submits only when the number is already valid.
        if (submitButton.isEnabled()) {
            submitButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_acc, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_mobile:
                String number = phoneInput.getText().toString().trim();
                // The full code-prefixed number, stored as the mobile number for sign-up and as the user
                // id for a number change.
                String fullNumber = ((Country) countrySpinner.getSelectedItem()).getCountryCodeStr() + number;
                // The host activity decides where the number is stored; any other host stores
                // nothing but still submits.
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).showProgress();
                    BaseApplication.getInstance().setMobileNumber(fullNumber);
                } else if (getActivity() instanceof ChangeMobileNumberActivity) {
                    BaseApplication.getInstance().setUserId(fullNumber);
                    ((ChangeMobileNumberActivity) getActivity()).showLoader();
                }
                // The button stays disabled until updateSubmitState enables it again, either on a
                // field change or on resume.
                submitButton.setEnabled(false);
                ActivityUtils.hideKeyboard(getActivity());
                // listener must have been set through setListener, because it is called without a
                // null check.
                listener.onNumberSubmitted(fullNumber);
                return;
            case R.id.iv_mobile:
                // The mobile icon acts as a back action.
                getActivity().onBackPressed();
                return;
            default:
                return;
        }
    }

    @Override
    public void onFieldChanged() {
        updateSubmitState();
    }

    @Override
    public void onFieldEmpty() {
        disableSubmit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the button state is recomputed from the current input, which can re-enable it
        // after a submit.
        updateSubmitState();
    }

    @Override
    String getScreenName(){
        return "CreateAccountFragment";
    }

    @Override
    String getScreenClass(){
        return "CreateAccountFragment";
    }
}
