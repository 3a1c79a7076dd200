/*
 * Record pairing a device id with a reader serial linked to it and the direction of that link,
 * read by PalmJetReaderValidator.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation;

public record LinkedReaders(int deviceId, String serial, String direction) {
}
