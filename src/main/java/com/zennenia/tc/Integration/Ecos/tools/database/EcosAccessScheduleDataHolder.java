/*
 * In-memory cache of AccessSchedule objects keyed by id, backed by a repository. Each write goes
 * to the repository first and then updates the cache, so a repository exception leaves the cache
 * unchanged, while updateFromDb discards and rebuilds the whole cache. putToCache rejects storing
 * an object that is already the cached instance for its id.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.AccessSchedule;
import com.zennenia.tc.db.orm.repository.EcosAccessScheduleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EcosAccessScheduleDataHolder {
  private final Map<Integer, AccessSchedule> idToItemMap;
  private final EcosAccessScheduleRepo repo;

  public EcosAccessScheduleDataHolder() {
    idToItemMap = new HashMap<>();
    repo = RepositoryProvider.getInstance().getRepository(EcosAccessScheduleRepo.class);
  }

  private void putToCache(AccessSchedule accessSchedule) {
    findById(accessSchedule.getId()).ifPresent(eq -> {
      // Rule for callers: update must receive a different object than the cached one, for example
      // an edited copy. Passing back the instance returned by findById throws.
      if (eq == accessSchedule) throw new IllegalStateException("Entity cache update by reference is illegal");
    });
    idToItemMap.put(accessSchedule.getId(), accessSchedule);
  }

  private void deleteFromCache(AccessSchedule accessSchedule) {
    idToItemMap.remove(accessSchedule.getId());
  }

  public void updateFromDb() {
    // Clearing before reloading drops any schedule that no longer exists in the repository.
    idToItemMap.clear();
    repo.findAll().forEach(this::putToCache);
  }

  public Collection<AccessSchedule> findAll() {
    // A live view of the map's values, which reflects later cache changes.
    return idToItemMap.values();
  }

  public Collection<AccessSchedule> findAllWithoutDefaultNoAccess() {
    // Filtered into a new unmodifiable list, a snapshot that does not track later cache changes.
    return findAll().stream().filter(AccessSchedule::isNotDefaultAccessScheduleNoAccess).toList();
  }

  public Optional<AccessSchedule> findById(int id) {
    return Optional.ofNullable(idToItemMap.get(id));
  }

  public AccessSchedule create(AccessSchedule accessSchedule) {
    AccessSchedule savedAccessSchedule = repo.create(accessSchedule);
    // Caches the object the repository returns, not the argument, and hands that same object back
    // to the caller.
    putToCache(savedAccessSchedule);
    return savedAccessSchedule;
  }

  public void update(AccessSchedule accessSchedule) {
    repo.update(accessSchedule);
    putToCache(accessSchedule);
  }

  public void delete(AccessSchedule accessSchedule) {
    repo.delete(accessSchedule);
    deleteFromCache(accessSchedule);
  }
}
