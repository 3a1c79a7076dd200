package com.zennenia.tc.hwtab.alarmline.dto;

import com.zennenia.tc.Common;

/**
 * Represents possible types of alarm line for alarm line tab.
 */
public enum AlarmLineType {

    OFF,
    LINE_1,
    LINE_2;

    @Override
    public String toString() {
        // The locale key is built from the constant name, so a rename needs the matching key.
        return Common.getStr("AlarmLine.Type." + name());
    }
}
