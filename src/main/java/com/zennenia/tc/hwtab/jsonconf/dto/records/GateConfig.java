/*
 * Immutable gate wiring: a control type plus nine input lines for presence sensors, buttons and
 * end-position sensors, and seven output lines for control, second-leaf and traffic-light signals.
 * The Lombok builder goes through the canonical constructor, so a component left unset on it is
 * null rather than taking the defaults below.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.GateControlType;

import lombok.Builder;

@Builder
public record GateConfig(GateControlType gateControlType,
                         InputLine inputExitSideVehiclePresenceSensor,
                         InputLine inputEntrySideVehiclePresenceSensor,
                         InputLine inputGateOpeningVehiclePresenceSensor,

                         InputLine inputControlPanelStartButton,
                         InputLine inputControlPanelStopButton,

                         InputLine inputExitAccessRequestButton,
                         InputLine inputEntryAccessRequestButton,

                         InputLine inputClosedSensor,
                         InputLine inputOpenedSensor,

                         OutputLine outputOpenControlLine,
                         OutputLine outputCloseControlLine,
                         OutputLine outputStopControlLine,
                         OutputLine outputOpenSecondGateLeafLine,
                         OutputLine outputCloseSecondGateLeafLine,
                         OutputLine outputExitGreenTrafficLight,
                         OutputLine outputEntryGreenTrafficLight) {
    /**
     * Gives every line its own new InputLine or OutputLine, so all inputs start NORMALLY_CLOSED
     * and NOT_SET, all outputs NORMALLY_ACTIVE and NOT_SET, with DIRECT_DRIVE control.
     */
    public GateConfig() {
        // Arguments are positional in component order; swapping two lines of the same type still
        // compiles.
        this(GateControlType.DIRECT_DRIVE,
                new InputLine(),
                new InputLine(),
                new InputLine(),
                new InputLine(),
                new InputLine(),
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
                new OutputLine());
    }
}
