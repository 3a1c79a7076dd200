/*
 * Immutable set of eight inclusion flags for the all-events report. Jackson creates it through the
 * annotated constructor, which binds each JSON property to the final field of the same name.
 * Nothing here checks the flags against each other, so any combination, including all false, can
 * be represented.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class Include {
    public final boolean pass;
    public final boolean passDeny;
    public final boolean panelPass;
    public final boolean breakingPass;
    public final boolean devState;
    public final boolean sysMessages;
    public final boolean lprNumberDetected;
    public final boolean mngState;

    /**
     * Callers such as IncludeEditor.getData pass the flags by position in this order, so
     * reordering the parameters changes what they store.
     */
    @JsonCreator
    public Include(
            @JsonProperty("pass") boolean pass,
            @JsonProperty("passDeny") boolean passDeny,
            @JsonProperty("panelPass") boolean panelPass,
            @JsonProperty("breakingPass") boolean breakingPass,
            @JsonProperty("devState") boolean devState,
            @JsonProperty("sysMessages") boolean sysMessages,
            @JsonProperty("lprNumberDetected") boolean lprNumberDetected,
            @JsonProperty("mngState") boolean mngState) {
        this.pass = pass;
        this.passDeny = passDeny;
        this.panelPass = panelPass;
        this.breakingPass = breakingPass;
        this.devState = devState;
        this.sysMessages = sysMessages;
        this.lprNumberDetected = lprNumberDetected;
        this.mngState = mngState;
    }
}
