/*
 * Immutable set of three column switches for the all-events report. Jackson builds it through the
 * annotated constructor, binding each JSON property to the final field of the same name.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Display {
    public final boolean positionColumn;
    public final boolean codeKeyColumn;
    public final boolean codeKeyDescColumn;

    @JsonCreator
    public Display(
            @JsonProperty("positionColumn") boolean positionColumn,
            @JsonProperty("codeKeyColumn") boolean codeKeyColumn,
            @JsonProperty("codeKeyDescColumn") boolean codeKeyDescColumn) {
        this.positionColumn = positionColumn;
        this.codeKeyColumn = codeKeyColumn;
        this.codeKeyDescColumn = codeKeyDescColumn;
    }
}
