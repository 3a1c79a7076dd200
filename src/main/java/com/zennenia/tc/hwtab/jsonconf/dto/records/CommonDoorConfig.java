/*
 * Groups door timing values and lock and alarm-line flags in one immutable record, with a Lombok
 * builder and a defaulted no-argument constructor.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.LockElectromagneticLockAfter;

import lombok.Builder;

@Builder
public record CommonDoorConfig(int doorHoldingSignalDuration,
                               int doorOpeningWaitDuration,
                               int lockControlPulseDuration,
                               LockElectromagneticLockAfter lockElectromagneticLockAfter,
                               boolean preventOpeningWhenOtherOpen,
                               int lockClosingDelay,
                               boolean fixPassageOnIdentification,
                               int autoDoorOpeningAfterEntry,
                               boolean electromechanicalLock,
                               boolean e300uAlarmLineEntry,
                               boolean e300uAlarmLineExit) {
    /**
     * Defaults are holding signal 1000, opening wait 5000, lock pulse 300, lock after OPENED,
     * closing delay 300 and auto opening 300. Every boolean is false. Values bind by position, so
     * reordering components means reordering these to match.
     */
    public CommonDoorConfig() {
        this(1000, 5000, 300, LockElectromagneticLockAfter.OPENED, false,
                300, false, 300, false, false, false);
    }

}
