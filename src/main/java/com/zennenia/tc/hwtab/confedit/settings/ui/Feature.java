/*
 * Mode choices shown in the combo boxes, each tied to the wire code that is sent and received.
 * fromCode maps a code back and throws SettingsException for any other value, while toString gives
 * the localized name used in the combos and the user log.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.settings.model.exception.SettingsException;

import lombok.Getter;

@Getter
enum Feature {

    NOT_SELECTED(0xFF),
    PIN(0x00),
    ALARM(0x01),
    DEVICE_MODE(0x02);

    private final int code;

    Feature(final int code) {
        this.code = code;
    }

    static Feature fromCode(final int code) {
        return switch (code) {
            case 0xFF -> NOT_SELECTED;
            case 0x00 -> PIN;
            case 0x01 -> ALARM;
            case 0x02 -> DEVICE_MODE;

            default ->
                    throw new SettingsException(Common.getStr("MK100.SettingsException.UnsupportedFeatureCode"));
        };
    }

    @Override
    public String toString() {
        return Common.getStr("MK100.Feature." + name());
    }
}
