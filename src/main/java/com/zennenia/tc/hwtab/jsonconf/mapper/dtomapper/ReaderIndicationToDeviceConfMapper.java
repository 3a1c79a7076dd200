/*
 * Packs one reader's LED indication settings into two device parameters. Counting from param1's
 * base bit b: b holds invert, b+1 and b+2 the access-allow code, b+3 deny, b+4 and b+5 the
 * controller-state code, b+6 other events and b+7 cancel PIN entry; the security-state code goes
 * into param2 at its own offset and length.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessAllowSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControllerStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.SecurityStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReaderIndication;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class ReaderIndicationToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, int number, ReaderIndication indication) {
        // The table is rebuilt on each call; number picks a row, so only 0, 1 and 2 are valid and
        // anything else throws ArrayIndexOutOfBoundsException.
        DeviceParam[][] readerBits = {
                {DeviceParam.LED1_PARAM1, DeviceParam.LED1_PARAM2},
                {DeviceParam.LED2_PARAM1, DeviceParam.LED2_PARAM2},
                {DeviceParam.LED3_PARAM1, DeviceParam.LED3_PARAM2}
        };

        DeviceParam param1 = readerBits[number][0];
        DeviceParam param2 = readerBits[number][1];

        // Two-bit fields take codes 0 to 3; for example LONG writes 2 into bits b+1 and b+2.
        deviceConf.setBitsInParam(param1.getParam(), param1.getBit()+1, 2, mapAccessAllowSignal(indication.allowAccess()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 3, indication.signalDenyAccess());

        deviceConf.setBitsInParam(param1.getParam(), param1.getBit() + 4, 2, mapControllerStateSignal(indication.signalChangeControllerState()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 6, indication.signalOtherEvents());

        // Only this call uses param2, and it takes getOffset and getLength rather than getBit.
        deviceConf.setBitsInParam(param2.getParam(), param2.getOffset(), param2.getLength(), mapSecurityStateSignal(indication.signalSecurityState()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 7, indication.signalCancelPinEntry());
        deviceConf.setBitInParam(param1.getParam(), param1.getBit(), indication.invert());
    }

    private static int mapAccessAllowSignal(AccessAllowSignal signal) {
        return switch (signal) {
            case DISABLE -> 0;
            case SHORT -> 1;
            case LONG -> 2;
            case TOGGLE -> 3;
        };
    }

    private static int mapControllerStateSignal(ControllerStateSignal signal) {
        return switch (signal) {
            case DISABLE -> 0;
            case NORMAL -> 1;
            case LOCKED -> 2;
            case UNLOCKED -> 3;
        };
    }

    private static int mapSecurityStateSignal(SecurityStateSignal signal) {
        return switch (signal) {
            case DISABLE -> 0;
            case ARMED -> 1;
            case DISARMED -> 2;
            case FIRED -> 3;
        };
    }
}
