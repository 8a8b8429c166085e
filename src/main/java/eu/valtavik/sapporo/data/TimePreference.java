/*
 * Lets the user pick a future instant until which the app stays silent, kept in mCalendar and
 * persisted as epoch milliseconds. Binding the dialog seeds a time picker from the stored instant
 * or from one hour ahead. A day button opens a date picker, whose choice onDateSet merges with the
 * picker's hour and minute. The on and off buttons call setSilentMode, which persists the result
 * and schedules the silent notification through DeviceUtils, and the summary reads "off" whenever
 * the stored instant has passed. timePicker exists only after onBindDialogView, so the date and
 * mode handlers rely on the dialog having been bound first.
 */
package eu.valtavik.sapporo.data;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

/**
 * A preference type that allows a user to choose a time.
 */
public class TimePreference extends DialogPreference implements DatePickerDialog.OnDateSetListener
    {
    /**
     * The silent-until instant; epoch 0 or any past time means silent mode is off. It starts as
     * the construction time and several dialog steps change it in memory, but only setSilentMode
     * persists it.
     */
    private Calendar mCalendar;
    /**
     * Set by setUpTimePicker when the dialog is bound. onDateSet, setSilentMode and
     * isSetTimeEarlierToday read its hour and minute.
     */
    private TimePicker timePicker;

    public TimePreference(Context context)
        {
        this(context, null);
        }

    public TimePreference(Context context, AttributeSet attrs)
        {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
        }

    public TimePreference(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);

        // The layout must contain time_picker, select_day, set_off and set_on, which
        // onBindDialogView looks up by id.
        setDialogLayoutResource(R.layout.dialog_time_picker);

        mCalendar = new GregorianCalendar();
        }



    /**
     * Opens on mCalendar's date, or on tomorrow when that date is today and the picked time of day
     * has already passed, and disables every earlier day. Example: at 14:00, with mCalendar today
     * and the picker at 09:30, the dialog opens on tomorrow with today greyed out; with the picker
     * at 16:00 it opens on today.
     */
    private void showDatePicker()
        {
        Calendar tempCalendar = new GregorianCalendar();
        // Works on a copy, so browsing dates never touches mCalendar; only onDateSet writes the
        // choice back.
        tempCalendar.setTimeInMillis(mCalendar.getTimeInMillis());

        // Starts at now, so by default the earliest selectable day is today.
        Calendar minCalendar = new GregorianCalendar();

        if (isSetTimeEarlierToday())
            {
            tempCalendar.setTimeInMillis(System.currentTimeMillis());

            //Increase day/month by one
            tempCalendar.add(Calendar.DAY_OF_YEAR, 1);
            minCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

        DatePickerDialog setDayDialog = new DatePickerDialog(getContext(),R.style.DarkDialogTheme,this,
                tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH),
                tempCalendar.get(Calendar.DAY_OF_MONTH));

        //Disable all days before the earliest allowed day
        setDayDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());

        setDayDialog.show();
        }

    @Override
    protected void onBindView(View view)
        {
        super.onBindView(view);

        //Makes multiline title/summary
        makeMultiline(view);
        }

    /**
     * Walks the view tree depth-first and lifts the single-line and ellipsis limits from every
     * TextView, so long titles and summaries wrap instead of being cut.
     */
    private void makeMultiline(final View view)
        {
        if (view instanceof ViewGroup)
            {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
                {
                makeMultiline(group.getChildAt(i));
                }
            }
        else if (view instanceof TextView)
            {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
            }
        }

    @Override
    protected void onBindDialogView(View view)
        {
        super.onBindDialogView(view);

        Calendar calendar = new GregorianCalendar();

        //If a future time is already set we use it...
        if (mCalendar.getTimeInMillis() > System.currentTimeMillis())
            {
            calendar.setTimeInMillis(mCalendar.getTimeInMillis());
            }
        else //...else we set the time to one hour from now
            {
            calendar.add(Calendar.HOUR_OF_DAY,1);
            mCalendar.setTimeInMillis(calendar.getTimeInMillis()); //Save the time for later (if the dialog is not cancelled)
            }

        //Set up timepicker
        setUpTimePicker((TimePicker) view.findViewById(R.id.time_picker), calendar);

        // The date chosen there is merged into mCalendar by onDateSet.
        view.findViewById(R.id.select_day).setOnClickListener(v -> showDatePicker());

        // Off resets the instant to epoch 0 and persists that before closing.
        view.findViewById(R.id.set_off).setOnClickListener(v -> {
            setSilentMode(false);
            getDialog().dismiss();
        });

        view.findViewById(R.id.set_on).setOnClickListener(v -> {
            setSilentMode(true);
            getDialog().dismiss();
        });
        }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
        {
        // The XML default is kept as a string; onSetInitialValue parses it as epoch milliseconds.
        return a.getString(index);
        }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
        {
        // A stored time in the past is raised to the current time, so an expired silent period is
        // not restored. A default that is not a decimal number makes Long.parseLong throw
        // NumberFormatException.
        if (restoreValue)
            {
            long currentTime = System.currentTimeMillis();
            if (defaultValue == null)
                {
                // The current time is also the fallback when nothing has been persisted yet.
                long tempTime = getPersistedLong(System.currentTimeMillis());
                if (tempTime < currentTime)
                    {
                    mCalendar.setTimeInMillis(currentTime);
                    }
                else
                    {
                    mCalendar.setTimeInMillis(tempTime);
                    }
                }
            else
                {
                long tempTime = Long.parseLong(getPersistedString((String) defaultValue));
                if (tempTime < currentTime)
                    {
                    mCalendar.setTimeInMillis(currentTime);
                    }
                else
                    {
                    mCalendar.setTimeInMillis(tempTime);
                    }
                }
            }
        else
            {
            // Without restoring, a parsed default is used as it is, even if it lies in the past.
            if (defaultValue == null)
                {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                }
            else
                {
                mCalendar.setTimeInMillis(Long.parseLong((String) defaultValue));
                }
            }
        // Refreshes the shown summary from the value just loaded.
        setSummary(getSummary());
        }

    @Override
    public CharSequence getSummary()
        {
        // A null calendar is treated like a past time.
        if (mCalendar == null || mCalendar.getTimeInMillis() < System.currentTimeMillis())
            {
            return getContext().getString(R.string.off);
            }

        String summary = getContext().getString(R.string.preferences_silent_until);

        // mCalendar holds milliseconds while the helper is given whole seconds; 90,500 ms, for
        // example, becomes 90.
        summary += TimeUtils.unixTimeToLocalizedString(getContext(), mCalendar.getTimeInMillis() / 1000);

        return summary;
        }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
        // Keeps the picker's hour and minute with the new date and zeroes the seconds. A result in
        // the past shows a toast and reopens the date picker. Either way nothing is persisted
        // here; that happens only when the on button calls setSilentMode.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, 0);

        if (mCalendar.getTimeInMillis() < System.currentTimeMillis())
            {
            Toast.makeText(getContext(), R.string.invalid_date_prompt, Toast.LENGTH_LONG).show();
            showDatePicker();
            }
        }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
        {
        super.onPrepareDialogBuilder(builder);

        //Hide buttons
        builder.setPositiveButton(null,null);
        builder.setNegativeButton(null, null);
        }

    private void setUpTimePicker(final TimePicker timePicker,
                                 final Calendar calendar)
        {
        // On null the method only logs, and the field keeps its earlier value.
        if (timePicker == null)
            {
            Timber.w("The provided TimePicker object was null!");
            return;
            }

        this.timePicker = timePicker;

        // Follows the system 12/24-hour setting.
        this.timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        this.timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        this.timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }

    private void setSilentMode(final boolean mode)
        {
        // Applies the picker's hour and minute to mCalendar's current date and moves it forward
        // one day if that lands in the past. Example: at 14:00, with mCalendar today and the
        // picker at 13:00, silence runs until 13:00 tomorrow.
        if (mode) //If it is turned on
            {
            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();
            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
            mCalendar.set(Calendar.MINUTE, minute);
            mCalendar.set(Calendar.SECOND, 0);

            if (mCalendar.getTimeInMillis() < System.currentTimeMillis())
                {
                //If the time given is earlier than the current time, we
                //increase the date by one
                mCalendar.add(Calendar.DAY_OF_YEAR,1);
                }
            }
        else // It is turned off
            {
            // Epoch 0 always lies in the past, so getSummary shows off and the persisted value
            // reads as disabled.
            mCalendar.setTimeInMillis(0);
            }

        // The summary already reflects mCalendar before the change listener decides.
        setSummary(getSummary()); //Update the summary

        // When the listener returns false, mCalendar keeps the new value in memory, but nothing is
        // persisted and no notification is set.
        if (callChangeListener(mCalendar.getTimeInMillis()))
            {
            //Only save if change is allowed
            persistLong(mCalendar.getTimeInMillis()); //Saves the time in the preference value
            notifyChanged();

            //Finally, we set the notification for silent/quiet
            DeviceUtils.setSilentNotification(getContext());
            }
        }

    /**
     * True only when mCalendar's date is today and the picker's hour and minute are at or before
     * now. Example: at 14:20, a picker at 14:20 or 13:59 gives true, while 14:21 or 15:00 gives
     * false; any other date gives false.
     */
    private boolean isSetTimeEarlierToday()
        {
        GregorianCalendar today = new GregorianCalendar();
        if(mCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR))
            return false;
        else if (mCalendar.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR))
            return false;

        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();

        // Differing hours decide on their own. With equal hours only a later minute gives false,
        // so the current minute counts as earlier.
        if (hour != today.get(Calendar.HOUR_OF_DAY))
            {
            return hour < today.get(Calendar.HOUR_OF_DAY);
            }
        else if (minute > today.get(Calendar.MINUTE))
            return false;

        return true;
        }
    }
