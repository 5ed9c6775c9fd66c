/*
 * A DateSlider whose layout picks date and time, and whose title shows the chosen moment down to
 * the second.
 */
package com.talrevex.main.widgets.DateSlider;

import android.content.Context;

import com.talrevex.main.AppDelegate;
import com.talrevex.main.R;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
    public DateTimeSlider(Context context,
                          OnDateSetListener callBack,
                          Calendar defaultDate) {
        // Passing null for both bounds leaves the range unlimited for the parent.
        this(context, callBack, defaultDate, null, null);
    }

    public DateTimeSlider(Context context,
                          OnDateSetListener callBack,
                          Calendar defaultDate,
                          Calendar minDate,
                          Calendar maxDate) {
        super(context, R.layout.datetimeslider, callBack, defaultDate, minDate, maxDate);
    }

    @Override
    protected void setTitle() {
        // Day prints unpadded, month and hour with two digits, year as two digits, and minute and
        // second as zero-padded ints, so 9:05:07 reads 09:05:07.
        if(mTitleText != null) {
            Calendar c = getTime();
            int minute = c.get(Calendar.MINUTE);
            int seconds = c.get(Calendar.SECOND);
            String title = AppDelegate.getAppContext().getString(R.string.dateSliderTitle);

            mTitleText.setText(String.format(title + ": %te/%tm/%ty %tH:%02d:%02d", c, c, c, c, minute, seconds));
        }
    }
}
