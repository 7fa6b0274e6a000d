/*
 * Full-screen dialog without a title bar that, each time its window gains focus, asks the
 * PinEntryView inside each of the pin1 and pin2 containers to refresh its cells. Either container
 * or entry view may be absent from the layout; each lookup is null-checked and skipped.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.PinEntryView;

public final class PinEntryDialog extends Dialog {
   public PinEntryDialog(Context context) {
      super(context, android.R.style.Theme_Black_NoTitleBar);
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
         final LinearLayout pin2Layout = this.findViewById(R.id.pin2_container);
         final LinearLayout pin1Layout = this.findViewById(R.id.pin1_container);
         if (pin1Layout != null) {
            // Looked up inside its container because both containers use the same R.id.pin_entry
            // id.
            PinEntryView pin1Entry = pin1Layout.findViewById(R.id.pin_entry);
            if (pin1Entry != null) {
               pin1Entry.updateCells();
            }
         }
         if (pin2Layout != null) {
            PinEntryView pin2Entry = pin2Layout.findViewById(R.id.pin_entry);
            if (pin2Entry != null) {
               pin2Entry.updateCells();
            }
         }
      }
   }
}
