/*
 * Gathers the settings shared by the four access point kinds into one record by calling the door,
 * turnstile, gate and terminal common mappers in turn; none of them takes an access point index,
 * so the result applies to every access point.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointsCommonConfig;

public class DeviceConfToAccessPointsCommonConfigMapper {
    protected static AccessPointsCommonConfig map(DeviceConf deviceConf) {
        return AccessPointsCommonConfig.builder()
                .door(DeviceConfToCommonDoorConfigMapper.map(deviceConf))
                .turnstile(DeviceConfToCommonTurnstileConfigMapper.map(deviceConf))
                .gate(DeviceConfToCommonGateConfigMapper.map(deviceConf))
                .terminal(DeviceConfToCommonTerminalConfigMapper.map(deviceConf))
                .build();
    }
}
