/*
 * Immutable configuration for one access point: its reference number, emergency-unlock flag and
 * mode, the per-kind settings for door, turnstile, gate and terminal, and the input and output
 * lines it uses for mode requests, sanctions, indications, card handling and breathalyzer or
 * escort waits. Instances come either from the Lombok builder or from the no-arg constructor.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;

import lombok.Builder;

/**
 * Lombok's builder leaves any component that is not set as null, 0 or false, so nested parts can
 * be null here, unlike with the no-arg constructor.
 */
@Builder
public record AccessPointConfig(
    int referenceAp,
    boolean disableEmergencyUnlock,
    AccessPointType accessPointMode,
    DoorConfig doorConfiguration,
    TurnstileConfig turnstileConfiguration,
    GateConfig gateConfiguration,
    TerminalConfig terminalConfiguration,
    InputLine breathalyzerRequestInput,
    InputLine lockedModeRequestInput,
    InputLine normalModeRequestInput,
    InputLine unlockedModeRequestInput,
    OutputLine sanctionRequestOnDeny,
    OutputLine sanctionRequestOnAllow,
    OutputLine lockedIndication,
    OutputLine unlockedIndication,
    OutputLine breakInSignal,
    OutputLine returnCardExit,
    OutputLine returnCardEntry,
    OutputLine withdrawCardExit,
    OutputLine withdrawCardEntry,
    OutputLine breathalyzerWaitExit,
    OutputLine breathalyzerWaitEntry,
    OutputLine escortWaitExit,
    OutputLine escortWaitEntry,
    OutputLine cardHoldSignal
) {

    /**
     * Default with every nested part a fresh instance, mode NOT_SET and emergency unlock not
     * disabled.
     */
    public AccessPointConfig() {
        this(
            0,
            false,
            AccessPointType.NOT_SET,
            new DoorConfig(),
            new TurnstileConfig(),
            new GateConfig(),
            new TerminalConfig(),
            new InputLine(),
            new InputLine(),
            new InputLine(),
            new InputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine(),
            new OutputLine()
        );
    }

}
