/*
 * Decodes a break reaction type from a 4-bit field per access point, inside whichever parameter
 * number the caller passes.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.BreakReactionType;

public class DeviceConfToBreakReactionTypeMapper {
    protected static BreakReactionType map(DeviceConf deviceConf, int param, int ap) {
        // For ap 2 the field starts at bit 8; unlike the access point type, code 0 here is a real
        // value (BREAK), and only codes outside 0 to 4 give NOT_SET.
        int type = deviceConf.getBitsFromParam(param, ap*4, 4);
        return switch (type) {
            case 0 -> BreakReactionType.BREAK;
            case 1 -> BreakReactionType.IGNORE;
            case 2 -> BreakReactionType.EXIT_PASS_BY_BUTTON;
            case 3 -> BreakReactionType.ENTRY_PASS_BY_BUTTON;
            case 4 -> BreakReactionType.UNKNOWN_DIR_PASS_BUTTON;
            default -> BreakReactionType.NOT_SET;
        };
    }
}
