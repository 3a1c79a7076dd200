package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.TerminalConfig;

public class TerminalConfigToDeviceConfMapper {
    /**
     * Writes the terminal's exit and entry sensors as input lines 29 and 30 of the given access
     * point.
     */
    protected static void map (DeviceConf deviceConf, int referenceAp, TerminalConfig config) {
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 29, config.exitSensor());
        InputLineToDeviceConfMapper.map(deviceConf, referenceAp, 30, config.entrySensor());
    }
}
