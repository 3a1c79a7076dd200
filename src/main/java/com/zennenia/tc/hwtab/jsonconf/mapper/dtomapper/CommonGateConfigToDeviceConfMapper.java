/*
 * Writes the gate settings shared by all gate access points into DeviceConf. Most fields go
 * straight to their DeviceParam through setValue or setBit. Two need converting: the guard code
 * key, a hex string, is unpacked into eight bytes and packed two per parameter into four
 * consecutive parameters, and the traffic-light button mode becomes a numeric code. The code key
 * is written first, so a malformed key throws before any other gate setting is written.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TrafficLightsByButtonControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonGateConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class CommonGateConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, CommonGateConfig config) {
        mapGuardCodekeyToDeviceConf(deviceConf, config.guardCodekey());
        DeviceParam.RESTRICT_GATE_OPEN_BY_GUARD.setBit(deviceConf, config.restrictGateOpenByGuard());
        DeviceParam.DO_NOT_CLOSE_GATE_AFTER_PASS.setBit(deviceConf, config.doNotCloseGateAfterPass());
        DeviceParam.GATE_CONTROL_PULSE_DURATION.setValue(deviceConf, config.gateControlPulseDuration());
        DeviceParam.CONTROLLER_STARTUP_DELAY.setValue(deviceConf, config.controllerStartUpDelay());
        DeviceParam.DIRECT_DRIVE_CONTROL_DURATION.setValue(deviceConf, config.directDriveControlDuration());
        DeviceParam.MAX_OPEN_CLOSE_DURATION_FOR_GATE_SECTIONS.setValue(deviceConf, config.maxOpenCloseDurationForGateSections());
        DeviceParam.DIRECT_DRIVE_SECTIONS_CONTROL_DELAY.setValue(deviceConf, config.directDriveSectionsControlDelay());
        DeviceParam.AUTOCLOSE_WAIT_DURATION.setValue(deviceConf, config.autocloseWaitDuration());
        DeviceParam.STOP_BUTTON_RELEASE_PAUSE.setValue(deviceConf, config.stopButtonReleasePause());
        DeviceParam.SENSOR_ACTIVATION_DELAY.setValue(deviceConf, config.sensorActivationDelay());
        DeviceParam.ENABLE_TRIGGER_MODE.setBit(deviceConf, config.enableTriggerMode());
        DeviceParam.CLOSURE_DELAY_AFTER_SENSOR_ACTIVATION.setValue(deviceConf, config.closureDelayAfterSensorActivation());
        DeviceParam.TRAFFIC_LIGHTS_BY_BUTTON_CONTROL_TYPE.setValue(deviceConf, mapTrafficLightsByButtonControlType(config.turnOnTrafficLightsOnOpenByButton()));
    }

    /**
     * Only the first 16 hex digits are read, and anything after them is ignored. A shorter string
     * throws StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
     */
    private static void mapGuardCodekeyToDeviceConf(DeviceConf deviceConf, String guardCodeKey) {
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            // Each two-digit pair becomes one byte, so "3F" becomes 63. Pairs above 7F turn
            // negative in the cast, so "FF" is held as -1.
            b[i] = (byte) Integer.parseInt(guardCodeKey.substring(2 * i, 2 * i + 2), 16);
        }

        // Parameter GUARD_CODEKEY + i takes byte 2i in its high 8 bits and byte 2i + 1 in its low
        // 8 bits, so i = 1 packs bytes 2 and 3.
        for (int i = 0; i < 4; i++) {
            // The byte widens to int with its sign, so a stored FF reaches setBitsInParam as -1
            // rather than 255.
            deviceConf.setBitsInParam(DeviceParam.GUARD_CODEKEY.getParam() + i, 8, 8, b[i * 2]);
            deviceConf.setBitsInParam(DeviceParam.GUARD_CODEKEY.getParam() + i, 0, 8, b[i * 2 + 1]);
        }
    }

    /**
     * BOTH maps to 0, ENTRY to 1, EXIT to 2 and IGNORE to 3. With no default branch, every
     * constant must be listed here.
     */
    private static int mapTrafficLightsByButtonControlType(TrafficLightsByButtonControlType type) {
        return switch (type) {
            case BOTH -> 0x00;
            case ENTRY -> 0x01;
            case EXIT -> 0x02;
            case IGNORE -> 0x03;
        };
    }

}
