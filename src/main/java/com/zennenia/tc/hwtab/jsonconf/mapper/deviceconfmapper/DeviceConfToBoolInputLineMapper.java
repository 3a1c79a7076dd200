/*
 * Turns one port map line of an access point into a boolean input setting: the check flag comes
 * from a device parameter bit, and the normal state comes from the inversion flag of the entry's
 * target port.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.BoolInputLine;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToBoolInputLineMapper {
    protected static BoolInputLine map(DeviceConf deviceConf, DeviceParam deviceParam, int ap, int line) {
        PortMapEntry entry = deviceConf.getPortMapEntry(ap, line);
        // With no port map entry for this access point and line, a default BoolInputLine is
        // returned and the parameter bit is never read.
        if (entry == null)
            return new BoolInputLine();
        return BoolInputLine.builder()
                .check(deviceParam.getBit(deviceConf))
                .normalState(mapInversionToInputState(entry.getTargetPort().getInversion()))
                .build();
    }


    private static InputState mapInversionToInputState(boolean inversion) {
        // A set inversion flag means normally open, and a clear one means normally closed.
        return inversion ? InputState.NORMALLY_OPENED : InputState.NORMALLY_CLOSED;
    }
}
