/*
 * PcscException subtype built from a message alone, adding no fields or behaviour.
 */
package com.dralevel.reader.pcsc.mifare;

import com.dralevel.reader.pcsc.PcscException;

public class MifareCardRetryException extends PcscException {
        public MifareCardRetryException(String message) {
            super(message);
        }
    }
