/*
 * Three-level access ranking; intersections keep whichever side has lower strength.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum EntityAccessType {
    FULL(2),
    READ(1),
    NO(0);

    private final int strength;
}
