/*
 * Writes an input line that can be switched on or off. A flag bit records whether the line is
 * checked, and the port map gains or loses the entry that binds the line to a port along with its
 * normal state.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.BoolInputLine;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class BoolInputLineToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, DeviceParam deviceParamForCheck, int referenceAp, int portMapLine, int portValue, BoolInputLine config) {
        deviceParamForCheck.setBit(deviceConf, config.check());
        // Removing the entry when the line is unchecked keeps the port map holding an entry for
        // this line only while the flag bit is set.
        if (config.check()) {
            deviceConf.setPortMapEntry(portMapLine, referenceAp, new Port(portValue, mapInputState(config.normalState())));
        } else {
            deviceConf.removePortMapEntry(portMapLine, referenceAp);
        }
    }

    /**
     * NORMALLY_OPENED is stored as true and NORMALLY_CLOSED as false.
     */
    private static boolean mapInputState(InputState value) {
        return switch (value) {
            case NORMALLY_CLOSED -> false;
            case NORMALLY_OPENED -> true;
        };
    }
}
