/*
 * Writes one output line of an access point into the port map, the same way the input mapper does:
 * the chosen output becomes a port number, its normal state an inversion flag, and NOT_SET removes
 * the entry for this line index and ap.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalOutput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.OutputState;
import com.zennenia.tc.hwtab.jsonconf.dto.records.OutputLine;

import java.util.Optional;

public class OutputLineToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, int ap, int line, OutputLine outputLine) {
        boolean inversion = mapOutputState(outputLine.normalState());
        Optional<Integer> targetPort = mapDigitalOutputToPort(outputLine.output());
        if (targetPort.isPresent()) {
            deviceConf.setPortMapEntry(line, ap, new Port(targetPort.get(), inversion));
        } else {
            deviceConf.removePortMapEntry(line, ap);
        }
    }

    /**
     * An output that is active in its normal state is stored inverted.
     */
    private static boolean mapOutputState(OutputState outputState) {
        return switch (outputState) {
            case NORMALLY_ACTIVE -> true;
            case NORMALLY_INACTIVE -> false;
        };
    }

    /**
     * Output ports run 13 to 36 and 39 to 42, so they never collide with the input ports 0 to 12,
     * 38 and 68 to 91.
     */
    private static Optional<Integer> mapDigitalOutputToPort(DigitalOutput digitalOutput) {
        return switch (digitalOutput) {
            case PORT_K1 -> Optional.of(13);
            case PORT_K2 -> Optional.of(14);
            case PORT_K3 -> Optional.of(15);
            case PORT_K4 -> Optional.of(16);
            case PORT_OUT1 -> Optional.of(17);
            case PORT_OUT2 -> Optional.of(18);
            case PORT_OUT3 -> Optional.of(19);
            case PORT_OUT4 -> Optional.of(20);
            case PORT_OUT5 -> Optional.of(21);
            case PORT_L1A -> Optional.of(22);
            case PORT_L1B -> Optional.of(23);
            case PORT_L2A -> Optional.of(24);
            case PORT_L2B -> Optional.of(25);
            // The L ports come in A/B pairs from 22: LnA is 22 + 2(n-1) and LnB one more, so
            // PORT_L3A gives 26 and PORT_L3B 27.
            case PORT_L3A -> Optional.of(26);
            case PORT_L3B -> Optional.of(27);
            case PORT_L4A -> Optional.of(28);
            case PORT_L4B -> Optional.of(29);
            case PORT_CPI1 -> Optional.of(30);
            case PORT_CPI2 -> Optional.of(31);
            case PORT_CPI3 -> Optional.of(32);
            case PORT_LEDRX -> Optional.of(33);
            case PORT_LEDTX -> Optional.of(34);
            case PORT_LEDPWR -> Optional.of(35);
            case PORT_SND -> Optional.of(36);
            // BEEP1 to BEEP4 resume at 39, skipping 37 and the 38 used by the input PORT_BAT.
            case PORT_BEEP1 -> Optional.of(39);
            case PORT_BEEP2 -> Optional.of(40);
            case PORT_BEEP3 -> Optional.of(41);
            case PORT_BEEP4 -> Optional.of(42);
            case NOT_SET -> Optional.empty();
        };
    }
}
