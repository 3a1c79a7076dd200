/*
 * Extractor algorithm choices, each holding the integer passed to pvsdk6_set_extractor_algo.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration;

import lombok.Getter;

@Getter
public enum EnrollerAlgorithm {
    ALGO_14(9),
    ALGO_23(12);

    private final int sdkValue;

    EnrollerAlgorithm(int sdkValue) {
        this.sdkValue = sdkValue;
    }
}
