package com.zennenia.tc.hwtab.upgrade.model.response;

import com.zennenia.tc.hwtab.upgrade.model.resultcode.UpgradeResultCode;

import java.util.Objects;

/**
 * Record representing upgrade result for a device.
 *
 * @param deviceId   identifier of the device
 * @param resultCode upgrade result code
 */
public record UpgradeResult(int deviceId, UpgradeResultCode resultCode) {
    public UpgradeResult {
        // Device id is any int; only the code must be present.
        Objects.requireNonNull(resultCode);
    }
}
