/*
 * Decodes one reader's settings from an eight-bit field in a per-reader device parameter and
 * returns null when the reader is not configured. The field packs the reference access point, the
 * direction and the reader type in two-bit groups. The reference access point is also used to look
 * up the reader's LED control output line.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReadersConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

import org.jspecify.annotations.Nullable;

public class DeviceConfToReadersConfigMapper {
    protected static @Nullable ReadersConfig map(DeviceConf deviceConf, int number) {
        // Indexed by the zero-based reader number, so valid numbers are 0 to 7 and others throw
        // ArrayIndexOutOfBoundsException.
        final DeviceParam[] readerBits = {
                DeviceParam.READER1,
                DeviceParam.READER2,
                DeviceParam.READER3,
                DeviceParam.READER4,
                DeviceParam.READER5,
                DeviceParam.READER6,
                DeviceParam.READER7,
                DeviceParam.READER8
        };

        DeviceParam param = readerBits[number];
        int reader = deviceConf.getBitsFromParam(param.getParam(), param.getBit(), 8);
        // Only a fully zero eight-bit field means no reader; in that case no port lookup is made.
        if (reader == 0) {
            return null;
        }

        // Bits b to b+1 hold the reference access point, b+2 to b+3 the direction and b+4 to b+5
        // the type. A reference access point of 0 is valid here, because a nonzero byte still
        // builds a config; for example direction 2 with type 1 gives ENTRY and EXTRA.
        int referenceAp = deviceConf.getBitsFromParam(param.getParam(), param.getBit(), 2);
        return ReadersConfig.builder()
                .referenceAp(referenceAp)
                .direction(mapDirectionToReadersDirection(deviceConf.getBitsFromParam(param.getParam(), param.getBit() + 2, 2)))
                .readerType(mapTypeToReadersType(deviceConf.getBitsFromParam(param.getParam(), param.getBit() + 4, 2)))
                .outputControlLed3(DeviceConfToOutputLineMapper.map(deviceConf, referenceAp, 54))
                .build();
    }

    private static ReadersDirection mapDirectionToReadersDirection(int direction) {
        return switch (direction) {
            case 1 -> ReadersDirection.EXIT;
            case 2 -> ReadersDirection.ENTRY;
            case 3 -> ReadersDirection.UNKNOWN;
            default -> ReadersDirection.NOT_SET;
        };
    }

    private static ReadersType mapTypeToReadersType(int type) {
        return switch (type) {
            case 1 -> ReadersType.EXTRA;
            case 2 -> ReadersType.DINGO_BREATHALYZER;
            default -> ReadersType.MAIN;
        };
    }
}
