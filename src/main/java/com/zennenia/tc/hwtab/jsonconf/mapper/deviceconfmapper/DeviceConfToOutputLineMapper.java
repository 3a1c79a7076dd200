/*
 * Turns one port map entry of an access point into an output line record, in the same way as the
 * input line mapper. The target port selects the output and its inversion flag selects the normal
 * state. The entry is found by access point index and a logical line number given by the caller.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalOutput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.OutputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.OutputLine;

public class DeviceConfToOutputLineMapper {
    protected static OutputLine map(DeviceConf deviceConf, int ap, int line) {
        PortMapEntry portMapEntry = deviceConf.getPortMapEntry(ap, line);
        // When this access point and line have no entry, the output line comes from the
        // no-argument constructor rather than from the builder.
        if (portMapEntry == null) {
            return new OutputLine();
        }

        return OutputLine.builder()
                .normalState(mapInversionToOutputState(portMapEntry.getTargetPort().getInversion()))
                .output(mapPortToDigitalOutput(portMapEntry.getTargetPort()))
                .build();
    }

    /**
     * An inverted port means the output is normally active; a non-inverted one means normally
     * inactive.
     */
    private static OutputState mapInversionToOutputState(boolean inversion) {
        return inversion ? OutputState.NORMALLY_ACTIVE : OutputState.NORMALLY_INACTIVE;
    }

    /**
     * Covers ports 13 to 36 and 39 to 42; port 37 and every input port number fall to NOT_SET.
     * Ports 22 to 29 come in A/B pairs, so 22 + 2*(n-1) is LnA and the next number is LnB; for
     * example 26 gives L3A and 27 gives L3B.
     */
    private static DigitalOutput mapPortToDigitalOutput(Port targetPort) {
        return switch (targetPort.getPort()) {
            case 13 -> DigitalOutput.PORT_K1;
            case 14 -> DigitalOutput.PORT_K2;
            case 15 -> DigitalOutput.PORT_K3;
            case 16 -> DigitalOutput.PORT_K4;
            case 17 -> DigitalOutput.PORT_OUT1;
            case 18 -> DigitalOutput.PORT_OUT2;
            case 19 -> DigitalOutput.PORT_OUT3;
            case 20 -> DigitalOutput.PORT_OUT4;
            case 21 -> DigitalOutput.PORT_OUT5;
            case 22 -> DigitalOutput.PORT_L1A;
            case 23 -> DigitalOutput.PORT_L1B;
            case 24 -> DigitalOutput.PORT_L2A;
            case 25 -> DigitalOutput.PORT_L2B;
            case 26 -> DigitalOutput.PORT_L3A;
            case 27 -> DigitalOutput.PORT_L3B;
            case 28 -> DigitalOutput.PORT_L4A;
            case 29 -> DigitalOutput.PORT_L4B;
            case 30 -> DigitalOutput.PORT_CPI1;
            case 31 -> DigitalOutput.PORT_CPI2;
            case 32 -> DigitalOutput.PORT_CPI3;
            case 33 -> DigitalOutput.PORT_LEDRX;
            case 34 -> DigitalOutput.PORT_LEDTX;
            case 35 -> DigitalOutput.PORT_LEDPWR;
            case 36 -> DigitalOutput.PORT_SND;
            case 39 -> DigitalOutput.PORT_BEEP1;
            case 40 -> DigitalOutput.PORT_BEEP2;
            case 41 -> DigitalOutput.PORT_BEEP3;
            case 42 -> DigitalOutput.PORT_BEEP4;
            default -> DigitalOutput.NOT_SET;
        };
    }
}
