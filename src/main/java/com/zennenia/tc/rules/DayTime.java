/*
 * Holds a time of day as whole minutes since midnight and converts it to and from "H:MM" text and
 * Date values. Every setter and constructor passes through set(int), so the 0..1439 clamp always
 * applies. The static scanner helpers parse the text and return 0 on any parse failure. The *Right
 * variants treat the value as a right edge that is stored one minute earlier, so "00:00" as a
 * right edge means the end of the day.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Objects;
import java.util.Scanner;

//-----------------------------------------------------------------------

// Время суток в минутах от начала суток
public class DayTime implements Serializable, Cloneable
{
    /**
     * Minutes since midnight, within 0..1439 whenever written through set; 0 means 00:00.
     */
    protected int val = 0;


    // Внутренние величины

    /*-<Получение/Присвоение кол-ва минут>----------------------------------*/
    public void set(int iVal)
    {
        // Clamps rather than rejects: -5 becomes 0 and 1500 becomes 1439 (23:59).
        if (iVal < 0)
            iVal = 0;
        if (iVal > 23 * 60 + 59)
            iVal = 23 * 60 + 59;
        val = iVal;
    }
    public int get()
    {
        return val;
    }

    /**
     * Reads two colon-separated integers as hours and minutes, so "08:30" gives 510. Neither part
     * is range-checked, so "8:75" gives 555. Text without two integers yields 0.
     */
    public static int strToMinutes(String s)
    {
        Scanner xScanner = new Scanner(s);
        xScanner.useDelimiter(":");
        int hours, minutes;
        try
        {
            hours = xScanner.nextInt();
            minutes = xScanner.nextInt();
            return hours * 60 + minutes;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Skips the first integer and returns the second, or 0 when it is missing or unparsable.
     */
    public static int getMinutes(String s)
    {
        Scanner xScanner = new Scanner(s);
        xScanner.useDelimiter(":");
        int minutes;
        try
        {
            xScanner.nextInt();
            minutes = xScanner.nextInt();
            return minutes;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Returns the integer before the first colon, or 0 when there is none.
     */
    public static int getHours(String s)
    {
        Scanner xScanner = new Scanner(s);
        xScanner.useDelimiter(":");
        int hours;
        try
        {
            hours = xScanner.nextInt();
            return hours;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /*-<Получение/Присвоение текстового значения>----------------------------*/
    // "08:30" или "18:30" или "5:00"
    public void setStr(String s)
    {
        val = 0;
        set(strToMinutes(s));
    }
    // Присвоение аналогично setStr, но учитывает, что
    // это правая граница и может быть равна 00:00,
    // интерпретирует её как 23:59
    public void setStrRight(String s)
    {
        val = 0;
        int iVal = strToMinutes(s);
        // A right edge of 00:00 becomes 23:59, and any other is stored one minute earlier, so
        // "18:30" is kept as 1109 (18:29).
        if (iVal == 0) iVal = 23 * 60 + 59;
        else iVal--;
        set(iVal);
    }
    public void set(Date xDate)
    {
        set(fromDate(xDate));
    }


    public static int fromDate(Date xDate)
    {
        // Hour and minute come from the calendar built by Common.createCalendar, so that
        // calendar's time zone decides the result; seconds are dropped.
        Calendar xCal = Common.createCalendar();
        xCal.setTime(xDate);
        return xCal.get(Calendar.HOUR_OF_DAY) * 60 + xCal.get(Calendar.MINUTE);
    }


    public String getStr()
    {
        Formatter xFormatter = new Formatter();
        // Zero-pads both parts, so 65 gives "01:05".
        return xFormatter.format("%02d:%02d", val / 60, val % 60).toString();
    }
    public String getStrRight()
    {
        int iVal;
        // Inverse of setStrRight: 1439 prints as "00:00", and any other value gets one minute
        // added back, so 1109 prints "18:30".
        if (val == 23 * 60 + 59) iVal = 0;
        else iVal = val + 1;
        Formatter xFormatter = new Formatter();
        return xFormatter.format("%02d:%02d", iVal / 60, iVal % 60).toString();
    }

    // -------------------------------------------------------------------
    @Override
    public String toString()
    {
        return getStr();
    }


    // Конструкторы
    public DayTime()
    {
    }

    public DayTime(int iVal)
    {
        set(iVal);
    }

    public DayTime(String sVal)
    {
        setStr(sVal);
    }

    public DayTime(Date xDate)
    {
        set(xDate);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // DayTime.
        if (o == null || getClass() != o.getClass()) return false;

        DayTime dayTime = (DayTime) o;

        return val == dayTime.val;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(val);
    }

    @Override
    protected DayTime clone()
    {
        final DayTime dayTime = Common.getOrDefaultSafe(() -> (DayTime) super.clone(), null);
        // The shallow clone already holds val; set(get()) writes the same value back through the
        // clamp.
        dayTime.set(get());
        return dayTime;
    }
}
