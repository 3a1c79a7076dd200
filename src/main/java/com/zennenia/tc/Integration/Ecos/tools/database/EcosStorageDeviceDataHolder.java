/*
 * Caches storage devices from the repository in a map keyed by id, rebuilt wholesale by
 * updateFromDb and read by single id, in full, or by a set of ids. putToCache refuses to re-cache
 * the exact instance already stored under an id, so refreshed entries must be new objects.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class EcosStorageDeviceDataHolder {
    private final Map<Integer, EcosDeviceOverviewData> idToItemMap = new HashMap<>();
    private final EcosStorageDeviceRepo repo = RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class);

    private void putToCache(EcosDeviceOverviewData ecosDevice) {
        // Throws when the same object is put again; a distinct object with the same id replaces
        // the entry.
        findById(ecosDevice.getId()).ifPresent(ecosDeviceCached -> {
            if (ecosDevice == ecosDeviceCached) {
                throw new IllegalStateException("Entity cache update by reference is illegal");
            }
        });
        idToItemMap.put(ecosDevice.getId(), ecosDevice);
    }

    public void updateFromDb() {
        idToItemMap.clear();
        repo.findAll().forEach(this::putToCache);
    }

    public Optional<EcosDeviceOverviewData> findById(int id) {
        return Optional.ofNullable(idToItemMap.get(id));
    }

    public Collection<EcosDeviceOverviewData> findAll() {
        // Returns a live view of the map's values, so later reloads show through it.
        return idToItemMap.values();
    }

    /**
     * Scans every cached device and keeps those whose id is in ids, so cost grows with the cache
     * size; ids absent from the cache are skipped and order follows map iteration.
     */
    public List<EcosDeviceOverviewData> findAllByIds(Set<Integer> ids) {
        return idToItemMap.values().stream()
                .filter(ed -> ids.contains(ed.getId()))
                .toList();
    }

}
