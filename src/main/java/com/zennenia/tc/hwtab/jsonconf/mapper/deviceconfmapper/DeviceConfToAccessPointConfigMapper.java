/*
 * Builds the configuration record for one access point, given by index ap, from a DeviceConf. The
 * index goes unchanged to the door, turnstile, gate and terminal mappers and to every input and
 * output line mapper. It also shifts the bit positions read from packed parameters. All four
 * type-specific configurations are built whatever access point mode is decoded, so the record
 * carries all of them side by side.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToAccessPointConfigMapper {
    /**
     * The emergency unlock flag is one bit per access point: its position is the parameter's base
     * bit plus ap, so access point 1 reads the bit right after access point 0's. Each line mapper
     * call pairs ap with a fixed port map line id, and the same ids are used for every access
     * point.
     */
    protected static AccessPointConfig map(DeviceConf deviceConf, int ap) {
        // the numeric arguments of the line mappers are port map line ids
        return AccessPointConfig.builder()
                .referenceAp(ap)
                .disableEmergencyUnlock(deviceConf.getBitFromParam(DeviceParam.DISABLE_EMERGENCY_UNLOCK.getParam(), DeviceParam.DISABLE_EMERGENCY_UNLOCK.getBit() + ap))
                .accessPointMode(mapDeviceConfToAccessPointType(deviceConf, ap))
                .doorConfiguration(DeviceConfToDoorConfigMapper.map(deviceConf, ap))
                .turnstileConfiguration(DeviceConfToTurnstileConfigMapper.map(deviceConf, ap))
                .gateConfiguration(DeviceConfToGateConfigMapper.map(deviceConf, ap))
                .terminalConfiguration(DeviceConfToTerminalConfigMapper.map(deviceConf, ap))
                .breathalyzerRequestInput(DeviceConfToInputLineMapper.map(deviceConf, ap, 57))
                .lockedModeRequestInput(DeviceConfToInputLineMapper.map(deviceConf, ap, 37))
                .normalModeRequestInput(DeviceConfToInputLineMapper.map(deviceConf, ap, 36))
                .unlockedModeRequestInput(DeviceConfToInputLineMapper.map(deviceConf, ap, 38))
                .sanctionRequestOnDeny(DeviceConfToOutputLineMapper.map(deviceConf, ap, 25))
                .sanctionRequestOnAllow(DeviceConfToOutputLineMapper.map(deviceConf, ap, 24))
                .lockedIndication(DeviceConfToOutputLineMapper.map(deviceConf, ap, 43))
                .unlockedIndication(DeviceConfToOutputLineMapper.map(deviceConf, ap, 48))
                .breakInSignal(DeviceConfToOutputLineMapper.map(deviceConf, ap, 28))
                .returnCardExit(DeviceConfToOutputLineMapper.map(deviceConf, ap, 46))
                .returnCardEntry(DeviceConfToOutputLineMapper.map(deviceConf, ap, 47))
                .withdrawCardExit(DeviceConfToOutputLineMapper.map(deviceConf, ap, 44))
                .withdrawCardEntry(DeviceConfToOutputLineMapper.map(deviceConf, ap, 45))
                .breathalyzerWaitExit(DeviceConfToOutputLineMapper.map(deviceConf, ap, 55))
                .breathalyzerWaitEntry(DeviceConfToOutputLineMapper.map(deviceConf, ap, 56))
                .escortWaitExit(DeviceConfToOutputLineMapper.map(deviceConf, ap, 59))
                .escortWaitEntry(DeviceConfToOutputLineMapper.map(deviceConf, ap, 60))
                .cardHoldSignal(DeviceConfToOutputLineMapper.map(deviceConf, ap, 53))
                .build();
    }
    /**
     * Decodes the access point type from a 4-bit field per access point, all packed into one
     * parameter.
     */
    private static AccessPointType mapDeviceConfToAccessPointType(DeviceConf deviceConf, int ap) {
        // The field starts at bit ap*4, so ap 0 reads from offset 0 and ap 3 from offset 12; codes
        // 1 to 4 select a type, and 0 or any other code, such as 5, falls to NOT_SET.
        int type = deviceConf.getBitsFromParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), ap*4, 4);
        return switch (type) {
            case 1 -> AccessPointType.DOOR;
            case 2 -> AccessPointType.TURNSTILE;
            case 3 -> AccessPointType.GATE;
            case 4 -> AccessPointType.TERMINAL;
            default -> AccessPointType.NOT_SET;
        };
    }

}
