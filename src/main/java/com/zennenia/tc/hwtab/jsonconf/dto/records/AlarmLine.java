/*
 * Links an alarm line to an access point, with a delay.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record AlarmLine(
    int accessPoint,
    int delay
) {
    /**
     * Unlike the builder, which leaves an unset accessPoint at 0, this default uses -1.
     */
    public AlarmLine() {
        this(-1, 0);
    }
}
