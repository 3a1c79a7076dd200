/*
 * Decodes the indication settings of one reader LED from bit fields in device parameters. Each LED
 * has two parameters. The first holds an invert bit followed by packed signal fields, and the
 * second holds the security state signal at its own offset and length. Two-bit codes are turned
 * into enums by small switch methods.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessAllowSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControllerStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.SecurityStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReaderIndication;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToReaderIndicationMapper {
    protected static ReaderIndication map(DeviceConf deviceConf, int number) {
        // Indexed by the zero-based LED number, so only 0 to 2 are valid and any other number
        // throws ArrayIndexOutOfBoundsException.
        final DeviceParam[][] readerBits = {{ DeviceParam.LED1_PARAM1, DeviceParam.LED1_PARAM2 },
                { DeviceParam.LED2_PARAM1, DeviceParam.LED2_PARAM2 },
                { DeviceParam.LED3_PARAM1, DeviceParam.LED3_PARAM2 }};

        DeviceParam param1 = readerBits[number][0];
        DeviceParam param2 = readerBits[number][1];

        return ReaderIndication.builder()
                .allowAccess(mapSignalToAccessAllowSignal(deviceConf.getBitsFromParam(param1.getParam(), param1.getBit() + 1, 2)))
                .signalDenyAccess(deviceConf.getBitFromParam(param1.getParam(), param1.getBit() + 3))
                .signalChangeControllerState(mapSignalToControllerStateSignal(deviceConf.getBitsFromParam(param1.getParam(), param1.getBit() + 4, 2)))
                .signalOtherEvents(deviceConf.getBitFromParam(param1.getParam(), param1.getBit() + 6))
                .signalSecurityState(mapSignalToSecurityStateSignal(deviceConf.getBitsFromParam(param2.getParam(), param2.getOffset(), param2.getLength())))
                .signalCancelPinEntry(deviceConf.getBitFromParam(param1.getParam(), param1.getBit() + 7))
                .invert(deviceConf.getBitFromParam(param1.getParam(), param1.getBit()))
                .build();
    }

    /**
     * Code 0 and any code outside 1 to 3 give DISABLE; the other two signal mappers in this class
     * use the same scheme.
     */
    private static AccessAllowSignal mapSignalToAccessAllowSignal(int signal) {
        return switch (signal) {
            case 1 -> AccessAllowSignal.SHORT;
            case 2 -> AccessAllowSignal.LONG;
            case 3 -> AccessAllowSignal.TOGGLE;
            default -> AccessAllowSignal.DISABLE;
        };
    }

    private static ControllerStateSignal mapSignalToControllerStateSignal(int signal) {
        return switch (signal) {
            case 1 -> ControllerStateSignal.NORMAL;
            case 2 -> ControllerStateSignal.LOCKED;
            case 3 -> ControllerStateSignal.UNLOCKED;
            default -> ControllerStateSignal.DISABLE;
        };
    }

    private static SecurityStateSignal mapSignalToSecurityStateSignal(int signal) {
        return switch (signal) {
            case 1 -> SecurityStateSignal.ARMED;
            case 2 -> SecurityStateSignal.DISARMED;
            case 3 -> SecurityStateSignal.FIRED;
            default -> SecurityStateSignal.DISABLE;
        };
    }
}
