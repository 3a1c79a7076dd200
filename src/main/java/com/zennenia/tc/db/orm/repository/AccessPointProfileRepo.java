/*
 * Reads and writes rows of the AP_PROFILES table as AccessPointProfile entities. getAll and the
 * one-argument findById borrow a connection through the inherited executeQuery. create, update and
 * delete take the caller's SqlConnection, so several writes can share one connection. create
 * inserts only the name, then reuses update to write the other fields, and reads the row back so
 * the returned object matches what was stored.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class AccessPointProfileRepo extends Repository {
    @Override
    public Class<?> getType() {
        return AccessPointProfileRepo.class;
    }

    public List<AccessPointProfile> getAll() {
        return executeQuery(sqlConnection -> {
            List<AccessPointProfile> result = new LinkedList<>();
            // The row with ID 0 is left out of the list, and the rows are sorted by name.
            try (final ResultSet resultSet = sqlConnection.query("SELECT * FROM AP_PROFILES WHERE ID != 0 ORDER BY NAME")) {
                while (resultSet.next()) {
                    result.add(new AccessPointProfile(resultSet));
                }
            } catch (Exception e) {
                // A failed query or row mapping is logged and not thrown, so the caller gets the
                // rows read so far, possibly none.
                Common.logException(e);
            }
            return result;
        });
    }

    public Optional<AccessPointProfile> findById(int profileId) {
        return executeQuery(sqlConnection -> findById(sqlConnection, profileId));
    }

    public Optional<AccessPointProfile> findById(SqlConnection connection, int profileId) {
        try (final ResultSet resultSet = connection.query("SELECT * FROM AP_PROFILES WHERE ID=" + profileId)) {
            if (resultSet.next())
                return Optional.of(new AccessPointProfile(resultSet));
            else
                return Optional.empty();
        } catch (Exception e) {
            // A failed lookup is logged and returned as empty, which looks the same as an id that
            // does not exist.
            Common.logException(e);
            return Optional.empty();
        }
    }

    public AccessPointProfile create(SqlConnection connection, AccessPointProfile profile) throws SQLException {
        // Only NAME is inserted here; the other columns are written by the update call once the
        // new id is known.
        connection.update("INSERT INTO AP_PROFILES (NAME) VALUES (?)", profile.getName());
        // The id must be set before update runs, because update's WHERE clause is built from
        // getId().
        profile.setId(connection.queryLastAutoId("AP_PROFILES"));
        update(connection, profile);
        // The caller gets a fresh read of the stored row, not the profile that was passed in; if
        // the row cannot be read back, an IllegalStateException is thrown.
        return findById(connection, (connection.queryLastAutoId("AP_PROFILES")))
                .orElseThrow(() -> new IllegalStateException("Failed to create access point profile"));
    }

    public void update(SqlConnection connection, AccessPointProfile profile) throws SQLException {
        connection.update("UPDATE AP_PROFILES SET " + profile.toUpdateSql() + " WHERE ID=" + profile.getId());
    }

    public void delete(SqlConnection connection, int profileId) throws SQLException {
        connection.update("DELETE FROM AP_PROFILES WHERE ID=" + profileId);
    }

}
