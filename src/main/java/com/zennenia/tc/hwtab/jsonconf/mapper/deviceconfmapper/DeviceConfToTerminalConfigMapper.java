package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TerminalConfig;

/**
 * Maps the exit and entry sensor inputs of one access point.
 */
public class DeviceConfToTerminalConfigMapper {
    protected static TerminalConfig map(DeviceConf deviceConf, int ap) {
        return TerminalConfig.builder()
                .exitSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 29))
                .entrySensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 30))
                .build();
    }
}
