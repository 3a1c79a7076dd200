/*
 * Holds the smart hub's host, port and login, with the password kept as a char array.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.smarthub;

public record BiosmartPalmJetSmartHubSettingsHolder(String host, int port, String login, char[] password) {
}
