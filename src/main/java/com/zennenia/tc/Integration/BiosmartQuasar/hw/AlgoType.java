/*
 * Lists the algorithm types a Quasar reader can use, each with the label shown in the combo box;
 * stored data holds the constant name, which fromName turns back into a value.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.hw;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public enum AlgoType {
    ALGO_2("ALGO 2"),

    ALGO_5("ALGO 5"), // "ALGO 5"

    NONE("Photo"),
    ;

    private final String algoType;

    AlgoType(String algoType) {
        this.algoType = algoType;
    }

    @Override
    public String toString() {
        return algoType;
    }

    /**
     * Matches the exact constant name, not the label, so "ALGO_5" is found but "ALGO 5" is not;
     * any other input gives null.
     */
    public static @Nullable AlgoType fromName(String name) {
        for (AlgoType t : AlgoType.values()) {
            if (t.name().equals(name)) return t;
        }
        return null;
    }
}
