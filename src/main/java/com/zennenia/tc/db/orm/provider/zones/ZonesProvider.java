/*
 * Singleton access point for zones: reads come from the cached list in
 * Database.getZoneDataHolder(), while writes go through ZoneRepo. After each write the server is
 * sent an async zones-changed message and the cache is reloaded from the database, in that order.
 * Database errors in delete, save and purgeUnusedAndUpdate are logged and shown as an error dialog
 * instead of being thrown. getOrCreateZone instead lets SQLException reach its caller.
 */
package com.zennenia.tc.db.orm.provider.zones;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.ZoneRepo;
import com.zennenia.tc.misc.tabpark.TabParkOrgsEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class ZonesProvider {
    private static final ZonesProvider instance = new ZonesProvider();
    /**
     * The repository is fetched once, when the class is loaded and the singleton built.
     */
    private final ZoneRepo repo = RepositoryProvider.getInstance().getRepository(ZoneRepo.class);
    /**
     * A single shared instance with id -1, the same marker save uses to decide that a zone must be
     * created.
     */
    private final Zone emptyZone = new Zone(-1, "", 0, 0, 0, 0, false, false);

    public static ZonesProvider getInstance() {
        return ZonesProvider.instance;
    }

    public Zone getEmptyZone() {
        return emptyZone;
    }

    public Zone get(int id) {
        return Database.getZoneDataHolder().getById(id);
    }

    public List<Zone> get(Collection<Integer> ids) {
        // Result keeps cache order; ids absent from the cache are simply skipped, and duplicates
        // in ids have no effect.
        return Database.getZoneDataHolder().getZonesList().stream().filter(zone -> ids.contains(zone.id)).collect(Collectors.toCollection(LinkedList::new));
    }

    public Optional<Zone> findByNameEquals(String name) {
        // Exact, case-sensitive match; if several zones share a name, the first in cache order is
        // returned.
        return Database.getZoneDataHolder().getZonesList().stream().filter(zone -> zone.name.equals(name)).findFirst();
    }

    public ArrayList<Zone> findByNameNotEquals(String name) {
        return Database.getZoneDataHolder().getZonesList().stream().filter(zone -> !zone.name.equals(name)).collect(Collectors.toCollection(ArrayList::new));
    }

    public List<Zone> getAll() {
        // A copy, so callers can change the list without touching the cache.
        return new LinkedList<>(Database.getZoneDataHolder().getZonesList());
    }

    public void delete(Zone zone) {
        try {
            // The cache is reloaded only after the delete succeeds; on failure the exception skips
            // the notification and the reload.
            repo.deleteById(zone.id);
            sendZonesChangedNotification();
            Database.getZoneDataHolder().updateFromDb();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    public Zone save(Zone zone) {
        Zone savedZone = zone;
        try {
            // An id of -1 marks an unsaved zone; create returns the stored zone, which becomes the
            // return value.
            if (zone.id == -1) {
                savedZone = repo.create(zone);
                TabParkOrgsEditTab.pushNewZoneToSql(zone.id);
            } else {
                repo.update(zone);
            }
            sendZonesChangedNotification();
            Database.getZoneDataHolder().updateFromDb();
        } catch (Exception e) {
            // On failure the passed zone is returned unchanged and the cache is not reloaded.
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        return savedZone;
    }

    public @NonNull Zone getOrCreateZone(String zoneName) throws SQLException {
        // Names are cut to 100 characters before the lookup, so a longer name finds the zone
        // created earlier under its truncated form, e.g. a 120-character name matches its first
        // 100.
        if (zoneName.length() > 100) {
            zoneName = zoneName.substring(0, 100);
        }
        final Optional<Zone> zone = findByNameEquals(zoneName);
        if (zone.isPresent()) {
            return zone.get();
        } else {
            int zoneId = -1;
            // Unlike save, errors here are not caught, so a failed create leaves the cache
            // unchanged and the exception propagates.
            Zone z = repo.create(new Zone(zoneId, zoneName, 0, 0, 0, 0, false, false));
            zoneId = z.id;
            TabParkOrgsEditTab.pushNewZoneToSql(zoneId);
            sendZonesChangedNotification();
            Database.getZoneDataHolder().updateFromDb();
            return z;
        }
    }

    public void purgeUnusedAndUpdate() {
        // Every cached id starts as a candidate; ids still referenced by devices or by available
        // employees are removed, and the rest are deleted.
        final Set<Integer> zonesToDelete = new HashSet<>();
        for (Zone zone : getAll()) {
            zonesToDelete.add(zone.id);
        }
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet result;
            //Keep zones referenced by devices
            result = sqlConnection.query("SELECT ZONEA,ZONEB FROM DEVICES WHERE TYPE='DEVICE'");
            while (result.next()) {
                zonesToDelete.remove(result.getInt("ZONEA"));
                zonesToDelete.remove(result.getInt("ZONEB"));
            }
            result.close();
            //Keep zones assigned to available employees
            result = sqlConnection.query("SELECT ZONEID FROM ADOBJZONES WHERE OBJID IN (SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE') GROUP BY ZONEID");
            while (result.next()) {
                zonesToDelete.remove(result.getInt("ZONEID"));
            }
            result.close();
            // Id 0 is never deleted, even when nothing references it.
            zonesToDelete.remove(0);
            // Zones are deleted one at a time; an exception stops the loop, leaving earlier
            // deletions done and skipping the notification and reload.
            for (Integer zoneId : zonesToDelete) {
                repo.deleteById(zoneId);
            }
            sendZonesChangedNotification();
            Database.getZoneDataHolder().updateFromDb();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs on every path, passing null when SqlPool.alloc itself failed.
            SqlPool.release(sqlConnection);
        }
    }

    private void sendZonesChangedNotification() {
        Message m = new Message();
        try {
            // If the header cannot be set, the error is only logged and no message is sent.
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_ZONES_CHANGED);
        } catch (Exception e) {
            Common.logException(e);
            return;
        }
        Server.get().sendAsync(m);
    }
}
