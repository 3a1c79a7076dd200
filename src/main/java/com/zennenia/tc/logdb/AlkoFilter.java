/*
 * Holds a comparison mode and threshold that decide whether a number passes, and gives the
 * threshold as dot-decimal text.
 */
package com.zennenia.tc.logdb;

public class AlkoFilter
{
    enum Type
    {
        OFF,
        LESS_THAN,
        MORE_THAN,
    }

    private Type type = Type.OFF;
    private double value = 1.00;

    public AlkoFilter()
    {
    }

    public AlkoFilter(Type _type, double _value)
    {
        type = _type;
        value = _value;
    }

    public Type getType()
    {
        return type;
    }

    public double getValue()
    {
        return value;
    }

    public boolean isActive()
    {
        return type != Type.OFF;
    }

    public String getValueStr()
    {
        // Under a locale with decimal commas the format gives "1,50"; the replace turns it into
        // "1.50".
        return String.format("%.2f", value).replace(',', '.');
    }

    public boolean isFiltered(double x)
    {
        if (type == Type.LESS_THAN)
        {
            return x < value;
        }
        else if (type == Type.MORE_THAN)
        {
            return x > value;
        }
        else
        {
            // With OFF, every value passes.
            return true;
        }
    }
}
