/*
 * Decodes one access point's control type from its own bit at CONTROL_TYPE's base bit plus ap: a
 * set bit gives PULSE and a clear bit gives POTENTIAL.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToControlTypeMapper {
    protected static ControlType map(DeviceConf deviceConf, int ap) {
        return deviceConf.getBitFromParam(DeviceParam.CONTROL_TYPE.getParam(), DeviceParam.CONTROL_TYPE.getBit()+ap) ? ControlType.PULSE : ControlType.POTENTIAL;
    }
}
