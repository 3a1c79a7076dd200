package com.zennenia.tc.db.orm.entities;

import org.jspecify.annotations.NonNull;

/**
 * Serial number and name of a device.
 */
public record DeviceSecurityData(@NonNull String serialNumber, @NonNull String name) {
}
