/*
 * Reports a typed number to the callback after each edit, once trimmed, when it starts with "+"
 * but not with the stored country code. The caller must keep that code current through
 * setCountryCode whenever the selected country changes. The two earlier TextWatcher hooks do
 * nothing.
 */
package in.fortytwo42.iam.utils;

import android.text.Editable;
import android.text.TextWatcher;

import callbacks.PhoneNumberCallback;

/**
 * Watches the number field. A number typed with another calling code than the selected
 * country's ("+44..." while "+91" is selected) goes to the callback, which selects that code's
 * country. A number without "+" belongs to the selected country and is not reported.
 */
public class PhoneNumberWatcher implements TextWatcher {

    private final PhoneNumberCallback callback;
    /**
     * Starts empty, and every string starts with the empty string, so nothing is reported until
     * setCountryCode stores a code.
     */
    private String countryCode = "";

    public PhoneNumberWatcher(PhoneNumberCallback callback) {
        this.callback = callback;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming lets a number typed with leading spaces still be seen as a "+" number.
        String number = s.toString().trim();
        // Calling codes are prefix-free, so a number starting with the selected code has that code.
        if (number.startsWith("+") && !number.startsWith(countryCode)) {
            callback.onPhoneNumberChanged(number);
        }
    }
}
