/*
 * Lets the user pick a date and, in some cases, a time, then reports the chosen moment through
 * DateTimeCallback. The constructor seeds a date picker from the task's stored response or from
 * the current time. show() opens that picker; onDateSet then either opens a time picker or reports
 * at once, and onTimeSet completes the pick. mCalendar collects the chosen fields, while
 * mDefaultValueCalendar only supplies the starting values for both pickers.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Task;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Starting values for both pickers; it is set only in the constructor.
     */
    private final Calendar mDefaultValueCalendar = new GregorianCalendar();
    /**
     * Holds the current time from construction. Only year, month, day, hour and minute are
     * overwritten later, so seconds and milliseconds keep their construction-time values in the
     * reported result.
     */
    private final Calendar mCalendar = new GregorianCalendar();
    private DatePickerDialog datePickerDialog;
    private Task task;
    private DateTimeCallback dateTimeCallback;
    private Context context;

    public interface DateTimeCallback {
        void onDateTimeSet(Task task, long value);

        void onCancel();
    }

    public DateTimePickerDialog(Context context, DateTimeCallback callback, Task task) {
        this.task = task;
        this.dateTimeCallback = callback;
        this.context = context;
        // A null task or an empty response falls back to the current time. A response that is not
        // a number makes Long.valueOf throw here.
        if (task != null && !TextUtils.isEmpty(task.getResponse())) {
            mDefaultValueCalendar.setTimeInMillis(Long.valueOf(task.getResponse()) * 1000); // response is in seconds, so multiply by 1000
        } else {
            mDefaultValueCalendar.setTimeInMillis(mCalendar.getTimeInMillis());
        }
        int day = mDefaultValueCalendar.get(Calendar.DAY_OF_MONTH);
        int year = mDefaultValueCalendar.get(Calendar.YEAR);
        int month = mDefaultValueCalendar.get(Calendar.MONTH);

        datePickerDialog = new DatePickerDialog(context, R.style.DarkDialogTheme, this, year, month, day);
        datePickerDialog.setOnCancelListener((dialog) -> {
            callback.onCancel();
        });

    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The time picker starts at the default's hour and minute, not at the ones already in
        // mCalendar.
        final int hour = mDefaultValueCalendar.get(Calendar.HOUR_OF_DAY);
        final int minute = mDefaultValueCalendar.get(Calendar.MINUTE);

        // A time is asked for only when there is no task or its input subtype equals 1. Otherwise
        // the date is reported at once, keeping the hour and minute mCalendar had at construction.
        if (task == null || task.getInputSubType() == 1) {
            TimePickerDialog timeDialog = new TimePickerDialog(context, R.style.DarkDialogTheme, this, hour, minute, true);
            timeDialog.setOnCancelListener((dialog) -> {
                // Without a task, backing out of the time picker reopens the date picker instead
                // of cancelling the whole pick.
                if (task == null) {
                    this.show(); // go back to the date picker
                } else {
                    dateTimeCallback.onCancel();
                }
            });
            timeDialog.show();
        } else {
            dateTimeCallback.onDateTimeSet(task, mCalendar.getTimeInMillis());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        mCalendar.set(Calendar.HOUR_OF_DAY, hours);
        mCalendar.set(Calendar.MINUTE, minutes);
        // The value passed on is in milliseconds, from mCalendar.
        dateTimeCallback.onDateTimeSet(task, mCalendar.getTimeInMillis());
    }

    public void show() {
        datePickerDialog.show();
    }
}
