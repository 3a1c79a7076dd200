/*
 * Builds the terminal settings shared by all access points, which hold one flag read from the
 * REGISTER_PASS_ONLY_AFTER_SENSOR_ACTIVATION bit of the device configuration.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTerminalConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToCommonTerminalConfigMapper {
    protected static CommonTerminalConfig map(DeviceConf deviceConf) {
        return CommonTerminalConfig.builder()
                .registerPassOnlyAfterSensorActivation(DeviceParam.REGISTER_PASS_ONLY_AFTER_SENSOR_ACTIVATION.getBit(deviceConf))
                .build();
    }
}
