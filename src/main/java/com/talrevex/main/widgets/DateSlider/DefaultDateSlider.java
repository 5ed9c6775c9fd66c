/*
 * A DateSlider built on the default date slider layout, with or without minimum and maximum dates.
 */
package com.talrevex.main.widgets.DateSlider;

import android.content.Context;

import com.talrevex.main.R;

import java.util.Calendar;

public class DefaultDateSlider extends DateSlider {

    public DefaultDateSlider(Context context, OnDateSetListener callBack, Calendar defaultDate, Calendar minDate, Calendar maxDate) {
        super(context, R.layout.defaultdateslider, callBack, defaultDate, minDate, maxDate);
    }

    /**
     * Uses the parent's four-argument constructor, which takes no bounds.
     */
    public DefaultDateSlider(Context context, OnDateSetListener callBack, Calendar defaultDate) {
        super(context, R.layout.defaultdateslider, callBack, defaultDate);
    }
}
