/*
 * Converts an alarm line setting by passing its access point and delay to the AlarmLineDeviceConf
 * constructor; the caller stores the result.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.AlarmLine;

public class AlarmLineToDeviceConfMapper {
    protected static AlarmLineDeviceConf map(AlarmLine config) {
        return new AlarmLineDeviceConf(config.accessPoint(), config.delay());
    }
}
