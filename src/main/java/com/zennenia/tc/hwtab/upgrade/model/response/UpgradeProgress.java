package com.zennenia.tc.hwtab.upgrade.model.response;

/**
 * Record representing upgrade progress for a device.
 *
 * @param deviceId identifier of the device
 * @param progress progress value (must be in range from 0 to 100 inclusive)
 */
public record UpgradeProgress(int deviceId, int progress) {
    public UpgradeProgress(int deviceId, int progress) {
        // Bounds are inclusive: 0 and 100 pass, -1 and 101 throw.
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("progress value must be in 0..100 (inclusive)");
        }
        this.deviceId = deviceId;
        this.progress = progress;
    }
}
