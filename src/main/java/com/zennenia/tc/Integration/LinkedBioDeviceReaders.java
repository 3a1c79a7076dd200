package com.zennenia.tc.Integration;

/**
 * A biometric reader linked to one side ("A" / "B") of a device, with the reader's identifier
 * (its address).
 */
public record LinkedBioDeviceReaders(int deviceId, String identifier, String direction) {
}
