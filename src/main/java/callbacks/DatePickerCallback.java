/*
 * Callback receiving a picked date as year, month and day, plus the tag of the dialog fragment
 * that picked it.
 */
package callbacks;

import android.widget.DatePicker;

/**
 * Receives the date picked in a date picker dialog, with the dialog fragment tag.
 */
public interface DatePickerCallback {
    void onDatePicked(DatePicker view, int year, int month, int day, String tag);
}
