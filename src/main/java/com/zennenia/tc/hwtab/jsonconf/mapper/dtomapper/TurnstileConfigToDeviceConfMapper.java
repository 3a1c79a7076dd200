/*
 * Writes one turnstile's settings for access point referenceAp into a DeviceConf. map passes the
 * control type, the exit and entry break reactions and each physical input and output line to
 * shared per-item mappers. Each line is identified by a fixed line number. Only the sensor logic
 * type is encoded here, as a 4-bit code stored in the access point's own nibble of a shared
 * parameter. The calls write separate fields, so their order only matters if two line numbers
 * overlap.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TurnstileSensorLogicType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TurnstileConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class TurnstileConfigToDeviceConfMapper {
    /**
     * The same break-reaction mapper serves both directions and is told which parameter to write
     * to. The line numbers here (1 to 11 and 31) have to match the device's line table.
     */
    protected static void map (DeviceConf deviceConf, int referenceAp, TurnstileConfig config) {
        ControlTypeToDeviceConfMapper.map(deviceConf, referenceAp, config.turnstileControlType());
        mapTurnstileSensorLogicTypeToDeviceConf(deviceConf, referenceAp,
                                                config.sensorLogicType());
        BreakReactionTypeToDeviceConfMapper.map(deviceConf, DeviceParam.EXIT_BREAK_REACTION.getParam(), referenceAp,
                                                config.exitBreakReaction());
        BreakReactionTypeToDeviceConfMapper.map(deviceConf, DeviceParam.ENTRY_BREAK_REACTION.getParam(), referenceAp,
                                                config.entryBreakReaction());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 1, config.inputControlPanelExitButton());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 2, config.inputControlPanelEntryButton());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 3, config.inputControlPanelBlockingButton());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 7, config.inputExitSensorLine());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 8, config.inputEntrySensorLine());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 31, config.inputSinglePassageSensorLine());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 9, config.outputExitUnblockingControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 10, config.outputEntryUnblockingControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 11, config.outputBlockingControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 4, config.outputControlPanelExitIndication());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 5, config.outputControlPanelEntryIndication());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 6, config.outputControlPanelBlockedIndication());
    }

    /**
     * Codes start at 1, so this method never writes 0 to the field.
     */
    private static void mapTurnstileSensorLogicTypeToDeviceConf (DeviceConf deviceConf, int referenceAp, TurnstileSensorLogicType type) {
        int val = switch (type) {
            case SIMPLIFIED -> 1;
            case DIRECT_SIGNAL -> 2;
            case ONE_WIRE -> 3;
        };
        // Each access point owns 4 bits of the shared parameter, starting at referenceAp*4; for
        // example, referenceAp 2 gets bits 8 to 11.
        deviceConf.setBitsInParam(DeviceParam.TURNSTILE_SENSOR_LOGIC_TYPE.getParam(),referenceAp*4, 4, val);
    }
}
