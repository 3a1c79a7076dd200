/*
 * Filters storage devices by the active user's restriction on Ecos objects. An unrestricted user
 * sees every cached device, while a restricted user sees only devices with at least one equipment
 * returned for them by EcosEquipmentDataHolderOperatorRightsAware. isDeviceAvailable is the gate
 * other operator-rights wrappers use before delegating. A single instance is created lazily and
 * keeps the equipment wrapper and the delegate it fetched on construction.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.AbstractEquipmentOverviewData;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.users.ActiveUser;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

// this class is only designed to check operator rights
// it cannot be used as cache, it must only delegate calls to real DataHolder
public class EcosStorageDeviceDataHolderOperatorRightsAware {
    private static EcosStorageDeviceDataHolderOperatorRightsAware instance = null;
    private final EcosEquipmentDataHolderOperatorRightsAware equipmentsDataHolder;
    private final EcosStorageDeviceDataHolder delegate;

    private EcosStorageDeviceDataHolderOperatorRightsAware() {
        equipmentsDataHolder = EcosEquipmentDataHolderOperatorRightsAware.getInstance();
        delegate = Database.getEcosStorageDeviceDataHolder();
    }

    public static EcosStorageDeviceDataHolderOperatorRightsAware getInstance() {
        if (instance == null) {
            instance = new EcosStorageDeviceDataHolderOperatorRightsAware();
        }
        return instance;
    }

    public Optional<EcosDeviceOverviewData> findById(int id) {
        // Example: for a restricted user, cached device 5 with no available equipment returns
        // empty, exactly as an unknown id would.
        Optional<EcosDeviceOverviewData> deviceOpt = delegate.findById(id);
        if (deviceOpt.isEmpty()) {
            return Optional.empty();
        }
        if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            List<Equipment> availableEquipmentsForDevice = equipmentsDataHolder.findAllByDeviceId(deviceOpt.get().getId());
            if (!availableEquipmentsForDevice.isEmpty()) {
                return deviceOpt;
            } else {
                return Optional.empty();
            }
        }
        return deviceOpt;
    }

    public Collection<EcosDeviceOverviewData> findAll() {
        if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            // Visible device ids are derived from all equipment the user may see and passed to the
            // delegate in one scan, rather than checking each device separately.
            var availableEquipments = equipmentsDataHolder.findAll();
            final Set<Integer> availableDeviceIds = availableEquipments.stream()
                    .map(AbstractEquipmentOverviewData::getDeviceId)
                    .collect(Collectors.toSet());
            return delegate.findAllByIds(availableDeviceIds);
        }
        return delegate.findAll();
    }

    public List<EcosDeviceOverviewData> findAllByIds(Collection<Integer> ids) {
        // Each id goes through findById and its full rights check; unknown or hidden ids are
        // dropped, duplicates in ids give duplicate entries, and order follows ids.
        return ids.stream()
                .map(this::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    public boolean isDeviceAvailable(int deviceId) {
        // Missing and hidden devices both count as unavailable.
        return findById(deviceId).isPresent();
    }

}
