/*
 * Assembles the settings of all four access points by calling the per-access-point mapper once for
 * each.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullAccessPointsConfig;

public class DeviceConfToFullAccessPointsConfigMapper {
    protected static FullAccessPointsConfig map(DeviceConf deviceConf) {
        // Indices are zero-based, so ap1 reads access point 0 and ap4 reads access point 3.
        return FullAccessPointsConfig.builder()
                .ap1(DeviceConfToAccessPointConfigMapper.map(deviceConf, 0))
                .ap2(DeviceConfToAccessPointConfigMapper.map(deviceConf, 1))
                .ap3(DeviceConfToAccessPointConfigMapper.map(deviceConf, 2))
                .ap4(DeviceConfToAccessPointConfigMapper.map(deviceConf, 3))
                .build();
    }
}
