/*
 * Loads and writes ZONES rows and caches every loaded Zone in EntityCache, keyed by class and id.
 * Reads check the cache first: get(ids) fetches only the uncached ids in one IN query, then builds
 * its answer from the cache in the order of the given ids. getAll and getFiltered select just the
 * ID column and pass those ids through get(ids), so cached zones are not read again. create
 * inserts a row and reads back its generated id, and update rewrites every column by id.
 * deleteById clears references in other tables before removing the zone row.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.misc.tabpark.TabParkOrgsEditTab;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ZoneRepo extends Repository {
    @Override
    public Class<ZoneRepo> getType() {
        return ZoneRepo.class;
    }

    /**
     * On a cache miss with no matching row, getFromDb returns an empty list, and get(0) throws
     * IndexOutOfBoundsException.
     */
    public Zone get(int id) {
        Zone zone = EntityCache.get(Zone.class, id);
        if (zone != null) {
            return zone;
        }
        List<Zone> result = getFromDb(Collections.singletonList(id));
        return result.get(0);
    }

    /**
     * A null or empty input returns an empty list. Ids with no row are dropped silently. Duplicate
     * ids give duplicate entries.
     */
    public List<Zone> get(Collection<Integer> ids) {
        List<Zone> result = new LinkedList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }

        // Only ids missing from the cache are queried. For [1,2,3] with 2 already cached, the
        // query covers just "(1,3)".
        List<Integer> needToLoad = ids.stream()
                .filter(id -> EntityCache.get(Zone.class, id) == null)
                .collect(Collectors.toCollection(LinkedList::new));

        // The return value is ignored because getFromDb stores every row in EntityCache, and the
        // loop below reads from there.
        getFromDb(needToLoad);
        ids.forEach(id -> {
            Zone item = EntityCache.get(Zone.class, id);
            if (item != null) {
                result.add(item);
            }
        });
        
        return result;
    }

    private List<Zone> getFromDb(Collection<Integer> ids) {
        List<Zone> result = new LinkedList<>();
        // Returns before any query, so an empty id list never produces "IN ()".
        if (ids.isEmpty()) {
            return result;
        }
        return executeQuery(sqlConnection -> {
            String idsString = ids.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(",", "(", ")"));

            ResultSet sqlRes = sqlConnection.query("SELECT * FROM ZONES WHERE ID IN " + idsString);
            while (sqlRes.next()) {
                Zone zone = mapToObj(sqlRes);
                // Cached before it is added to the result, so later get calls find this zone
                // without a query.
                EntityCache.put(Zone.class, zone.id, zone);
                result.add(zone);
            }
            sqlRes.close();
            return result;
        });
    }

    public List<Zone> getAll() {
        return executeQuery(sqlConnection -> {
            ResultSet resultSet = sqlConnection.query("SELECT ID FROM ZONES");
            List<Integer> ids = new LinkedList<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("ID"));
            }
            resultSet.close();
            // Runs inside the executeQuery callback, so any uncached zones are loaded with a
            // further query before this returns.
            return this.get(ids);
        });
    }

    public List<Zone> getFiltered(String filter) {
        return executeQuery(sqlConnection -> {
            // The filter is appended after WHERE as it stands, so it must be a complete condition
            // on ZONES columns, e.g. "CAPACITYLIMIT > 0".
            ResultSet resultSet = sqlConnection.query("SELECT ID FROM ZONES WHERE " + filter);
            List<Integer> ids = new LinkedList<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("ID"));
            }
            resultSet.close();
            return this.get(ids);
        });
    }

    /**
     * References are removed before the zone row: the DEVICES zone columns are reset, binding rows
     * in three tables are deleted, and TabParkOrgsEditTab cleans its own data. Any SQLException
     * propagates, and the connection is released in finally.
     */
    public void deleteById(int id) throws SQLException {
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            String query;

            // 0 is written in place of the deleted id; ZONEB gets the same treatment next.
            query = "UPDATE DEVICES SET ZONEA=0 WHERE ZONEA=" + id;
            sqlConnection.update(query);
            query = "UPDATE DEVICES SET ZONEB=0 WHERE ZONEB=" + id;
            sqlConnection.update(query);
            query = "DELETE FROM ADOBJZONES WHERE ZONEID=" + id;
            sqlConnection.update(query);
            query = "DELETE FROM ZONERULEBINDINGS WHERE ZONE_ID=" + id;
            sqlConnection.update(query);
            query = "DELETE FROM ZONES_DEPARTMENT_BINDINGS WHERE ZONE_ID=" + id;
            sqlConnection.update(query);
            TabParkOrgsEditTab.deleteZoneFromSql(id);
            query = "DELETE FROM ZONES WHERE ID=?";
            sqlConnection.update(query, id);
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * ID is not in the column list. The id is read back afterwards and written into the passed
     * object, which is then returned.
     */
    public Zone create(Zone zone) throws SQLException {
        String query = """
                INSERT INTO ZONES (
                   NAME,
                   CAPACITYLIMIT,
                   BUSYOUT_AP,
                   BUSYOUT_PORT,
                   INFOTAB_FTSN,
                   EVACREP_WRK,
                   EVACREP_EVAC
                ) VALUES (
                   ?, ?, ?, ?, ?, ?, ?
                )
                """;
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update(query,
                    zone.name, zone.capacityLimit, zone.busyOutAp, zone.busyOutPort, zone.infoTabFtsn,
                    zone.evacRepWrk, zone.evacRepEvac);
            // Read on the same connection as the insert, before it goes back to the pool.
            zone.id = connection.queryLastAutoId("ZONES");
        } finally {
            SqlPool.release(connection);
        }
        return zone;
    }

    /**
     * Overwrites every column of the row whose ID equals zone.id. If no row matches, nothing
     * changes and no error is raised.
     */
    public void update(Zone zone) throws SQLException {
        String query = """
                UPDATE ZONES
                SET
                   NAME=?,
                   CAPACITYLIMIT=?,
                   BUSYOUT_AP=?,
                   BUSYOUT_PORT=?,
                   INFOTAB_FTSN=?,
                   EVACREP_WRK=?,
                   EVACREP_EVAC=?
                WHERE ID=?
                """;
        SqlConnection.staticUpdate(query,
                zone.name, zone.capacityLimit, zone.busyOutAp, zone.busyOutPort, zone.infoTabFtsn,
                zone.evacRepWrk, zone.evacRepEvac, zone.id);
    }

    private Zone mapToObj(ResultSet result) throws SQLException {
        int id = result.getInt("ID");
        // NAME is read as raw bytes, converted with Common.bytesToStr, then passed through
        // LocaleHacks.hackDbString.
        String name = LocaleHacks.hackDbString(Common.bytesToStr(result.getBytes("NAME")));
        int capacityLimit = result.getInt("CAPACITYLIMIT");
        int busyOutAp = result.getInt("BUSYOUT_AP");
        int busyOutPort = result.getInt("BUSYOUT_PORT");
        int infotabFtsn = result.getInt("INFOTAB_FTSN");
        boolean evacrepWrk = result.getBoolean("EVACREP_WRK");
        boolean evacrepEvac = result.getBoolean("EVACREP_EVAC");
        return new Zone(id, name, capacityLimit, busyOutAp, busyOutPort, infotabFtsn, evacrepWrk, evacrepEvac);
    }
}
