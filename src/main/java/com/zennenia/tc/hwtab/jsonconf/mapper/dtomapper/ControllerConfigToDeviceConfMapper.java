/*
 * Public entry point that fills a DeviceConf from a whole ControllerConfig by handing its readers,
 * common, access-points-common and access-point sections to their mappers in that order, all
 * writing into the same object.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;

public class ControllerConfigToDeviceConfMapper {
    /**
     * Nothing is returned; deviceConf is changed in place.
     */
    public static void map(DeviceConf deviceConf, ControllerConfig controllerConfig) {
        FullReadersConfigToDeviceConfMapper.map(deviceConf, controllerConfig.readers());
        CommonConfigToDeviceConfMapper.map(deviceConf, controllerConfig.common());
        AccessPointsCommonConfigToDeviceConfMapper.map(deviceConf, controllerConfig.accessPointsCommon());
        FullAccessPointsConfigToDeviceConfMapper.map(deviceConf, controllerConfig.accessPoints());
    }
}
