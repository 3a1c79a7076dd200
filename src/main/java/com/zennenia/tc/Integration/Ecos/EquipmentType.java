/*
 * Names the two kinds of equipment and maps a storage device type to one of them: a keyrack holds
 * keys, a locker holds items.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

public enum EquipmentType {
    KEY,
    ITEM;

    public static EquipmentType mapDeviceTypeToEquipmentType(StorageDeviceOverviewData.DeviceType ecosDeviceType) {
        return switch (ecosDeviceType) {
            case KEYRACK -> KEY;
            case LOCKER -> ITEM;
        };
    }
}
