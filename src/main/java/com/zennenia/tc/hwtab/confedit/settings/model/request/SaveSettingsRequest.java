/*
 * Mode codes to write for one device port; portId must lie in 1 to 8, and equal main and
 * additional modes throw IllegalArgumentException.
 */
package com.zennenia.tc.hwtab.confedit.settings.model.request;

import com.zennenia.tc.RangeAssertions;

public record SaveSettingsRequest(int deviceId, int portId, int mainMode, int additionalMode) {

    public SaveSettingsRequest {
        RangeAssertions.assertInRangeInclusive(portId, 1, 8, "controller port");
        if (mainMode == additionalMode) throw new IllegalArgumentException("mainMode must be not equal additionalMode");
    }
}
