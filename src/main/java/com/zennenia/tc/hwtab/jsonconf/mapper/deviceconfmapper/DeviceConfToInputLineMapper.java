/*
 * Turns one port map entry of an access point into an input line record. The entry's target port
 * selects the physical or OSDP input, and its inversion flag selects the normal state. The entry
 * is found by access point index and a logical line number chosen by the calling mapper.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalInput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.InputLine;

public class DeviceConfToInputLineMapper {
    protected static InputLine map(DeviceConf deviceConf, int ap, int line) {
        PortMapEntry portMapEntry = deviceConf.getPortMapEntry(ap, line);
        // When there is no entry, the result comes from the no-argument constructor instead of the
        // builder, so its fields hold whatever that constructor sets.
        if (portMapEntry == null) {
            return new InputLine();
        }

        return InputLine.builder()
                .normalState(mapInversionToInputState(portMapEntry.getTargetPort().getInversion()))
                .input(mapPortToDigitalInput(portMapEntry.getTargetPort()))
                .build();
    }

    /**
     * An inverted port is reported as normally opened and a non-inverted one as normally closed.
     */
    private static InputState mapInversionToInputState(boolean inversion) {
        return inversion ? InputState.NORMALLY_OPENED : InputState.NORMALLY_CLOSED;
    }

    /**
     * Port numbers 0 to 12 and 38 map to PORT_ inputs. Numbers 68 to 91 are OSDP inputs in groups
     * of three per reader port, so 68 + 3*(p-1) + (n-1) is input n of port p; for example 80 gives
     * P5 IN1. Any other number, including output port numbers, gives NOT_SET.
     */
    private static DigitalInput mapPortToDigitalInput(Port targetPort) {
        return switch (targetPort.getPort()) {
            case 0 -> DigitalInput.PORT_DET1;
            case 1 -> DigitalInput.PORT_DET2;
            case 2 -> DigitalInput.PORT_DET3;
            case 3 -> DigitalInput.PORT_DET4;
            case 4 -> DigitalInput.PORT_DET5;
            case 5 -> DigitalInput.PORT_DET6;
            case 6 -> DigitalInput.PORT_DET7;
            case 7 -> DigitalInput.PORT_DET8;
            case 8 -> DigitalInput.PORT_DET9;
            case 9 -> DigitalInput.PORT_DET10;
            case 10 -> DigitalInput.PORT_OPD;
            case 11 -> DigitalInput.PORT_FIRE;
            case 12 -> DigitalInput.PORT_DCD;
            case 38 -> DigitalInput.PORT_BAT;
            case 68 -> DigitalInput.OSDP_P1_IN1;
            case 69 -> DigitalInput.OSDP_P1_IN2;
            case 70 -> DigitalInput.OSDP_P1_IN3;
            case 71 -> DigitalInput.OSDP_P2_IN1;
            case 72 -> DigitalInput.OSDP_P2_IN2;
            case 73 -> DigitalInput.OSDP_P2_IN3;
            case 74 -> DigitalInput.OSDP_P3_IN1;
            case 75 -> DigitalInput.OSDP_P3_IN2;
            case 76 -> DigitalInput.OSDP_P3_IN3;
            case 77 -> DigitalInput.OSDP_P4_IN1;
            case 78 -> DigitalInput.OSDP_P4_IN2;
            case 79 -> DigitalInput.OSDP_P4_IN3;
            case 80 -> DigitalInput.OSDP_P5_IN1;
            case 81 -> DigitalInput.OSDP_P5_IN2;
            case 82 -> DigitalInput.OSDP_P5_IN3;
            case 83 -> DigitalInput.OSDP_P6_IN1;
            case 84 -> DigitalInput.OSDP_P6_IN2;
            case 85 -> DigitalInput.OSDP_P6_IN3;
            case 86 -> DigitalInput.OSDP_P7_IN1;
            case 87 -> DigitalInput.OSDP_P7_IN2;
            case 88 -> DigitalInput.OSDP_P7_IN3;
            case 89 -> DigitalInput.OSDP_P8_IN1;
            case 90 -> DigitalInput.OSDP_P8_IN2;
            case 91 -> DigitalInput.OSDP_P8_IN3;
            default -> DigitalInput.NOT_SET;
        };
    }
}
