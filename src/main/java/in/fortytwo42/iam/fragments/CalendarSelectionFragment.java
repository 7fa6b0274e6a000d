/*
 * Lets the user pick a date range and hands it to the host CalendarFilterSelectionActivity. The
 * range lives in startMillis and endMillis and is mirrored into BaseApplication's start and expiry
 * times on every change. onStart reloads it from there and falls back to today's bounds when a
 * stored value is 0. Tapping a field opens a DatePickerFragment tagged with that field. Its result
 * comes back through onDatePicked, which uses the tag to choose the bound, snaps it to the start
 * or end of the day, replaces future days and keeps the start no later than the end. The apply
 * button passes the range to the listener.
 */
package in.fortytwo42.iam.fragments;

import callbacks.DatePickerCallback;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.CalendarFilterSelectionActivity;
import in.fortytwo42.iam.utils.ActivityUtils;

import java.util.Calendar;

public final class CalendarSelectionFragment extends BaseFragment implements View.OnClickListener, DatePickerCallback {

    /**
     * getTag returns these tags to the picker, and onDatePicked uses them to decide which bound a
     * date sets.
     */
    private static String START_PICKER_TAG = "startDatePicker";

    private static String END_PICKER_TAG = "endDatePicker";

    private EditText startDateField, endDateField;

    private RangeSelectionListener listener;

    private long startMillis, endMillis;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startDateField = view.findViewById(R.id.ed_from);
        endDateField = view.findViewById(R.id.ed_to);
        Button applyButton = view.findViewById(R.id.btn_change);

        endDateField.setOnClickListener(this);

        startDateField.setOnClickListener(this);

        applyButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
            // The cast result is assigned to a RangeSelectionListener field, so
            // CalendarFilterSelectionActivity is a RangeSelectionListener; any other host fails
            // here.
            if(!(context instanceof CalendarFilterSelectionActivity)){
                throw new ClassCastException(context.toString() + " must implement CalendarFilterSelectionActivity");
            }
        listener = (CalendarFilterSelectionActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_range, container, false);
    }

    @Override
    public void onDatePicked(DatePicker view, int year, int month, int day, String tag) {
        // getInstance starts at the current time, so only the fields set below change.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        if (tag.equalsIgnoreCase(START_PICKER_TAG)) {
            // Sets the first millisecond of the picked day; for example, a pick of 5 March gives 5
            // March 00:00:00.000.
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
            // This local shadows the field, and the field changes only through applyStartTime.
            long startMillis = cal.getTimeInMillis();
            // A start that lies in the future is replaced by the start of today.
            if (startMillis > System.currentTimeMillis()) {
                startMillis = ActivityUtils.getStartOfDayMillis();
            }
            // If the new start is after the current end, the end first moves to the end of today;
            // since start is at most now, that end is never before it.
            if (startMillis > endMillis) {
                applyEndTime(ActivityUtils.getEndOfDayMillis());
            }
            applyStartTime(startMillis);
        } else if (tag.equalsIgnoreCase(END_PICKER_TAG)) {
            // Sets the maximum of each field (23:59:59.999), so the end covers the whole picked
            // day.
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
            long endMillis = cal.getTimeInMillis();
            if (endMillis > System.currentTimeMillis()) {
                endMillis = ActivityUtils.getEndOfDayMillis();
            }
            // An end before the current start is raised to the start. For example, a start of 5
            // March 00:00 and a picked end day of 4 March give an end of 5 March 00:00.
            if (endMillis < startMillis) {
                endMillis = startMillis;
            }
            applyEndTime(endMillis);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if(ActivityUtils.isClickAllowed()) {
            switch (v.getId()) {
                case R.id.btn_change:
                    // Hands the range to the host and writes both bounds to BaseApplication again.
                    listener.onRangeSelected(startMillis, endMillis);
                    BaseApplication.getInstance().setStartTime(startMillis);
                    BaseApplication.getInstance().setExpiryTime(endMillis);
                    break;
                case R.id.ed_from:
                    // The start picker's minimum is 0, which allows any past day; the end picker's
                    // minimum is the current start, so the end cannot be picked before it.
                    showDatePicker(START_PICKER_TAG, 0);
                    break;
                case R.id.ed_to:
                    showDatePicker(END_PICKER_TAG, startMillis);
                    break;
            }
        }
    }


    private void showDatePicker(String tag, long minMillis) {
        DatePickerFragment picker = new DatePickerFragment();
        // configure must run before show, because onCreateDialog reads the context and the minimum
        // date it sets.
        picker.configure(getActivity(), this, minMillis);
        picker.show(getActivity().getSupportFragmentManager(), tag);
    }

    private void applyEndTime(long endMillis) {
        this.endMillis = endMillis;
        // Every update sets the field, the shown text and the stored value together, so the three
        // stay in step.
        endDateField.setText(ActivityUtils.formatDateDdMmYyyy(endMillis));
        BaseApplication.getInstance().setExpiryTime(this.endMillis);
    }

    private void applyStartTime(long startMillis) {
        this.startMillis = startMillis;
        startDateField.setText(ActivityUtils.formatDateDdMmYyyy(startMillis));
        BaseApplication.getInstance().setStartTime(this.startMillis);
    }

    public void resetToNow() {
        // Changes only the stored times, not the fields or their text; the next onStart reads
        // these nonzero values back.
        BaseApplication.getInstance().setStartTime(System.currentTimeMillis());
        BaseApplication.getInstance().setExpiryTime(System.currentTimeMillis());
    }

    @Override
    String getScreenName(){
        return "CalendarSelectionFragment";
    }

    @Override
    String getScreenClass(){
        return "CalendarSelectionFragment";
    }

    @Override
    public void onStart() {
        super.onStart();
        // A stored value of 0 means unset, and the lines below then use today's start or end of
        // day.
        startMillis = BaseApplication.getInstance().getStartTime();
        endMillis = BaseApplication.getInstance().getExpiryTime();
        applyStartTime(startMillis == 0 ? ActivityUtils.getStartOfDayMillis() : startMillis);
        applyEndTime(endMillis == 0 ? ActivityUtils.getEndOfDayMillis() : endMillis);
    }

    /**
     * Implemented by the host activity, which receives both bounds as epoch milliseconds.
     */
    public interface RangeSelectionListener {
        void onRangeSelected(long startEpochMillis, long endEpochMillis);
    }

    /**
     * A date dialog that passes the picked date to a DatePickerCallback together with the tag it
     * was shown under.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private Context context;

        private DatePickerCallback listener;

        private long minMillis;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog opens on today, with the max date set to now and the min date set to
            // minMillis. A picker the system recreated (no configure) opens on its activity.
            if (context == null) context = requireActivity();
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerTheme, this, year, month, day);
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.getDatePicker().setMinDate(minMillis);
            return datePickerDialog;
        }

        /**
         * Called before the dialog is shown: onCreateDialog reads context and minMillis and
         * onDateSet uses the listener. A picker recreated without it falls back to its activity.
         */
        void configure(Context context, DatePickerCallback callback, long minMillis) {
            this.context = context;
            listener = callback;
            this.minMillis = minMillis;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Recreated by the system without configure: the date goes to the range screen shown.
            if (listener == null && getParentFragmentManager().findFragmentById(R.id.content_frame) instanceof DatePickerCallback) {
                listener = (DatePickerCallback) getParentFragmentManager().findFragmentById(R.id.content_frame);
            }
            // getTag is the tag given to show, which is START_PICKER_TAG or END_PICKER_TAG, and
            // onDatePicked matches it.
            if (listener != null) listener.onDatePicked(view, year, monthOfYear, dayOfMonth, getTag());
        }
    }
}
