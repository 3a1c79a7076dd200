/*
 * Reads, upserts and deletes rows of ALMGROUPBINDUSER. Each row binds a user id to an ALM_GROUP_ID
 * with an ACCESS value holding the name of an EntityAccessType constant. Several operations come
 * in pairs: one overload allocates a pooled connection, delegates and releases it in finally; the
 * other uses the caller's connection, so several calls can share it. Reads turn each row into an
 * AlmGroupBindUser through mapToObject and collect the results in a HashSet. Saves build one
 * multi-row VALUES list and upsert on (USER_ID, ALM_GROUP_ID), picking PostgreSQL ON CONFLICT or
 * MySQL-style ON DUPLICATE KEY syntax by DBMS type. Deletes filter by group ids, one user id,
 * several user ids, or a user together with group ids.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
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

public final class AlmGroupBindUserRepository extends Repository
        implements UserEntityBindingRepository<AlmGroupBindUser> {
    @Override
    public Class<?> getType() {
        return AlmGroupBindUserRepository.class;
    }

    @Override
    public Set<AlmGroupBindUser> getByUserId(int userId) throws SQLException {
        // Starts as null so that, if alloc throws, the finally block calls release with null.
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<AlmGroupBindUser> getByUserId(SqlConnection connection, int userId) throws SQLException{
        Objects.requireNonNull(connection);
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, ALM_GROUP_ID, ACCESS
                FROM ALMGROUPBINDUSER
                WHERE USER_ID=?
                """,
                userId
        );
        Set<AlmGroupBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            AlmGroupBindUser almGroupBindUser = mapToObject(resultSet);
            result.add(almGroupBindUser);
        }
        return result;
    }

    @Override
    public Collection<AlmGroupBindUser> getByUserIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, ALM_GROUP_ID, ACCESS
                FROM ALMGROUPBINDUSER
                WHERE USER_ID IN %s
                """
                .formatted(SqlUtils.toIdString(ids))
        );
        Set<AlmGroupBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            AlmGroupBindUser almGroupBindUser = mapToObject(resultSet);
            result.add(almGroupBindUser);
        }
        return result;
    }

    /**
     * Reads the whole table with no filter, on the caller's connection.
     */
    public Set<AlmGroupBindUser> getAll(SqlConnection connection) throws SQLException {
        Objects.requireNonNull(connection);
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, ALM_GROUP_ID, ACCESS
                FROM ALMGROUPBINDUSER
                """
        );
        Set<AlmGroupBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            AlmGroupBindUser almGroupBindUser = mapToObject(resultSet);
            result.add(almGroupBindUser);
        }
        return result;
    }

    @Override
    public Set<AlmGroupBindUser> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        // Checked before alloc, so a null argument fails without taking a connection from the
        // pool.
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
    public Set<AlmGroupBindUser> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }

        // [2,5] becomes "(2,5)", which is formatted into the IN clause below.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        ResultSet resultSet = connection.query("""
                SELECT USER_ID, ALM_GROUP_ID, ACCESS
                FROM ALMGROUPBINDUSER
                WHERE ALM_GROUP_ID IN %s
                """
                .formatted(idString)
        );

        Set<AlmGroupBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            AlmGroupBindUser binding = mapToObject(resultSet);
            result.add(binding);
        }
        return result;
    }

    @Override
    public void save(int userId, Collection<? extends AlmGroupBindUser> almBindUsers) throws SQLException {
        Objects.requireNonNull(almBindUsers);
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, userId, almBindUsers);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void save(SqlConnection connection, int userId, Collection<? extends AlmGroupBindUser> almBindUsers) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(almBindUsers);
        // userId 7 with a binding for group 3 and access X gives "(7,3,'X')". ACCESS is stored as
        // access().toString() and parsed back with valueOf in mapToObject, so toString must return
        // the constant name.
        String entityString = almBindUsers.stream()
                .map(entity -> userId + "," + entity.almGroupId() + ",'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        // An empty collection joins to "", so no statement is sent.
        if (entityString.isEmpty()) {
            return;
        }

        // Both branches insert the same rows and, on a duplicate (USER_ID, ALM_GROUP_ID), keep the
        // incoming ACCESS.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                            INSERT INTO ALMGROUPBINDUSER (USER_ID, ALM_GROUP_ID, ACCESS)
                            VALUES %s
                            ON CONFLICT (USER_ID, ALM_GROUP_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                            """
                    .formatted(entityString)
            );
        } else {
            connection.update("""
                            INSERT INTO ALMGROUPBINDUSER (USER_ID, ALM_GROUP_ID, ACCESS)
                            VALUES %s
                            ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                            """
                    .formatted(entityString)
            );
        }
    }

    @Override
    public void save(Collection<? extends AlmGroupBindUser> bindings) throws SQLException {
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
    public void save(SqlConnection connection, Collection<? extends AlmGroupBindUser> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);
        String entityString = bindings.stream()
                .map(entity -> entity.userId() + "," + entity.almGroupId() + ",'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        if (entityString.isEmpty()) {
            return;
        }

        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                            INSERT INTO ALMGROUPBINDUSER (USER_ID, ALM_GROUP_ID, ACCESS)
                            VALUES %s
                            ON CONFLICT (USER_ID, ALM_GROUP_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                            """
                    .formatted(entityString)
            );
        } else {
            connection.update("""
                            INSERT INTO ALMGROUPBINDUSER (USER_ID, ALM_GROUP_ID, ACCESS)
                            VALUES %s
                            ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                            """
                    .formatted(entityString)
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
        if (entityIds.isEmpty()) {
            return;
        }
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
                DELETE FROM ALMGROUPBINDUSER
                WHERE ALM_GROUP_ID IN %s
                """
                .formatted(idString));
    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        connection.update("""
                DELETE FROM ALMGROUPBINDUSER
                WHERE USER_ID=?
                """,
                userId
        );
    }

    @Override
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);
        if (userIds.isEmpty()) {
            return;
        }
        String entityString = userIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
                DELETE FROM ALMGROUPBINDUSER
                WHERE USER_ID IN %s
                """
                .formatted(entityString));
    }

    @Override
    public void deleteByUserIdAndEntityIds(SqlConnection connection, int userId, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);
        if (entityIds.isEmpty()) {
            return;
        }

        String entityString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        // userId is bound to the placeholder, while the entity ids are written into the SQL text.
        connection.update("""
                DELETE FROM ALMGROUPBINDUSER
                WHERE USER_ID=? AND ALM_GROUP_ID IN %s
                """
                .formatted(entityString),
                userId
        );
    }

    private AlmGroupBindUser mapToObject(ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("USER_ID");
        int almGroupId = resultSet.getInt("ALM_GROUP_ID");
        String accessString = resultSet.getString("ACCESS");
        // Enum.valueOf needs an exact constant name: any other text throws
        // IllegalArgumentException, and a NULL column throws NullPointerException.
        EntityAccessType access = EntityAccessType.valueOf(accessString);
        return new AlmGroupBindUser(userId, almGroupId, access);
    }
}
