/*
 * Stores an access point's control type, PULSE or POTENTIAL, as one bit per access point inside
 * the CONTROL_TYPE parameter.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class ControlTypeToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, final int ap, ControlType value) {
        boolean result = switch (value) {
            case PULSE -> true;
            case POTENTIAL -> false;
        };
        // The bit is offset by ap, so for ap 2 PULSE sets bit CONTROL_TYPE.getBit() + 2 to true.
        deviceConf.setBitInParam(DeviceParam.CONTROL_TYPE.getParam(), DeviceParam.CONTROL_TYPE.getBit() + ap, result);
    }
}
