/*
 * Loads the IND table's indication profiles into memory on first access and answers lookups by
 * database id or memory id. It also records edits, which the Repository base class keeps pending
 * until commit writes them back through onCommit. Every public accessor first runs loadList when
 * nothing has been loaded, so callers need no separate initialisation step. Memory ids come from
 * one counter, which both loadList and generateMemoryId advance, so a given instance hands out
 * each memory id only once.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.utils.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProfilesRepository extends Repository<IndicationProfile> {

    private static final String TABLE_NAME = "IND";

    /**
     * Source of memory ids, which identify profiles in memory whether or not they have a database
     * id yet; loaded rows and generateMemoryId both draw from it.
     */
    private long mMemoryIdCounter = 0;
    private boolean mIsLoaded = false;

    /**
     * Post-increment hands out the current value and advances the counter: the first call returns
     * 0 if nothing has been loaded yet.
     */
    public long generateMemoryId() {
        return mMemoryIdCounter++;
    }

    /**
     * Lazy load happens here as in every other accessor, so the list returned reflects the
     * database plus any pending edits.
     */
    public List<IndicationProfile> getProfiles() {
        if (!mIsLoaded) {
            loadList();
        }
        return super.getRows();
    }

    public IndicationProfile getProfileById(int id) {
        if (!mIsLoaded) {
            loadList();
        }
        return super.getRowByPrimaryKey(new Object[]{id});
    }

    public IndicationProfile getProfileByMemoryId(long id) {
        if (!mIsLoaded) {
            loadList();
        }
        return super.getRowByMemoryId(id);
    }

    public void insertOrUpdate(IndicationProfile profile) {
        if (!mIsLoaded) {
            loadList();
        }
        super.insertOrUpdate(profile, false);
    }

    /**
     * The row argument is an index into the merged list from getRows, so it must be within that
     * list's current size; ArrayList.get throws otherwise.
     */
    public void update(int row, IndicationProfile profile) {
        if (!mIsLoaded) {
            loadList();
        }
        super.update(super.getRows().get(row), profile);
    }

    public void remove(IndicationProfile profile) {
        if (!mIsLoaded) {
            loadList();
        }
        super.remove(profile);
    }

    /**
     * Turns the pending changes into SQL on the given connection: first updates, then deletes,
     * then inserts. It returns the inserted profiles rebuilt with their new database ids, which
     * commit merges into the committed rows.
     */
    @Override
    protected Collection<IndicationProfile> onCommit(SqlConnection sqlConnection,
                                                     Map<IndicationProfile, Object[]> updates,
                                                     Collection<IndicationProfile> removes,
                                                     Collection<IndicationProfile> insertions) throws SQLException {
        // update
        for (Map.Entry<IndicationProfile, Object[]> update : updates.entrySet()) {
            IndicationProfile reference = update.getKey();
            Object[] fields = update.getValue();
            // An empty diff means the pending profile equals the stored one in every written
            // column, so no statement is issued.
            if (fields == null || fields.length == 0) {
                continue;
            }

            ArrayList<Object> values = new ArrayList<>();
            StringBuilder sb = new StringBuilder();

            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            // For fields NAME and TYPE on id 5 this builds "UPDATE IND SET NAME=?,TYPE=? WHERE
            // ID=5" with values [name, type enum name]; only NAME and TYPE get a bound value.
            for (int i = 0; i < fields.length; i++) {
                Object field = fields[i];
                sb.append(field).append("=?");
                if (field.equals("NAME")) {
                    values.add(reference.getName());
                } else if (field.equals("TYPE")) {
                    values.add(reference.getType().name());
                }
                if (i < fields.length - 1) {
                    sb.append(",");
                }
            }
            sb.append(" WHERE ").append("ID").append("=").append(reference.getId());
            String sql = sb.toString();

            sqlConnection.update(sql, values.toArray());
        }

        // delete
        for (IndicationProfile profile : removes) {
            // Deletes by the committed row's id, which commit took from its map of loaded rows.
            sqlConnection.update("DELETE FROM " + TABLE_NAME + " WHERE " + "ID" + "=" + profile.getId());
        }

        // insert
        ArrayList<IndicationProfile> insertResults = new ArrayList<>();
        for (IndicationProfile profile : insertions) {
            // TYPE is stored as the enum constant's name, matching the ProfileType.valueOf used
            // when loading.
            sqlConnection.update(String.format("INSERT INTO %s (%s,%s) VALUES (?,?)", TABLE_NAME,
                    "TYPE", "NAME"), profile.getType().name(), profile.getName());
            // The rebuilt row keeps the memory id of the pending insertion, so callers holding
            // that memory id still find the profile after commit. The database id comes from the
            // last auto id, and the row is never read-only.
            insertResults.add(new IndicationProfile(profile.memoryId(), sqlConnection.queryLastAutoId(TABLE_NAME),
                    profile.getType(), profile.getName(), false));
        }

        return insertResults;
    }

    /**
     * If no pooled connection is available it returns without marking the list loaded, so the next
     * accessor tries again. After a query failure the exception is only logged and the list still
     * counts as loaded. The connection is released in every case once it was obtained.
     */
    private void loadList() {
        SqlConnection sqlConnection = SqlPool.alloc();
        if (sqlConnection == null) {
            return;
        }
        try {
            ResultSet res = sqlConnection.query(String.format("SELECT %s,%s,%s,%s FROM %s ORDER BY %s",
                    "ID", "NAME",
                    "TYPE", "READONLY",
                    TABLE_NAME, "ID")
            );
            while (res.next()) {
                int id = res.getInt("ID");
                IndicationProfile.ProfileType type = IndicationProfile.ProfileType.valueOf(res.getString("TYPE"));
                String name = Utils.checkName(res.getString("NAME"));
                boolean readOnly = res.getBoolean("READONLY");
                IndicationProfile profile = new IndicationProfile(mMemoryIdCounter++, id, type, name, readOnly);
                // Loading goes through the base class's isLoading path, which stores rows as
                // committed and does not notify listeners.
                super.insertOrUpdate(profile, true);
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
        }

        mIsLoaded = true;
    }
}
