/*
 * Pairs a digital output with its normal state; defaults are NORMALLY_ACTIVE and NOT_SET, while
 * builder-unset components stay null.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalOutput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.OutputState;

import lombok.Builder;

@Builder
public record OutputLine(OutputState normalState, DigitalOutput output) {
    public OutputLine() {
        this(OutputState.NORMALLY_ACTIVE, DigitalOutput.NOT_SET);
    }
}
