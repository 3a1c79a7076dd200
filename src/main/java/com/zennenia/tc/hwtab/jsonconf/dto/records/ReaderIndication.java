/*
 * Immutable reader signalling settings: which kind of signal marks allowed access, controller
 * state and security state, on/off flags for deny, other events and cancelled PIN entry, and an
 * invert flag.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessAllowSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControllerStateSignal;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.SecurityStateSignal;

import lombok.Builder;

@Builder
public record ReaderIndication(AccessAllowSignal allowAccess,
                               boolean signalDenyAccess,
                               ControllerStateSignal signalChangeControllerState,
                               boolean signalOtherEvents,
                               SecurityStateSignal signalSecurityState,
                               boolean signalCancelPinEntry,
                               boolean invert) {
    /**
     * Default uses a LONG access signal, turns on only the other-events flag, and sets controller
     * and security state signals to DISABLE; the builder leaves flags false and enums null.
     */
    public ReaderIndication() {
        this(AccessAllowSignal.LONG,
                false,
                ControllerStateSignal.DISABLE,
                true,
                SecurityStateSignal.DISABLE,
                false,
                false);
    }
}
