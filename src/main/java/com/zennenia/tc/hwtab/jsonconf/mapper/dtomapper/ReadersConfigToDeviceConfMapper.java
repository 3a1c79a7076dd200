package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReadersConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

import org.jspecify.annotations.Nullable;

public class ReadersConfigToDeviceConfMapper {
    /**
     * reader is a zero-based index that must be 0 to 7, or the table lookup throws
     * ArrayIndexOutOfBoundsException; for example, reader 2 selects READER3.
     */
    protected static void map (DeviceConf deviceConf, int reader, @Nullable ReadersConfig config) {
        DeviceParam[] reader_bits = new DeviceParam[] {
            DeviceParam.READER1, DeviceParam.READER2, DeviceParam.READER3, DeviceParam.READER4,
            DeviceParam.READER5, DeviceParam.READER6, DeviceParam.READER7, DeviceParam.READER8
        };
        DeviceParam param = reader_bits[reader];

        if (config == null) {
            /* No config: clear all 8 bits of the reader entry */
            deviceConf.setBitsInParam(param.getParam(), param.getBit(), 8, 0);
        } else {
            // Bits 0 to 1 of the slot hold the access point number, and 2 bits leave room only for
            // values 0 to 3.
            deviceConf.setBitsInParam(param.getParam(), param.getBit() + 0, 2,
                                      config.referenceAp());
            deviceConf.setBitsInParam(param.getParam(), param.getBit() + 2, 2,
                                      mapReadersDirection(config.direction()));
            deviceConf.setBitsInParam(param.getParam(), param.getBit() + 4, 2,
                                      mapReadersType(config.readerType()));
            // The output line is keyed by the config's access point, not by the reader index, so
            // two readers on one access point write the same line.
            OutputLineToDeviceConfMapper.map(deviceConf, config.referenceAp(), 54,
                                             config.outputControlLed3());
        }
    }

    /**
     * Each code fits the 2-bit field; adding a fifth constant would need a wider field.
     */
    private static int mapReadersDirection(ReadersDirection direction) {
        return switch(direction)
        {
            case NOT_SET -> 0;
            case EXIT -> 1;
            case ENTRY -> 2;
            case UNKNOWN -> 3;
        };
    }

    private static int mapReadersType(ReadersType type) {
        return switch(type)
        {
            case MAIN -> 0;
            case EXTRA -> 1;
            case DINGO_BREATHALYZER -> 2;
        };
    }
}
