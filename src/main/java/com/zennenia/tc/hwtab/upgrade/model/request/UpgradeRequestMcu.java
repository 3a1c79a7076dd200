package com.zennenia.tc.hwtab.upgrade.model.request;

import com.zennenia.tc.unit1.fw.McuFile;

import java.util.Objects;

/**
 * Request object for applying an mcu file on a device.
 *
 * @param deviceId device id
 * @param file     file to apply
 */
public record UpgradeRequestMcu(int deviceId, McuFile file) {
    public UpgradeRequestMcu {
        // Only the file is checked; deviceId is a primitive and any int is accepted.
        Objects.requireNonNull(file);
    }
}
