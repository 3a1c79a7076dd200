/*
 * Wraps a non-negative serial line speed as a value object, with a fixed list of standard rates
 * and a default for selection lists.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BaudRate {
    public static BaudRate DEFAULT_VALUE;
    public static Collection<BaudRate> DEFAULT_VALUES;
    static {
        List<BaudRate> vector = new ArrayList<>();
        vector.add(new BaudRate(9600));
        vector.add(new BaudRate(19200));
        vector.add(new BaudRate(38400));
        vector.add(new BaudRate(57600));
        vector.add(new BaudRate(115200));

        // Callers cannot change this list. The default is a separate instance that equals the
        // list's last entry.
        DEFAULT_VALUES = Collections.unmodifiableCollection(vector);

        DEFAULT_VALUE = new BaudRate(115200);
    }
    
    private final int rawValue;

    public BaudRate(int value) {
        // Zero passes this check; only negative values are rejected.
        if (value < 0) throw new IllegalArgumentException("Baud rate must be positive! Found: " + value);

        this.rawValue = value;
    }
    public int getValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        // The display text comes from a localized pattern that gets the raw rate as its one
        // argument.
        return String.format(
                Common.getStr("OsdpEditPanel.BaudRateValue"),
                rawValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rawValue);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof BaudRate && ((BaudRate) obj).rawValue == this.rawValue;
    }
}
