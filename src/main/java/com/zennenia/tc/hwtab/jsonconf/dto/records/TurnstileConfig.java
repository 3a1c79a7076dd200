/*
 * Holds one turnstile's settings as an immutable record. It covers the control type, the sensor
 * logic, separate break reactions for exit and entry, and six input lines and six output lines for
 * panel buttons, passage sensors, blocking and unblocking controls and panel indications.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.BreakReactionType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TurnstileSensorLogicType;

import lombok.Builder;

@Builder
public record TurnstileConfig (
    ControlType turnstileControlType,
    TurnstileSensorLogicType sensorLogicType,
    BreakReactionType exitBreakReaction,
    BreakReactionType entryBreakReaction,
    InputLine inputControlPanelExitButton,
    InputLine inputControlPanelEntryButton,
    InputLine inputControlPanelBlockingButton,
    InputLine inputExitSensorLine,
    InputLine inputEntrySensorLine,
    InputLine inputSinglePassageSensorLine,
    OutputLine outputExitUnblockingControlLine,
    OutputLine outputEntryUnblockingControlLine,
    OutputLine outputBlockingControlLine,
    OutputLine outputControlPanelExitIndication,
    OutputLine outputControlPanelEntryIndication,
    OutputLine outputControlPanelBlockedIndication
)
{
    /**
     * Gives a fully populated default with a new InputLine or OutputLine for every line, so no two
     * components share one instance.
     */
    public TurnstileConfig() {
        // Arguments bind by position to the canonical constructor. The two BreakReactionType
        // values are exit then entry, and swapping them would still compile.
        this(
            ControlType.PULSE,
            TurnstileSensorLogicType.SIMPLIFIED,
            BreakReactionType.BREAK,
            BreakReactionType.BREAK,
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
            new OutputLine()
        );
    }

}
