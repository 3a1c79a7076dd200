/*
 * Lists the capabilities an editor can report and maps a capability set to the device modes it
 * allows. Modes go into a LinkedHashSet in a fixed order, and callers take the first one as the
 * default.
 */
package com.zennenia.tc.hwtab.biometric;

import java.util.LinkedHashSet;
import java.util.Set;

public enum DeviceCapability {
	CARD,
	FINGERPRINT,
	FACE_RECOGNITION,
	TEMPERATURE_DETECTION;

	public static Set<DeviceMode> deviceCapabilitiesToDeviceModes(Set<DeviceCapability> deviceCapabilities) {
		// CARD adds no mode, and TEMPERATURE_DETECTION counts only together with FACE_RECOGNITION.
		Set<DeviceMode> deviceModes = new LinkedHashSet<>();

		if (deviceCapabilities.contains(FACE_RECOGNITION)) {
			deviceModes.add(DeviceMode.FR_ONLY);
		}

		if (deviceCapabilities.contains(FINGERPRINT)) {
			deviceModes.add(DeviceMode.FP_ONLY);
		}

		if (deviceCapabilities.contains(FACE_RECOGNITION) && deviceCapabilities.contains(FINGERPRINT)) {
			deviceModes.add(DeviceMode.FR_AND_FP);
		}

		if (deviceCapabilities.contains(FACE_RECOGNITION) && deviceCapabilities.contains(TEMPERATURE_DETECTION)) {
			deviceModes.add(DeviceMode.FR_AND_TEMP);
		}

		return deviceModes;
	}

}
