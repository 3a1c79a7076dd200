/*
 * Gathers every setting of one access point in an immutable record. The settings are its reference
 * number, an emergency-unlock flag and its mode. It also holds a nested config for each of door,
 * turnstile, gate and terminal, plus four input lines and eighteen output lines, which are mostly
 * paired exit and entry signals. Values come either from the Lombok builder or from the
 * no-argument constructor, which fills every component.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;

import lombok.Builder;

/**
 * Lombok's builder leaves any component that is not set at its Java default (0, false or null). It
 * does not use the values from the no-argument constructor.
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

        // input lines
        InputLine breathalyzerRequestInput,
        InputLine lockedModeRequestInput,
        InputLine normalModeRequestInput,
        InputLine unlockedModeRequestInput,

        // output lines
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
        OutputLine cardHoldSignal,
        OutputLine accessAllowPulseExit,
        OutputLine accessAllowPulseEntry,
        OutputLine accessDenyPulseExit,
        OutputLine accessDenyPulseEntry

) {
    /**
     * Defaults are reference 1, emergency unlock not disabled and mode NOT_SET. Every nested
     * config and line gets a new object from its own no-argument constructor, so no two components
     * share an instance.
     */
    public AccessPointConfig() {
        // Arguments bind by position in component order. The eighteen OutputLine components share
        // one type, so adding or moving a component needs a matching argument at the same place
        // here.
        this(
                1,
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
                new OutputLine(),
                new OutputLine(),
                new OutputLine(),
                new OutputLine(),
                new OutputLine()
        );
    }
}
