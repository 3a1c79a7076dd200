/*
 * Holds a begin moment and an end moment as Calendar objects and tests whether a date falls
 * strictly between them.
 */
package com.zennenia.tc.tools.entity;

import java.util.Calendar;
import java.util.Date;

public class DateTimePeriod {
    public final Calendar beginDateTime;
    public final Calendar endDateTime;
    
    public DateTimePeriod(Calendar begin, Calendar end) {
        beginDateTime = begin;
        endDateTime = end;
    }
    
    public boolean isBetween(Date checkDate) {
        // Both bounds are exclusive, so a date equal to begin or end gives false; both bounds must
        // be non-null.
        return checkDate.after(beginDateTime.getTime()) && checkDate.before(endDateTime.getTime());
    }
    
    public DateTimePeriod(Date beginPeriod, Date endPeriod) {
        // A null date leaves its bound null. Otherwise a new Calendar in the default time zone is
        // set from the date.
        if (beginPeriod == null) {
            beginDateTime = null;
        } else {
            beginDateTime = Calendar.getInstance();
            beginDateTime.setTime(beginPeriod);
        }
        if (endPeriod == null) {
            endDateTime = null;
        } else {
            endDateTime = Calendar.getInstance();
            endDateTime.setTime(endPeriod);
        }
    }
    
}
