package com.zennenia.tc.hwtab.alarmline.dto;

import com.zennenia.tc.Common;

/**
 * Represents state of alarm disarm for alarm line.
 */
public enum AlarmLineDisarm {

    OFF,
    CARD_ALLOWED;

    @Override
    public String toString() {
        // The locale key is built from the constant name, so a rename needs the matching key.
        return Common.getStr("AlarmLine.Disarm." + name());
    }

}
