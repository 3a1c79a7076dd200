/*
 * Writes the door settings shared by all door access points into DeviceConf. Each record field
 * goes to its own DeviceParam, numbers through setValue and flags through setBit. The only
 * conversion is the electromagnetic lock setting, which becomes a single flag.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.LockElectromagneticLockAfter;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonDoorConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class CommonDoorConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, CommonDoorConfig commonConfig) {
        DeviceParam.DOOR_HOLDING_SIGNAL_DURATION.setValue(deviceConf, commonConfig.doorHoldingSignalDuration());
        DeviceParam.DOOR_OPENING_WAIT_DURATION.setValue(deviceConf, commonConfig.doorOpeningWaitDuration());
        DeviceParam.LOCK_CONTROL_PULSE_DURATION.setValue(deviceConf, commonConfig.lockControlPulseDuration());
        DeviceParam.LOCK_ELECTROMAGNETIC_LOCK_AFTER.setBit(deviceConf, mapLockElectromagneticLockAfter(commonConfig.lockElectromagneticLockAfter()));
        DeviceParam.PREVENT_OPENING_WHEN_OTHER_OPEN.setBit(deviceConf, commonConfig.preventOpeningWhenOtherOpen());
        DeviceParam.LOCK_CLOSING_DELAY.setValue(deviceConf, commonConfig.lockClosingDelay());
        DeviceParam.FIX_PASSAGE_ON_IDENTIFICATION.setBit(deviceConf, commonConfig.fixPassageOnIdentification());
        DeviceParam.AUTO_DOOR_OPENING_AFTER_ENTRY.setValue(deviceConf, commonConfig.autoDoorOpeningAfterEntry());
        DeviceParam.ELECTROMECHANICAL_LOCK.setBit(deviceConf, commonConfig.electromechanicalLock());
    }

    /**
     * CLOSED sets the flag and OPENED clears it. With no default branch, a new constant fails to
     * compile until it is handled here, and null throws NullPointerException.
     */
    private static boolean mapLockElectromagneticLockAfter(LockElectromagneticLockAfter value) {
        return switch (value) {
            case CLOSED -> true;
            case OPENED -> false;
        };
    }

}
