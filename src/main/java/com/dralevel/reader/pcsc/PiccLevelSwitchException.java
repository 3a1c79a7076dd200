/*
 * Reports a reader reply that rejects a protocol level switch.
 */
package com.dralevel.reader.pcsc;

public class PiccLevelSwitchException extends PcscException {
    public PiccLevelSwitchException(String message) {
        super(message);
    }
}
