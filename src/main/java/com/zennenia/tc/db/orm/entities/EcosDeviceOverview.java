/*
 * Catalog node in an ECOS overview tree. Id, parent id and name go through inherited setters, an
 * optional device type is kept alongside them, and isCatalog always answers true.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Object describes overview data for devices of ECOS.
 */
@NoArgsConstructor
public class EcosDeviceOverview extends EcosDeviceEquipmentOverviewEntity {
    /**
     * Stays null when the object is built with the no-argument constructor or is given a null
     * type.
     */
    @Getter
    private StorageDeviceOverviewData.@Nullable DeviceType type;

    public EcosDeviceOverview(int id, int parentId, String name,
                              StorageDeviceOverviewData.@Nullable DeviceType type) {
        setId(id);
        setParentId(parentId);
        setName(name);

        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean isCatalog() {
        return true;
    }
}
