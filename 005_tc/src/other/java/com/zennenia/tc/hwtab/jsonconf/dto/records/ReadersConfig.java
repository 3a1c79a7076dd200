/*
 * Holds a reader's settings: its access point reference, direction, type and one output line, with
 * a Lombok builder.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;

import lombok.Builder;

@Builder
public record ReadersConfig(int referenceAp,
                            ReadersDirection direction,
                            ReadersType readerType,
                            OutputLine outputControlLed3) {
    /**
     * Defaults are reference 1, direction NOT_SET, type MAIN and a new OutputLine.
     */
    public ReadersConfig() {
        this(1, ReadersDirection.NOT_SET, ReadersType.MAIN, new OutputLine());
    }
}
