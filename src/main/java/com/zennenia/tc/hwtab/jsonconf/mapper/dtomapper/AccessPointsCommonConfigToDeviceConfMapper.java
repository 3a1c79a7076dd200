/*
 * Writes the settings shared by all access points of each device type, handing the door,
 * turnstile, gate and terminal parts to their own mappers in that order.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointsCommonConfig;

public class AccessPointsCommonConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, AccessPointsCommonConfig config) {
        CommonDoorConfigToDeviceConfMapper.map(deviceConf, config.door());
        CommonTurnstileConfigToDeviceConfMapper.map(deviceConf, config.turnstile());
        CommonGateConfigToDeviceConfMapper.map(deviceConf, config.gate());
        CommonTerminalConfigToDeviceConfMapper.map(deviceConf, config.terminal());
    }
}
