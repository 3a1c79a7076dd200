/*
 * Writes one input line of an access point into the port map. The chosen physical input becomes a
 * port number and its normal state an inversion flag; a set input stores a Port at the given line
 * index and ap, while NOT_SET deletes any entry there.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalInput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.InputLine;

import java.util.Optional;

public class InputLineToDeviceConfMapper {

    /**
     * line is the port map line index chosen by the caller, such as 12 for a door opening sensor.
     */
    protected static void map(DeviceConf deviceConf, int ap, int line, InputLine inputLine) {
        boolean inversion = mapInputState(inputLine.normalState());
        Optional<Integer> targetPort = mapDigitalInputToPort(inputLine.input());
        if (targetPort.isPresent()) {
            deviceConf.setPortMapEntry(line, ap, new Port(targetPort.get(), inversion));
        } else {
            // Removing rather than skipping means a config that clears an input also clears the
            // entry an earlier mapping stored at this line and ap.
            deviceConf.removePortMapEntry(line, ap);
        }
    }


    private static boolean mapInputState(InputState inputState) {
        return switch (inputState) {
            case NORMALLY_CLOSED -> false;
            case NORMALLY_OPENED -> true;
        };
    }

    /**
     * Board inputs DET1 to DET10 take ports 0 to 9, and OSDP inputs are packed three per
     * peripheral from 68: OSDP_Pn_INk maps to 68 + 3(n-1) + (k-1), so OSDP_P3_IN2 gives 68 + 6 + 1
     * = 75.
     */
    private static Optional<Integer> mapDigitalInputToPort(DigitalInput digitalInput) {
        return switch (digitalInput) {
            case PORT_DET1 -> Optional.of(0);
            case PORT_DET2 -> Optional.of(1);
            case PORT_DET3 -> Optional.of(2);
            case PORT_DET4 -> Optional.of(3);
            case PORT_DET5 -> Optional.of(4);
            case PORT_DET6 -> Optional.of(5);
            case PORT_DET7 -> Optional.of(6);
            case PORT_DET8 -> Optional.of(7);
            case PORT_DET9 -> Optional.of(8);
            case PORT_DET10 -> Optional.of(9);
            case PORT_OPD -> Optional.of(10);
            case PORT_FIRE -> Optional.of(11);
            case PORT_DCD -> Optional.of(12);
            // PORT_BAT stands apart at 38, outside the other input ranges.
            case PORT_BAT -> Optional.of(38);
            case OSDP_P1_IN1 -> Optional.of(68);
            case OSDP_P1_IN2 -> Optional.of(69);
            case OSDP_P1_IN3 -> Optional.of(70);
            case OSDP_P2_IN1 -> Optional.of(71);
            case OSDP_P2_IN2 -> Optional.of(72);
            case OSDP_P2_IN3 -> Optional.of(73);
            case OSDP_P3_IN1 -> Optional.of(74);
            case OSDP_P3_IN2 -> Optional.of(75);
            case OSDP_P3_IN3 -> Optional.of(76);
            case OSDP_P4_IN1 -> Optional.of(77);
            case OSDP_P4_IN2 -> Optional.of(78);
            case OSDP_P4_IN3 -> Optional.of(79);
            case OSDP_P5_IN1 -> Optional.of(80);
            case OSDP_P5_IN2 -> Optional.of(81);
            case OSDP_P5_IN3 -> Optional.of(82);
            case OSDP_P6_IN1 -> Optional.of(83);
            case OSDP_P6_IN2 -> Optional.of(84);
            case OSDP_P6_IN3 -> Optional.of(85);
            case OSDP_P7_IN1 -> Optional.of(86);
            case OSDP_P7_IN2 -> Optional.of(87);
            case OSDP_P7_IN3 -> Optional.of(88);
            case OSDP_P8_IN1 -> Optional.of(89);
            case OSDP_P8_IN2 -> Optional.of(90);
            case OSDP_P8_IN3 -> Optional.of(91);
            // Only NOT_SET gives an empty result, which map turns into a removal.
            case NOT_SET -> Optional.empty();
        };
    }
}
