package com.zennenia.tc.db.orm.entities;

import org.jspecify.annotations.NonNull;

/**
 * Common data for device.
 * @param serialNumber serial number of device.
 * @param deviceName name of device.
 * @param deviceId id of device.
 * @param timezoneId id of time zone of device.
 * @param deviceNumber device number
 */
public record DeviceData(@NonNull String serialNumber, @NonNull String deviceName, int deviceId, int timezoneId, int deviceNumber) {
}
