/*
 * Assembles the eight reader sections by calling the per-reader mapper with zero-based indices 0
 * to 7.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullReadersConfig;

public class DeviceConfToFullReadersConfigMapper {
    protected static FullReadersConfig map(DeviceConf deviceConf) {
        return FullReadersConfig.builder()
                .reader1(DeviceConfToReadersConfigMapper.map(deviceConf, 0))
                .reader2(DeviceConfToReadersConfigMapper.map(deviceConf, 1))
                .reader3(DeviceConfToReadersConfigMapper.map(deviceConf, 2))
                .reader4(DeviceConfToReadersConfigMapper.map(deviceConf, 3))
                .reader5(DeviceConfToReadersConfigMapper.map(deviceConf, 4))
                .reader6(DeviceConfToReadersConfigMapper.map(deviceConf, 5))
                .reader7(DeviceConfToReadersConfigMapper.map(deviceConf, 6))
                .reader8(DeviceConfToReadersConfigMapper.map(deviceConf, 7))
                .build();
    }
}
