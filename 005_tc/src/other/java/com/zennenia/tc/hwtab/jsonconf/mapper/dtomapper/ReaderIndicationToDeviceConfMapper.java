/*
 * Packs one reader's indication settings into the LED parameters of a DeviceConf. The reader index
 * picks a pair of DeviceParam entries. The private switch helpers turn each enum setting into a
 * code from 0 to 3, and each code or flag is written at a fixed bit offset. The security-state
 * code goes into the second parameter of the pair, and everything else goes into the first.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessAllowSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControllerStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.SecurityStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.records.ReaderIndication;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class ReaderIndicationToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, int number, ReaderIndication readerIndication) {
        // The number argument is the row index, so only 0, 1 and 2 are accepted; any other value
        // throws ArrayIndexOutOfBoundsException before anything is written.
        DeviceParam[][] readerBits = {
                {DeviceParam.LED1_PARAM1, DeviceParam.LED1_PARAM2},
                {DeviceParam.LED2_PARAM1, DeviceParam.LED2_PARAM2},
                {DeviceParam.LED3_PARAM1, DeviceParam.LED3_PARAM2}
        };

        DeviceParam param1 = readerBits[number][0];
        DeviceParam param2 = readerBits[number][1];

        // Layout relative to param1's base bit b: b is invert, b+1..b+2 the access code, b+3 the
        // deny flag, b+4..b+5 the controller-state code, b+6 other events and b+7 cancel PIN
        // entry; for example LONG writes 2 into the two bits starting at b+1.
        deviceConf.setBitsInParam(param1.getParam(), param1.getBit() + 1, 2, mapAccessAllowSignal(readerIndication.allowAccess()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 3, readerIndication.signalDenyAccess());
        deviceConf.setBitsInParam(param1.getParam(), param1.getBit() + 4, 2, mapControllerStateSignal(readerIndication.signalChangeControllerState()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 6, readerIndication.signalOtherEvents());
        // Unlike the other fields, this one uses param2's own offset and length rather than a
        // shift from a base bit.
        deviceConf.setBitsInParam(param2.getParam(), param2.getOffset(), param2.getLength(), mapSecurityStateSignal(readerIndication.signalSecurityState()));
        deviceConf.setBitInParam(param1.getParam(), param1.getBit() + 7, readerIndication.signalCancelPinEntry());
        deviceConf.setBitInParam(param1.getParam(), param1.getBit(), readerIndication.invert());
    }



    private static int mapAccessAllowSignal(AccessAllowSignal accessAllowSignal) {
        return switch (accessAllowSignal) {
            case DISABLE -> 0;
            case SHORT -> 1;
            case LONG -> 2;
            case TOGGLE -> 3;
        };
    }

    private static int mapControllerStateSignal(ControllerStateSignal controllerStateSignal) {
        return switch (controllerStateSignal) {
            case DISABLE -> 0;
            case NORMAL -> 1;
            case LOCKED -> 2;
            case UNLOCKED -> 3;
        };
    }

    private static int mapSecurityStateSignal(SecurityStateSignal securityStateSignal) {
        return switch (securityStateSignal) {
            case DISABLE -> 0;
            case DISARMED -> 1;
            case ARMED -> 2;
            case FIRED -> 3;
        };
    }

}
