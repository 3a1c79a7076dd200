/*
 * Passes the four access point configs ap1 to ap4, in that order, to
 * AccessPointConfigToDeviceConfMapper.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullAccessPointsConfig;

public class FullAccessPointsConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, FullAccessPointsConfig config) {
        // Unlike the reader mapper, no position index is passed here, so each call gets only its
        // own config.
        AccessPointConfigToDeviceConfMapper.map(deviceConf, config.ap1());
        AccessPointConfigToDeviceConfMapper.map(deviceConf, config.ap2());
        AccessPointConfigToDeviceConfMapper.map(deviceConf, config.ap3());
        AccessPointConfigToDeviceConfMapper.map(deviceConf, config.ap4());
    }
}
