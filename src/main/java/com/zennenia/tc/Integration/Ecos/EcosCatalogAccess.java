/*
 * Two access levels, each with an int strength: FULL is 1 and NO is 0.
 */
package com.zennenia.tc.Integration.Ecos;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum EcosCatalogAccess {
    FULL(1),
    NO(0);

    private final int strength;
}
