/*
 * Represents one named reader in a native PC/SC context and turns enum choices into native flags.
 * cardPresent and waitForCardState read or wait for presence through SCardGetStatusChange, and
 * connect opens a card handle, checks the negotiated protocol and wraps it in SpnxCard, retrying
 * until a timeout while a card stays present. The context value is fixed at construction, so a
 * terminal keeps whatever context it was created with.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Tracer;

@SuppressWarnings("unused")
public class SpnxCardTerminal {
    /**
     * Protocols a caller may ask for; PROTOCOL_ALL combines both bits, 0x1 | 0x2 = 0x3, leaving
     * the choice to the reader.
     */
    public enum SpnxCardProtocol {
        PROTOCOL_T0 {
            int getNativeProtocol() {
                return SpnxSCard.SCARD_PROTOCOL_T0;
            }

            @Override
            public String toString() {
                return "T0";
            }
        },

        PROTOCOL_T1 {
            int getNativeProtocol() {
                return SpnxSCard.SCARD_PROTOCOL_T1;
            }

            @Override
            public String toString() {
                return "T1";
            }
        },

        PROTOCOL_ALL {
            int getNativeProtocol() {
                return SpnxSCard.SCARD_PROTOCOL_T0 | SpnxSCard.SCARD_PROTOCOL_T1;
            }

            @Override
            public String toString() {
                return "*";
            }
        };

        abstract int getNativeProtocol();

        public abstract String toString();

    }

    public enum SpnxCardSharing {
        SHARED {
            int getNativeSharing() {
                return SpnxSCard.SCARD_SHARE_SHARED;
            }

            @Override
            public String toString() {
                return "shared";
            }
        },

        EXCLUSIVE {
            int getNativeSharing() {
                return SpnxSCard.SCARD_SHARE_EXCLUSIVE;
            }

            @Override
            public String toString() {
                return "exclusive";
            }
        };

        abstract int getNativeSharing();

        public abstract String toString();
    }

    /**
     * PRESENT when the present bit is set in the reader state, ABSENT otherwise, which also covers
     * unknown or unavailable readers.
     */
    public enum SpnxCardState {
        PRESENT,
        ABSENT
    }

    /**
     * Native context value handed in by the factory; this class never releases it.
     */
    private final long   context;
    private final String name;
    SpnxCardTerminal(long context,
                             String name) {
        this.context = context;
        this.name    = name;
    }


    protected long getContext() {
        return context;
    }


    public String name() {
        return name;
    }


    public boolean cardPresent() throws SpnxCardException {
        Tracer.trace("called");
        Tracer.trace("going to obtain current state");
        // An UNAWARE state with timeout 0 returns at once with the current reader state instead of
        // waiting for a change.
        int[] state = SpnxSCard.SCardGetStatusChange(context, 0, new int[] { SpnxSCard.SCARD_STATE_UNAWARE }, new String[] { name });
        if ((state[0] & SpnxSCard.SCARD_STATE_PRESENT) != 0) {
            Tracer.trace("going to return true due to state=" + String.format("%X", state[0]));
            return true;
        }
        Tracer.trace("going to return false due to state=" + String.format("%X", state[0]));
        return false;
    }


    /**
     * Whether the card presence of this reader is (or, within timeout ms, becomes) state; 0 waits
     * without a time limit. Like the factory's wait it checks once and waits for one change.
     */
    public boolean waitForCardState(SpnxCardState state, long timeout) throws SpnxCardException {
        if (timeout < 0)
            throw new SpnxCardException("negative timeout");
        int[] current = SpnxSCard.SCardGetStatusChange(context, 0, new int[] { SpnxSCard.SCARD_STATE_UNAWARE }, new String[] { name });
        if (((current[0] & SpnxSCard.SCARD_STATE_PRESENT) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT) == state)
            return true;
        // Passing the state just read as the known one makes the call block until it differs; the
        // result is compared again because the change may not be the wanted one, such as the card
        // staying absent while another flag changes.
        int[] changed = SpnxSCard.SCardGetStatusChange(context, timeout == 0 ? SpnxSCard.SCARD_TIMEOUT_INFINITE : timeout, current, new String[] { name });
        return ((changed[0] & SpnxSCard.SCARD_STATE_PRESENT) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT) == state;
    }


    /**
     * Connects with a single try (no retry time); an interrupt is reported as a card error.
     */
    public SpnxCard connect(SpnxCardProtocol protocol, SpnxCardSharing sharing) throws SpnxCardException {
        try {
            return connect(protocol, sharing, 0L);
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for
            // callers up the stack.
            Thread.currentThread().interrupt();
            throw new SpnxCardException(ex);
        }
    }


    public SpnxCard connect(SpnxCardProtocol protocol,
                            SpnxCardSharing sharing,
                            long timeout) throws SpnxCardException, InterruptedException {
        Tracer.trace("called. protocol=[" + protocol.name() + "]. sharing=[" + sharing.name() + "]");
        // Start of the retry window; like SpnxCard.reconnect it pauses 25 ms between tries and
        // gives up when no card is present or the timeout has passed.
        long now = System.currentTimeMillis();
        while (true) {
            // -1 marks that no handle was obtained in this pass; it is reset each pass so the
            // final cleanup only touches a handle from the last try.
            long handle =  -1;
            try {
                int[] actualProtocol = new int[1];
                handle = SpnxSCard.SCardConnect(context, name, sharing.getNativeSharing(), protocol.getNativeProtocol(), actualProtocol);
                Tracer.trace("handle=" + handle + ". actual protocol = [" + actualProtocol[0] + "]");
                // With PROTOCOL_ALL either single protocol is accepted; a specific request must
                // get exactly that one.
                if(protocol == SpnxCardProtocol.PROTOCOL_ALL){
                    if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol()
                            && actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol())
                        throw new SpnxCardException("Expected protocol " + SpnxCardProtocol.PROTOCOL_ALL.getNativeProtocol() + ". Got " + actualProtocol[0]);
                }else if(protocol == SpnxCardProtocol.PROTOCOL_T0){
                    if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol())
                        throw new SpnxCardException("Expected protocol " + SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() + ". Got " + actualProtocol[0]);
                } else if(protocol == SpnxCardProtocol.PROTOCOL_T1){
                    if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol())
                        throw new SpnxCardException("Expected protocol " + SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol() + ". Got " + actualProtocol[0]);
                }

                // The checks above leave only the T0 or T1 value here, so the card stores a single
                // protocol.
                return new SpnxCard(handle, actualProtocol[0] == SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() ? SpnxCardProtocol.PROTOCOL_T0 : SpnxCardProtocol.PROTOCOL_T1, sharing);
            } catch (SpnxCardException e) {
                Tracer.trace(e);
                // Without a card retrying cannot help, so the error is rethrown at once;
                // cardPresent may throw its own exception instead.
                if (!cardPresent())
                    // there is no card inserted
                    throw e;

                if (System.currentTimeMillis() > now + timeout) {
                    // On the final failure an obtained handle is closed with the card unpowered;
                    // an error there is only traced and the original exception is still thrown.
                    if (handle != -1)
                        try {SpnxSCard.SCardDisconnect(handle, SpnxCard.SpnxCardDisposition.UNPOWER_CARD.getNativeDisposition());
                        } catch (SpnxCardException ex) { Tracer.trace(ex); }
                    Tracer.trace("going to throw exception");
                    throw e;
                } else
                    Tracer.trace("going to perform one more try");

                Thread.sleep(25L);
            }
        }
    }


    @Override
    public String toString() {
        return name;
    }
}
