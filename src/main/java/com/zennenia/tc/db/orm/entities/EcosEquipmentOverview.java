/*
 * Leaf node of the ECOS overview tree. It sets id, parent id and name through inherited setters,
 * shows the name, and isCatalog always answers false.
 */
package com.zennenia.tc.db.orm.entities;

/**
 * Object describes overview data for equipment of ECOS.
 */
public class EcosEquipmentOverview extends EcosDeviceEquipmentOverviewEntity {

    public EcosEquipmentOverview(int id, int parentId, String name) {
        setId(id);
        setParentId(parentId);
        setName(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean isCatalog() {
        return false;
    }
}
