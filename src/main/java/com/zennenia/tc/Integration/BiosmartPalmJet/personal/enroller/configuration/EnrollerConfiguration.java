/*
 * Immutable enroller settings where null means not set; a given minQuality must lie in 0 to 100
 * and seriesSize must be at least 1, both checked in the constructor.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration;

import com.zennenia.tc.RangeAssertions;

import org.jspecify.annotations.Nullable;

public record EnrollerConfiguration(@Nullable EnrollerAlgorithm algorithm, @Nullable Integer minQuality, @Nullable EnrollerAntifake antifake, @Nullable EnrollerMatchingLevel matchingLevel, int seriesSize) {
    public EnrollerConfiguration {
        if (minQuality != null) RangeAssertions.assertInRangeInclusive(minQuality, 0, 100, "minQuality");
        RangeAssertions.assertInRangeInclusive(seriesSize, 1, Integer.MAX_VALUE, "seriesSize");
    }

    /**
     * Leaves every optional setting unset and uses a series size of 6.
     */
    public static EnrollerConfiguration getDefault() {
        return new EnrollerConfiguration(null, null, null, null, 6);
    }
}
