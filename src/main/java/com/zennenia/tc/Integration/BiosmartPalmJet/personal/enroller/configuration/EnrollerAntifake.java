/*
 * Antifake switch given as the integer form the SDK expects, 1 for TRUE and 0 for FALSE.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration;

import lombok.Getter;

@Getter
public enum EnrollerAntifake {
    TRUE(1),
    FALSE(0);

    private final int sdkValue;

    EnrollerAntifake(int sdkValue) {
        this.sdkValue = sdkValue;
    }
}
