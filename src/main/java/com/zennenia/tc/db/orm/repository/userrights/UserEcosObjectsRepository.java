/*
 * Reads, upserts and deletes rows of STORAGE_OBJECTS_BIND_USER, always restricted to SYSTEM_TYPE
 * 'ECOS', and turns each row into a UserEcosObjects holding a user id, a storage object id and an
 * EcosCatalogAccess. Most operations come in pairs: the overload without a connection takes one
 * from SqlPool, delegates to the overload that accepts a connection, and releases it in a finally
 * block. Reads collect rows through mapToObject into a HashSet. Id collections are joined into a
 * parenthesised list written straight into the SQL text. Saves build one multi-row VALUES list and
 * pick an upsert clause by DBMS type.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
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

public class UserEcosObjectsRepository extends Repository
        implements UserEntityBindingRepository<UserEcosObjects> {

    @Override
    public Class<?> getType() {
        // Returns the repository class itself, not the UserEcosObjects binding type.
        return UserEcosObjectsRepository.class;
    }

    @Override
    public Set<UserEcosObjects> getByUserId(int userId) throws SQLException {
        // Declared before the try so the finally block can hand it back to the pool whether the
        // query succeeds or throws.
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserEcosObjects> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        // Only this query and the delete by a single user bind the user id through a placeholder;
        // the other methods write ids into the SQL text.
        var resultSet = connection.query("""
                SELECT USER_ID, STORAGE_OBJECT_ID, ACCESS
                FROM STORAGE_OBJECTS_BIND_USER
                WHERE USER_ID = ? AND SYSTEM_TYPE = 'ECOS'
                """, userId);

        // A set, so rows that map to equal UserEcosObjects values appear once.
        Set<UserEcosObjects> result = new HashSet<>();
        while (resultSet.next()) {
            UserEcosObjects userEcosObjects = mapToObject(resultSet);
            result.add(userEcosObjects);
        }
        return result;
    }

    @Override
    public Collection<UserEcosObjects> getByUserIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);


        // SqlUtils.toIdString renders the user ids into the text of the IN clause.
        var resultSet = connection.query("""
                SELECT USER_ID, STORAGE_OBJECT_ID, ACCESS
                FROM STORAGE_OBJECTS_BIND_USER
                WHERE USER_ID IN %s AND SYSTEM_TYPE = 'ECOS'
                """.formatted(SqlUtils.toIdString(ids)));

        Set<UserEcosObjects> result = new HashSet<>();
        while (resultSet.next()) {
            UserEcosObjects userEcosObjects = mapToObject(resultSet);
            result.add(userEcosObjects);
        }
        return result;
    }

    @Override
    public Set<UserEcosObjects> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserEcosObjects> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        // A null collection throws NullPointerException here; an empty one returns before any
        // query is built.
        if (entityIds.isEmpty()) return Collections.emptySet();
        // Entity ids 3 and 7, for example, become "(3,7)", which fills the IN clause below.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        var resultSet = connection.query("""
                SELECT USER_ID, STORAGE_OBJECT_ID, ACCESS
                FROM STORAGE_OBJECTS_BIND_USER
                WHERE STORAGE_OBJECT_ID IN %s AND SYSTEM_TYPE = 'ECOS'
                """.formatted(idString));

        Set<UserEcosObjects> result = new HashSet<>();
        while (resultSet.next()) {
            UserEcosObjects userEcosObjects = mapToObject(resultSet);
            result.add(userEcosObjects);
        }
        return result;
    }

    @Override
    public void save(int userId, Collection<? extends UserEcosObjects> bindings) throws SQLException {
        Objects.requireNonNull(bindings);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, userId, bindings);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void save(SqlConnection connection, int userId, Collection<? extends UserEcosObjects> userEcosObjects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(userEcosObjects);

        // The userId argument is used for every row and each binding's own userId() is ignored:
        // user 5 with objects 10 and 11 gives "(5,10,'A','ECOS'),(5,11,'A','ECOS')", where A is
        // each binding's access name.
        String entityString = userEcosObjects.stream()
                .map(entity -> "%s,%s,'%s','ECOS'"
                        .formatted(userId, entity.objectId(), entity.access().toString()))
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        // An empty collection joins to an empty string, so nothing is written rather than sending
        // a VALUES clause with no rows.
        if (entityString.isEmpty()) return;

        // PostgreSQL upserts through ON CONFLICT on (USER_ID, STORAGE_OBJECT_ID, SYSTEM_TYPE), and
        // every other DBMS through ON DUPLICATE KEY. In both cases an existing binding keeps its
        // row and only its ACCESS is replaced.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                    INSERT INTO STORAGE_OBJECTS_BIND_USER (USER_ID, STORAGE_OBJECT_ID, ACCESS, SYSTEM_TYPE)
                    VALUES %s
                    ON CONFLICT (USER_ID, STORAGE_OBJECT_ID, SYSTEM_TYPE) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                    """.formatted(entityString));
        } else {
            connection.update("""
                    INSERT INTO STORAGE_OBJECTS_BIND_USER (USER_ID, STORAGE_OBJECT_ID, ACCESS, SYSTEM_TYPE)
                    VALUES %s
                    ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                    """.formatted(entityString));
        }
    }

    @Override
    public void save(Collection<? extends UserEcosObjects> bindings) throws SQLException {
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
    public void save(SqlConnection connection, Collection<? extends UserEcosObjects> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Unlike the save that takes a userId, each row takes the binding's own userId(), so one
        // call can store bindings for several users.
        String entityString = bindings.stream()
                .map(entity -> "%s,%s,'%s','ECOS'"
                        .formatted(entity.userId(), entity.objectId(), entity.access().toString()))
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        if (entityString.isEmpty()) return;

        // The same upsert choice as the per-user save: an existing binding only has its ACCESS
        // overwritten.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                    INSERT INTO STORAGE_OBJECTS_BIND_USER (USER_ID, STORAGE_OBJECT_ID, ACCESS, SYSTEM_TYPE)
                    VALUES %s
                    ON CONFLICT (USER_ID, STORAGE_OBJECT_ID, SYSTEM_TYPE) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                    """.formatted(entityString));
        } else {
            connection.update("""
                    INSERT INTO STORAGE_OBJECTS_BIND_USER (USER_ID, STORAGE_OBJECT_ID, ACCESS, SYSTEM_TYPE)
                    VALUES %s
                    ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                    """.formatted(entityString));
        }
    }

    @Override
    public void deleteByEntityIds(Collection<Integer> entityIds) throws SQLException {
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
        // Returns without touching the database when there are no ids.
        if (entityIds.isEmpty()) return;

        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        // Removes the ECOS bindings of these storage objects for every user.
        connection.update("""
                DELETE FROM STORAGE_OBJECTS_BIND_USER
                WHERE STORAGE_OBJECT_ID IN %s AND SYSTEM_TYPE = 'ECOS'
                """.formatted(idString));
    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        // Removes all of the user's ECOS bindings; the user id is bound through the placeholder.
        connection.update("""
                DELETE FROM STORAGE_OBJECTS_BIND_USER
                WHERE USER_ID=? AND SYSTEM_TYPE = 'ECOS'
                """, userId);
    }

    @Override
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);

        // A null collection throws NullPointerException here, since only the connection is
        // null-checked.
        if (userIds.isEmpty()) return;
        String entityString = userIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        // User ids 2 and 9 give "WHERE USER_ID IN (2,9)", which deletes every ECOS binding of both
        // users.
        connection.update("""
                DELETE FROM STORAGE_OBJECTS_BIND_USER
                WHERE USER_ID IN %s AND SYSTEM_TYPE = 'ECOS'
                """.formatted(entityString));
    }

    @Override
    public void deleteByUserIdAndEntityIds(SqlConnection connection, int userId, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);
        if (entityIds.isEmpty()) return;

        String entityString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        // userId is bound to the placeholder, while the entity ids are written into the SQL text.
        connection.update("""
                DELETE FROM STORAGE_OBJECTS_BIND_USER
                WHERE USER_ID=? AND STORAGE_OBJECT_ID IN %s AND SYSTEM_TYPE = 'ECOS'
                """.formatted(entityString), userId);
    }

    /**
     * Shared by all three read methods; it reads the columns by name, so each SELECT must return
     * USER_ID, STORAGE_OBJECT_ID and ACCESS.
     */
    private UserEcosObjects mapToObject(java.sql.ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("USER_ID");
        int objectId = resultSet.getInt("STORAGE_OBJECT_ID");
        String accessString = resultSet.getString("ACCESS");
        // Enum.valueOf throws IllegalArgumentException for an ACCESS value that names no
        // EcosCatalogAccess constant, and NullPointerException for a NULL column, so one such row
        // fails the whole read.
        EcosCatalogAccess access = EcosCatalogAccess.valueOf(accessString);

        return new UserEcosObjects(userId, objectId, access);
    }
}
