/*
 * Identifies the device port to read; portId must lie in 1 to 8 inclusive, while deviceId is not
 * checked.
 */
package com.zennenia.tc.hwtab.confedit.settings.model.request;

import com.zennenia.tc.RangeAssertions;

public record GetSettingsRequest(int deviceId, int portId) {

    public GetSettingsRequest {

        RangeAssertions.assertInRangeInclusive(portId, 1, 8, "controller port");

    }
}
