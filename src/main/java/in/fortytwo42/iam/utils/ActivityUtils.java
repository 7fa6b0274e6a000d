/*
 * Static helpers for the app's activities: they wire form fields to listeners and show or clear
 * error styling, report network and fingerprint state, keep an app-private log file that can be
 * mailed, and read or write tokens, ids, counters and passwords. Those values live in
 * SharedPrefsManager, in UserRepository and in the BaseApplication singleton; the ids are read
 * from preferences first and fall back to the application's copy. The helpers also launch and
 * finish screens, reset the whole session, and format dates in the fixed GMT+5:30 zone. One piece
 * of mutable state, the last click time, is held here for click debouncing.
 */
package in.fortytwo42.iam.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.challenge.StartupRouter;
import app.dao.AbstractDao;
import app.dao.ApprovalAttemptDao;
import app.dao.IamDatabaseHelper;
import app.dao.UserRepository;
import callbacks.AuthResultListener;
import callbacks.FormActionListener;
import api.ApiClient;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.activities.CalendarFilterSelectionActivity;
import in.fortytwo42.iam.activities.ChangePinActivity;
import in.fortytwo42.iam.activities.EditProfileActivity;
import in.fortytwo42.iam.activities.FAQActivity;
import in.fortytwo42.iam.activities.InitializeActivity;
import in.fortytwo42.iam.activities.MultiSelectTransactionActivity;
import in.fortytwo42.iam.activities.ValidationActivity;
import in.fortytwo42.iam.activities.ViewSubscriptionsActivity;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.models.User;
import in.fortytwo42.iam.services.ConnectivityReceiver;
import in.fortytwo42.iam.webentities.WeData;
import in.fortytwo42.iam.webentities.WeDevice;
import in.fortytwo42.iam.webentities.WeJWT;
import in.fortytwo42.iam.webentities.WePasswordPolicies;
import in.fortytwo42.iam.webentities.WePasswordPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class ActivityUtils {
    /**
     * Tag used for every Log call in this class and returned by getLogTag.
     */
    private static final String logTag = "ActivityUtils";
    /**
     * Set when the class loads, so a click within 300 ms of that moment is also rejected by
     * isClickAllowed.
     */
    private static long lastClickTime = System.currentTimeMillis();


    /**
     * Package-level access to the tag; the delayed-hide thread in showTemporaryMessage uses it.
     */
    static String getLogTag() {
        return logTag;
    }

    static String getLastUpdateTime() {
        // Reads the "last_update_time" entry kept in UserRepository, not in shared preferences.
        return UserRepository.getInstance()
                .getValue("last_update_time");
    }

    static String getLastUpdateTimeHistory() {
        // Companion to getLastUpdateTime for the history list, stored under its own repository
        // key.
        return UserRepository.getInstance()
                .getValue("last_update_time_history");
    }

    /**
     * Starts the system account picker limited to Google accounts and returns its choice to the
     * activity's result callback under requestCode.
     */
    public static void startGoogleAccountChooser(Activity activity, int requestCode) {
        String savedEmail = (String) SharedPrefsManager.getInstance().getValue("google_account", "");
        // A saved address is preselected in the picker; a missing or empty preference passes null,
        // so nothing is preselected.
        Account preferAccount = savedEmail != null && !savedEmail.isEmpty() ? new Account(savedEmail, "com.google") : null;
        // The fourth argument (true) makes the picker prompt even when only one matching account
        // exists.
        Intent accountPicker = AccountManager.newChooseAccountIntent(
                preferAccount,
                null,
                new String[]{"com.google"},
                true,
                null,
                null,
                null,
                null
        );
        accountPicker.putExtra("overrideTheme", 1);
        activity.startActivityForResult(accountPicker, requestCode);
    }

    /**
     * Attaches one watcher per field, all reporting to the same listener, so the listener cannot
     * tell which field changed; with no fields passed nothing is attached.
     */
    public static void addTextWatcherCallbacks(FormActionListener formActionListener, EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires onFieldEmpty each time an edit leaves the field with zero characters,
                    // for example after deleting its last character.
                    if (s.length() == 0) {
                        formActionListener.onFieldEmpty();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, including the one that emptied the field, so
                    // onFieldEmpty comes before onFieldChanged for that edit.
                    formActionListener.onFieldChanged();
                }
            });
        }
    }

    /**
     * After any edit, the field's error styling and the error view are cleared through
     * resetEditTextState.
     */
    public static void addResetOnTextChanged(Context context, EditText editText, TextView errorView) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                resetEditTextState(context, editText, errorView);
            }
        });
    }

    // Rejects clicks that follow the previous one within 300 ms.
    public static boolean isClickAllowed() {
        // The stored time is updated even when the click is rejected, so a steady stream of fast
        // taps stays blocked: clicks at 1000, 1200 and 1600 ms give allowed, rejected (200 ms gap)
        // and allowed (400 ms since 1200).
        long now = System.currentTimeMillis();
        boolean allowed = (now - lastClickTime) >= 300L;
        lastClickTime = now;
        return allowed;
    }

    /**
     * True only when an auth token exists, carries a non-null token string and has token type 1.
     */
    public static boolean isTokenOfTypeOne() {
        Token token = BaseApplication.getInstance().getAuthToken();
        if (token != null && token.getToken() != null) {
            return token.getTokenType() == 1;
        }
        return false;
    }

    static boolean isFingerprintSupported() {
        // Fingerprint support is judged only by API level 23 (M) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Requires the API level, detected sensor hardware and at least one enrolled fingerprint; the
     * checks short-circuit in that order.
     */
    public static boolean isFingerprintAvailable(Context context) {
        return isFingerprintSupported() &&
                FingerprintManagerCompat.from(context).isHardwareDetected() &&
                FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    /**
     * Mails the whole log file through a chooser; if the file does not exist, nothing is sent and
     * no error is shown.
     */
    public static void sendLogsByEmail(Context context) {
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        boolean isMobileNumberLogged = (Boolean) prefs.getValue("mobile_number_added_to_log", false);
        // The user id is added to the log once per log cycle; clearLogs resets this flag so the
        // next send adds it again.
        if (!isMobileNumberLogged) {
            String userId = getUserId();
            writeLog(context, "Mobile number " + userId);
            prefs.putValue("mobile_number_added_to_log", true);
        }
        try {
            File logFile = new File(context.getFilesDir(), "logs.txt");
            if (logFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(logFile));
                StringBuilder logContent = new StringBuilder();
                String line;
                // Lines are joined with "\n", so the mail body ends with a trailing newline.
                while ((line = reader.readLine()) != null) {
                    logContent.append(line).append("\n");
                }
                Intent emailIntent = createEmailIntent(logContent.toString());
                context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        } catch (IOException e) {
            // Read failures are only logged; the user gets no chooser.
            Log.e(logTag, context.getString(R.string.generalerror) + e.getMessage());
        }
    }

    /**
     * Appends one line to logs.txt in app-private storage; I/O errors are logged and swallowed.
     */
    public static void writeLog(Context context, String logMessage) {
        BufferedWriter writer = null;
        try {
            File logFile = new File(context.getFilesDir(), "logs.txt");
            if (!logFile.exists()) {
                // The recursive call writes the header; by then the file exists, so the recursion
                // stops after one level and the header lands before the caller's message.
                logFile.createNewFile();
                // A new log file starts with a device and version header.
                writeLog(context, "Application Version 2.3.7" +
                        "\nOS version " + android.os.Build.VERSION.SDK_INT +
                        "\n Manufacturer " + Build.MANUFACTURER +
                        "\n Model " + android.os.Build.MODEL);
            }
            // The writer opens in append mode, so earlier entries are kept.
            writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append(logMessage);
            writer.newLine();


        } catch (IOException e) {
            Log.e(logTag, context.getString(R.string.generalerror) + e.getMessage());
        } finally {
            // The writer is closed in finally so the file handle is released even when append
            // fails.
            if (writer != null) {

                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(logTag, context.getString(R.string.generalerror) + e.getMessage());
                }

            }
        }
    }

    /**
     * Empties the log and starts it again with the header; does nothing if the file is missing.
     */
    public static void clearLogs(Context context) {
        try {
            File logFile = new File(context.getFilesDir(), "logs.txt");
            if (logFile.exists()) {
                // Opening a PrintWriter on the file truncates it to zero length; closing at once
                // leaves it empty.
                PrintWriter writer = new PrintWriter(logFile);
                writer.close();
                SharedPrefsManager prefs = SharedPrefsManager.getInstance();
                // Clearing this flag makes the next sendLogsByEmail write the user id into the
                // fresh log.
                prefs.putValue("mobile_number_added_to_log", false);
                String logMessage = "Application Version 2.3.7" +
                        "\nOS version " + android.os.Build.VERSION.SDK_INT +
                        "\n Manufacturer " + Build.MANUFACTURER +
                        "\n Model " + android.os.Build.MODEL;
                writeLog(context, logMessage);
            }
        } catch (IOException e) {
            Log.e(logTag, context.getString(R.string.generalerror) + e.getMessage());
        }
    }

    /**
     * Builds a send intent with the chosen support recipient, the given text as body and a fixed
     * subject.
     */
    public static Intent createEmailIntent(String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String to = getSupportEmail();
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
        return emailIntent;
    }

    private static String getSupportEmail() {
        // Primary and secondary builds send to the support mailbox; any other build sends to the
        // developer mailbox.
        if (FeatureFlags.isPrimaryBuild() || FeatureFlags.isSecondaryBuild()) {
            return "support@helpdesk.example";
        } else {
            return "developer@helpdesk.example";
        }
    }

    /**
     * True only when the active network reports the Wi-Fi transport; no manager, no active network
     * capabilities, or another transport gives false.
     */
    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService may return null, so this guard keeps the calls below from failing.
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        cm.getNetworkInfo(network);

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        // Capabilities are null when there is no active network.
        if (capabilities == null) return false;

        // These two capability checks are logged only and do not affect the result.
        Log.e(logTag, "isconnectedToWifi: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) + "");
        Log.e(logTag, "isconnectedToWifi: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED) + "");

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Uses the active NetworkInfo; a null context, a missing manager or no active network all
     * yield false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            isConnected = networkInfo != null && networkInfo.isConnected();
        }
        return isConnected;
    }

    /**
     * Requests the keyboard with SHOW_IMPLICIT for the given view; a null activity or missing
     * input manager does nothing.
     */
    public static void showSoftKeyboard(Activity activity, View view) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Joins the bearer prefix string resource and the IAM token with one space.
     */
    public static String getApplicationTokenWithPrefix(Context context) {
        String applicationToken = BaseApplication.getInstance().getIamToken();
        if (applicationToken != null && context != null) {
            String prefix = context.getString(R.string.bearer_prefix);
            return prefix + " " + applicationToken;
        }
        // Returns null when there is no token, and the bare value without prefix when context
        // is null.
        return applicationToken;
    }

    /**
     * Disables the application flag and, only when called from AuthenticatorActivity, hands
     * routing to StartupRouter; other contexts get just the flag change.
     */
    public static void logoutUser(Context context) {
        BaseApplication.getInstance().setEnabled(false);
        if (context instanceof AuthenticatorActivity) {
            StartupRouter.routeByStatus((AuthenticatorActivity) context);
        }
    }

    /**
     * Re-enables the application flag, then clears the session and restarts at InitializeActivity
     * through navigateToInitialize.
     */
    public static void restartApp(Context context) {
        BaseApplication.getInstance().setEnabled(true);
        navigateToInitialize(context);
    }

    public static void storeSessionPassword(String password) {
        // The session's PIN, which verifyOfflinePassword checks online.
        BaseApplication.getInstance().setPin(password);
    }

    /**
     * Returns null without touching fragments if the activity is finishing or destroyed; otherwise
     * the replace is added to the back stack under the tag.
     */
    public static FragmentManager replaceFragment(FragmentActivity activity, Fragment fragment, int containerId, String tag) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // commit() schedules the transaction, so the new fragment is not attached yet when this
        // method returns.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(tag)
                .commit();

        return fragmentManager;
    }

    public static void finishWithResult(Context context) {
        // Each listed activity type is finished with RESULT_CANCELED, except FAQActivity, which
        // returns result code 999.
        if (context instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) context).setResult(Activity.RESULT_CANCELED);
            ((AuthenticatorActivity) context).finish();
        } else if (context instanceof ChangePinActivity) {
            ((ChangePinActivity) context).setResult(Activity.RESULT_CANCELED);
            ((ChangePinActivity) context).finish();
        } else if (context instanceof ViewSubscriptionsActivity) {
            ((ViewSubscriptionsActivity) context).setResult(Activity.RESULT_CANCELED);
            ((ViewSubscriptionsActivity) context).finish();
        } else if (context instanceof EditProfileActivity) {
            ((EditProfileActivity) context).setResult(Activity.RESULT_CANCELED);
            ((EditProfileActivity) context).finish();
        } else if (context instanceof CalendarFilterSelectionActivity) {
            ((CalendarFilterSelectionActivity) context).setResult(Activity.RESULT_CANCELED);
            ((CalendarFilterSelectionActivity) context).finish();
        } else if (context instanceof MultiSelectTransactionActivity) {
            ((MultiSelectTransactionActivity) context).setResult(Activity.RESULT_CANCELED);
            ((MultiSelectTransactionActivity) context).finish();
        } else if (context instanceof FAQActivity) {
            ((FAQActivity) context).setResult(999);
            ((FAQActivity) context).finish();
        } else {
            // Any other context, including null (instanceof is false for null), ends the whole
            // process.
            System.exit(0);
        }
    }

    /**
     * Shows the progress view if hidden and starts the indicator's frame animation if not already
     * running.
     */
    public static void showLoadingAnimation(View progressBar, ImageView loadingIndicator) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (loadingIndicator != null) {
            // The indicator's background must be an AnimationDrawable; any other drawable type
            // throws ClassCastException here.
            AnimationDrawable animation = (AnimationDrawable) loadingIndicator.getBackground();
            if (animation != null && !animation.isRunning()) {
                animation.start();
            }
        }
    }

    /**
     * Stops the frame animation first, then removes the progress view from layout with GONE.
     */
    public static void hideLoadingAnimation(View progressBar, ImageView loadingIndicator) {
        if (loadingIndicator != null) {
            AnimationDrawable animation = (AnimationDrawable) loadingIndicator.getBackground();
            if (animation != null) {
                animation.stop();
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the animation resource and plays it on the view; a null context or view does nothing.
     */
    public static void startViewAnimation(Context context, View view, int animationResId) {
        if (context != null && view != null) {
            Animation animation = AnimationUtils.loadAnimation(context, animationResId);
            view.startAnimation(animation);
        }
    }

    /**
     * Undoes setFieldError: hides a visible error view, tints the field border back to the default
     * color and removes the error icon.
     */
    public static void resetEditTextState(Context context, EditText editText, View errorView) {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        if (editText != null) {
            // The tint is skipped when the field has no background or no context, but the icon is
            // still cleared.
            if (editText.getBackground() != null && context != null) {
                int defaultColor = ContextCompat.getColor(context, R.color.text_field_default_border);
                editText.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Marks a field as invalid: clears its text, tints the border with the error color, puts an
     * error icon on the right and plays the shake animation, then shows the message.
     */
    public static void setFieldError(Context context, EditText editText, TextView errorView, String errorMessage) {
        if (editText != null) {
            // Clearing the text first means a reset watcher from addResetOnTextChanged runs during
            // setText, before the error styling below, so the styling stays.
            editText.setText("");
            int errorColor = ContextCompat.getColor(context, R.color.login_input_error);
            // Unlike resetEditTextState, this assumes the field has a background and a non-null
            // context.
            editText.getBackground().setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);
            Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.icon_error_small);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
            startViewAnimation(context, editText, R.anim.shake);
        }
        if (errorView != null) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * widthMode 1 gives a popup as wide as its parent; any other value wraps the content in both
     * directions.
     */
    public static PopupWindow createPopupWindow(Activity activity, int popupLayoutId, int widthMode) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters are not applied; the popup
        // size comes from the constructor.
        View popupView = inflater.inflate(popupLayoutId, null);
        PopupWindow popupWindow;
        switch (widthMode) {
            case 1: {
                popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                break;
            }
            default: {
                popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                break;
            }
        }
        popupWindow.setElevation(5.0f);
        // A background drawable is set together with outside-touchable, so a touch outside the
        // popup dismisses it.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.popup_window_background));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim_style);
        return popupWindow;
    }

    /**
     * When the app is marked initialized, detaches the connectivity listener and opens
     * ValidationActivity with request code 4; otherwise nothing happens.
     */
    public static void showValidationIfLoggedIn(Activity activity) {
        Log.e(logTag, "validateIfLoggedAndPaused: " + BaseApplication.isInitialized());
        if (BaseApplication.isInitialized()) {
            ConnectivityReceiver.setListener(null);
            Intent i = new Intent(activity, ValidationActivity.class);
            activity.startActivityForResult(i, 4);
        }
    }

    /**
     * Same launch as showValidationIfLoggedIn, with the "firstlogin" extra set to true.
     */
    public static void showFirstLoginValidation(Activity activity, boolean firstLogin) {
        if (BaseApplication.isInitialized()) {
            ConnectivityReceiver.setListener(null);
            Intent i = new Intent(activity, ValidationActivity.class);
            i.putExtra("firstlogin", true);
            activity.startActivityForResult(i, 4);
        }
    }

    /**
     * Clears FLAG_NOT_TOUCHABLE that setSecureWindow sets, so the window takes touches again.
     */
    public static void enableInteraction(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            Log.e(logTag, "enableInteraction: ");
        }
    }

    // Blocks touch input on the activity's window.
    public static void setSecureWindow(Activity activity) {
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Returns the raw auth token string, or "" when there is no token, it is empty, or context is
     * null.
     */
    public static String getAuthToken(Context context) {
        Token token = BaseApplication.getInstance().getAuthToken();
        String tokenValue = "";
        if (token != null && token.getToken() != null && !token.getToken().isEmpty() && context != null) {
            tokenValue = token.getToken();
        }
        return tokenValue;
    }

    /**
     * Same checks as getAuthToken, with the bearer prefix and a space in front of the token.
     */
    public static String getTokenWithPrefix(Context context) {
        Token token = BaseApplication.getInstance().getAuthToken();
        String tokenValue = "";
        if (token != null && token.getToken() != null && !token.getToken().isEmpty() && context != null) {
            tokenValue = context.getString(R.string.bearer_prefix) + " " + token.getToken();
        }
        return tokenValue;
    }

    /**
     * Marks status 4 in preferences, copies the account and user ids from the application, then
     * stores the SIM challenge data as a JSON list of WeData.
     */
    public static void prepareAndStoreUserData() {
        SharedPrefsManager.getInstance().putValue("current_status", 4);
        saveAccountId();
        saveUserId();
        // The TypeToken keeps the generic list type so Gson serializes each element as WeData.
        Type itemsType = new TypeToken<List<WeData>>() {
        }.getType();
        String serializedData = new Gson().toJson(BaseApplication.getInstance().getSimChallengeData(), itemsType);
        setSmsAuthenticatorValue(serializedData);
    }

    /**
     * Copies the application's mobile number into the "user_id" preference; a null number leaves
     * any earlier value in place.
     */
    private static void saveUserId() {
        String mobileNumber = BaseApplication.getInstance().getMobileNumber();
        if (mobileNumber != null) {
            SharedPrefsManager.getInstance().putValue("user_id", mobileNumber);
        }
    }

    /**
     * Copies the application's account id into preferences; a null id leaves any earlier value.
     */
    private static void saveAccountId() {
        String accountId = BaseApplication.getInstance().getAccountId();
        if (accountId != null) {
            SharedPrefsManager.getInstance().putValue("account_id", accountId);
        }
    }

    /**
     * The device id comes from getDeviceId (preference first, then the application), the OS is the
     * SDK level as text, and the SIM identifier is the application's client id.
     */
    public static WeDevice buildDeviceInfo() {
        WeDevice deviceInfo = new WeDevice();
        deviceInfo.setDeviceId(getDeviceId());
        deviceInfo.setPlatform("ANDROID");
        deviceInfo.setOs(String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.setSimIdentifier(BaseApplication.getInstance().getClientId());
        return deviceInfo;
    }

    public static void setSmsAuthenticatorValue(String smsAuthenticatorValue) {
        SharedPrefsManager.getInstance().putValue("sms_authenticator_value", smsAuthenticatorValue);
    }

    /**
     * Seeds the counter only when the key is absent (read as -1), so an existing count is never
     * overwritten here.
     */
    public static void initOfflinePasswordCounter(int passwordRoundsCount) {
        int counter = (int) SharedPrefsManager.getInstance().getValue("offline_password_counter", -1);
        if (counter == -1) {
            SharedPrefsManager.getInstance().putValue("offline_password_counter", passwordRoundsCount);
        }
    }

    /**
     * Puts the counter back to 5, independent of the value passed to initOfflinePasswordCounter.
     */
    public static void resetOfflinePasswordCounter() {
        SharedPrefsManager.getInstance().putValue("offline_password_counter", 5);
    }

    /**
     * A missing key reads as 0 here, not as -1 as in initOfflinePasswordCounter.
     */
    public static int getOfflinePasswordCounter() {
        return (int) SharedPrefsManager.getInstance().getValue("offline_password_counter", 0);
    }

    /**
     * Both this and isNotOnline depend only on the build type: any build other than the primary
     * one returns true.
     */
    public static boolean isOffline() {
        return !FeatureFlags.isPrimaryBuild();
    }

    public static boolean isNotOnline() {
        return !FeatureFlags.isPrimaryBuild();
    }

    public static void setOfflinePasswordCounter(int passwordRoundsCount) {
        SharedPrefsManager.getInstance().putValue("offline_password_counter", passwordRoundsCount);
    }

    public static void saveNotificationToken(String token) {
        SharedPrefsManager.getInstance().putValue("notification_token", token);
    }

    public static String getNotificationToken() {
        return (String) SharedPrefsManager.getInstance().getValue("notification_token", "");
    }


    /**
     * Returns the stored derived key string, not the user's password; "" when none is stored.
     */
    public static String getOfflinePassword() {
        return (String) SharedPrefsManager.getInstance().getValue("offline_password", "");
    }

    public static void setOfflinePassword(String password) {
        // The derived key bytes are turned into a String with the platform default charset, which
        // verifyOfflinePassword reproduces the same way before comparing.
        SharedPrefsManager.getInstance().putValue("offline_password", new String(CryptoHelper.deriveKey(password)));
    }

    public static boolean verifyOfflinePassword(String enteredPassword) {
        boolean isPasswordValid = false;
        // The enabled flag picks the check: the session PIN when enabled, the stored derived key
        // otherwise.
        if (BaseApplication.getInstance().isEnabled()) {
            String deriveKey = CryptoHelper.sha256WithSalt(enteredPassword);
            String sessionPassword = BaseApplication.getInstance().getPin();
            // When enabled, the entered password matches either in its salted SHA-256 form or as
            // the raw string. A null session password always fails.
            if (sessionPassword != null && (sessionPassword.compareTo(deriveKey) == 0 || sessionPassword.compareTo(enteredPassword) == 0)) {
                isPasswordValid = true;
            } else {
                isPasswordValid = false;
            }
        } else {
            // Both sides are trimmed, so surrounding whitespace in the decoded key does not affect
            // the match.
            String deriveKey = new String(CryptoHelper.deriveKey(enteredPassword)).trim();
            String storedPassword = ((String) SharedPrefsManager.getInstance().getValue("offline_password", "")).trim();
            // No stored password ("" after trim) never matches.
            if (storedPassword != null && !storedPassword.isEmpty() && storedPassword.compareTo(deriveKey) == 0) {
                isPasswordValid = true;
            } else {
                isPasswordValid = false;
            }
        }
        return isPasswordValid;
    }

    /**
     * Saves the application's device UUID to preferences if one exists; a null UUID changes
     * nothing.
     */
    public static void saveDeviceId() {
        String deviceUuid = BaseApplication.getInstance().getDeviceUuid();
        if (deviceUuid != null) {
            SharedPrefsManager.getInstance().putValue("device_id", deviceUuid);
        }
    }

    /**
     * Prefers the stored account id; an empty preference falls back to the application's value,
     * which may be null.
     */
    public static String getAccountId() {
        String accountId = (String) SharedPrefsManager.getInstance().getValue("account_id", "");
        if (accountId.isEmpty()) {
            accountId = BaseApplication.getInstance().getAccountId();
        }
        return accountId;
    }

    /**
     * Same preference-then-application lookup for the device id.
     */
    public static String getDeviceId() {
        String deviceId = (String) SharedPrefsManager.getInstance().getValue("device_id", "");
        if (deviceId.isEmpty()) {
            deviceId = BaseApplication.getInstance().getDeviceUuid();
        }
        return deviceId;
    }

    /**
     * Same lookup for the user id, falling back to the mobile number.
     */
    public static String getUserId() {
        String value = (String) SharedPrefsManager.getInstance().getValue("user_id", "");
        if (value.isEmpty()) {
            value = BaseApplication.getInstance().getMobileNumber();
        }
        return value;
    }

    /**
     * Clears the in-memory session, then opens InitializeActivity as the root of a fresh task.
     */
    public static void navigateToInitialize(Context context) {
        BaseApplication.getInstance().clearSession();
        // The application context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TASK
        // drops every activity of the old task.
        Intent intent = new Intent(context.getApplicationContext(), InitializeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Wipes all stored data before navigating, so InitializeActivity starts from an empty state.
     */
    public static void resetAndRestart(Activity activity) {
        clearAllSessionData(activity);
        navigateToInitialize(activity);
    }

    /**
     * Tears down the session in order: memory, database handles and caches, then the database
     * file, then preferences.
     */
    public static void clearAllSessionData(Activity activity) {
        BaseApplication.getInstance().clearSession();
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        AbstractDao dao = ApprovalAttemptDao.getInstance();
        // The helper and DAO are closed and released before the database file is deleted below.
        IamDatabaseHelper.getInstance2().close();
        dao.release();
        UserRepository.getInstance().reset();
        ApprovalAttemptDao.getInstance().resetInstance();
        activity.deleteDatabase("IAM.sqlite");
        // All preferences are cleared first and status 2 is written afterwards, so that status is
        // what remains.
        prefs.clearAll(activity);
        prefs.putValue("current_status", 2);
        // Closes any dialog still on screen.
        DialogUtils.dismissCurrent();
    }

    /**
     * Puts the bearer prefix and a space before a non-empty value; null or empty input, or a null
     * context, gives "".
     */
    public static String formatWithPrefix(Context context, String value) {
        if (value != null && !value.isEmpty() && context != null) {
            return context.getString(R.string.bearer_prefix) + " " + value;
        } else {
            return "";
        }
    }

    /**
     * Picks a reason and a hint string resource by HTTP status and returns them as "reason. hint";
     * 400, 401, 403, 404, 410 and 429 have entries, and any other code uses the default pair.
     */
    public static String getErrorMessage(Context context, int statusCode) {
        String hint;
        String reason;
        if (statusCode == 400) {
            hint = context.getString(2131820720);
            reason = context.getString(2131820774);
        } else if (statusCode == 401) {
            hint = context.getString(2131820721);
            reason = context.getString(2131820788);
        } else if (statusCode == 403) {
            hint = context.getString(2131820722);
            reason = context.getString(2131820601);
        } else if (statusCode == 404) {
            hint = context.getString(2131820723);
            reason = context.getString(2131820655);
        } else if (statusCode == 410) {
            // 410 shares its hint with 401 but has its own reason.
            hint = context.getString(2131820721);
            reason = context.getString(2131820982);
        } else if (statusCode == 429) {
            hint = context.getString(2131820724);
            reason = context.getString(2131820601);
        } else {
            // The default branch reuses the reason of 404 with its own hint.
            hint = context.getString(2131820719);
            reason = context.getString(2131820655);
        }
        return reason + ". " + hint;
    }

    /**
     * Shows a message in the text view for three seconds; a null view does nothing.
     */
    public static void showTemporaryMessage(final Activity activity, final TextView textView, String message, boolean isSuccess) {
        if (textView != null) {
            // The success style removes the left icon, and the other style shows an info icon on a
            // red background.
            if (isSuccess) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.login_input_error));
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_info, 0, 0, 0);
                textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.error_red));
            }
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            // Hides the message again after three seconds.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // An interrupt only logs, and the message is then hidden at once.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.e(getLogTag(), activity.getString(R.string.generalerror) + e);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setVisibility(View.GONE);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Chains the fields by keyboard action: each field but the last moves focus to the next one,
     * and the last calls the listener on Done; with one field it gets Done.
     */
    public static void setupImeNavigation(final AuthResultListener listener, EditText... fields) {
        for (int i = 0; i < fields.length; i++) {
            final EditText current = fields[i];
            // The last index has no next field, so it takes the Done branch below.
            final EditText next = (i < fields.length - 1) ? fields[i + 1] : null;

            if (next != null) {
                current.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                current.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            next.requestFocus();
                            return true;
                        }
                        // Other editor actions return false so the default handling still runs.
                        return false;
                    }
                });
            } else {
                current.setImeOptions(EditorInfo.IME_ACTION_DONE);
                current.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            listener.onInputComplete(); // fire listener on last field
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Colors and bolds the whole text; an empty string gets zero-length spans.
     */
    public static SpannableString createBoldColoredSpan(Context context, int colorResId, String text) {
        SpannableString boldColoredSpan = new SpannableString(text);
        boldColoredSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)),
                0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldColoredSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return boldColoredSpan;
    }

    private static SpannableString createBulletSpan(String text) {
        SpannableString ss = new SpannableString(text);
        // Bullet with a 20 px gap to the text; flags 0 apply the span to the full string.
        ss.setSpan(new BulletSpan(20), 0, ss.length(), 0);
        return ss;
    }

    /**
     * Returns null when the response has no rule list, and an empty builder when no rule has a
     * description.
     */
    public static SpannableStringBuilder buildPasswordPolicyText(WePasswordPolicies weResponse) {
        List<WePasswordPolicy> rules = weResponse.getPasswordPolicyValidationRules();
        if (rules != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (WePasswordPolicy rule : rules) {
                // Rules that are null or have a null or empty description are skipped.
                if (rule != null && rule.getPolicyDescription() != null && !rule.getPolicyDescription().isEmpty()) {
                    // The newline goes inside each bullet span, so every rule is its own bulleted
                    // line.
                    ssb.append(createBulletSpan(rule.getPolicyDescription() + "\n"));
                }
            }
            return ssb;
        } else {
            return null;
        }
    }

    /**
     * Formats in GMT+5:30 whatever the device zone, with month names in the default locale; for
     * example 0 ms gives "01 Jan 1970", since the epoch is 05:30 there.
     */
    public static String formatDisplayDate(long dateInMillis) {
        Date date = new Date(dateInMillis);
        DateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

        return sdf.format(date);
    }

    /**
     * 12-hour time in GMT+5:30; in an English locale 0 ms gives "05:30 AM".
     */
    public static String formatTimeAmPm(long timeInMillis) {
        Date date = new Date(timeInMillis);
        DateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

        return sdf.format(date);
    }

    /**
     * Midnight at the start of today in the device's default zone, unlike the formatters here,
     * which fix GMT+5:30.
     */
    public static long getStartOfDayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * Today at 23:59:59.999 in the default zone, the last millisecond of the day.
     */
    public static long getEndOfDayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * True only when the component belongs to this app's package; a null component gives false.
     */
    public static boolean isOwnAppComponent(ComponentName componentName) {
        if (componentName != null) {
            String packageName = componentName.getPackageName();
            return packageName.equals("in.fortytwo42.iam");
        }
        return false;
    }

    public static boolean isValidAadhaar(String aadhaarNumber) {
        // Accepts exactly 12 ASCII digits; spaces or separators fail.
        return aadhaarNumber != null && !aadhaarNumber.isEmpty() && aadhaarNumber.matches("[0-9]{12}");
    }

    public static boolean isValidPan(String panNumber) {
        // Shape: three letters, one letter from a fixed set (either case), one letter, four digits
        // and one letter, for example "ABCPD1234E".
        return panNumber != null && !panNumber.isEmpty()
                && panNumber.matches("[a-zA-Z]{3}[CPHFATBLJGKcphfatbljgk]{1}[a-zA-Z]{1}[0-9]{4}[a-zA-Z]{1}");
    }

    public static boolean isValidEmail(String email) {
        if (email == null || email.isEmpty()) {
            return false;
        }
        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        return emailPattern.matcher(email).matches();
    }

    // Compares dotted numeric versions part by part; true when version is lower than otherVersion.
    public static boolean isVersionOlder(String version, String otherVersion) {
        // Null or empty input on either side gives false.
        if (version == null || version.isEmpty() || otherVersion == null || otherVersion.isEmpty()) {
            return false;
        }
        String[] versionParts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        int length = Math.min(versionParts.length, otherParts.length);
        int comparison = 0;
        for (int i = 0; i < length; i++) {
            // A part that is not a whole number throws NumberFormatException, which is not caught.
            int v1 = Integer.valueOf(versionParts[i]);
            int v2 = Integer.valueOf(otherParts[i]);
            // Parts compare as numbers, so "1.2" is older than "1.10" (2 < 10).
            if (v1 < v2) {
                comparison = -1;
                break;
            } else if (v1 > v2) {
                comparison = 1;
                break;
            }
        }
        if (comparison == 0) {
            // When the shared parts match, the longer version counts as newer, so "1.2" is older
            // than "1.2.0".
            comparison = versionParts.length == otherParts.length ? 0 :
                    (versionParts.length > otherParts.length ? 1 : -1);
        }
        return comparison == -1;
    }

    /**
     * Parses a millisecond string and formats it as time and date in GMT+5:30, for example
     * "86400000" gives "05:30 AM | 02 Jan, 1970"; null, empty, zero or a null context gives "".
     */
    public static String formatDateTimeGmt530(Context context, String timeIns) {
        String formattedDate = "";
        if (timeIns != null && !timeIns.isEmpty()) {
            // A string that is not a number throws NumberFormatException here.
            long time = Long.parseLong(timeIns);
            if (time != 0 && context != null) {
                Date date = new Date(time);
                DateFormat sdf = new SimpleDateFormat("hh:mm aa | dd MMM, yyyy", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

                formattedDate = sdf.format(date);
            }
        }
        return formattedDate;
    }

    /**
     * Produces the same "dd MMM yyyy" output in GMT+5:30 as formatDisplayDate.
     */
    public static String formatDateMonthName(long dateInMillis) {
        Date date = new Date(dateInMillis);
        DateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

        return sdf.format(date);
    }

    /**
     * Numeric day, month and year in GMT+5:30; 0 ms gives "01/01/1970".
     */
    public static String formatDateDdMmYyyy(long dateInMillis) {
        Date date = new Date(dateInMillis);
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

        return sdf.format(date);
    }

    /**
     * Sets the initialized flag that showValidationIfLoggedIn and showFirstLoginValidation check.
     */
    public static void updateLoginState() {
        Log.e(logTag, "setLoginAndPaused: " + hasActiveSession() + " is online =" + BaseApplication.getInstance().isEnabled());
        // Only an enabled app without an active session is marked uninitialized; every other case
        // detaches the connectivity listener and marks it initialized.
        if (!hasActiveSession() && BaseApplication.getInstance().isEnabled()) {
            Log.e(logTag, "setLoginAndPaused: In false");
            BaseApplication.setInitialized(false);
        } else {
            Log.e(logTag, "setLoginAndPaused: In true");
            ConnectivityReceiver.setListener(null);
            BaseApplication.setInitialized(true);
        }
    }

    /**
     * Because && binds tighter than ||, types 2 and 6 need a token string, while types 4, 5, 8 and
     * 9 count as active even when the string is null.
     */
    public static boolean hasActiveSession() {
        Token token = BaseApplication.getInstance().getAuthToken();
        return token != null && (token.getToken() != null && (token.getTokenType() == 2 || token.getTokenType() == 6) ||
                token.getTokenType() == 5 || token.getTokenType() == 4 || token.getTokenType() == 8 || token.getTokenType() == 9);
    }

    // Reads the last login time from the payload part of a JWT.
    private static String extractLastLoginTime(String jwt) {
        try {
            // A JWT has dot-separated parts; the payload is the second one.
            String[] parts = jwt.split("\\.");
            if (parts.length > 1) {
                // Only IOException is caught, so a payload that is not valid Base64 throws
                // IllegalArgumentException out of this method.
                byte[] decodedBytes = Base64.decode(parts[1], Base64.NO_WRAP);
                String payloadJson = new String(decodedBytes, "UTF-8");
                WeJWT jwtResponse = new ObjectMapper().readValue(payloadJson, WeJWT.class);
                return jwtResponse.getLastLoginTime();
            }
        } catch (IOException e) {
            Log.e(logTag, "getTimeFromToken: " + e);
        }

        // Returned when the token has no second part or the payload cannot be read.
        return "";
    }

    /**
     * Saves the last login time from the auth token's payload under "login_time" in
     * UserRepository; no token or an empty token string saves nothing.
     */
    public static void saveLoginTime() {
        User entity;
        Token token = BaseApplication.getInstance().getAuthToken();

        if (token != null) {
            String jwt = token.getToken();
            if (jwt != null && !jwt.isEmpty()) {
                String timeFromToken = ActivityUtils.extractLastLoginTime(jwt);
                // A failed extraction still saves an entry, with value "".
                entity = ActivityUtils.buildUser("login_time", timeFromToken);
                UserRepository.getInstance().save(entity);
            }
        }
    }

    /**
     * Builds the key/value entity stored by UserRepository.
     */
    public static User buildUser(String key, String value) {
        User user = new User();
        user.setKey(key);
        user.setValue(value);

        return user;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hiding needs a focused view for its window token; with no focused view nothing
            // happens.
            if (activity.getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static String getAppVersion() {
        // Keeps the first three dot-separated parts of the version string; "2.3.7" comes back
        // unchanged.
        String versionName = "2.3.7";

        String[] parts = versionName.split("\\.");

        if (parts.length >= 3) {
            return String.format("%s.%s.%s", parts[0], parts[1], parts[2]);
        }

        return versionName;
    }

    /**
     * Writes the certificate file name to preferences, then calls ApiClient.reset().
     */
    public static void setSandboxCertificate() {
        SharedPrefsManager.getInstance().putValue("certificate_name", "sandbox.fortytwo42.in_new.cer");
        ApiClient.reset();
    }

    /**
     * Decodes Base64 text into image bytes; bad Base64 throws IllegalArgumentException, and bytes
     * that are not an image give a null bitmap.
     */
    public static Bitmap base64ToBitmap(String base64Image) {
        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * The byte array holds Base64 text, not raw image data, so it is decoded before the bitmap is
     * built.
     */
    public static Bitmap bytesToBitmap(byte[] imageBytes) {
        byte[] decodedBytes = Base64.decode(imageBytes, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

}
