/*
 * Copies the access point and delay of an alarm line from the device configuration record into the
 * AlarmLine record, with no conversion.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AlarmLine;

public class DeviceConfToAlarmLineMapper {
    protected static AlarmLine map(AlarmLineDeviceConf alarmLineDeviceConf) {
        return AlarmLine.builder()
                .accessPoint(alarmLineDeviceConf.accessPoint())
                .delay(alarmLineDeviceConf.delay())
                .build();
    }
}
