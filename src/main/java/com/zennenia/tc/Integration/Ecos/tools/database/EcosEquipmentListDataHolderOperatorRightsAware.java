/*
 * Wraps EcosEquipmentListDataHolder with checks on the active user's rights, delegating each call
 * that passes and returning an empty list, null or nothing otherwise. Reads, create and delete are
 * gated on whether the list's device is visible through
 * EcosStorageDeviceDataHolderOperatorRightsAware, and reads are further filtered list by list.
 * Equipment edits and bulk updates are gated only on the USER_T_ECOS_EDIT_ELEMENT flag. A single
 * instance is created lazily, and its constructor fetches the device wrapper and the delegate
 * once.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.Integration.Ecos.EquipmentListBinding;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.users.ActiveUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

// this class is only designed to check operator rights
// it cannot be used as cache, it must only delegate calls to EcosEquipmentListDataHolder
public class EcosEquipmentListDataHolderOperatorRightsAware {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EcosEquipmentListDataHolderOperatorRightsAware instance = null;
    private final EcosStorageDeviceDataHolderOperatorRightsAware deviceDataHolder;
    private final EcosEquipmentListDataHolder delegate;

    private EcosEquipmentListDataHolderOperatorRightsAware() {
        deviceDataHolder = EcosStorageDeviceDataHolderOperatorRightsAware.getInstance();
        delegate = Database.getEcosEquipmentListDataHolder();
    }

    public static EcosEquipmentListDataHolderOperatorRightsAware getInstance() {
        if (instance == null) {
            instance = new EcosEquipmentListDataHolderOperatorRightsAware();
        }
        return instance;
    }

    /**
     * A list is available when the user is unrestricted, or when every equipment bound to it is in
     * the user's allowed set, so a list with no bindings is always available. Example: bound {4,
     * 7} with allowed {4, 7, 9} gives true; allowed {4} gives false.
     */
    public static boolean isEquipmentListAvailable(EquipmentList equipmentList) {
        if (!ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            return true;
        }
        final Set<Integer> equipmentInListIds = Database.getEcosEquipmentListBindingDataHolder().findAllByEquipmentListId(equipmentList.getId()).stream().map(EquipmentListBinding::equipmentId).collect(Collectors.toSet());
        final Set<Integer> availableEquipmentIds = ActiveUser.getUser().getRestrictAccessToEcosObjectsSet();
        return availableEquipmentIds.containsAll(equipmentInListIds);
    }

    public List<EquipmentList> findByDeviceId(int deviceId) {
        if (!deviceDataHolder.isDeviceAvailable(deviceId)) {
            return Collections.emptyList();
        }
        // The device check runs first; a visible device can still yield fewer lists after the
        // per-list filter.
        return delegate.findAllByDeviceId(deviceId).stream().filter(EcosEquipmentListDataHolderOperatorRightsAware::isEquipmentListAvailable).toList();
    }

    public EquipmentList create(EquipmentList equipmentList, Collection<Equipment> equipments) {
        if (!deviceDataHolder.isDeviceAvailable(equipmentList.getDeviceId())) {
            // Returns null instead of throwing when the device is not visible, so callers must
            // check the result.
            return null;
        }
        return delegate.create(equipmentList, equipments);
    }

    public void updateEquipmentsInList(EquipmentList equipmentList, Collection<Equipment> equipments) {
        // Only the edit flag is checked here; device visibility and list availability are not.
        if (!ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT")) {
            return;
        }
        delegate.updateEquipmentsInList(equipmentList, equipments);
    }

    public void updateAll(Collection<EquipmentList> equipmentLists) {
        if (!ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT")) {
            return;
        }
        delegate.updateAll(equipmentLists);
    }

    public void delete(EquipmentList equipmentList) {
        // Delete checks device visibility only, not the edit flag.
        if (!deviceDataHolder.isDeviceAvailable(equipmentList.getDeviceId())) {
            return;
        }
        delegate.delete(equipmentList);
    }
}
