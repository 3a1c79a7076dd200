package com.zennenia.tc.db.orm.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Node of the ECOS tree: a device (EcosDeviceOverview, a catalog node) or a piece of equipment
 * (EcosEquipmentOverview) under it.
 */
@Getter
@Setter
public abstract class EcosDeviceEquipmentOverviewEntity {

    protected int id;
    protected int parentId;
    protected String name;

    /**
     * True for a device node, which is a catalog that can hold equipment, and false for equipment.
     */
    public abstract boolean isCatalog();
}
