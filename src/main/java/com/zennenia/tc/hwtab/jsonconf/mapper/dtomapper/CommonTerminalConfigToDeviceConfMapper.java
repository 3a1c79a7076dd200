/*
 * Copies the terminal-wide setting that registers a pass only after sensor activation into a
 * single bit of the device configuration.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTerminalConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class CommonTerminalConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, CommonTerminalConfig config) {
        DeviceParam.REGISTER_PASS_ONLY_AFTER_SENSOR_ACTIVATION.setBit(deviceConf, config.registerPassOnlyAfterSensorActivation());
    }
}
