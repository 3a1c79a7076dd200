/*
 * Lists the Wiegand formats, each with its byte count. fromName matches constant names exactly and
 * case-sensitively, and returns null when no name matches, including for null input.
 */
package com.dralevel.reader.pcsc;

public enum WiegandMode {
    W26 {
        @Override
        public int getByteCount() {
            return 3;
        }
    },
    W34 {
        @Override
        public int getByteCount() {
            return 4;
        }
    },
    W58 {
        @Override
        public int getByteCount() {
            return 7;
        }
    };

    public abstract int getByteCount();

    public static WiegandMode fromName(String name) {
        for (WiegandMode mode : WiegandMode.values()) {
            if (mode.name().equals(name))
                return mode;
        }
        return null;
    }
}
