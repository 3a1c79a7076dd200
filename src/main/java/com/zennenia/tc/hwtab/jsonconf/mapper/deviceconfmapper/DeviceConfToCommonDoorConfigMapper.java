/*
 * Builds the door settings shared by all access points from DeviceConf parameters. Durations,
 * delays and the auto opening setting are copied as stored values, and the other flags are read as
 * single bits. The electromagnetic lock timing is the one decoded field: a set
 * LOCK_ELECTROMAGNETIC_LOCK_AFTER bit gives CLOSED and a clear bit gives OPENED.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.LockElectromagneticLockAfter;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonDoorConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToCommonDoorConfigMapper {
    protected static CommonDoorConfig map(DeviceConf deviceConf) {
        return CommonDoorConfig.builder()
                .doorHoldingSignalDuration(DeviceParam.DOOR_HOLDING_SIGNAL_DURATION.getValue(deviceConf))
                .doorOpeningWaitDuration(DeviceParam.DOOR_OPENING_WAIT_DURATION.getValue(deviceConf))
                .lockControlPulseDuration(DeviceParam.LOCK_CONTROL_PULSE_DURATION.getValue(deviceConf))
                .lockElectromagneticLockAfter(mapDeviceConfToLockElectromagneticLockAfter(deviceConf))
                .preventOpeningWhenOtherOpen(DeviceParam.PREVENT_OPENING_WHEN_OTHER_OPEN.getBit(deviceConf))
                .lockClosingDelay(DeviceParam.LOCK_CLOSING_DELAY.getValue(deviceConf))
                .fixPassageOnIdentification(DeviceParam.FIX_PASSAGE_ON_IDENTIFICATION.getBit(deviceConf))
                .autoDoorOpeningAfterEntry(DeviceParam.AUTO_DOOR_OPENING_AFTER_ENTRY.getValue(deviceConf))
                .electromechanicalLock(DeviceParam.ELECTROMECHANICAL_LOCK.getBit(deviceConf))
                .build();
    }

    private static LockElectromagneticLockAfter mapDeviceConfToLockElectromagneticLockAfter(DeviceConf deviceConf) {
        return DeviceParam.LOCK_ELECTROMAGNETIC_LOCK_AFTER.getBit(deviceConf) ? LockElectromagneticLockAfter.CLOSED : LockElectromagneticLockAfter.OPENED;
    }
}
