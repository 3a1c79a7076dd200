/*
 * Matching strictness levels mapped to pvsdk6_set_matching_level values, from HIGHEST at 0 to
 * LOWEST at 4.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration;

import lombok.Getter;

@Getter
public enum EnrollerMatchingLevel {
    HIGHEST(0),
    HIGH(1),
    NORMAL(2),
    LOW(3),
    LOWEST(4);

    private final int sdkValue;

    EnrollerMatchingLevel(int sdkValue) {
        this.sdkValue = sdkValue;
    }
}
