/*
 * Maps the eight reader configs onto the device configuration by giving each one a zero-based
 * index, so reader1 goes to position 0 and reader8 to position 7.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullReadersConfig;

public class FullReadersConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, FullReadersConfig fullConfig) {
        // Reader n is passed index n - 1; changing a number here moves that reader's settings to a
        // different slot.
        ReadersConfigToDeviceConfMapper.map(deviceConf, 0, fullConfig.reader1());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 1, fullConfig.reader2());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 2, fullConfig.reader3());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 3, fullConfig.reader4());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 4, fullConfig.reader5());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 5, fullConfig.reader6());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 6, fullConfig.reader7());
        ReadersConfigToDeviceConfMapper.map(deviceConf, 7, fullConfig.reader8());
    }
}
