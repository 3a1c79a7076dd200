/*
 * Caches equipment-list membership as a map from list id to a set of equipment ids, loaded from a
 * repository. Reads rebuild EquipmentListBinding records from that map. createAll and deleteAll
 * write to the repository first and then update the map.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.EquipmentListBinding;
import com.zennenia.tc.db.orm.repository.EcosEquipmentListBindingRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EcosEquipmentListBindingDataHolder {
  private final EcosEquipmentListBindingRepo repo;
  /**
   * Sets per list mean a binding that is added twice is held once.
   */
  private final Map<Integer, Set<Integer>> equipmentsInLists;

  public EcosEquipmentListBindingDataHolder() {
    repo = RepositoryProvider.getInstance().getRepository(EcosEquipmentListBindingRepo.class);
    equipmentsInLists = new ConcurrentHashMap<>();
  }

  private void putToCache(EquipmentListBinding equipmentListBinding) {
    equipmentsInLists.computeIfAbsent(equipmentListBinding.equipmentListId(), listId -> new HashSet<>()).add(equipmentListBinding.equipmentId());
  }

  private void deleteFromCache(EquipmentListBinding equipmentListBinding) {
    // computeIfAbsent leaves an empty set for a list id that had no entry, so lookups for that id
    // then return an empty list.
    equipmentsInLists.computeIfAbsent(equipmentListBinding.equipmentListId(), listId -> new HashSet<>()).remove(equipmentListBinding.equipmentId());
  }

  public void updateFromDb() {
    equipmentsInLists.clear();
    repo.findAll().forEach(this::putToCache);
  }

  public List<EquipmentListBinding> findAllByEquipmentListId(int equipmentListId) {
    // Builds new records on each call, in set iteration order, which is not defined; an unknown
    // list id gives an empty list.
    return this.equipmentsInLists.getOrDefault(equipmentListId, Collections.emptySet()).stream()
        .map(equipmentId -> new EquipmentListBinding(equipmentId, equipmentListId))
        .toList();
  }

  public void createAll(List<EquipmentListBinding> equipmentListBindings) {
    // The cache is updated only after the repository call returns, so an exception there leaves
    // the cache unchanged.
    repo.createAll(equipmentListBindings);
    equipmentListBindings.forEach(this::putToCache);
  }

  public void deleteAll(List<EquipmentListBinding> equipmentListBindings) {
    repo.deleteAll(equipmentListBindings);
    equipmentListBindings.forEach(this::deleteFromCache);
  }
}
