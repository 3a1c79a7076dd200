/*
 * Keeps an in-memory cache of equipment lists loaded from the repository, indexed both by list id
 * and by device id, and writes every change to the repository before touching the cache.
 * updateFromDb rebuilds both indexes, while create, updateAll and delete persist first and then
 * refresh or drop the affected cache entries. updateEquipmentsInList keeps a list's equipment
 * bindings in step with a new equipment collection: it diffs old and new bindings, deletes and
 * creates the difference, and writes a user log line for each non-empty kind of change. putToCache
 * and deleteFromCache always update both indexes together.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.Integration.Ecos.EquipmentListBinding;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.EcosEquipmentListRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.tools.Changes;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EcosEquipmentListDataHolder {
    /**
     * Primary index by list id; findById and the same-instance check in putToCache read only this
     * map.
     */
    private final Map<Integer, EquipmentList> idToItemMap = new HashMap<>();
    private final EcosEquipmentListRepo repo = RepositoryProvider.getInstance().getRepository(EcosEquipmentListRepo.class);
    /**
     * Secondary index from device id to a map of list id to list; inner maps are created on demand
     * and are never removed when they become empty.
     */
    private final Map<Integer, Map<Integer, EquipmentList>> equipmentListsByDeviceId = new ConcurrentHashMap<>();

    /**
     * Throws if the exact object already cached under that id is passed again, so callers must
     * hand in a fresh instance such as one returned by the repository; an equal but distinct
     * object simply replaces the entry in both indexes.
     */
    private void putToCache(EquipmentList equipmentList) {
        findById(equipmentList.getId()).ifPresent(eq -> {
            if (eq == equipmentList) {
                throw new IllegalStateException("Entity cache update by reference is illegal");
            }
        });
        idToItemMap.put(equipmentList.getId(), equipmentList);
        equipmentListsByDeviceId.computeIfAbsent(equipmentList.getDeviceId(), id -> new HashMap<>()).put(equipmentList.getId(), equipmentList);
    }

    private void deleteFromCache(EquipmentList equipmentList) {
        idToItemMap.remove(equipmentList.getId());
        // computeIfAbsent means removal never meets a null inner map, at the cost of leaving an
        // empty map for a device that had none.
        equipmentListsByDeviceId.computeIfAbsent(equipmentList.getDeviceId(), id -> new HashMap<>()).remove(equipmentList.getId());
    }

    /**
     * Both indexes are cleared before reloading so rows gone from the database also leave the
     * cache; reads made during the reload see a partial cache.
     */
    public void updateFromDb() {
        idToItemMap.clear();
        equipmentListsByDeviceId.clear();
        repo.findAll().forEach(this::putToCache);
    }

    public Optional<EquipmentList> findById(int id) {
        return Optional.ofNullable(idToItemMap.get(id));
    }

    public Collection<EquipmentList> findAllByDeviceId(int deviceId) {
        // Returns a live view of the inner map's values, or an empty collection for an unknown
        // device, so later cache changes show through the returned collection.
        return equipmentListsByDeviceId.getOrDefault(deviceId, Collections.emptyMap()).values();
    }

    public EquipmentList create(EquipmentList equipmentList, Collection<Equipment> equipments) {
        // The repository's returned instance, not the argument, is cached, and its id is the one
        // used for the new bindings.
        EquipmentList savedEquipmentList = repo.create(equipmentList);
        putToCache(savedEquipmentList);
        updateEquipmentsInList(savedEquipmentList, equipments);
        return savedEquipmentList;
    }

    public void updateEquipmentsInList(EquipmentList equipmentList, Collection<Equipment> newEquipments) {
        final List<EquipmentListBinding> oldEquipmentBindings = Database.getEcosEquipmentListBindingDataHolder().findAllByEquipmentListId(equipmentList.getId());
        final List<EquipmentListBinding> newEquipmentBindings = newEquipments.stream().map(OverviewData::getId).map(equipmentId -> new EquipmentListBinding(equipmentId, equipmentList.getId())).toList();

        // Bindings are compared with EquipmentListBinding.equals; the resulting toRemove set is
        // deleted and the toAdd set created below.
        final Changes<EquipmentListBinding> changes = Changes.getChanges(oldEquipmentBindings, newEquipmentBindings, EquipmentListBinding::equals);

        // Names are fetched in one batch only for equipment in either change set; an id with no
        // cached equipment shows as "null" in the joined log string.
        final Set<Integer> equipmentIds = Stream.concat(changes.toRemove.stream().map(EquipmentListBinding::equipmentId), changes.toAdd.stream().map(EquipmentListBinding::equipmentId)).collect(Collectors.toSet());
        final Map<Integer, String> equipmentNames = Database.getEcosEquipmentDataHolder().findAllByIds(equipmentIds).stream().collect(Collectors.toMap(OverviewData::getId, NamedOverviewData::getName));
        // Falls back to "?" so a device missing from the cache does not stop the logging.
        final String deviceName = Database.getEcosStorageDeviceDataHolder().findById(equipmentList.getDeviceId()).map(NamedOverviewData::getName).orElse("?");

        // Deletes run before creates, and each log line is written only when its set is non-empty.
        Database.getEcosEquipmentListBindingDataHolder().deleteAll(changes.toRemove);
        if (!changes.toRemove.isEmpty()) {
            final String namesString = changes.toRemove.stream().map(e -> equipmentNames.get(e.equipmentId())).collect(Collectors.joining(", "));
            UserLog.log(Common.getStr("UserLog.EcosTab.EquipmentListsPanel.EquipmentList.Objects.Deleted", equipmentList.getName(), deviceName, namesString));
        }
        Database.getEcosEquipmentListBindingDataHolder().createAll(changes.toAdd);
        if (!changes.toAdd.isEmpty()) {
            final String namesString = changes.toAdd.stream().map(e -> equipmentNames.get(e.equipmentId())).collect(Collectors.joining(", "));
            UserLog.log(Common.getStr("UserLog.EcosTab.EquipmentListsPanel.EquipmentList.Objects.Added", equipmentList.getName(), deviceName, namesString));
        }
    }

    public void updateAll(Collection<EquipmentList> equipmentLists) {
        // The updated rows are read back and those instances cached, because putToCache rejects
        // the cached objects themselves, which callers may have passed in here.
        repo.updateAll(equipmentLists);
        final Set<Integer> ids = equipmentLists.stream().map(OverviewData::getId).collect(Collectors.toSet());
        repo.findByIds(ids).forEach(this::putToCache);
    }

    public void delete(EquipmentList equipmentList) {
        // Removed from the repository first, then from both indexes.
        repo.delete(equipmentList);
        deleteFromCache(equipmentList);
    }
}
