/*
 * Reads one access point's turnstile settings out of a DeviceConf and builds a TurnstileConfig
 * from them. map fills every builder field for the given access point index. It hands control
 * type, break reactions and each input or output line to the sibling mappers in this package, and
 * decodes the sensor logic field itself. Entry and exit break reactions go through the same mapper
 * and differ only in the parameter passed to it.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TurnstileSensorLogicType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TurnstileConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToTurnstileConfigMapper {

    /**
     * The number after referenceAp in each line-mapper call picks which line is looked up for this
     * access point. Input lines and output lines go through separate mappers, so the same number
     * can appear in both lists.
     */
    protected static TurnstileConfig map(DeviceConf deviceConf, int referenceAp) {
        return TurnstileConfig.builder()
                .turnstileControlType(DeviceConfToControlTypeMapper.map(deviceConf, referenceAp))
                .sensorLogicType(mapDeviceConfToTurnstileSensorLogicType(deviceConf, referenceAp))
                .exitBreakReaction(DeviceConfToBreakReactionTypeMapper.map(deviceConf,
                        DeviceParam.EXIT_BREAK_REACTION.getParam(), referenceAp))
                .entryBreakReaction(DeviceConfToBreakReactionTypeMapper.map(deviceConf,
                        DeviceParam.ENTRY_BREAK_REACTION.getParam(), referenceAp))
                .inputControlPanelExitButton(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 1))
                .inputControlPanelEntryButton(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 2))
                .inputControlPanelBlockingButton(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 3))
                .inputExitSensorLine(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 7))
                .inputEntrySensorLine(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 8))
                .inputSinglePassageSensorLine(DeviceConfToInputLineMapper.map(deviceConf, referenceAp, 31))
                .outputExitUnblockingControlLine(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 9))
                .outputEntryUnblockingControlLine(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 10))
                .outputBlockingControlLine(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 11))
                .outputControlPanelExitIndication(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 4))
                .outputControlPanelEntryIndication(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 5))
                .outputControlPanelBlockedIndication(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 6))
                .build();
    }

    private static TurnstileSensorLogicType mapDeviceConfToTurnstileSensorLogicType(DeviceConf deviceConf, int referenceAp) {
        // Each access point owns a 4-bit field at offset referenceAp * 4 in this parameter, so
        // index 2 reads bits 8 to 11.
        int param = deviceConf.getBitsFromParam(DeviceParam.TURNSTILE_SENSOR_LOGIC_TYPE.getParam(), referenceAp * 4, 4);
        return switch (param) {
            case 2 -> TurnstileSensorLogicType.DIRECT_SIGNAL;
            case 3 -> TurnstileSensorLogicType.ONE_WIRE;
            // Any value other than 2 or 3, including 0, 1 and every unused code up to 15, decodes
            // as SIMPLIFIED, so decoding never fails on an unexpected value.
            default -> TurnstileSensorLogicType.SIMPLIFIED;
        };
    }
}
