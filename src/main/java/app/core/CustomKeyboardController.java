/*
 * Connects an on-screen KeyboardView, found in the dialog if one is given or else in the activity,
 * to an ordered set of EditText fields. Each key acts on the focused field: code -1 deletes
 * backwards and crosses into the previous field, code 100 moves forward and calls onInputComplete
 * from the last field, and any other code inserts its number as text. bindEditTexts must run
 * before either field-crossing key is used, since both walk the bound array; it also stops the
 * system keyboard from opening when a field is touched.
 */
package app.core;

import callbacks.AuthResultListener;

import android.app.Activity;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class CustomKeyboardController {
   private Activity activity;
   private Dialog dialog;
   private EditText[] editTexts;
   /**
    * Called from onKey when code 100 is pressed in the last bound field.
    */
   private AuthResultListener completionListener;

   public CustomKeyboardController(Activity activity, Dialog dialog, int keyboardViewId, int keyboardId, AuthResultListener completionListener) {
      this.activity = activity;
      this.dialog = dialog;
      this.completionListener = completionListener;
      final Keyboard keyboard = new Keyboard(activity, keyboardId);
      KeyboardView keyboardView;
      if (this.dialog != null) {
         keyboardView = this.dialog.findViewById(keyboardViewId);
      } else {
         keyboardView = activity.findViewById(keyboardViewId);
      }
      keyboardView.setKeyboard(keyboard);
      keyboardView.setPreviewEnabled(false);
      keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
         @Override
         public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent;
            if (dialog != null && dialog.getWindow() != null) {
               focusCurrent = dialog.getWindow().getCurrentFocus();
            } else {
               focusCurrent = activity.getWindow().getCurrentFocus();
            }
            // Exact class match: a focused view of an EditText subclass is ignored.
            if (focusCurrent != null && focusCurrent.getClass() == EditText.class) {
               EditText focusEditText = (EditText) focusCurrent;
               Editable editable = focusEditText.getText();
               int start = focusEditText.getSelectionStart();
               if (primaryCode == -1) {
                  if (start > 0) {
                     editable.delete(start - 1, start);
                  } else {
                     // at the start of a field: move back to the previous one and delete there
                     for (int i = 0; i < editTexts.length; i++) {
                        if (editTexts[i] == focusEditText) {
                           if (i <= 0) {
                              return;
                           }
                           editTexts[i - 1].requestFocus();
                           onKey(-1, keyCodes);
                           return;
                        }
                     }
                  }
               } else if (primaryCode == 100) {
                  int count = editTexts.length;
                  for (int i = 0; i < count; i++) {
                     if (editTexts[i] == focusEditText) {
                        // With three fields, 100 in field 0 or 1 moves focus on, while in field 2
                        // it reports completion.
                        if (i == count - 1) {
                           completionListener.onInputComplete();
                        } else if (i < count - 1) {
                           editTexts[i + 1].requestFocus();
                        }
                     }
                  }
               } else {
                  // The code is written in decimal, so code 7 inserts "7" and code 42 inserts
                  // "42".
                  editable.insert(start, String.valueOf(primaryCode));
               }
            }
         }

         @Override
         public void onPress(int primaryCode) {
         }

         @Override
         public void onRelease(int primaryCode) {
         }

         @Override
         public void onText(CharSequence text) {
         }

         @Override
         public void swipeDown() {
         }

         @Override
         public void swipeLeft() {
         }

         @Override
         public void swipeRight() {
         }

         @Override
         public void swipeUp() {
         }
      });
   }

   public void bindEditTexts(EditText... editTexts) {
      int count = editTexts.length;
      // A later call replaces the set used by onKey, but the touch listeners stay on the earlier
      // fields.
      this.editTexts = new EditText[count];
      for (int i = 0; i < count; i++) {
         this.editTexts[i] = editTexts[i];
         editTexts[i].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent mEvent) {
               EditText editText = (EditText) v;
               // TYPE_NULL keeps the system soft keyboard from opening; passing the event on still
               // moves the cursor, and returning true consumes it.
               editText.setInputType(InputType.TYPE_NULL);
               editText.onTouchEvent(mEvent);
               return true;
            }
         });
      }
   }
}
