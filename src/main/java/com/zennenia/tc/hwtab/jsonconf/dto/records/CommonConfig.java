/*
 * Groups controller-wide settings into one immutable record, with nested records for the
 * zone-counter input, three reader indication LEDs, two sensor inputs and two alarm lines.
 * Instances come from the Lombok builder or from the no-argument constructor. The builder leaves
 * any component that is not set at Java's zero, false or null. The constructor supplies a complete
 * default set.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.DelegationMode;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.IbuttonCodeFormat;

import lombok.Builder;

@Builder
public record CommonConfig(DelegationMode delegationMode,
        int sanctionTimer,
        InputLine inputResetZoneCounter,
        int restrictPeopleNumberInZone,
        ReaderIndication readersIndicationControlLed1,
        ReaderIndication readersIndicationControlLed2,
        ReaderIndication readersIndicationControlLed3,
        int cardHoldMinimumTime,
        int cardHoldMaximumTime,
        int holdDelayAfterCardRemoved,
        boolean disableWiegandParityCheck,
        boolean ignoreFacility,
        boolean generateEventsOnHoldCard,
        int acceptRejectCardPulseDuration,
        int clickAccumulationBufferSize,
        double dingoBreathalyzerResultMultiplier,
        String breathalyzerAlcoframeHost,
        int breathalyzerWaitingTime,
        IbuttonCodeFormat ibuttonCodeFormat,
        boolean antibrutforceEnable,
        boolean castingLongIdentifiersToW58,
        boolean determineDirectionByIl99Button,
        boolean denySanctionFromGuardBooth,
        int accessAllowDenyPulseLength,
        int escortCardWaitingTime,
        int inputFilteringTime,
        boolean housingOpeningSensor,
        boolean fireAlarmSensor,
        BoolInputLine powerSupplyControlSensor,
        BoolInputLine batteryStatusSensor,
        boolean useRs485Resistor,
        AlarmLine alarmLine1,
        AlarmLine alarmLine2
) {
    /**
     * Each call creates new InputLine, ReaderIndication, BoolInputLine and AlarmLine objects, so
     * two default configs never hold the same nested instance.
     */
    public CommonConfig() {
        // Arguments map to components strictly by order: for example, 10_000 becomes sanctionTimer
        // and 0 becomes restrictPeopleNumberInZone. Moving a component in the header needs the
        // matching move here, or values silently shift between same-typed fields.
        this(DelegationMode.DISABLE,
                10_000,
                new InputLine(),
                0,
                new ReaderIndication(),
                new ReaderIndication(),
                new ReaderIndication(),
                2000,
                1000,
                3000,
                false,
                false,
                false,
                600,
                4,
                2.2,
                "",
                40_000,
                IbuttonCodeFormat.W26,
                false,
                false,
                false,
                false,
                1000,
                10000,
                300,
                false,
                false,
                new BoolInputLine(),
                new BoolInputLine(),
                false,
                new AlarmLine(),
                new AlarmLine());
    }
}
