/*
 * Holds three integers (a total of durations, a maximum duration and a number) with setters that
 * store any int unchecked. clear resets all three to 0, and equality and hashing compare every
 * field.
 */
package com.zennenia.tc.rules;

import java.io.Serializable;
import java.util.Objects;

public class DayTimeFloating implements Serializable
{
    private int durationsTotal = 0;
    private int durationMax = 0;
    private int number = 0;


    public void setDurationsTotal(int value)
    {
        durationsTotal = value;
    }

    public void setDurationMax(int value)
    {
        durationMax = value;
    }

    public void setNumber(int value)
    {
        number = value;
    }

    public int getDurationsTotal()
    {
        return durationsTotal;
    }

    public int getDurationMax()
    {
        return durationMax;
    }

    public int getNumber()
    {
        return number;
    }

    @Override
    public String toString()
    {
        // Prints the three values comma-separated in field order, for example "120, 45, 3".
        return String.format("%d, %d, %d", durationsTotal, durationMax, number);
    }

    public void clear()
    {
        durationsTotal = 0;
        durationMax = 0;
        number = 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DayTimeFloating that = (DayTimeFloating) o;
        return durationsTotal == that.durationsTotal && durationMax == that.durationMax && number == that.number;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(durationsTotal, durationMax, number);
    }
}
