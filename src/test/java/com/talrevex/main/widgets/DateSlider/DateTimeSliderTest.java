package com.talrevex.main.widgets.DateSlider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.talrevex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimeSliderTest {

    @Test
    @SuppressWarnings("deprecation")
    public void okReportsTheDateAndTimeTheUserSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar shown = Calendar.getInstance();
        shown.set(2024, Calendar.MARCH, 10, 8, 15, 30);
        final Calendar[] reported = new Calendar[1];
        DateTimeSlider slider = new DateTimeSlider(activity, new DateSlider.OnDateSetListener() {
            @Override
            public void onDateSet(DateSlider view, Calendar selectedDate) {
                reported[0] = selectedDate;
            }
        }, shown);
        slider.show();

        DatePicker datePicker = slider.findViewById(R.id.dateSliderDatePicker);
        TimePicker timePicker = slider.findViewById(R.id.dateSliderTimePicker);
        datePicker.updateDate(2025, Calendar.JUNE, 21);
        timePicker.setCurrentHour(17);
        timePicker.setCurrentMinute(42);
        slider.findViewById(R.id.dateSliderOk).performClick();

        assertEquals("2025-06-21 17:42", String.format("%tF %<tR", reported[0]));
        assertFalse(slider.isShowing());
    }
}
