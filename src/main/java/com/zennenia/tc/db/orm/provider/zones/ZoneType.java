/*
 * Lists the three kinds a zone can be, each holding a locale key that toString resolves through
 * Common.getStr for display.
 */
package com.zennenia.tc.db.orm.provider.zones;

import com.zennenia.tc.Common;

public enum ZoneType {
    WORK("ZonesParamTab.ZoneType.WORK"),
    EVACUATION("ZonesParamTab.ZoneType.EVACUATION"),
    NOT_SELECTED("ZonesParamTab.ZoneType.NOT_SELECTED"),
    ;

    final String name;

    ZoneType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return Common.getStr(name);
    }
}
