/*
 * Lists the biometric reader modes, and gives each one a fixed license name and a localized
 * display text. Three static lookups find a mode by constant name, by license name or by display
 * text, and each returns null when nothing matches.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.Common;

public enum DeviceMode {
    NO_FR("NoFr"),
    FP_ONLY("FpOnly"),
    FR_ONLY("FrOnly"),
    FR_AND_FP("FrAndFp"),
    FR_AND_TEMP("FrAndTemp");
    /**
     * This is the key used by fromLicenseName, and it is separate from the constant name.
     */
    private final String licenseName;

    DeviceMode(String licenseName) {
        this.licenseName = licenseName;
    }

    /**
     * Unlike valueOf, this returns null instead of throwing for an unknown or null name. The match
     * is case-sensitive.
     */
    public static DeviceMode fromName(String name) {
        for (DeviceMode t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The display text is looked up under a resource key ending in the constant name.
        return Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode." + name());
    }

    public String toLicenseName() {
        return this.licenseName;
    }

    public static DeviceMode fromLicenseName(String licenseName) {
        for (DeviceMode t : values()) {
            if (t.toLicenseName().equals(licenseName)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Reverses toString by comparing against each mode's text in the current localization.
     */
    public static DeviceMode fromLocalizedType(String localizedType) {
        for (DeviceMode t : values()) {
            if (Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode." + t.name()).equals(localizedType)) {
                return t;
            }
        }
        return null;
    }
}
