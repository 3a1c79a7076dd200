/*
 * Writes one reader's settings into an 8-bit field of a DeviceConf, chosen by reader index 0 to 7.
 * A missing config clears the whole field. Otherwise the access point, direction and type go into
 * three 2-bit slots, and the LED3 output line is handed to OutputLineToDeviceConfMapper.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReadersConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

import org.jspecify.annotations.Nullable;

public class ReadersConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, int number, @Nullable ReadersConfig readersConfig) {
        DeviceParam[] readerBits = {
                DeviceParam.READER1,
                DeviceParam.READER2,
                DeviceParam.READER3,
                DeviceParam.READER4,
                DeviceParam.READER5,
                DeviceParam.READER6,
                DeviceParam.READER7,
                DeviceParam.READER8
        };

        var param = readerBits[number];

        // The clear covers 8 bits from the base, more than the 6 written below, and the
        // output-line mapping is skipped when the config is null.
        if (readersConfig == null){
            deviceConf.setBitsInParam(param.getParam(), param.getBit(), 8, 0);
            return;
        }

        // referenceAp is 1-based while the 2-bit slot holds 0 to 3, so for example referenceAp 3
        // is stored as 2.
        int ap = readersConfig.referenceAp() - 1;
        deviceConf.setBitsInParam(param.getParam(), param.getBit(), 2, ap);
        deviceConf.setBitsInParam(param.getParam(), param.getBit() + 2, 2, mapReadersDirection(readersConfig.direction()));
        deviceConf.setBitsInParam(param.getParam(), param.getBit() + 4, 2, mapReadersType(readersConfig.readerType()));
        // Runs only for a non-null config and passes on the same reader index together with the
        // fixed value 54.
        OutputLineToDeviceConfMapper.map(deviceConf, number, 54, readersConfig.outputControlLed3());
    }


    private static int mapReadersDirection(ReadersDirection readersDirection) {
        return switch (readersDirection) {
            case NOT_SET -> 0;
            case EXIT -> 1;
            case ENTRY -> 2;
            case UNKNOWN -> 3;
        };
    }


    private static int mapReadersType(ReadersType readersType) {
        return switch (readersType) {
            case MAIN -> 0;
            case EXTRA -> 1;
            case DINGO_BREATHALYZER -> 2;
        };
    }

}
