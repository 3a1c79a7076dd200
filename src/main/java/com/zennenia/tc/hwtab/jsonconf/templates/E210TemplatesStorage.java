/*
 * Builds seven fixed E210 controller templates as ControllerConfig object trees and returns them
 * keyed by template name. getTemplates calls one public factory per template. Each factory
 * assembles a complete configuration through nested builders: a readers block with slots 1 and 2
 * filled and slots 3 to 8 null, the shared common and access-point-common blocks, and four
 * access-point slots. The private helpers at the bottom supply the repeated pieces, from the
 * filled common blocks down to empty input and output lines, and run again at every use, so
 * nothing is kept between calls. Templates differ mainly in access point mode, control type, and
 * which DET, K and OUT ports serve which role.
 */
package com.zennenia.tc.hwtab.jsonconf.templates;

import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessAllowSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.BreakReactionType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControllerStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DelegationMode;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalInput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalOutput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.GateControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.IbuttonCodeFormat;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.LockElectromagneticLockAfter;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.OutputState;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.SecurityStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TrafficLightsByButtonControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TurnstileSensorLogicType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointsCommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AlarmLine;
import com.zennenia.tc.hwtab.jsonconf.dto.records.BoolInputLine;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonDoorConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonGateConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTerminalConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTurnstileConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.DoorConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullAccessPointsConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullReadersConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.GateConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.InputLine;
import com.zennenia.tc.hwtab.jsonconf.dto.records.OutputLine;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReaderIndication;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReadersConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TerminalConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TurnstileConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Определения контроллеров для шаблонов "E210".
 */
public class E210TemplatesStorage {
    /**
     * Returns a new LinkedHashMap on every call, filled by running all seven factories again.
     * Removing or replacing entries in one result therefore has no effect on a later call. The
     * seven keys are distinct string literals sharing the $E210$uconf. prefix, so no put
     * overwrites another and the map always ends with exactly seven entries.
     */
    public static Map<String, ControllerConfig> getTemplates() {
        // A LinkedHashMap keeps the order of the puts below, so iteration yields doorP, doorI,
        // 2doorsP, 2doorsI, turnP, turnI, reg. With a plain HashMap the iteration order would
        // depend on key hashes instead.
        Map<String, ControllerConfig> result = new LinkedHashMap<>();
        // The doorP and doorI entries share the same readers and ports. doorP's door uses
        // ControlType.POTENTIAL and a filled potential turnstile block. doorI's door uses
        // ControlType.PULSE and a bare TurnstileConfig.
        result.put("$E210$uconf.doorP", getDoorP());
        result.put("$E210$uconf.doorI", getDoorI());
        // The two-door entries put one DOOR on AP1 and one on AP2, with one ENTRY reader each.
        // They differ in control type and in whether relays K1 and K2 drive the blocking or the
        // unblocking line.
        result.put("$E210$uconf.2doorsP", get2DoorsP());
        result.put("$E210$uconf.2doorsI", get2DoorsI());
        // The turnstile entries configure AP1 as a TURNSTILE with the same sensor and button
        // ports. They differ in control type and in where OUT1 is assigned.
        result.put("$E210$uconf.turnP", getTurnP());
        result.put("$E210$uconf.turnI", getTurnI());
        // reg has no paired variant. It is the only template whose AP1 mode is TERMINAL.
        result.put("$E210$uconf.reg", getReg());
        // The returned map is an ordinary mutable map owned by the caller. Every call builds a new
        // one, so callers may edit it freely.
        return result;
    }

    /**
     * Single access point template. AP1 is a DOOR with ControlType.POTENTIAL, served by reader 1
     * for ENTRY and reader 2 for EXIT, and AP2 to AP4 come from notSetAccessPoint. The opening
     * sensor is on DET1, normally closed. The entry button is on DET3, the exit button on DET4,
     * the blocking button on DET5 and a general access request button on DET9, all normally
     * opened. Relay K1 drives the blocking line and K2 the unblocking line, both normally
     * inactive.
     */
    public static ControllerConfig getDoorP() {
        // Every builder field is set explicitly, including null reader slots 3 to 8 and empty
        // lines from defaultInputLine and defaultOutputLine, so the result names every slot
        // instead of relying on whatever the builders leave unset. The gate block is filled even
        // though the mode is DOOR: it is DIRECT_DRIVE and repeats the DET3 entry and DET4 exit
        // buttons. A change to either button port therefore has two places to edit within this
        // method.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.EXIT)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.POTENTIAL)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET1)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET3)
                            .build())
                        .inputAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET9)
                            .build())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .outputUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                        .build())
                    .turnstileConfiguration(potentialTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET4)
                                .build())
                        .inputEntryAccessRequestButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET3)
                                .build())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(notSetAccessPoint(2))
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * Same layout as getDoorP, port for port, with two differences. The door's doorControlType is
     * ControlType.PULSE, and turnstileConfiguration is the bare defaultTurnstileConfig instead of
     * the filled potential block. Readers, common blocks, the gate block and the AP2 to AP4
     * placeholders are identical, so a shared wiring change has to be made in both methods. K1
     * still drives blocking and K2 unblocking here, unlike the two-door pulse template.
     */
    public static ControllerConfig getDoorI() {
        // Both readers reference AP1, one with direction ENTRY and one with EXIT. Every
        // single-point template here uses this pairing. The two-door templates instead point
        // reader 2 at AP2 with direction ENTRY. Changing a reader's referenceAp to a slot left
        // NOT_SET would bind it to an access point that has no mode set.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.EXIT)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET1)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET3)
                            .build())
                        .inputAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET9)
                            .build())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .outputUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                    .build())
                    .turnstileConfiguration(defaultTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET4)
                                .build())
                        .inputEntryAccessRequestButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET3)
                                .build())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(notSetAccessPoint(2))
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * Two independent DOOR access points with POTENTIAL control. Reader 1 is ENTRY on AP1 and
     * reader 2 is ENTRY on AP2, so neither door gets an EXIT reader. Ports are split per door: AP1
     * has its opening sensor on DET1, exit button on DET3 and blocking output on K1; AP2 has its
     * opening sensor on DET2, exit button on DET4 and blocking output on K2. Entry button, general
     * request and unblocking lines are empty on both doors. AP3 and AP4 come from
     * notSetAccessPoint.
     */
    public static ControllerConfig get2DoorsP() {
        // Both doors set inputBlockingButton to DET5, normally opened, so that one input is
        // configured on two access points at once. Every other port appears on one door only. Each
        // door's DIRECT_DRIVE gate block repeats that door's exit button, DET3 for AP1 and DET4
        // for AP2. Compared with getDoorP, where K1 and K2 serve one door's blocking and
        // unblocking, each door here gets a single relay for blocking only.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(2)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.POTENTIAL)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET1)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET3)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(potentialTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET3)
                                .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(AccessPointConfig.builder()
                    .referenceAp(2)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.POTENTIAL)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET2)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(potentialTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * Same readers, sensors and buttons as get2DoorsP: DET1 and DET3 for AP1, DET2 and DET4 for
     * AP2, and DET5 shared as the blocking button. Both doors use ControlType.PULSE. The relays
     * move from the blocking role to the unblocking role: AP1 gets K1 and AP2 gets K2 on
     * outputUnblockingControlLine, while outputBlockingControlLine is empty. Turnstile blocks are
     * the bare defaultTurnstileConfig instead of the potential block.
     */
    public static ControllerConfig get2DoorsI() {
        // Each port field here has a twin at the same position in get2DoorsP, apart from the K1
        // and K2 swap between blocking and unblocking. A sensor or button change usually has to be
        // made in both methods. getDoorI, by comparison, keeps K1 as blocking and K2 as unblocking
        // for its single pulse door.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(2)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET1)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET3)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .build())
                    .turnstileConfiguration(defaultTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET3)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(AccessPointConfig.builder()
                    .referenceAp(2)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.DOOR)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET2)
                            .build())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                        .build())
                    .turnstileConfiguration(defaultTurnstileConfig())
                    .gateConfiguration(GateConfig.builder()
                        .gateControlType(GateControlType.DIRECT_DRIVE)
                        .inputExitSideVehiclePresenceSensor(defaultInputLine())
                        .inputEntrySideVehiclePresenceSensor(defaultInputLine())
                        .inputGateOpeningVehiclePresenceSensor(defaultInputLine())
                        .inputControlPanelStartButton(defaultInputLine())
                        .inputControlPanelStopButton(defaultInputLine())
                        .inputExitAccessRequestButton(InputLine.builder()
                            .normalState(InputState.NORMALLY_OPENED)
                            .input(DigitalInput.PORT_DET4)
                            .build())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputClosedSensor(defaultInputLine())
                        .inputOpenedSensor(defaultInputLine())
                        .outputOpenControlLine(defaultOutputLine())
                        .outputCloseControlLine(defaultOutputLine())
                        .outputStopControlLine(defaultOutputLine())
                        .outputOpenSecondGateLeafLine(defaultOutputLine())
                        .outputCloseSecondGateLeafLine(defaultOutputLine())
                        .outputExitGreenTrafficLight(defaultOutputLine())
                        .outputEntryGreenTrafficLight(defaultOutputLine())
                        .build())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * One TURNSTILE access point with POTENTIAL control and SIMPLIFIED sensor logic, with readers
     * 1 and 2 as ENTRY and EXIT on AP1. The entry and exit panel buttons are on DET3 and DET4 and
     * the blocking button on DET5, all normally opened. The entry and exit sensor lines are on
     * DET1 and DET2, normally closed. K1 drives entry unblocking and K2 exit unblocking. OUT1 is
     * the access point's unlockedIndication, and the turnstile's own blocking line is empty.
     */
    public static ControllerConfig getTurnP() {
        // The door block is filled even though the mode is TURNSTILE: POTENTIAL control, opening
        // sensor on DET1, blocking button on DET5, other lines empty. The gate block is
        // defaultGateConfig. AP2 is built inline instead of through notSetAccessPoint. Its mode is
        // NOT_SET, its door block is a PULSE DoorConfig with all lines empty, and its turnstile
        // block is defaultTurnstileConfig. notSetAccessPoint would give defaultDoorConfig and
        // potentialTurnstileConfig instead. AP3 and AP4 do use the helper.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.EXIT)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.TURNSTILE)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.POTENTIAL)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                            .input(DigitalInput.PORT_DET1)
                            .build())
                        .inputExitAccessRequestButton(defaultInputLine())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(TurnstileConfig.builder()
                        .turnstileControlType(ControlType.POTENTIAL)
                        .sensorLogicType(TurnstileSensorLogicType.SIMPLIFIED)
                        .exitBreakReaction(BreakReactionType.BREAK)
                        .entryBreakReaction(BreakReactionType.BREAK)
                        .inputControlPanelExitButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET4)
                                .build())
                        .inputControlPanelEntryButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET3)
                                .build())
                        .inputControlPanelBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .inputExitSensorLine(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET2)
                                .build())
                        .inputEntrySensorLine(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET1)
                                .build())
                        .inputSinglePassageSensorLine(defaultInputLine())
                        .outputExitUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                        .outputEntryUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputControlPanelExitIndication(defaultOutputLine())
                        .outputControlPanelEntryIndication(defaultOutputLine())
                        .outputControlPanelBlockedIndication(defaultOutputLine())
                        .build())
                    .gateConfiguration(defaultGateConfig())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(
                        OutputLine.builder()
                            .normalState(OutputState.NORMALLY_INACTIVE)
                            .output(DigitalOutput.PORT_OUT1)
                            .build())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(AccessPointConfig.builder()
                    .referenceAp(2)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.NOT_SET)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(defaultInputLine())
                        .inputExitAccessRequestButton(defaultInputLine())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(defaultInputLine())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(defaultTurnstileConfig())
                    .gateConfiguration(defaultGateConfig())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * Same as getTurnP except that the turnstile and door control types are PULSE. OUT1 also
     * moves: here it is the turnstile's outputBlockingControlLine, normally inactive, and the
     * access point's unlockedIndication is empty. All DET and K assignments, the ENTRY/EXIT reader
     * pair and the inline NOT_SET AP2 match getTurnP field for field.
     */
    public static ControllerConfig getTurnI() {
        // With PULSE control, the turnstile is given three assigned outputs: K1 for entry
        // unblocking, K2 for exit unblocking and OUT1 for blocking. getTurnP assigns only the two
        // unblocking relays. The gate and terminal blocks and the long tail of request,
        // indication, card and pulse lines are empty objects from the default helpers, as in every
        // other template.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.EXIT)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.TURNSTILE)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(InputLine.builder()
                            .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET1)
                                .build())
                        .inputExitAccessRequestButton(defaultInputLine())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(TurnstileConfig.builder()
                        .turnstileControlType(ControlType.PULSE)
                        .sensorLogicType(TurnstileSensorLogicType.SIMPLIFIED)
                        .exitBreakReaction(BreakReactionType.BREAK)
                        .entryBreakReaction(BreakReactionType.BREAK)
                        .inputControlPanelExitButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET4)
                                .build())
                        .inputControlPanelEntryButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET3)
                                .build())
                        .inputControlPanelBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_OPENED)
                                .input(DigitalInput.PORT_DET5)
                                .build())
                        .inputExitSensorLine(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET2)
                                .build())
                        .inputEntrySensorLine(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET1)
                                .build())
                        .inputSinglePassageSensorLine(defaultInputLine())
                        .outputExitUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K2)
                                .build())
                        .outputEntryUnblockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_K1)
                                .build())
                        .outputBlockingControlLine(
                            OutputLine.builder()
                                .normalState(OutputState.NORMALLY_INACTIVE)
                                .output(DigitalOutput.PORT_OUT1)
                                .build())
                        .outputControlPanelExitIndication(defaultOutputLine())
                        .outputControlPanelEntryIndication(defaultOutputLine())
                        .outputControlPanelBlockedIndication(defaultOutputLine())
                        .build())
                    .gateConfiguration(defaultGateConfig())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(AccessPointConfig.builder()
                    .referenceAp(2)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.NOT_SET)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.PULSE)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(defaultInputLine())
                        .inputExitAccessRequestButton(defaultInputLine())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(defaultInputLine())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(defaultTurnstileConfig())
                    .gateConfiguration(defaultGateConfig())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * AP1 is in TERMINAL mode with readers 1 ENTRY and 2 EXIT, and AP2 to AP4 come from
     * notSetAccessPoint. The only assigned port is the door block's blocking button on DET9, set
     * NORMALLY_CLOSED. The door templates use DET5 normally opened for that role. No output port
     * is assigned anywhere in this template, and terminalConfiguration is the bare
     * defaultTerminalConfig.
     */
    public static ControllerConfig getReg() {
        // Readers, common and access-point-common blocks are the same as in the other six
        // templates, so only the AP1 block is specific here. The door block is POTENTIAL with
        // every line except the blocking button empty, and the turnstile block is
        // potentialTurnstileConfig. Settings that depend only on terminal mode sit in
        // accessPointsCommonConfig's terminal section, not in this method.
        return ControllerConfig.builder()
            .version(2)
            .readers(FullReadersConfig.builder()
                .reader1(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.ENTRY)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader2(ReadersConfig.builder()
                    .referenceAp(1)
                    .direction(ReadersDirection.EXIT)
                    .readerType(ReadersType.MAIN)
                    .outputControlLed3(defaultOutputLine())
                    .build())
                .reader3(null)
                .reader4(null)
                .reader5(null)
                .reader6(null)
                .reader7(null)
                .reader8(null)
                .build())
            .common(commonConfig())
            .accessPointsCommon(accessPointsCommonConfig())
            .accessPoints(FullAccessPointsConfig.builder()
                .ap1(AccessPointConfig.builder()
                    .referenceAp(1)
                    .disableEmergencyUnlock(false)
                    .accessPointMode(AccessPointType.TERMINAL)
                    .doorConfiguration(DoorConfig.builder()
                        .doorControlType(ControlType.POTENTIAL)
                        .doorBreakInReaction(BreakReactionType.BREAK)
                        .inputHallSensor(defaultInputLine())
                        .inputOpeningSensor(defaultInputLine())
                        .inputExitAccessRequestButton(defaultInputLine())
                        .inputEntryAccessRequestButton(defaultInputLine())
                        .inputAccessRequestButton(defaultInputLine())
                        .inputBlockingButton(
                            InputLine.builder()
                                .normalState(InputState.NORMALLY_CLOSED)
                                .input(DigitalInput.PORT_DET9)
                                .build())
                        .outputHoldingSignalLine(defaultOutputLine())
                        .outputBlockingControlLine(defaultOutputLine())
                        .outputUnblockingControlLine(defaultOutputLine())
                        .build())
                    .turnstileConfiguration(potentialTurnstileConfig())
                    .gateConfiguration(defaultGateConfig())
                    .terminalConfiguration(defaultTerminalConfig())
                    .breathalyzerRequestInput(defaultInputLine())
                    .lockedModeRequestInput(defaultInputLine())
                    .normalModeRequestInput(defaultInputLine())
                    .unlockedModeRequestInput(defaultInputLine())
                    .sanctionRequestOnDeny(defaultOutputLine())
                    .sanctionRequestOnAllow(defaultOutputLine())
                    .lockedIndication(defaultOutputLine())
                    .unlockedIndication(defaultOutputLine())
                    .breakInSignal(defaultOutputLine())
                    .returnCardExit(defaultOutputLine())
                    .returnCardEntry(defaultOutputLine())
                    .withdrawCardExit(defaultOutputLine())
                    .withdrawCardEntry(defaultOutputLine())
                    .breathalyzerWaitExit(defaultOutputLine())
                    .breathalyzerWaitEntry(defaultOutputLine())
                    .escortWaitExit(defaultOutputLine())
                    .escortWaitEntry(defaultOutputLine())
                    .cardHoldSignal(defaultOutputLine())
                    .accessAllowPulseExit(defaultOutputLine())
                    .accessAllowPulseEntry(defaultOutputLine())
                    .accessDenyPulseExit(defaultOutputLine())
                    .accessDenyPulseEntry(defaultOutputLine())
                    .build())
                .ap2(notSetAccessPoint(2))
                .ap3(notSetAccessPoint(3))
                .ap4(notSetAccessPoint(4))
                .build())
            .build();
    }

    /**
     * Builds a placeholder access point for slot numb: mode NOT_SET, emergency unlock not
     * disabled, and every input and output line empty. numb only becomes referenceAp and is not
     * checked. Callers pass the slot's own number, 2, 3 or 4, so for example notSetAccessPoint(3)
     * fills ap3 with referenceAp 3. A mismatched argument would produce a slot whose referenceAp
     * disagrees with its position.
     */
    private static AccessPointConfig notSetAccessPoint(int numb) {
        // Each value comes from a separate helper call, so the placeholders in one template never
        // share an InputLine, OutputLine, DoorConfig, GateConfig or TerminalConfig created with
        // new. The turnstile block is the filled potential variant, not the bare TurnstileConfig,
        // so a NOT_SET slot still carries POTENTIAL control, SIMPLIFIED logic and BREAK reactions
        // with unassigned lines.
        return AccessPointConfig.builder()
            .referenceAp(numb)
            .disableEmergencyUnlock(false)
            .accessPointMode(AccessPointType.NOT_SET)
            .doorConfiguration(defaultDoorConfig())
            .turnstileConfiguration(potentialTurnstileConfig())
            .gateConfiguration(defaultGateConfig())
            .terminalConfiguration(defaultTerminalConfig())
            .breathalyzerRequestInput(defaultInputLine())
            .lockedModeRequestInput(defaultInputLine())
            .normalModeRequestInput(defaultInputLine())
            .unlockedModeRequestInput(defaultInputLine())
            .sanctionRequestOnDeny(defaultOutputLine())
            .sanctionRequestOnAllow(defaultOutputLine())
            .lockedIndication(defaultOutputLine())
            .unlockedIndication(defaultOutputLine())
            .breakInSignal(defaultOutputLine())
            .returnCardExit(defaultOutputLine())
            .returnCardEntry(defaultOutputLine())
            .withdrawCardExit(defaultOutputLine())
            .withdrawCardEntry(defaultOutputLine())
            .breathalyzerWaitExit(defaultOutputLine())
            .breathalyzerWaitEntry(defaultOutputLine())
            .escortWaitExit(defaultOutputLine())
            .escortWaitEntry(defaultOutputLine())
            .cardHoldSignal(defaultOutputLine())
            .accessAllowPulseExit(defaultOutputLine())
            .accessAllowPulseEntry(defaultOutputLine())
            .accessDenyPulseExit(defaultOutputLine())
            .accessDenyPulseEntry(defaultOutputLine())
            .build();
    }

    /**
     * Controller-wide settings, identical in value for all seven templates. Each template calls
     * this method once, so changing a value here changes every template. Delegation is DISABLE,
     * the sanction timer 10000, the iButton code format W26, input filtering time 30, the
     * accept/reject card pulse 600, the allow/deny pulse length 1000, the escort card wait 10000
     * and the click accumulation buffer 4. Every top-level boolean is false. Power supply and
     * battery sensors and both alarm lines are no-arg BoolInputLine and AlarmLine objects.
     */
    private static CommonConfig commonConfig() {
        // The three ReaderIndication blocks differ in their settings. LED1 and LED2 both give a
        // SHORT allow signal and ignore controller state changes (DISABLE). LED1 follows the
        // DISARMED security state and is not inverted. LED2 follows ARMED and is inverted. LED3
        // gives a LONG allow signal, reports the UNLOCKED controller state and follows ARMED
        // without inversion. All three signal denied access and other events, and none signals a
        // cancelled PIN entry.
        return CommonConfig.builder()
            .delegationMode(DelegationMode.DISABLE)
            .sanctionTimer(10000)
            .inputResetZoneCounter(defaultInputLine())
            .restrictPeopleNumberInZone(0)
            .readersIndicationControlLed1(
                ReaderIndication.builder()
                    .allowAccess(AccessAllowSignal.SHORT)
                    .signalDenyAccess(true)
                    .signalChangeControllerState(ControllerStateSignal.DISABLE)
                    .signalOtherEvents(true)
                    .signalSecurityState(SecurityStateSignal.DISARMED)
                    .signalCancelPinEntry(false)
                    .invert(false)
                    .build()
            )
            .readersIndicationControlLed2(
                ReaderIndication.builder()
                    .allowAccess(AccessAllowSignal.SHORT)
                    .signalDenyAccess(true)
                    .signalChangeControllerState(ControllerStateSignal.DISABLE)
                    .signalOtherEvents(true)
                    .signalSecurityState(SecurityStateSignal.ARMED)
                    .signalCancelPinEntry(false)
                    .invert(true)
                    .build()
            )
            .readersIndicationControlLed3(
                ReaderIndication.builder()
                    .allowAccess(AccessAllowSignal.LONG)
                    .signalDenyAccess(true)
                    .signalChangeControllerState(ControllerStateSignal.UNLOCKED)
                    .signalOtherEvents(true)
                    .signalSecurityState(SecurityStateSignal.ARMED)
                    .signalCancelPinEntry(false)
                    .invert(false)
                    .build()
            )
            .cardHoldMinimumTime(2000)
            .cardHoldMaximumTime(200)
            .holdDelayAfterCardRemoved(3000)
            .disableWiegandParityCheck(false)
            .ignoreFacility(false)
            .generateEventsOnHoldCard(false)
            .acceptRejectCardPulseDuration(600)
            .clickAccumulationBufferSize(4)
            .dingoBreathalyzerResultMultiplier(2.2)
            .breathalyzerAlcoframeHost("")
            .breathalyzerWaitingTime(40000)
            .ibuttonCodeFormat(IbuttonCodeFormat.W26)
            .antibrutforceEnable(false)
            .castingLongIdentifiersToW58(false)
            .determineDirectionByIl99Button(false)
            .denySanctionFromGuardBooth(false)
            .accessAllowDenyPulseLength(1000)
            .escortCardWaitingTime(10000)
            .inputFilteringTime(30)
            .housingOpeningSensor(false)
            .fireAlarmSensor(false)
            .powerSupplyControlSensor(new BoolInputLine())
            .batteryStatusSensor(new BoolInputLine())
            .useRs485Resistor(false)
            .alarmLine1(new AlarmLine())
            .alarmLine2(new AlarmLine())
            .build();
    }

    /**
     * Settings shared by all access points of a controller, grouped into door, turnstile, gate and
     * terminal sections. Every template calls this method, so all seven carry the same values.
     * Door: holding signal 60000, opening wait 5000, lock control pulse 300, electromagnetic lock
     * after OPENED, closing delay 0, automatic opening after entry 60000, every door flag false.
     * Turnstile: pass wait 5000, control pulse 200, both workaround flags false. Terminal:
     * registerPassOnlyAfterSensorActivation false.
     */
    private static AccessPointsCommonConfig accessPointsCommonConfig() {
        // The gate section holds the most timings. Control pulse is 500 and start-up delay 500.
        // Direct drive control is 20000, with 1000 between sections. Autoclose wait is 10000, stop
        // button release pause 1000, sensor activation delay 5000 and closure delay after sensor
        // activation 1000. Guard restriction, keep-open-after-pass and trigger mode are off, and
        // traffic lights on button opening use BOTH.
        return AccessPointsCommonConfig.builder()
            .door(CommonDoorConfig.builder()
                .doorHoldingSignalDuration(60000)
                .doorOpeningWaitDuration(5000)
                .lockControlPulseDuration(300)
                .lockElectromagneticLockAfter(LockElectromagneticLockAfter.OPENED)
                .preventOpeningWhenOtherOpen(false)
                .lockClosingDelay(0)
                .fixPassageOnIdentification(false)
                .autoDoorOpeningAfterEntry(60000)
                .electromechanicalLock(false)
                .e300uAlarmLineEntry(false)
                .e300uAlarmLineExit(false)
                .build())
            .turnstile(CommonTurnstileConfig.builder()
                .turnstilePassWaitDuration(5000)
                .turnstileControlPulseDuration(200)
                .activatePercoSpecificWorkaround(false)
                .activateOmaSpecificWorkaround(false)
                .build())
            .gate(CommonGateConfig.builder()
                .guardCodekey("0000000000000000")
                .restrictGateOpenByGuard(false)
                .doNotCloseGateAfterPass(false)
                .gateControlPulseDuration(500)
                .controllerStartUpDelay(500)
                .directDriveControlDuration(20000)
                .maxOpenCloseDurationForGateSections(7458)
                .directDriveSectionsControlDelay(1000)
                .autocloseWaitDuration(10000)
                .stopButtonReleasePause(1000)
                .sensorActivationDelay(5000)
                .enableTriggerMode(false)
                .closureDelayAfterSensorActivation(1000)
                .turnOnTrafficLightsOnOpenByButton(TrafficLightsByButtonControlType.BOTH)
                .build())
            .terminal(CommonTerminalConfig.builder()
                .registerPassOnlyAfterSensorActivation(false)
                .build())
            .build();
    }

    /**
     * Returns a TurnstileConfig from its no-arg constructor, so its fields hold whatever that
     * constructor sets. potentialTurnstileConfig, by contrast, names every field. getDoorI, both
     * access points of get2DoorsI, and the inline AP2 of getTurnP and getTurnI use this bare form.
     * Every other non-turnstile slot uses the potential block.
     */
    private static TurnstileConfig defaultTurnstileConfig() {
        // new runs on every call, so two turnstile slots given this value are always separate
        // objects.
        return new TurnstileConfig();
    }

    /**
     * Builds a turnstile block with POTENTIAL control, SIMPLIFIED sensor logic and BREAK reactions
     * for both exit and entry, but with every line unassigned. It fixes the behaviour settings
     * without giving any port. The turnstile templates build their own TurnstileConfig inline with
     * ports. This block fills the turnstile slot of getDoorP, get2DoorsP, getReg and
     * notSetAccessPoint.
     */
    private static TurnstileConfig potentialTurnstileConfig() {
        // All sixteen fields are set: four behaviour settings and twelve lines. The twelve lines
        // are six inputs (panel exit, entry and blocking buttons, exit, entry and single-passage
        // sensors) and six outputs (exit and entry unblocking, blocking, and three panel
        // indications). Each line comes from its own helper call, so the twelve are distinct
        // objects.
        return TurnstileConfig.builder()
                .turnstileControlType(ControlType.POTENTIAL)
                .sensorLogicType(TurnstileSensorLogicType.SIMPLIFIED)
                .exitBreakReaction(BreakReactionType.BREAK)
                .entryBreakReaction(BreakReactionType.BREAK)
                .inputControlPanelExitButton(defaultInputLine())
                .inputControlPanelEntryButton(defaultInputLine())
                .inputControlPanelBlockingButton(defaultInputLine())
                .inputExitSensorLine(defaultInputLine())
                .inputEntrySensorLine(defaultInputLine())
                .inputSinglePassageSensorLine(defaultInputLine())
                .outputExitUnblockingControlLine(defaultOutputLine())
                .outputEntryUnblockingControlLine(defaultOutputLine())
                .outputBlockingControlLine(defaultOutputLine())
                .outputControlPanelExitIndication(defaultOutputLine())
                .outputControlPanelEntryIndication(defaultOutputLine())
                .outputControlPanelBlockedIndication(defaultOutputLine())
                .build();
    }

    /**
     * Returns a GateConfig from its no-arg constructor. It fills the gate slot of the turnstile,
     * terminal and not-set access points. The door templates instead build a DIRECT_DRIVE
     * GateConfig inline with their entry or exit request buttons assigned.
     */
    private static GateConfig defaultGateConfig() {
        // A new instance per call, so no two gate slots share one object.
        return new GateConfig();
    }

    /**
     * Returns a TerminalConfig from its no-arg constructor. Every access point in every template
     * receives this, including getReg's TERMINAL-mode AP1, so no template sets a per-point
     * terminal field. Terminal behaviour set here comes only from the terminal section of
     * accessPointsCommonConfig.
     */
    private static TerminalConfig defaultTerminalConfig() {
        // A new instance per call, so each access point gets its own object.
        return new TerminalConfig();
    }

    /**
     * Returns a DoorConfig from its no-arg constructor, with no control type or break-in reaction
     * given. Only notSetAccessPoint uses it. Every other access point, including the inline
     * NOT_SET AP2 of the turnstile templates, builds its DoorConfig with an explicit control type
     * and BREAK reaction.
     */
    private static DoorConfig defaultDoorConfig() {
        // A new instance per call, so placeholders in the same template never share one object.
        return new DoorConfig();
    }

    /**
     * Returns an InputLine from its no-arg constructor, with no normalState or DigitalInput given.
     * The templates use it for every input role they do not assign to a port. An assigned line, by
     * contrast, is built with an explicit InputState and port, as in the DET1 normally-closed
     * opening sensors.
     */
    private static InputLine defaultInputLine() {
        // new runs on each call, so each of the many unassigned input roles holds its own object
        // and editing one leaves the others unchanged.
        return new InputLine();
    }

    /**
     * Returns an OutputLine from its no-arg constructor, with no normalState or DigitalOutput
     * given. The templates use it for every output role they leave without a port. Assigned
     * outputs are built with NORMALLY_INACTIVE and a K1, K2 or OUT1 port.
     */
    private static OutputLine defaultOutputLine() {
        // new runs on each call, so the dozens of unassigned output roles in a template are
        // separate objects and none is shared across fields or templates.
        return new OutputLine();
    }
}
