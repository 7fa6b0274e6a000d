package in.fortytwo42.iam.utils;

import callbacks.ActionListener;
import callbacks.ApprovalCallback;
import callbacks.AuthResultListener;
import callbacks.ConfirmListener;
import callbacks.DialogCallback;
import callbacks.PinCallback;
import callbacks.ResultCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.core.CustomKeyboardController;
import app.core.PinEntryDialog;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.custom.PinEntryView;
import in.fortytwo42.iam.custom.TextViewWithImages;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * This class provides methods to display various dialog types.
 */
public abstract class DialogUtils {
    /**
     * Prefixed to the log entry written when a response code matches none of the handled values.
     */
    private static final String TAG = "k";

    /**
     * Holds only the most recent dialog built by showDialog. Each call overwrites it, so
     * dismissCurrent acts on the latest one, not necessarily the dialog the user is looking at.
     */
    static Dialog currentDialog;


    /**
     * Dismisses a dialog if it is currently showing.
     *
     * @param dialogRef the dialog reference
     */
    public static void dismissIfShowing(AlertDialog dialogRef) {
        // The null and isShowing checks let callers pass a dialog that was never built or is
        // already closed.
        if (dialogRef != null && dialogRef.isShowing()) dialogRef.dismiss();
    }

    /**
     * Dismisses the currently active dialog if present.
     */
    public static void dismissCurrent(){
        // Dismisses without checking isShowing and leaves the field set afterwards, so a later
        // call dismisses the same dialog again.
        if (currentDialog!=null) currentDialog.dismiss();
    }

    /**
     * Dismisses the dialog whose button was clicked.
     *
     * @param dialog the dialog the button belongs to
     */
    private static void dismissOnClick(Dialog dialog){
        // The dialog the listener was attached for, so a newer dialog shown since stays open.
        dialog.dismiss();
    }

    /**
     * Dismisses the dialog whose button was tapped.
     *
     * @param dialog the dialog the button belongs to
     */
    private static void dismissOnTap(Dialog dialog){
        dialog.dismiss();
    }
    /**
     * Same behaviour as dismissOnClick and dismissOnTap; mode 8 of showDialog uses this one.
     */
    private static void dismissOnPress(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Shows a dialog in which the user enters a PIN twice; the PIN is passed to the callback when both entries match.
     *
     * @param activity the current activity
     * @param callbackRef callback to handle the entered PIN
     */
    public static void showPinDialog(Activity activity, PinCallback callbackRef) {
        // A null activity shows nothing and never calls the callback.
        if (activity != null) {
            // The dialog cannot be closed from inside except through a successful confirm, which
            // dismisses it before the callback runs.
            final Dialog dialog = new PinEntryDialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pin_reset);
            LinearLayout pinOne = dialog.findViewById(R.id.layout_pin_one);
            LinearLayout pinTwo = dialog.findViewById(R.id.layout_pin_two);
            PinEntryView newPin = pinOne.findViewById(R.id.pinEntryView);
            PinEntryView conPin = pinTwo.findViewById(R.id.pinEntryView);
            ImageView newIcon = pinOne.findViewById(R.id.iv_icon);
            ImageView conIcon = pinTwo.findViewById(R.id.iv_icon);
            EditText newEditText = newPin.getEditText();
            EditText conEditText = conPin.getEditText();
            Button confirm = dialog.findViewById(R.id.button_confirm);
            TextView errorText = dialog.findViewById(R.id.text_error);
            newEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Confirm is enabled only when both trimmed entries are exactly 6 characters,
                    // so "12345" in one field keeps it disabled whatever the other holds.
                    confirm.setEnabled(newEditText.getText().toString().trim().length() == 6 && conEditText.getText().
                            toString().trim().length() == 6);
                    newIcon.setVisibility(View.GONE);
                }
            });
            TextWatcher conTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    confirm.setEnabled(newEditText.getText().toString().trim().length() == 6 && conEditText.getText().
                            toString().trim().length() == 6);
                    // Any edit to the confirmation field clears a previous mismatch error and
                    // icon.
                    errorText.setVisibility(View.GONE);
                    conIcon.setVisibility(View.GONE);
                }
            };
            conEditText.addTextChangedListener(conTextWatcher);
            // When the first PIN is complete, focus jumps to the confirmation field so the user
            // can keep typing without tapping.
            newPin.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
                @Override
                public void onPinEntered(String pin) {
                    conPin.requestFocus();
                    conEditText.requestFocus();
                }
            });
            newPin.updateCells();
            conPin.updateCells();
            newEditText.requestFocus();
            // The keyboard is opened for the first field only; the IME navigation set up next
            // moves between the two fields.
            ActivityUtils.showSoftKeyboard(activity, newPin.getEditText());
            ActivityUtils.setupImeNavigation(new AuthResultListener() {
                @Override
                public void onInputComplete() {
                    // IME "done" acts only while confirm is enabled, so it cannot submit a partial
                    // PIN.
                    if (confirm.isEnabled()) confirm.performClick();
                }
            },newEditText, conEditText);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pin = newEditText.getText().toString().trim();
                    // The comparison uses the untrimmed text, while the callback receives the
                    // trimmed first entry.
                    if (String.valueOf(newEditText.getText()).equals(String.valueOf(conEditText.getText()))) {
                        ActivityUtils.hideKeyboard(activity);
                        errorText.setVisibility(View.GONE);
                        dialog.dismiss();
                        if (callbackRef != null) {
                            callbackRef.onPinSet(pin);
                        }
                    } else {
                        // Only the confirmation field is cleared, so the first PIN stays entered
                        // for the next try.
                        conPin.setText("");
                        conPin.highlightFirstCell();
                        conIcon.setVisibility(View.VISIBLE);
                        errorText.setText(activity.getString(R.string.pin_mismatch));
                        // The error is made visible after the field is cleared. If clearing fires
                        // the watcher, which hides the error, showing it afterwards keeps it
                        // visible.
                        errorText.setVisibility(View.VISIBLE);
                        ActivityUtils.startViewAnimation(activity, conPin, R.anim.shake);

                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a dialog with the close icon loaded through the context; the action finishes with a result.
     *
     * @param context the current context
     * @param title the dialog title
     * @param body the dialog message
     * @param mode the secondary button mode, see showDialog
     */
    public static void showThemedIconDialog(final Context context, String title, String body, int mode){
        // Context.getDrawable needs API 21 or later; showDialogDefaultIcon goes through
        // ContextCompat instead.
        showDialog(context,title, context.getDrawable(R.drawable.ic_close),body,
                context.getString(R.string.cancel),mode, () -> ActivityUtils.finishWithResult(context));
    }

    /**
     * Shows a dialog with the close icon; the action finishes with a result.
     *
     * @param context the current context
     * @param title the dialog title
     * @param body the dialog message
     * @param mode the secondary button mode, see showDialog
     */
    public static void showDialogDefaultIcon(final Context context, String title, String body, int mode){
        // Cancel is the primary label. The primary action finishes the activity with a result, and
        // the int picks the secondary button as in showDialog.
        showDialog(context,title, ContextCompat.getDrawable(context,R.drawable.ic_close),body,
                context.getString(R.string.cancel),mode, () -> ActivityUtils.finishWithResult(context));
    }

    /**
     * Builds and shows a generic status dialog with customizable heading, body and footer.
     *
     * @param activity the current activity
     * @param statusCode current status
     * @param icon a drawable icon to show at top
     * @param title optional title
     * @param heading message heading
     * @param subheading text of the primary action
     * @param body text of the secondary action, hidden when empty
     * @param actionCallbackRef callback for the actions
     * @return the built dialog
     */
    public static AlertDialog buildStatusDialog(final Activity activity, int statusCode, Drawable icon, String title, String heading,
                                      String subheading, String body, final ActionListener actionCallbackRef) {
        // Returns null for a null activity, so callers must check the result before using it.
        if (activity != null) {
            View customView = LayoutInflater.from(activity).inflate(R.layout.row_dialog_status, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(customView);
            final AlertDialog alertDialog;
            ImageView dialogIcon = customView.findViewById(R.id.iconView);
            TextView dialogTitle = customView.findViewById(R.id.titleText);
            TextView messageHeading = customView.findViewById(R.id.messageHeading);
            TextViewWithImages dialogMessage = customView.findViewById(R.id.messageText);
            final TextView dialogMessageTwo = customView.findViewById(R.id.messageTextTwo);
            ImageView statusIcon = customView.findViewById(R.id.statusIcon);

            if (icon != null) {
                dialogIcon.setImageDrawable(icon);
                dialogIcon.setVisibility(View.VISIBLE);
            } else {
                dialogIcon.setVisibility(View.GONE);
            }

            // With a null title, the title view keeps the visibility the layout gives it.
            if (title != null) {
                dialogTitle.setVisibility(View.VISIBLE);
                dialogTitle.setText(title);
                dialogMessage.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack));
            }

            // 200 colours the title and message and shows the status icon, 300 only shows the
            // icon, and any other code hides it.
            if (statusCode == 200) {
                dialogTitle.setTextColor(ContextCompat.getColorStateList(activity, R.color.available));
                dialogMessage.setTextColor(ContextCompat.getColor(activity, R.color.colorGray7));
                statusIcon.setVisibility(View.VISIBLE);
            } else if (statusCode == 300) {
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.GONE);
            }
            messageHeading.setText(heading);
            dialogMessage.setText(subheading);
            dialogMessageTwo.setText(body);

            // A null or empty body hides the secondary action, so onSecondaryAction cannot fire.
            if (body == null || body.isEmpty()) {
                dialogMessageTwo.setVisibility(View.GONE);
            }

            // The dialog is built before the click listeners are attached because they need the
            // final alertDialog reference to dismiss it.
            alertDialog = dialogBuilder.create();
            dialogMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // actionCallbackRef is called with no null check, so it must be non-null
                    // whenever either action can be tapped.
                    actionCallbackRef.onPrimaryAction();
                    alertDialog.dismiss();
                }
            });
            dialogMessageTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionCallbackRef.onSecondaryAction();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

            // getSecureMode returns a Boolean that may be null, so it is null-checked before unboxing.
            // FLAG_SECURE blocks screenshots and non-secure displays of this window.
            if (BaseApplication.getInstance().getSecureMode() != null && BaseApplication.getInstance().getSecureMode()) {
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            return alertDialog;
        }
        return null;
    }

    /**
     * Displays a dialog with optional icon and title.
     *
     * @param context         the current context
     * @param title           the title of the dialog, hidden when null
     * @param drawable        an optional icon to display in the dialog
     * @param message         the main content message of the dialog
     * @param subMessage      the text of the action button
     * @param mode selects the secondary button and what it does
     * @param callbackRef     callback for the action button
     */
    public static void showDialog(final Context context, String title, Drawable drawable, String message,
                                  final String subMessage, final int mode, final DialogCallback callbackRef) {
        // Shared builder for most dialogs here. mode selects the secondary button: 1
        // email logs, 3 cancel and finish with result, 4 okay, 6 close, 7 logout, 8 close. Any
        // other value, such as 0 or 2, leaves that view as the layout defines it.
        if (context != null) {
            // Overwrites currentDialog before anything else, so the previous reference is lost
            // even if this dialog is never shown.
            final Dialog dialog = currentDialog = new Dialog(context);
            currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            currentDialog.setContentView(R.layout.row_dialog_status);
            currentDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so back and outside taps do nothing; the dialog closes only through
            // its buttons.
            currentDialog.setCancelable(false);
            ImageView iconView = currentDialog.findViewById(R.id.iconView);
            TextView titleText = currentDialog.findViewById(R.id.titleText);
            TextView messageHeading = currentDialog.findViewById(R.id.messageHeading);
            TextView confirmText = currentDialog.findViewById(R.id.messageText);

            TextView subMessageText = currentDialog.findViewById(R.id.messageTextTwo);
            confirmText.setText(subMessage);
            if (title != null){
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }else {
                titleText.setVisibility(View.GONE);
            }
            if(drawable != null){
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(drawable);
            }else {
                iconView.setVisibility(View.GONE);
            }
            // The email-logs button does not dismiss the dialog, and it casts context to Activity.
            if (mode == 1) {
                subMessageText.setText(context.getString(R.string.email_logs));
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!((Activity) context).isFinishing())
                            ActivityUtils.sendLogsByEmail(context);
                    }
                });
            } else if (mode == 3){
                // Dismisses and finishes with a result without calling callbackRef.
                subMessageText.setText(context.getString(R.string.cancel));
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityUtils.finishWithResult(context);
                    }
                });
            }else if (mode == 4){
                // Only closes the dialog; callbackRef is not called.
                subMessageText.setText(context.getString(R.string.okay));
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setOnClickListener(v -> dismissOnClick(dialog));
            }else if (mode == 6){
                subMessageText.setText(context.getString(R.string.close_text));
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setOnClickListener(v -> dismissOnTap(dialog));
                confirmText.setTextColor(ContextCompat.getColor(context, R.color.colorGray7));
            }else if (mode == 7) {
                // Dismisses before logging out; callbackRef is not called.
                subMessageText.setText(context.getString(R.string.logout));
                subMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityUtils.logoutUser(context);
                    }
                });
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack2));
            } else if (mode == 8) {
                // Plain close, like mode 4 but labelled close.
                subMessageText.setText(context.getString(R.string.close_text));
                subMessageText.setVisibility(View.VISIBLE);
                subMessageText.setOnClickListener(v -> dismissOnPress(dialog));
            }

            messageHeading.setText(message);
            // The primary button dismisses first and then runs the callback, which may be null.
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callbackRef != null) {
                        callbackRef.onAction();
                    }
                }
            });
            // context must be an Activity or the cast throws ClassCastException. A finishing
            // activity gets no dialog, but currentDialog still points to it.
            if (!((Activity) context).isFinishing())
                currentDialog.show();
        }
    }

    /**
     * Displays an error dialog based on the HTTP response status code.
     *
     * @param context the current context
     * @param errorCode the HTTP response status code
     */
    public static void showHttpErrorDialog(final Context context, final int errorCode) {
        // Okay with mode 3 is the default. 403 and 429 switch to cancel with mode 2, and unknown
        // codes switch to mode 1.
        String actionText = context.getString(R.string.okay);
        String dialogTitle;
        String dialogMessage;
        int closeAction = 3;
        if (errorCode == 400) {
            dialogTitle = context.getString(R.string.encoding_error);
            dialogMessage = context.getString(R.string.contact_support);
        } else if (errorCode == 401) {
            dialogTitle = context.getString(R.string.authentication_error);
            dialogMessage = context.getString(R.string.invalid_key_or_token);
        } else if (errorCode == 403) {
            dialogTitle = context.getString(R.string.credits_error);
            dialogMessage = context.getString(R.string.contact_support_2);
            actionText = context.getString(R.string.cancel);
            // Mode 2 matches no branch in showDialog, so only the primary button is set up here.
            closeAction = 2;
        } else if (errorCode == 404) {
            dialogTitle = context.getString(R.string.not_found_error);
            dialogMessage = context.getString(R.string.server_error);
        } else if (errorCode == 429) {
            dialogTitle = context.getString(R.string.too_many_requests);
            dialogMessage = context.getString(R.string.contact_support_2);
            actionText = context.getString(R.string.cancel);
            closeAction = 2;
        } else if (errorCode == 410){
            dialogTitle = context.getString(R.string.authentication_error);
            dialogMessage = context.getString(R.string.token_expired);
        } else {
            // Unrecognised codes are logged with the code appended, and the dialog offers emailing
            // logs.
            ActivityUtils.writeLog(context, TAG + context.getString(R.string.invalid_response_code) + errorCode);
            dialogTitle = context.getString(R.string.unknown_server_error);
            dialogMessage = context.getString(R.string.server_error);
            closeAction = 1;
        }
        // Here dialogMessage fills the title slot and dialogTitle the body slot.
        showDialog(context, dialogMessage, ContextCompat.getDrawable(context, R.drawable.ic_close),
                dialogTitle, actionText, closeAction, new DialogCallback() {
                    @Override
                    public void onAction() {
                        // Only 403 ends the app from here; 429 goes through navigateToInitialize
                        // like the other codes.
                        if (errorCode == 403) {
                            if (context instanceof AuthenticatorActivity) {
                                ((AuthenticatorActivity) context).setResult(Activity.RESULT_CANCELED);
                                ((AuthenticatorActivity) context).finish();
                            } else {
                                // Outside AuthenticatorActivity, a 403 terminates the whole
                                // process, not just the activity.
                                System.exit(0);
                            }
                        } else {
                            ActivityUtils.navigateToInitialize(context);
                        }

                    }
                });

    }

    /**
     * Displays an HTTP error dialog with specific message.
     *
     * @param context      the current context
     * @param errorCode    the HTTP response status code
     * @param errorMessage the message to show
     */
    public static void showHttpErrorMessageDialog(final Context context, final int errorCode, String errorMessage) {
        String dialogTitle;
        // The caller's message becomes the body for every handled code; the table only chooses the
        // title.
        String dialogMessage = errorMessage;
        String actionText = context.getString(R.string.okay);
        int closeAction = 3;
        if (errorCode == 400) {
            dialogTitle = context.getString(R.string.contact_support);
        } else if (errorCode == 401) {
            dialogTitle = context.getString(R.string.invalid_key_or_token);
        } else if (errorCode == 403) {
            dialogTitle = context.getString(R.string.contact_support_2);
            actionText = context.getString(R.string.cancel);
            closeAction = 2;
        } else if (errorCode == 404) {
            dialogTitle = context.getString(R.string.server_error);
        } else if (errorCode == 429) {
            dialogTitle = context.getString(R.string.contact_support_2);
            actionText = context.getString(R.string.cancel);
            closeAction = 2;
        } else if (errorCode == 410){
            dialogTitle = context.getString(R.string.token_expired);
        } else {
            ActivityUtils.writeLog(context, TAG + context.getString(R.string.invalid_response_code) + errorCode);
            dialogTitle = context.getString(R.string.server_error);
            // For unknown codes the caller's message is replaced by a generic one.
            dialogMessage = context.getString(R.string.unknown_server_error);
            closeAction = 1;
        }
        showDialog(context, dialogTitle, ContextCompat.getDrawable(context, R.drawable.ic_close),
                dialogMessage, actionText, closeAction, new DialogCallback() {
                    @Override
                    public void onAction() {
                        // Unlike showHttpErrorDialog, both 403 and 429 end the app here.
                        if (errorCode == 403 || errorCode == 429) {
                            if (context instanceof AuthenticatorActivity) {
                                ((AuthenticatorActivity) context).setResult(Activity.RESULT_CANCELED);
                                ((AuthenticatorActivity) context).finish();
                            } else {
                                System.exit(0);
                            }
                        } else {
                            ActivityUtils.navigateToInitialize(context);
                        }
                    }
                });
    }

    /**
     * Handles error by showing a default-styled error dialog.
     *
     * @param context   the current context
     * @param e         the thrown exception
     * @param callbackRef    callback for the action
     */
    public static void handleError(Context context, Throwable e, DialogCallback callbackRef) {
        // SSLException is a subclass of IOException, so it must be tested before the IOException
        // branch. SSL errors whose message mentions "I/O" fall through to the network error
        // branch.
        if (e instanceof SSLException && !e.getMessage().contains("I/O")) {
            ActivityUtils.setSandboxCertificate();
            // On the first SSL failure the callback runs at once with no dialog, presumably to
            // retry after setSandboxCertificate. This method only increments the counter, so later
            // SSL failures show the device-time dialog.
            if (BaseApplication.counter > 0) {
                showErrorDialog(context, context.getString(R.string.verify_network),
                        context.getString(R.string.device_time), 3, callbackRef);
            } else {
                BaseApplication.counter++;
                // callbackRef is called without a null check on this path; the dialog paths pass
                // it on to showDialog, which checks.
                callbackRef.onAction();

            }
        } else if (e instanceof IOException) {
            //Network  error (Server not reachable)
            showErrorDialog(context, context.getString(R.string.server_error),
                    context.getString(R.string.check_network), 3, callbackRef);

        } else {
            // callbackRef is ignored here; the action finishes with a result and the secondary
            // button offers emailing logs.
            showDialogDefaultIcon(context, context.getString(R.string.server_error),
                    context.getString(R.string.unknown_server_error), 1);
        }
    }

    /**
     * Handles error with retry dialog if applicable or falls back to default handling.
     *
     * @param context   the current context
     * @param e         the thrown exception
     * @param isRetry   whether to show retry dialog
     * @param callbackRef  callback for the action
     */
    public static void handleErrorWithRetry(Context context, Throwable e, boolean isRetry, DialogCallback callbackRef) {
        // Checked before the retry branch so SSL errors never get the retry dialog.
        if (e instanceof SSLException && !e.getMessage().contains("I/O")) {
            handleError(context, e, callbackRef);
        } else if (isRetry && e instanceof IOException) {
            //Network  error (Server not reachable)
            showNetworkErrorDialog(context, context.getString(R.string.server_error), isRetry, callbackRef);
        } else {
            // Same handling as the SSL branch. Only a non-SSL IOException with isRetry set takes a
            // different path.
            handleError(context, e, callbackRef);
        }
    }

    /**
     * Displays a dialog with custom title and body text.
     *
     * @param context   the current context
     * @param title     the main title of the dialog
     * @param body      the body text of the dialog
     * @param mode  the secondary button mode, see showDialog
     * @param callbackRef  callback for the action
     */
    public static void showDialogWithAction(final Context context, String title, String body, int mode,
                                            DialogCallback callbackRef){
        // The primary button is labelled logout, but what it does is decided entirely by
        // callbackRef.
        showDialog(context,title, ContextCompat.getDrawable(context,R.drawable.ic_close),body,
                context.getString(R.string.logout),mode,callbackRef);
    }

    /**
     * Shows a rich-formatted dialog with styled or multi-part text content.
     *
     * @param context the current context
     * @param title dialog title
     * @param heading optional heading text
     * @param body rich text content for the main body
     * @param action action button label
     * @param callbackRef callback for the action
     */
    public static void showRichDialog(final Context context, String title, String heading, SpannableStringBuilder body,
                                      String action, DialogCallback callbackRef){

        if (context != null) {

            // A local dialog rather than currentDialog, so dismissCurrent never reaches it.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.row_dialog_popup);
            dialog.setCancelable(false);
            TextView titleText = dialog.findViewById(R.id.titleText);
            TextView headingText = dialog.findViewById(R.id.headingText);
            TextView description = dialog.findViewById(R.id.messageHeading);
            TextView confirm = dialog.findViewById(R.id.messageText);
            confirm.setText(action);
            titleText.setText(title);
            description.setText(body);
            // With no heading, the heading view is removed and the body is centred to fill the
            // space.
            if (heading == null) {
                headingText.setVisibility(View.GONE);
                description.setGravity(Gravity.CENTER);
            } else {
                headingText.setText(heading);
            }
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before dismiss, the reverse of showDialog.
                    if (callbackRef != null) callbackRef.onAction();
                    dialog.dismiss();
                }
            });
            // context must be an Activity or the cast throws ClassCastException.
            if (!((Activity) context).isFinishing())
                dialog.show();
        }
    }

    /**
     * Displays a dialog with a custom icon and a confirm button.
     *
     * @param context        the current context
     * @param title          the main title of the dialog
     * @param drawable       the icon to display in the dialog
     * @param message        the main content message of the dialog
     * @param mode the secondary button mode, see showDialog
     * @param callbackRef    callback for the action
     */
    public static void showDialogWithDrawable(final Context context, String title, Drawable drawable, String message,
                                              final int mode, final DialogCallback callbackRef){
        showDialog(context,title,drawable,message,context.getString(R.string.confirm),mode,callbackRef);
    }

    /**
     * Shows a styled error dialog.
     *
     * @param context the current context
     * @param title title of the error dialog
     * @param body error message body
     * @param mode the secondary button mode, see showDialog
     * @param callbackRef callback for the action
     */
    public static void showErrorDialog(final Context context, String title, String body, int mode, DialogCallback callbackRef) {
        showDialog(context, title, ContextCompat.getDrawable(context, R.drawable.ic_close),
                body, context.getString(R.string.ok_text), mode, callbackRef);
    }

    /**
     * Shows a network error dialog; when retry is set, a logout button is shown as well.
     *
     * @param context the current context
     * @param body description of the network error
     * @param isRetry whether the logout button is shown instead of the default one
     * @param callbackRef callback for the action
     */
    public static void showNetworkErrorDialog(final Context context, String body, boolean isRetry,
                                              DialogCallback callbackRef) {
        // Retry shows a logout button (mode 7); otherwise a cancel button that finishes with a
        // result (mode 3).
        if (isRetry)
            showDialog(context, context.getString(R.string.server_error),
                    ContextCompat.getDrawable(context, R.drawable.ic_close), body,
                    context.getString(R.string.ok_text), 7, callbackRef);
        else
            showDialog(context, context.getString(R.string.server_error),
                    ContextCompat.getDrawable(context, R.drawable.ic_close), body,
                    context.getString(R.string.ok_text), 3, callbackRef);
    }

    /**
     * Displays a dialog with a custom title, icon, and body message.
     *
     * @param context       the current context
     * @param title         the main title of the dialog
     * @param drawable      the icon to display in the dialog
     * @param message       the main content message of the dialog
     * @param mode the secondary button mode, see showDialog
     * @param callbackRef  callback for the action
     */
    public static void showCustomDialog(final Context context, String title, Drawable drawable, String message,
                                  final int mode, final DialogCallback callbackRef){
        showDialog(context,title,drawable,message,context.getString(R.string.okay),mode,callbackRef);
    }

    /**
     * Opens the Play Store page for the apps rating and finishes the activity.
     *
     * @param activity the current activity
     */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        // Tries the Play Store app first and falls back to the web page when no app handles the
        // market scheme.
        try {
            //Play store app rating.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    packageName)));
        } catch (ActivityNotFoundException exception) {
            //Play store browser rating.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)));
        }
        // Both branches finish. AuthenticatorActivity first sets result 0, which is
        // RESULT_CANCELED.
        if (activity instanceof AuthenticatorActivity) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else {
            activity.finish();
        }

    }

    /**
     * Displays a dialog in which the user enters the offline password.
     *
     * @param activity the current activity
     * @param statusCode status code indicating dialog type
     * @param isLocked selects the alternative message and icon
     * @param confirmListenerRef confirmation callback
     * @param callbackRef not used
     */
    public static void showPinEntryDialog(Activity activity, int statusCode, boolean isLocked, final ConfirmListener
            confirmListenerRef, ResultCallback callbackRef) {
        // A null activity shows nothing. callbackRef is never used.
        if (activity != null) {
            final Dialog dialog = new PinEntryDialog(activity);
            if (dialog.getWindow() != null) {
                // The system keyboard is kept hidden because a custom numeric keyboard is bound to
                // the field below.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            dialog.setContentView(R.layout.dialog_password_offline);
            dialog.setCancelable(false);
            ImageView statusIcon = dialog.findViewById(R.id.statusIcon);
            ImageView iconView = dialog.findViewById(R.id.iconView);
            TextView titleText = dialog.findViewById(R.id.titleText);
            TextView textLocked = dialog.findViewById(R.id.text_locked);
            TextView messageText = dialog.findViewById(R.id.messageHeading);
            LinearLayout pinOne = dialog.findViewById(R.id.layout_pin_one);
            PinEntryView pinView = pinOne.findViewById(R.id.pinEntryView);
            ImageView pinIcon = pinOne.findViewById(R.id.iv_icon);
            TextView confirm = dialog.findViewById(R.id.messageText);
            TextView cancel = dialog.findViewById(R.id.messageTextTwo);
            TextView pinError = dialog.findViewById(R.id.text_error);
            // Done on the custom keyboard acts only while confirm is enabled, so incomplete input
            // is not submitted.
            CustomKeyboardController keyboardController = new CustomKeyboardController(activity, dialog, R.id.keyboardView, R.xml.numeric_keyboard, new AuthResultListener() {
                @Override
                public void onInputComplete() {
                    if (confirm.isEnabled()) confirm.performClick();
                }
            });
            keyboardController.bindEditTexts(pinView.getEditText());
            pinView.requestFocus();
            pinView.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike showPinDialog, the length is not trimmed here; exactly 6 characters
                    // enables confirm.
                    confirm.setEnabled(s.toString().length() == 6);
                    pinIcon.setVisibility(View.GONE);
                    pinError.setVisibility(View.GONE);
                }
            });

            // Status codes other than 300, 200 and 100 leave the texts and icons as the layout
            // defines them.
            switch (statusCode) {
                case 300:
                    if (isLocked) {
                        messageText.setText(activity.getString(R.string.pin_expired_note));
                        iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_warning));
                        titleText.setVisibility(View.GONE);
                    } else {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack));
                        titleText.setText(activity.getString(R.string.pin_expired));
                        iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pin_expired));
                        messageText.setText(activity.getString(R.string.pin_expired_message));
                    }
                    confirm.setText(activity.getString(R.string.reset));
                    confirm.setTextColor(ContextCompat.getColorStateList(activity, R.color.colorRed));
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 200:
                    if (isLocked) {
                        messageText.setText(activity.getString(R.string.pin_expired_note));
                        iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pin_valid));
                        titleText.setVisibility(View.GONE);
                    } else {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setTextColor(ContextCompat.getColor(activity, R.color.colorGray7));
                        titleText.setText(activity.getString(R.string.all_set));
                        iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_tick));
                        messageText.setText(activity.getString(R.string.validation_note));
                    }
                    confirm.setText(activity.getString(R.string.done));
                    confirm.setTextColor(ContextCompat.getColorStateList(activity, R.color.available));
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 100:
                    textLocked.setText(activity.getString(R.string.enter_password));
                    titleText.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE);
                    messageText.setText(activity.getString(R.string.authenticate_user));
                    confirm.setTextColor(ContextCompat.getColorStateList(activity, R.color.available));
                    statusIcon.setVisibility(View.GONE);
                    break;

            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only ApprovalCallback listeners hear about cancellation; others see the
                    // dialog close silently.
                    if(confirmListenerRef instanceof ApprovalCallback)((ApprovalCallback) confirmListenerRef).onCancelled();
                    dialog.dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String pin = pinView.getEditText().getText().toString().trim();
                    // On success the dialog is dismissed before onConfirmed runs.
                    if (ActivityUtils.verifyOfflinePassword(pin)) {
                        dialog.dismiss();
                        confirmListenerRef.onConfirmed();
                    } else {
                        // A wrong password clears the field and keeps the dialog open; this code
                        // sets no limit on attempts.
                        pinView.setText("");
                        pinView.highlightFirstCell();
                        pinIcon.setVisibility(View.VISIBLE);
                        pinError.setText(activity.getString(R.string.invalid_password));
                        pinError.setVisibility(View.VISIBLE);
                        ActivityUtils.startViewAnimation(activity, pinView, R.anim.shake);
                    }

                }
            });
            dialog.show();
        }
    }

}
