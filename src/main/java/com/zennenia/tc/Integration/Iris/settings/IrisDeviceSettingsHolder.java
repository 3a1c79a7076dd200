/*
 * Immutable pair of the iris service address and the chosen W26 standard name.
 */
package com.zennenia.tc.Integration.Iris.settings;

public record IrisDeviceSettingsHolder(String serviceIpAddress, String w26Standard)
{
}
