/*
 * Reads, upserts and deletes rows of the DEVBINDUSER table, where each row links a user id to a
 * dev id with an access value stored as text. Most operations come in two forms. One borrows a
 * SqlConnection from SqlPool, delegates, and returns the connection in a finally block. The other
 * runs on a connection the caller supplies, so several calls can share it. Queries turn each row
 * into a DevBindUser through mapToObject and gather the results in a HashSet. Saves build one
 * multi-row VALUES list and choose a PostgreSQL or a MySQL-style upsert based on
 * SqlConnectionFactory's DBMS type.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Fills the generic user-to-entity binding contract for dev ids, so "entity id" in the interface
 * methods means DEV_ID here.
 */
public final class DevBindUserRepository extends Repository implements UserEntityBindingRepository<DevBindUser> {
    @Override
    public Class<?> getType() {
        // Returns the repository class itself, not DevBindUser.
        return DevBindUserRepository.class;
    }

    @Override
    public Set<DevBindUser> getByUserId(int userId) throws SQLException {
        // Declared outside the try so the finally block can see it; if SqlPool.alloc throws,
        // release is called with null.
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            // Runs after both a normal return and an SQLException, so the borrowed connection goes
            // back to the pool either way.
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<DevBindUser> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        
        // The user id is a bind argument for the ? placeholder, not text formatted into the SQL.
        ResultSet resultSet = connection.query("""
            SELECT USER_ID, DEV_ID, ACCESS
            FROM DEVBINDUSER
            WHERE USER_ID=?
            """
        ,
                userId);
        // The HashSet collapses rows that map to equal DevBindUser objects, as DevBindUser's
        // equals decides; a user with no rows yields an empty set.
        Set<DevBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            DevBindUser devBindUser = mapToObject(resultSet);
            result.add(devBindUser);
        }
        return result;
    }

    @Override
    public Collection<DevBindUser> getByUserIds(
            SqlConnection connection,
            @NonNull Set<Integer> ids
    ) throws SQLException {
        // Unlike getByEntityIds, this has no early return for an empty set, so an empty ids set
        // behaves however SqlUtils.toIdString formats it.
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        ResultSet resultSet = connection.query("""
            SELECT USER_ID, DEV_ID, ACCESS
            FROM DEVBINDUSER
            WHERE USER_ID IN %s
            """.formatted(SqlUtils.toIdString(ids))
        );
        Set<DevBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            DevBindUser devBindUser = mapToObject(resultSet);
            result.add(devBindUser);
        }
        return result;
    }

    /**
     * Reads the whole table with no filter; it is not an interface override and has no
     * pooled-connection variant.
     */
    public Set<DevBindUser> getAll(SqlConnection connection) throws SQLException {
        Objects.requireNonNull(connection);
        ResultSet resultSet = connection.query("""
            SELECT USER_ID, DEV_ID, ACCESS
            FROM DEVBINDUSER
            """);
        Set<DevBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            DevBindUser devBindUser = mapToObject(resultSet);
            result.add(devBindUser);
        }
        return result;
    }

    @Override
    public Set<DevBindUser> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        // Checked here because the connection overload does not call requireNonNull on entityIds.
        Objects.requireNonNull(entityIds);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<DevBindUser> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        // An empty collection returns the immutable Collections.emptySet with no query, since
        // joining nothing would give "()", an empty IN list.
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }

        // Builds the IN list inline: ids 4, 9 and 12 become "(4,9,12)", which is formatted into
        // the query text.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        ResultSet resultSet = connection.query("""
            SELECT USER_ID, DEV_ID, ACCESS
            FROM DEVBINDUSER
            WHERE DEV_ID IN %s
            """.formatted(idString)
        );
        Set<DevBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            DevBindUser binding = mapToObject(resultSet);
            result.add(binding);
        }
        return result;
    }

    @Override
    public void save(int userId, Collection<? extends DevBindUser> devBindUsers) throws SQLException {
        Objects.requireNonNull(devBindUsers);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, userId, devBindUsers);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void save(
            SqlConnection connection,
            int userId,
            Collection<? extends DevBindUser> devBindUsers
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(devBindUsers);
        
        // The userId argument replaces each binding's own userId. Example: userId 7 with bindings
        // for dev 3 and dev 5 gives "(7,3,'A'),(7,5,'B')", where A and B are the access values'
        // toString text quoted as SQL literals.
        String entityString = devBindUsers.stream()
                .map(entity -> userId + ","
                        + entity.devId() + ","
                        + "'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        // An empty collection joins to an empty string, and returning here avoids an INSERT with
        // no VALUES.
        if (entityString.isEmpty()) {
            return;
        }

        // Both branches upsert on the (USER_ID, DEV_ID) pair: an existing row keeps its key and
        // takes the new ACCESS. PostgreSQL reads that value from EXCLUDED and rejects one
        // statement that hits the same pair twice.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO DEVBINDUSER (USER_ID, DEV_ID, ACCESS)
                VALUES %s
                ON CONFLICT (USER_ID, DEV_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                """.formatted(entityString)
            );
        } else {
            // MySQL-style form: VALUES(ACCESS) refers to the value this statement tried to insert
            // for the conflicting row.
            connection.update("""
                INSERT INTO DEVBINDUSER (USER_ID, DEV_ID, ACCESS)
                VALUES %s
                ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                """.formatted(entityString)
            );
        }
    }

    @Override
    public void save(Collection<? extends DevBindUser> bindings) throws SQLException {
        Objects.requireNonNull(bindings);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, bindings);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void save(
            SqlConnection connection,
            Collection<? extends DevBindUser> bindings
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Same as the userId overload, except the user id comes from each binding, so one call can
        // write rows for several users.
        String entityString = bindings.stream()
                .map(entity -> entity.userId() + ","
                        + entity.devId() + ","
                        + "'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        // Empty input again skips the statement entirely.
        if (entityString.isEmpty()) {
            return;
        }

        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO DEVBINDUSER (USER_ID, DEV_ID, ACCESS)
                VALUES %s
                ON CONFLICT (USER_ID, DEV_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                """.formatted(entityString)
            );
        } else {
            connection.update("""
                INSERT INTO DEVBINDUSER (USER_ID, DEV_ID, ACCESS)
                VALUES %s
                ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                """.formatted(entityString)
            );
        }
    }

    @Override
    public void deleteByEntityIds(Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(entityIds);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            deleteByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void deleteByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);

        // Nothing is deleted for an empty collection; the early return avoids an empty IN list.
        if (entityIds.isEmpty()) {
            return;
        }

        // Ids 2 and 8 give "(2,8)", so every DEVBINDUSER row with either dev id is removed,
        // whatever its user.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM DEVBINDUSER
            WHERE DEV_ID IN %s
            """.formatted(idString)
        );
    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        // Removes every binding of the one user, passing the id as a bind argument.
        connection.update("""
            DELETE FROM DEVBINDUSER
            WHERE USER_ID=?
            """,
                userId
        );
    }

    @Override
    public void deleteAllByUserId(
            SqlConnection connection,
            Collection<Integer> userIds
    ) throws SQLException {
        Objects.requireNonNull(connection);

        // userIds has no requireNonNull here, so null fails at isEmpty with a
        // NullPointerException.
        if (userIds.isEmpty()) {
            return;
        }

        // Same "(a,b,c)" join as the entity-id methods; users 1 and 2 give "(1,2)".
        String entityString = userIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM DEVBINDUSER
            WHERE USER_ID IN %s
            """.formatted(entityString)
        );
    }

    /**
     * The userId is a bound parameter, while the entity id list is formatted into the text.
     */
    @Override
    public void deleteByUserIdAndEntityIds(
            SqlConnection connection,
            int userId,
            Collection<Integer> entityIds
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);

        // Empty input returns early, so no rows of the user are touched.
        if (entityIds.isEmpty()) {
            return;
        }

        String entityString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM DEVBINDUSER
            WHERE USER_ID=? AND DEV_ID IN %s
            """.formatted(entityString),
                userId
        );
    }

    /**
     * Reads columns by name, so every SELECT above must keep USER_ID, DEV_ID and ACCESS.
     */
    private DevBindUser mapToObject(ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("USER_ID");
        int devId = resultSet.getInt("DEV_ID");
        String accessString = resultSet.getString("ACCESS");
        // The ACCESS text must equal an EntityAccessType constant name: valueOf throws
        // IllegalArgumentException otherwise, and NullPointerException on SQL NULL. Save writes
        // access().toString(), so a round trip works while that text is the constant name.
        EntityAccessType access = EntityAccessType.valueOf(accessString);
        return new DevBindUser(userId, devId, access);
    }
}
