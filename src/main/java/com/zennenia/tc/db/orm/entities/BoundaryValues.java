/*
 * An on/off choice whose display text is a localized string looked up by constant name.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;

public enum BoundaryValues {
    ON, OFF;

    @Override
    public String toString() {
        return Common.getStr("CondEditor.OnEmpInZOnesCount.BoundaryValues." + this.name());
    }
}
