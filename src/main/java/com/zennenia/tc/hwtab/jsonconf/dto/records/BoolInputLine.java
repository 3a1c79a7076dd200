/*
 * Holds whether an input line is checked and which state it treats as normal.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;

import lombok.Builder;

@Builder
public record BoolInputLine(boolean check, InputState normalState) {
    /**
     * The builder would leave normalState null; this default sets NORMALLY_CLOSED with checking
     * off.
     */
    public BoolInputLine() {
        this(false, InputState.NORMALLY_CLOSED);
    }
}
