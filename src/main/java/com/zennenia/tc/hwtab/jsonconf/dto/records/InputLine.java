/*
 * Pairs a digital input with its normal state; defaults are NORMALLY_CLOSED and NOT_SET, while
 * builder-unset components stay null.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalInput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;

import lombok.Builder;

@Builder
public record InputLine(InputState normalState, DigitalInput input) {
    public InputLine() {
        this(InputState.NORMALLY_CLOSED, DigitalInput.NOT_SET);
    }
}
