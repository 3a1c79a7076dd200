/*
 * Caches Equipment in two maps filled together by putToCache: one by id, and one grouping items by
 * device id and then by id. Lookups read only these maps, and equipment-list membership comes from
 * the binding holder in Database and is resolved against the id cache. update writes a batch to
 * the repository, then reloads those ids from it and stores the returned objects.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentListBinding;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * THIS PARTICULAR CLASS DOES NOT SHOW OPERATOR LOCK (restriction to single Equipment).
 */
public class EcosEquipmentDataHolder {
  private final Map<Integer, Equipment> idToItemMap;
  private final EcosEquipmentRepo repo;
  /**
   * Maps device id to an inner map of equipment id to equipment, so one device's items can be
   * listed without scanning every item.
   */
  private final Map<Integer, Map<Integer, Equipment>> equipmentsByDeviceId;

  public EcosEquipmentDataHolder() {
    idToItemMap = new HashMap<>();
    repo = RepositoryProvider.getInstance().getRepository(EcosEquipmentRepo.class);
    equipmentsByDeviceId = new ConcurrentHashMap<>();
  }

  private void putToCache(Equipment equipment) {
    findById(equipment.getId()).ifPresent(eq -> {
      // Throws if the cached instance for this id is passed in again, as in the access schedule
      // holder.
      if (eq == equipment) throw new IllegalStateException("Entity cache update by reference is illegal");
    });
    idToItemMap.put(equipment.getId(), equipment);
    // The inner map for a device is created the first time an item with that device id is cached.
    equipmentsByDeviceId.computeIfAbsent(equipment.getDeviceId(), id -> new HashMap<>()).put(equipment.getId(), equipment);
  }

  public void updateFromDb() {
    idToItemMap.clear();
    // Both maps are cleared together so they are rebuilt from the same repository result.
    equipmentsByDeviceId.clear();
    repo.findAll().forEach(this::putToCache);
  }

  public Optional<Equipment> findById(int id) {
    return Optional.ofNullable(idToItemMap.get(id));
  }

  public List<Equipment> findAllByIds(Set<Integer> ids) {
    // Scans every cached item; ids that are not in the cache simply produce nothing.
    return idToItemMap.values().stream().filter(eq -> ids.contains(eq.getId())).toList();
  }

  public List<Equipment> findAllByDeviceId(int deviceId) {
    // An unknown device id gives an empty list; otherwise a snapshot list of that device's items
    // is returned.
    return equipmentsByDeviceId.getOrDefault(deviceId, Collections.emptyMap()).values().stream().toList();
  }

  public Collection<Equipment> findAll() {
    return idToItemMap.values();
  }

  public List<Equipment> findAllByEquipmentListId(int equipmentListId) {
    // Turns bindings into equipment ids and drops ids missing from the cache. For example,
    // bindings to ids 3 and 7 with only 3 cached give a one-element list.
    return Database.getEcosEquipmentListBindingDataHolder().findAllByEquipmentListId(equipmentListId)
        .stream()
        .map(EquipmentListBinding::equipmentId)
        .map(this::findById)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .toList();
  }

  public void update(Collection<Equipment> equipments) {
    repo.update(equipments);
    Set<Integer> ids = equipments.stream().map(OverviewData::getId).collect(Collectors.toSet());
    // Re-reading from the repository caches fresh objects instead of the ones passed in, which
    // also satisfies putToCache's rule against reusing the cached reference.
    repo.findByIds(ids).forEach(this::putToCache);
  }
}
