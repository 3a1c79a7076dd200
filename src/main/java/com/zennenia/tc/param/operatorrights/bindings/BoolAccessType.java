/*
 * Two-level access flag; strength 1 for FULL, 0 for NO.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BoolAccessType {
    FULL(1),
    NO(0);

    private final int strength;
}
