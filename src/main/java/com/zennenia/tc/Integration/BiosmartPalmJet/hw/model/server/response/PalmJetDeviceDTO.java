/*
 * Immutable record holding one device entry of a PalmJetResponse; the view model reads only its
 * serial.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response;

public record PalmJetDeviceDTO(
        int serial,
        String deviceType,
        String host,
        int port,
        String firmware,
        String peerHost
) {

}
