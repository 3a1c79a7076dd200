/*
 * Builds the gate settings shared by all access points. Timing values and flags are read straight
 * from DeviceConf parameters, while the two private helpers decode the guard code key and the
 * traffic light control choice. The code key is spread over four consecutive parameters and is
 * returned as a hex string.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.TrafficLightsByButtonControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonGateConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToCommonGateConfigMapper {
    protected static CommonGateConfig map(DeviceConf deviceConf) {
        return CommonGateConfig.builder()
                .guardCodekey(mapDeviceConfToGuardCodekey(deviceConf))
                .restrictGateOpenByGuard(DeviceParam.RESTRICT_GATE_OPEN_BY_GUARD.getBit(deviceConf))
                .doNotCloseGateAfterPass(DeviceParam.DO_NOT_CLOSE_GATE_AFTER_PASS.getBit(deviceConf))
                .gateControlPulseDuration(DeviceParam.GATE_CONTROL_PULSE_DURATION.getValue(deviceConf))
                .controllerStartUpDelay(DeviceParam.CONTROLLER_STARTUP_DELAY.getValue(deviceConf))
                .directDriveControlDuration(DeviceParam.DIRECT_DRIVE_CONTROL_DURATION.getValue(deviceConf))
                .maxOpenCloseDurationForGateSections(DeviceParam.MAX_OPEN_CLOSE_DURATION_FOR_GATE_SECTIONS.getValue(deviceConf))
                .directDriveSectionsControlDelay(DeviceParam.DIRECT_DRIVE_SECTIONS_CONTROL_DELAY.getValue(deviceConf))
                .autocloseWaitDuration(DeviceParam.AUTOCLOSE_WAIT_DURATION.getValue(deviceConf))
                .stopButtonReleasePause(DeviceParam.STOP_BUTTON_RELEASE_PAUSE.getValue(deviceConf))
                .sensorActivationDelay(DeviceParam.SENSOR_ACTIVATION_DELAY.getValue(deviceConf))
                .enableTriggerMode(DeviceParam.ENABLE_TRIGGER_MODE.getBit(deviceConf))
                .closureDelayAfterSensorActivation(DeviceParam.CLOSURE_DELAY_AFTER_SENSOR_ACTIVATION.getValue(deviceConf))
                .turnOnTrafficLightsOnOpenByButton(mapDeviceConfToTrafficLightsByButtonControlType(deviceConf))
                .build();
    }

    /**
     * Rebuilds an 8-byte key from four parameters starting at GUARD_CODEKEY. The 8-bit field at
     * offset 8 of each parameter is the first byte and the field at offset 0 is the second, so
     * parameter i fills key[2i] and key[2i+1].
     */
    private static String mapDeviceConfToGuardCodekey(DeviceConf deviceConf) {
        byte[] key = new byte[8];
        for (int i = 0; i < 4; i++) {
            key[i*2] = (byte) deviceConf.getBitsFromParam(DeviceParam.GUARD_CODEKEY.getParam()+i, 8, 8);
            key[i*2+1] = (byte) deviceConf.getBitsFromParam(DeviceParam.GUARD_CODEKEY.getParam()+i, 0, 8);
        }
        StringBuilder sb = new StringBuilder(16);
        // Each byte becomes exactly two upper-case hex digits, and a negative byte is printed as
        // its unsigned value, so 0xAB gives AB with no sign. Eight bytes always make 16
        // characters; fields 0x12 and 0xAB in the first parameter start the string with 12AB.
        for (byte b:key)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static TrafficLightsByButtonControlType mapDeviceConfToTrafficLightsByButtonControlType(DeviceConf deviceConf) {
        int type = DeviceParam.TRAFFIC_LIGHTS_BY_BUTTON_CONTROL_TYPE.getValue(deviceConf);
        // Codes 1 to 3 pick ENTRY, EXIT or IGNORE; 0 and any other code fall back to BOTH.
        return switch (type) {
            case 1 -> TrafficLightsByButtonControlType.ENTRY;
            case 2 -> TrafficLightsByButtonControlType.EXIT;
            case 3 -> TrafficLightsByButtonControlType.IGNORE;
            default -> TrafficLightsByButtonControlType.BOTH;
        };
    }


}
