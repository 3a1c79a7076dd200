package com.zennenia.tc.db.orm.entities;

import java.util.Objects;

/**
 * A comparison with its operand, e.g. "> 5".
 */
public class FullCondition {
    public final Condition condition;
    public final int value;

    public FullCondition(Condition condition, int value) {
        this.condition = condition;
        this.value = value;
    }

    /**
     * Two conditions are equal only when they have the same Condition instance (compared with ==)
     * and the same operand. hashCode uses both fields, so the two methods agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FullCondition)) return false;
        FullCondition that = (FullCondition) o;
        return value == that.value && condition == that.condition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(condition, value);
    }
}
