/*
 * Caches all zones from the repository, both as a list in load order and as a map keyed by id.
 * updateFromDb builds a complete new Data and then swaps the reference, so readers see either the
 * old set or the new one, never a mix. Until the first update the cache is empty: the count is 0
 * and getById returns null.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.ZoneRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZoneDataHolder {

    private static class Data {
        public ArrayList<Zone> data = new ArrayList<>();
        public HashMap<Integer, Zone> DToZone = new HashMap<>();
    }

    private Data data = new Data();

    public void updateFromDb() {
        EntityCache.clear(Zone.class);
        List<Zone> zones = RepositoryProvider.getInstance().getRepository(ZoneRepo.class).getAll();
        Data newData = new Data();
        for (Zone zone : zones) {
            newData.data.add(zone);
            // With duplicate ids, the later zone replaces the earlier one in the map, but the list
            // keeps both.
            newData.DToZone.put(zone.id, zone);
        }
        data = newData;
    }

    public ArrayList<Zone> getZonesList() {
        // Returns the live list. A later update swaps in a new list and leaves this one unchanged.
        return data.data;
    }

    public int getCount() {
        return data.data.size();
    }

    public Zone getItem(int index) {
        return data.data.get(index);
    }

    public Zone getById(int id) {
        return data.DToZone.get(id);
    }

    public String getZoneName(int id) {
        Zone zone = getById(id);
        if (zone == null) {
            // An unknown id still yields a label, for example 42 becomes "??? (42)".
            return "??? (" + id + ")";
        }
        return zone.name;
    }
}
