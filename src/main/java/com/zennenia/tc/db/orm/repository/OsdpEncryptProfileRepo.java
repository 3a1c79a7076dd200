/*
 * Caches the OSDP encryption profiles from OSDP_ENCPROFILE in a list that getProfiles refreshes
 * and that getById and setProfiles then read. setProfiles compares the caller's list with that
 * cache by ID and applies inserts, one delete and updates over one pooled connection. getProfiles
 * therefore has to be called first for the lookups and the comparison to match the table.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.tools.Changes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OsdpEncryptProfileRepo extends Repository {
    /**
     * Holds the last result of getProfiles and stays empty until that method is called.
     */
    private final List<OsdpEncryptProfile> data = new ArrayList<>();

    public ArrayList<OsdpEncryptProfile> getProfiles() {
        // Cleared first, so a failed query leaves an empty or partial list rather than the rows of
        // an earlier load.
        data.clear();
        try {
            ResultSet sqlRes = SqlConnection.staticQuery("SELECT ID, NAME, AES_ENABLED, AES_KEY FROM " +
                    "OSDP_ENCPROFILE");
            while (sqlRes.next()) {
                // Keys are upper-cased as they are loaded, whatever case the table holds.
                data.add(new OsdpEncryptProfile(sqlRes.getInt("ID"),
                        sqlRes.getString("NAME"),
                        sqlRes.getString("AES_KEY").toUpperCase()));
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
        // Returns a copy, so callers cannot alter the cached list.
        return new ArrayList<>(data);
    }

    public OsdpEncryptProfile getById(int id) {
        for (OsdpEncryptProfile profile : data) {
            if (profile.id == id) {
                return profile;
            }
        }
        // An unknown ID throws instead of returning null.
        throw new NullPointerException("Encrypt profile is not found");
    }

    public void setProfiles(List<OsdpEncryptProfile> profiles) {
        // Changes.getChanges compares the cache with the given list using ID equality. Its toAdd
        // entries are inserted without an ID column, the toRemove IDs are deleted in one IN
        // statement such as "(4,9)", and the toChange entries are updated by ID.
        Changes<OsdpEncryptProfile> changes = Changes.getChanges(data, profiles, (t1, t2) -> t1.id.equals(t2.id));

        SqlConnection connection = SqlPool.alloc();
        try {
            for (int i = 0; i < changes.toAdd.size(); i++) {
                connection.update("INSERT INTO OSDP_ENCPROFILE (NAME, AES_KEY) VALUES (?, ?)",
                        changes.toAdd.get(i).name, changes.toAdd.get(i).aesKey);
            }

            if (!changes.toRemove.isEmpty()) {
                String idsString = changes.toRemove.stream().map(item -> String.valueOf(item.id))
                        .collect(Collectors.joining(",", "(", ")"));
                connection.update("DELETE FROM OSDP_ENCPROFILE WHERE ID IN" + idsString);
            }

            if (!changes.toChange.isEmpty()) {
                for (int i = 0; i < changes.toChange.size(); i++) {
                    connection.update("UPDATE OSDP_ENCPROFILE SET NAME = ?, AES_KEY =? WHERE ID = ?",
                            changes.toChange.get(i).name, changes.toChange.get(i).aesKey, changes.toChange.get(i).id);
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
            // On a database error the remaining statements are skipped and the error is logged and
            // shown to the user; finally still releases the connection.
            return;
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Class<?> getType() {
        return OsdpEncryptProfileRepo.class;
    }
}
