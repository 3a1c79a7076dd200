/*
 * Holds one door's timing and locking settings as an immutable record. It can be built field by
 * field through the Lombok builder, or created whole with fixed defaults by the no-argument
 * constructor.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.LockElectromagneticLockAfter;

import lombok.Builder;

@Builder
public record CommonDoorConfig(
        int doorHoldingSignalDuration,
        int doorOpeningWaitDuration,
        int lockControlPulseDuration,
        LockElectromagneticLockAfter lockElectromagneticLockAfter,
        boolean preventOpeningWhenOtherOpen,
        int lockClosingDelay,
        boolean fixPassageOnIdentification,
        int autoDoorOpeningAfterEntry,
        boolean electromechanicalLock) {
    public CommonDoorConfig() {
        // Defaults are passed by position. Several neighbouring components are int or boolean, so
        // a reordered record header would still compile here while assigning values to the wrong
        // fields.
        this(
                1000,
                5000,
                300,
                LockElectromagneticLockAfter.OPENED,
                false,
                300,
                false,
                300,
                false);
    }
}
