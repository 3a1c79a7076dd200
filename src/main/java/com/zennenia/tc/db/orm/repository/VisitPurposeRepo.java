/*
 * Keeps an in-memory copy of the VISIT_PURPOSE table and answers lookups from that copy rather
 * than from the database. loadAll refills the copy, so getById and getByName see only what the
 * last loadAll read. saveAll compares the stored copy with a new collection by id, then sends
 * inserts, a delete and updates over one pooled connection. It reloads the copy afterwards.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.tools.Changes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class VisitPurposeRepo extends Repository {
    /**
     * Snapshot filled by loadAll; getById and getByName search it, and saveAll uses it as the
     * "before" side of its diff.
     */
    private final List<VisitPurpose> data = new ArrayList<>();
    
    public ArrayList<VisitPurpose> loadAll() {
        // Cleared first. If the query fails part way, the list holds only the rows read before the
        // failure. The exception is logged, not thrown.
        data.clear();
        try {
            ResultSet sqlRes = SqlConnection.staticQuery("SELECT ID, NAME, DESCRIPTION FROM VISIT_PURPOSE");
            while (sqlRes.next())
                data.add(new VisitPurpose(sqlRes.getInt("ID"), sqlRes.getString("NAME"), sqlRes.getString("DESCRIPTION")));
        } catch (SQLException e) {
            Common.logException(e);
        }
        // Returns a copy, so callers that change the returned list don't change the cached one.
        return new ArrayList<>(data);
    }
    
    public VisitPurpose getById(int id) {
        for (VisitPurpose profile : data)
            if (profile.id == id)
                return profile;
        // Unlike getByName, a missing id throws instead of returning null.
        throw new NullPointerException("Visit purpose is not found");
    }
    
    public void saveAll(Collection<VisitPurpose> purposes) {
        // Old and new entries are paired by id. The resulting toAdd, toRemove and toChange lists
        // drive the three statement groups below.
        Changes<VisitPurpose> changes = Changes.getChanges(data, purposes, (t1, t2) -> Objects.equals(t1.id, t2.id));
        var connection = SqlPool.alloc();
        try {
            for (int i = 0; i < changes.toAdd.size(); i++)
                connection.update("INSERT INTO VISIT_PURPOSE (NAME, DESCRIPTION) VALUES (?, ?)", changes.toAdd.get(i).name, changes.toAdd.get(i).description);
            
            if (!changes.toRemove.isEmpty()) {
                // Ids 3 and 7 give "(3,7)". The isEmpty guard keeps "()" out of the SQL.
                String idsString = changes.toRemove.stream().map(item -> String.valueOf(item.id)).collect(Collectors.joining(",", "(", ")"));
                connection.update("DELETE FROM VISIT_PURPOSE WHERE ID IN " + idsString);
            }
            
            if (!changes.toChange.isEmpty()) {
                for (int i = 0; i < changes.toChange.size(); i++)
                    connection.update("UPDATE VISIT_PURPOSE SET NAME=?, DESCRIPTION=? WHERE ID=?", changes.toChange.get(i).name, changes.toChange.get(i).description, changes.toChange.get(i).id);
            }
        } catch (SQLException e) {
            Common.logException(e);
            // A failure skips the remaining statements, is logged and shown in a dialog over the
            // main window, and is not rethrown.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(connection);
        }
        // Runs even after an error, so the cache reflects the database, including ids assigned to
        // inserted rows.
        loadAll();
    }
    
    @Override
    public Class<?> getType() {
        return VisitPurposeRepo.class;
    }
    
    public VisitPurpose getByName(String name) {
        for (VisitPurpose profile : data)
            if (profile.name.equals(name))
                return profile;
        // Exact, case-sensitive name match; a miss returns null.
        return null;
    }
}
