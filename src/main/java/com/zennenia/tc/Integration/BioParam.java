/*
 * Holds one named value of any type together with a GLOBAL or LOCAL scope flag, and the
 * two-argument constructor defaults that scope to GLOBAL. The typed getters cast the stored value.
 * Equality and hashing use the name and the value but not the scope.
 */
package com.zennenia.tc.Integration;

import java.util.Objects;

/**
 * Параметр интеграции с биометрическим сервисом
 * Параметр может быть глобальным или локальным
 */
public class BioParam<T>
{
    private final String name;
    private final ParamType paramType;
    /**
     * Value is the only mutable field, and equals and hashCode depend on it, so calling setValue
     * on a param that is already in a hash-based set changes its hash while it sits there.
     */
    private T value;

    public enum ParamType { GLOBAL, LOCAL }

    public BioParam(final String name, final T defaultValue)
    {
        this.name = name;
        this.paramType = ParamType.GLOBAL;
        this.value = defaultValue;
    }

    public BioParam(final String name, final ParamType paramType, final T defaultValue)
    {
        this.name = name;
        this.paramType = paramType;
        this.value = defaultValue;
    }

    public String getName()
    {
        return name;
    }

    public ParamType getParamType()
    {
        return paramType;
    }

    public T getValue()
    {
        return value;
    }

    public Integer getIntValue()
    {
        // Throws ClassCastException when the value is not an Integer, and returns null when the
        // value is null.
        return (Integer) value;
    }

    public String getStringValue()
    {
        return (String) value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    @Override
    public boolean equals ( Object o )
    {
        if (this == o) return true;
        // Because getClass is compared, an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        BioParam<?> bioParam = (BioParam<?>) o;
        // ParamType is not compared, so a GLOBAL param and a LOCAL param with the same name and
        // value are equal.
        return Objects.equals(name, bioParam.name) && Objects.equals(value, bioParam.value);
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash(name, value);
    }

    @Override
    public String toString ()
    {
        return "BioParam{" +
                "name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
