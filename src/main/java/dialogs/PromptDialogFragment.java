/*
 * Builds a settings dialog in code: two text fields and a checkbox stacked in a vertical
 * LinearLayout, each filled from SharedPrefsManager, with a default when nothing is stored.
 * Nothing is written until OK is pressed, and Cancel closes without writing. On OK the host and
 * the port are checked separately, and the checkbox state is always written.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import in.fortytwo42.iam.utils.SharedPrefsManager;

/**
 * The hidden settings prompt that six taps on the sign-up screen's offline label open. It stores
 * the preferences the app reads and nothing else writes: the IAMCI2 server's host and port
 * ("CryptoServerurl", "cryptoPOrt", read by IAMCI2Helper at launch) and the secure mode that
 * takes precedence over the server's ("secureemode", read by SignUpActivity).
 */
public class PromptDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the OK listener reads and writes through the same instance.
        final SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        Context context = getActivity();
        final EditText host = new EditText(context);
        host.setHint("Crypto server");
        // When a key is absent, the fields show "crypto-server.example", 443 and true instead.
        host.setText((String) prefs.getValue("CryptoServerurl", "crypto-server.example"));
        final EditText port = new EditText(context);
        port.setHint("Port");
        // The numeric keyboard limits what is typed, but the text is still parsed on OK, because
        // it may be empty or too large.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(String.valueOf(prefs.getValue("cryptoPOrt", 443)));
        final CheckBox secureMode = new CheckBox(context);
        secureMode.setText("Secure mode");
        // The cast unboxes the stored value, so it must be a Boolean.
        secureMode.setChecked((boolean) prefs.getValue("secureemode", true));
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(host);
        fields.addView(port);
        fields.addView(secureMode);
        return new AlertDialog.Builder(context).setTitle("Settings").setView(fields)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty host or a port that is not a number keeps the stored value.
                        if (!host.getText().toString().trim().isEmpty()) {
                            prefs.putValue("CryptoServerurl", host.getText().toString().trim());
                        }
                        try {
                            // Example: "8443" is stored as the int 8443, while "" or
                            // "99999999999", which is beyond the int range, throws
                            // NumberFormatException and the stored port stays as it was.
                            prefs.putValue("cryptoPOrt", Integer.parseInt(port.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            // kept
                        }
                        // Unlike the host and the port, the secure mode is written on every OK,
                        // even when it has not changed.
                        prefs.putValue("secureemode", secureMode.isChecked());
                    }
                }).create();
    }
}
