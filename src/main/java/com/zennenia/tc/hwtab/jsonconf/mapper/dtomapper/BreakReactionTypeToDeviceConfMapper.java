/*
 * Encodes a break reaction into the access point's 4-bit field of a parameter chosen by the
 * caller, so one mapper serves both entry and exit reactions.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.BreakReactionType;

public class BreakReactionTypeToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, int param, int referenceAp, BreakReactionType reaction) {
        int mode = switch (reaction) {
            // BREAK and NOT_SET both write 0, so the stored value does not tell them apart.
            case BREAK, NOT_SET -> 0;
            case IGNORE -> 1;
            case EXIT_PASS_BY_BUTTON -> 0x02;
            case ENTRY_PASS_BY_BUTTON -> 0x03;
            case UNKNOWN_DIR_PASS_BUTTON -> 0x04;
        };
        deviceConf.setBitsInParam(param, referenceAp * 4, 4, mode);
    }
}
