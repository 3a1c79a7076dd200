package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;

/**
 * Base for equipment overview rows that also carry the physical device ID they belong to,
 * alongside what NamedOverviewData holds.
 */
public abstract class AbstractEquipmentOverviewData extends NamedOverviewData {
    protected int deviceId;

    /**
     * Returns the ID of the physical device this equipment belongs to.
     *
     * @return ID of the physical device
     */
    public int getDeviceId() {
        return this.deviceId;
    }

    /**
     * Sets the ID of the physical device this equipment belongs to.
     *
     * @param deviceId ID of the physical device
     */
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
}
