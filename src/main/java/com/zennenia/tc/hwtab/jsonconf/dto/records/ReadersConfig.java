/*
 * Reader settings tied to referenceAp, with a direction, a reader type and an output line for Led3
 * control.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;

import lombok.Builder;

@Builder
public record ReadersConfig (int referenceAp,
                             ReadersDirection direction,
                             ReadersType readerType,
                             OutputLine outputControlLed3) {

    /**
     * Defaults to referenceAp 0, NOT_SET direction, MAIN type and a default OutputLine.
     */
    public ReadersConfig() {
        this(0,
                ReadersDirection.NOT_SET,
                ReadersType.MAIN,
                new OutputLine());
    }
}
