/*
 * A matrix tab tied to one storage device; it starts with no elements and is named after the
 * device, or after a not-selected text when no device is set.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

import java.util.Collections;
import java.util.Objects;

public class StorageDeviceObjectsMatrixTab extends AbstractMatrixTab {

    private StorageDeviceOverviewData storageDevice;

    public StorageDeviceObjectsMatrixTab(int id, StorageDeviceOverviewData storageDevice) {
        // The id and element ids are read back through getId and getElementIds.
        super(id, Collections.emptyList());
        this.storageDevice = storageDevice;
    }

    public StorageDeviceOverviewData getStorageDevice() {
        return storageDevice;
    }

    public void setStorageDevice(StorageDeviceOverviewData storageDevice) {
        this.storageDevice = storageDevice;
    }

    @Override
    public String getName() {
        if (storageDevice == null) {
            return Common.getStr("ChooserCommon.NotSelected");
        } else {
            return storageDevice.getName();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StorageDeviceObjectsMatrixTab that = (StorageDeviceObjectsMatrixTab) o;
        // Tabs are equal only when class, device, element ids and id all match; hashCode combines
        // the same three values.
        return Objects.equals(storageDevice, that.storageDevice) && Objects.equals(getElementIds(), that.getElementIds()) && getId() == that.getId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(storageDevice, getId(), getElementIds());
    }
}
