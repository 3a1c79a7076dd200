/*
 * Two-valued setting whose display text comes from resources by constant name.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;

public enum ZupVer {
    SECOND,
    THIRD;

    @Override
    public String toString() {
        return Common.getStr("OnecParams.ZupVer.Name." + name());
    }
}
