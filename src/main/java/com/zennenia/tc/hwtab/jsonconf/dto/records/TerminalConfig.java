/*
 * Holds the exit and entry sensor input lines, each defaulting to a new InputLine.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record TerminalConfig(InputLine exitSensor,
                             InputLine entrySensor) {
    public TerminalConfig() {
        this(new InputLine(),
                new InputLine());
    }
}
