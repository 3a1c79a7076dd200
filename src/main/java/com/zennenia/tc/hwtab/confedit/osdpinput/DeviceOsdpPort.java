/*
 * Maps numeric reader output ports to a pair of OSDP control input and device port, and back
 * again. The forward table is written out by hand and the reverse table is built from it by
 * swapping keys and values, so the two stay consistent as long as only the forward table is
 * edited. Instances are record values with generated equality, so any instance with the same input
 * and port finds the same reverse entry.
 */
package com.zennenia.tc.hwtab.confedit.osdpinput;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

// Class to manage devices below each OSDP input (led_r, led_g, beep)
@NullMarked
public record DeviceOsdpPort(ReaderOsdpInput readerInput, int devicePort) {

    /**
     * Three consecutive numbers per device port, in the order LEDG, LEDR, BEEP: number = 68 + 3 *
     * devicePort + offset. For example, 80 = 68 + 3*4 + 0 gives LEDG on device port 4.
     * Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<Integer, DeviceOsdpPort> PORT_TO_OSDP =
            Map.ofEntries(
                    Map.entry(68, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 0)),
                    Map.entry(69, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 0)),
                    Map.entry(70, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 0)),
                    Map.entry(71, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 1)),
                    Map.entry(72, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 1)),
                    Map.entry(73, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 1)),
                    Map.entry(74, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 2)),
                    Map.entry(75, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 2)),
                    Map.entry(76, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 2)),
                    Map.entry(77, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 3)),
                    Map.entry(78, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 3)),
                    Map.entry(79, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 3)),
                    Map.entry(80, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 4)),
                    Map.entry(81, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 4)),
                    Map.entry(82, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 4)),
                    Map.entry(83, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 5)),
                    Map.entry(84, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 5)),
                    Map.entry(85, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 5)),
                    Map.entry(86, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 6)),
                    Map.entry(87, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 6)),
                    Map.entry(88, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 6)),
                    Map.entry(89, new DeviceOsdpPort(ReaderOsdpInput.LEDG, 7)),
                    Map.entry(90, new DeviceOsdpPort(ReaderOsdpInput.LEDR, 7)),
                    Map.entry(91, new DeviceOsdpPort(ReaderOsdpInput.BEEP, 7))
            );


    /**
     * Runs for every instance, including the table entries, so a table entry with a port outside
     * 0..7 fails class initialization.
     */
    public DeviceOsdpPort {
        Objects.requireNonNull(readerInput);
        RangeAssertions.assertInRangeInclusive(devicePort, 0, 7, "device port");
    }

    /**
     * Returns null for any number outside 68..91.
     */
    public static @Nullable DeviceOsdpPort fromPortNumber(int portNumber) {
        return PORT_TO_OSDP.get(portNumber);
    }

    /**
     * The table holds all three inputs for each port 0..7, and the constructor admits nothing
     * else, so every instance is found and the unboxing never meets null.
     */
    public static int toPortNumber(DeviceOsdpPort port) {
        return OSDP_TO_PORT.get(port);
    }

    /**
     * Must stay declared after PORT_TO_OSDP, because static fields initialize in textual order and
     * this one streams the forward map. Duplicate values in the forward map would make the
     * collector throw.
     */
    private static final Map<DeviceOsdpPort, Integer> OSDP_TO_PORT = PORT_TO_OSDP.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getValue, Map.Entry::getKey));

    @Override
    public String toString() {
        // Shows the device port 1-based, so devicePort 0 prints as 1.
        return Common.getStr("DeviceOsdpPort.Format", readerInput.name(), devicePort + 1);
    }
}
