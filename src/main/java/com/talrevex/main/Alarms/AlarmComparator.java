/*
 * Orders alarm keys by the timestamps of the alarms they map to in base, which ValueComparator
 * must set before any compare.
 */
package com.talrevex.main.Alarms;

import java.util.Comparator;
import java.util.Map;

public class AlarmComparator implements Comparator<String> {

    Map<String, Alarm> base;

    public void ValueComparator(Map<String, Alarm> base) {
        this.base = base;
    }

    public int compare(String a, String b) {
        return base.get(a).compareTo(base.get(b));
    }
}
