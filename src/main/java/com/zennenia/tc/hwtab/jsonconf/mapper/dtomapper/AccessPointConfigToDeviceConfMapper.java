/*
 * Writes one access point's settings from an AccessPointConfig into the shared DeviceConf, in the
 * opposite direction to the deviceconfmapper classes. map takes the access point index from the
 * config itself and passes it to every sub-mapper, so each one writes only the bits and port-map
 * entries of that slot. The door, turnstile, gate and terminal sub-configs are all written on
 * every call, whichever access point type is selected.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class AccessPointConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, AccessPointConfig config) {
        // The index is used in two ways: as a bit offset for one-bit flags, and multiplied by 4
        // for 4-bit fields.
        final int referenceAp = config.referenceAp();
        // common
        deviceConf.setBitInParam(DeviceParam.DISABLE_EMERGENCY_UNLOCK.getParam(), DeviceParam.DISABLE_EMERGENCY_UNLOCK.getBit() + referenceAp, config.disableEmergencyUnlock());
        mapAccessPointTypeToDeviceConf(deviceConf, referenceAp, config.accessPointMode());
        //  device
        DoorConfigToDeviceConfMapper.map(deviceConf, referenceAp, config.doorConfiguration());
        TurnstileConfigToDeviceConfMapper.map(deviceConf, referenceAp, config.turnstileConfiguration());
        GateConfigToDeviceConfMapper.map(deviceConf, referenceAp, config.gateConfiguration());
        TerminalConfigToDeviceConfMapper.map(deviceConf, referenceAp, config.terminalConfiguration());
        // The third argument is the port-map line that the input line is bound to for this access
        // point. Each request input and each output below has its own fixed line number.
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 57, config.breathalyzerRequestInput());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 37, config.lockedModeRequestInput());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 36, config.normalModeRequestInput());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 38, config.unlockedModeRequestInput());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 25, config.sanctionRequestOnDeny());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 24, config.sanctionRequestOnAllow());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 43, config.lockedIndication());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 48, config.unlockedIndication());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 28, config.breakInSignal());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 46, config.returnCardExit());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 47, config.returnCardEntry());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 44, config.withdrawCardExit());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 45, config.withdrawCardEntry());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 55, config.breathalyzerWaitExit());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 56, config.breathalyzerWaitEntry());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 59, config.escortWaitExit());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 60, config.escortWaitEntry());
        OutputLineToDeviceConfMapper.map(deviceConf, referenceAp, 53, config.cardHoldSignal());
    }

    /**
     * The switch has no default, so adding an AccessPointType constant fails to compile until it
     * gets a code here. A null value throws NullPointerException. TURNSTILE at referenceAp 1
     * writes 2 into bits 4 to 7.
     */
    private static void mapAccessPointTypeToDeviceConf(DeviceConf deviceConf, int referenceAp, AccessPointType value) {
        int mode = switch (value) {
            case NOT_SET -> 0;
            case DOOR -> 1;
            case TURNSTILE -> 2;
            case GATE -> 3;
            case TERMINAL -> 4;
        };
        deviceConf.setBitsInParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), referenceAp * 4, 4, mode);
    }
}
