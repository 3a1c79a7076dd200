/*
 * Builds the gate settings of one access point. The control type comes from the device's gate
 * setting, and each input and output line is found in the port map by access point index and a
 * logical line number. Each line is mapped on its own, and a line with no port map entry becomes
 * an empty line object through the line mappers.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.GateControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.GateConfig;

public class DeviceConfToGateConfigMapper {
    protected static GateConfig map(DeviceConf deviceConf, int ap) {
        return GateConfig.builder()
                .gateControlType(mapDeviceConfToGateControlType(deviceConf))
                .inputExitSideVehiclePresenceSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 19))
                .inputEntrySideVehiclePresenceSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 20))
                .inputGateOpeningVehiclePresenceSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 21))
                .inputControlPanelStartButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 22))
                .inputControlPanelStopButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 23))
                .inputExitAccessRequestButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 13))
                .inputEntryAccessRequestButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 14))
                .inputClosedSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 66))
                .inputOpenedSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 67))
                .outputOpenControlLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 61))
                .outputCloseControlLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 62))
                .outputStopControlLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 63))
                .outputOpenSecondGateLeafLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 64))
                .outputCloseSecondGateLeafLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 65))
                .outputExitGreenTrafficLight(DeviceConfToOutputLineMapper.map(deviceConf, ap, 51))
                .outputEntryGreenTrafficLight(DeviceConfToOutputLineMapper.map(deviceConf, ap, 52))
                .build();
    }

    /**
     * Values 12 to 16 select the five named logics; every other value, including 0, falls to
     * DIRECT_DRIVE. For example 15 gives PULSE and 11 gives DIRECT_DRIVE.
     */
    private static GateControlType mapDeviceConfToGateControlType(DeviceConf deviceConf) {
        return switch (deviceConf.getGateSm()) {
            case 12 -> GateControlType.LOGIC_B;
            case 13 -> GateControlType.LOGIC_C;
            case 14 -> GateControlType.LOGIC_E;
            case 15 -> GateControlType.PULSE;
            case 16 -> GateControlType.LOGIC_F;
            default -> GateControlType.DIRECT_DRIVE;
        };
    }
}
