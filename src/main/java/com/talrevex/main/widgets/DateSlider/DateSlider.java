/*
 * Keeps the selection in one Calendar, mTime: the date and time pickers write into it through
 * their change callbacks, and setTime clamps it to optional bounds and pushes it back into the
 * pickers. The layout comes from the subclass and must hold the title, date picker, OK and Cancel
 * views; a time picker is optional. OK clamps again and passes a copy of the selection to the
 * listener; both buttons dismiss.
 */
package com.talrevex.main.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talrevex.main.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Date (and, when the layout has a TimePicker, time) dialog; OK reports the selection, Cancel only dismisses.
 */
public abstract class DateSlider extends Dialog implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public interface OnDateSetListener {
        /**
         * selectedDate is a clone, so the listener may keep or change it without affecting the
         * dialog.
         */
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final int mLayoutID;
    private final OnDateSetListener mListener;
    // Null bounds leave that side open.
    private final Calendar mMinDate, mMaxDate;
    /**
     * The working selection; the default is copied into it by millis, so the caller's Calendar is
     * never changed.
     */
    private final Calendar mTime = Calendar.getInstance();
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    protected TextView mTitleText;

    public DateSlider(Context context, int layoutID, OnDateSetListener callBack, Calendar defaultDate) {
        this(context, layoutID, callBack, defaultDate, null, null);
    }

    public DateSlider(Context context, int layoutID, OnDateSetListener callBack,
                      Calendar defaultDate, Calendar minDate, Calendar maxDate) {
        super(context);
        mLayoutID = layoutID;
        mListener = callBack;
        mMinDate = minDate;
        mMaxDate = maxDate;
        mTime.setTimeInMillis(defaultDate.getTimeInMillis());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as Android requires window features to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mLayoutID);
        mTitleText = findViewById(R.id.dateSliderTitleText);
        mDatePicker = findViewById(R.id.dateSliderDatePicker);
        mTimePicker = findViewById(R.id.dateSliderTimePicker);
        // Bounds go in before init, so the picker opens within its range.
        if(mMinDate != null) mDatePicker.setMinDate(mMinDate.getTimeInMillis());
        if(mMaxDate != null) mDatePicker.setMaxDate(mMaxDate.getTimeInMillis());
        mDatePicker.init(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH), mTime.get(Calendar.DAY_OF_MONTH), this);
        if(mTimePicker != null) mTimePicker.setOnTimeChangedListener(this);
        findViewById(R.id.dateSliderOk).setOnClickListener(this);
        findViewById(R.id.dateSliderCancel).setOnClickListener(this);
        // Clamps the default to the bounds and sets the time picker, which init does not do.
        setTime(mTime);
    }

    /**
     * Clamps to the bounds and refreshes the pickers (once they exist) and the title.
     */
    @SuppressWarnings("deprecation")
    public void setTime(Calendar c) {
        long t = c.getTimeInMillis();
        // Example: with a minimum of March 5 and a pick of March 3, t becomes the minimum's
        // instant.
        if(mMinDate != null) t = Math.max(t, mMinDate.getTimeInMillis());
        if(mMaxDate != null) t = Math.min(t, mMaxDate.getTimeInMillis());
        // The pickers are set from a copy: their change callbacks write into mTime meanwhile.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(t);
        if(mDatePicker != null) {
            mDatePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        }
        if(mTimePicker != null) {
            mTimePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(time.get(Calendar.MINUTE));
        }
        // Written last, so the clamped value replaces anything the picker callbacks wrote into
        // mTime.
        mTime.setTimeInMillis(t);
        setTitle();
    }

    protected Calendar getTime() {
        return mTime;
    }

    protected void setTitle() {
        if(mTitleText != null) {
            mTitleText.setText(DateFormat.getDateInstance().format(mTime.getTime()));
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Only the date fields change; the hour and minute stay as they were.
        mTime.set(year, month, day);
        setTitle();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        mTime.set(Calendar.HOUR_OF_DAY, hour);
        mTime.set(Calendar.MINUTE, minute);
        // Seconds are zeroed so that picked times fall on whole minutes.
        mTime.set(Calendar.SECOND, 0);
        setTitle();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.dateSliderOk && mListener != null) {
            // Clamps a time picked on a bound day.
            setTime(mTime);
            mListener.onDateSet(this, (Calendar) mTime.clone());
        }
        // Cancel, and OK with no listener, just close.
        dismiss();
    }
}
