/*
 * Pairs two DayTime values as the start and end of a time-of-day interval and delegates setters
 * and getters to them, so each end gets DayTime's parsing and 0..1439 clamp. The setters do not
 * order the ends; fix must be called to force the end after the start. Equality, hashing and clone
 * cover both ends, and clone gives the copy its own DayTime objects.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Интервал времени суток [time1..time2]
 */
public class DayTimeRange implements Serializable, Cloneable
{
    protected DayTime time1 = new DayTime();
    protected DayTime time2 = new DayTime();


    // Внутренние величины
    public DayTime get1()
    {
        // Returns the live start object, so changes made through it alter this range; get2 behaves
        // the same for the end.
        return time1;
    }

    public DayTime get2()
    {
        return time2;
    }

    /*-<Получение/Присвоение кол-ва минут>----------------------------------*/
    public void set1(int iVal)
    {
        time1.set(iVal);
    }

    public void set2(int iVal)
    {
        time2.set(iVal);
    }

    public void setStr1(String sVal)
    {
        time1.setStr(sVal);
    }

    public void setStr2(String sVal)
    {
        time2.setStr(sVal);
    }

    public String getStr1()
    {
        return time1.getStr();
    }

    public String getStr2()
    {
        return time2.getStr();
    }

    public DayTime getLength()
    {
        // Difference in minutes wrapped as a DayTime: 08:30..18:00 gives 570, printed "09:30". A
        // reversed range clamps to 0.
        return new DayTime(time2.get() - time1.get());
    }

    /*-<Получение/Присвоение текстового значения>----------------------------*/
    public String getStr()
    {
        // Joins both ends with a dash, for example "08:30-18:00".
        return time1.getStr() + "-" + time2.getStr();
    }

    public void set(int iVal1, int iVal2)
    {
        time1.set(iVal1);
        time2.set(iVal2);
    }

    public void setStr(String sVal1, String sVal2)
    {
        time1.setStr(sVal1);
        time2.setStr(sVal2);
    }

    /*-<Проверка введённых значений на адекватность>------------------------*/
    public boolean fix()
    {
        // An end at or before the start is moved to one minute after it, so 10:00..09:00 becomes
        // 10:00..10:01. Returns true only when this adjustment is made.
        if (time1.get() >= time2.get())
        {
            time2.set(time1.get() + 1);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------
    @Override
    public String toString()
    {
        return getStr();
    }


    // Конструкторы
    public DayTimeRange()
    {
    }

    public DayTimeRange(int iVal1, int iVal2)
    {
        set(iVal1, iVal2);
    }

    public DayTimeRange(String sVal1, String sVal2)
    {
        setStr(sVal1, sVal2);
    }

    // equals
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DayTimeRange that = (DayTimeRange) o;
        return Objects.equals(time1, that.time1) && Objects.equals(time2, that.time2);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(time1, time2);
    }

    @Override
    public DayTimeRange clone()
    {
        final DayTimeRange dayTimeRange = Common.getOrDefaultSafe(() -> (DayTimeRange) super.clone(), null);
        // Replaces the references shared after the shallow clone, so the copy's ends change
        // independently of this range.
        dayTimeRange.time1 = get1().clone();
        dayTimeRange.time2 = get2().clone();

        return dayTimeRange;
    }
}
