package com.zennenia.tc.Integration.KeyGuard.Personal;

import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDevicesUserSettingsPanel;

/**
 * Per-rack settings panel of the employee key rack editor: the storage-device settings panel
 * under its key rack name.
 */
public abstract class KeyRackUserSettingsPanel extends StorageDevicesUserSettingsPanel {
}
