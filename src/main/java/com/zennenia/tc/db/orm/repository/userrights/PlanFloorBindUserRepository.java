/*
 * Keeps the floorbinduser table in step with PlanFloorBindUser objects, each linking a user id to
 * a floor id with an access value stored as text. The interface methods come in pairs. One form
 * borrows a connection from SqlPool and always hands it back in finally. The other runs on a
 * connection the caller supplies, so several steps can share one connection. Reads go through
 * mapToObject into a HashSet. Writes join the bindings into a single VALUES list and upsert on
 * (user_id, floor_id), with the conflict clause chosen by whether SqlConnectionFactory reports
 * PostgreSQL.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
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
 * Here the entity id of the binding interface is floor_id.
 */
public class PlanFloorBindUserRepository extends Repository implements UserEntityBindingRepository<PlanFloorBindUser> {
    @Override
    public Class<?> getType() {
        // Returns this repository's class rather than PlanFloorBindUser.
        return PlanFloorBindUserRepository.class;
    }

    @Override
    public Collection<PlanFloorBindUser> getByUserId(int userId) throws SQLException {
        // Starts as null so finally can release it even when SqlPool.alloc throws before
        // assigning.
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Collection<PlanFloorBindUser> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        // The user id is bound to the ? placeholder rather than formatted into the text.
        ResultSet resultSet = connection.query("""
            SELECT user_id, floor_id, access
            FROM floorbinduser
            WHERE user_id=?
            """,
                userId);
        // Results land in a HashSet, so rows mapping to equal PlanFloorBindUser objects count
        // once; no matching rows give an empty set.
        Set<PlanFloorBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            PlanFloorBindUser floorBindUser = mapToObject(resultSet);
            result.add(floorBindUser);
        }
        return result;
    }

    @Override
    public Collection<PlanFloorBindUser> getByUserIds(
            SqlConnection connection,
            @NonNull Set<Integer> ids
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        // The IN list comes from SqlUtils.toIdString, with no empty-set early return, unlike the
        // entity-id methods here.
        ResultSet resultSet = connection.query("""
            SELECT user_id, floor_id, access
            FROM floorbinduser
            WHERE USER_ID IN %s
            """.formatted(SqlUtils.toIdString(ids))
        );
        Set<PlanFloorBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            PlanFloorBindUser floorBindUser = mapToObject(resultSet);
            result.add(floorBindUser);
        }
        return result;
    }

    @Override
    public Collection<PlanFloorBindUser> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        // The connection overload never calls requireNonNull on entityIds, so this wrapper
        // performs the null check.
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
    public Collection<PlanFloorBindUser> getByEntityIds(
            SqlConnection connection,
            Collection<Integer> entityIds
    ) throws SQLException {
        Objects.requireNonNull(connection);
        // Empty input gives the immutable Collections.emptySet without a query, because the join
        // below would produce "()".
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }

        // Floors 10 and 11 become "(10,11)" for the IN clause.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        ResultSet resultSet = connection.query("""
            SELECT user_id, floor_id, access
            FROM floorbinduser
            WHERE floor_id IN %s
            """.formatted(idString)
        );
        Set<PlanFloorBindUser> result = new HashSet<>();
        while (resultSet.next()) {
            PlanFloorBindUser binding = mapToObject(resultSet);
            result.add(binding);
        }
        return result;
    }

    @Override
    public void save(int userId, Collection<? extends PlanFloorBindUser> planFloorBindUsers) throws SQLException {
        Objects.requireNonNull(planFloorBindUsers);

        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, userId, planFloorBindUsers);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void save(
            SqlConnection connection,
            int userId,
            Collection<? extends PlanFloorBindUser> planFloorBindUsers
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloorBindUsers);

        // Every row uses the userId argument, not the binding's own userId. Example: userId 3 with
        // floors 20 and 21 builds "(3,20,'X'),(3,21,'Y')", where X and Y are the access toString
        // values in quotes.
        String entityString = planFloorBindUsers.stream()
                .map(entity -> userId + ","
                        + entity.floorId() + ","
                        + "'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        // Nothing to write; returning avoids an INSERT whose VALUES is empty.
        if (entityString.isEmpty()) {
            return;
        }

        // Upserts on (user_id, floor_id): an existing pair keeps its row and gets the new access.
        // PostgreSQL's ON CONFLICT needs a unique constraint on those two columns and rejects a
        // batch listing one pair twice.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO floorbinduser (user_id, floor_id, access)
                VALUES %s
                ON CONFLICT (user_id, floor_id) DO UPDATE SET access=EXCLUDED.ACCESS
                """.formatted(entityString)
            );
        } else {
            // MySQL-style upsert, where VALUES(ACCESS) is the access value this statement tried to
            // insert.
            connection.update("""
                INSERT INTO floorbinduser (user_id, floor_id, access)
                VALUES %s
                ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                """.formatted(entityString)
            );
        }
    }

    @Override
    public void save(Collection<? extends PlanFloorBindUser> bindings) throws SQLException {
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
            Collection<? extends PlanFloorBindUser> bindings
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Unlike the overload above, each binding supplies its own userId, so bindings of several
        // users can go in one statement.
        String entityString = bindings.stream()
                .map(entity -> entity.userId() + ","
                        + entity.floorId() + ","
                        + "'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        // Skips the statement when there are no bindings.
        if (entityString.isEmpty()) {
            return;
        }

        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO floorbinduser (user_id, floor_id, access)
                VALUES %s
                ON CONFLICT (user_id, floor_id) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                """.formatted(entityString)
            );
        } else {
            connection.update("""
                INSERT INTO floorbinduser (user_id, floor_id, access)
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

        // Empty input deletes nothing and issues no statement.
        if (entityIds.isEmpty()) {
            return;
        }

        // Floors 5 and 6 give "(5,6)"; every user's binding to either floor is removed.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM floorbinduser
            WHERE floor_id IN %s
            """.formatted(idString)
        );
    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        // Removes all of one user's floor bindings, with the id passed as a bind argument.
        connection.update("""
            DELETE FROM floorbinduser
            WHERE user_id=?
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

        // userIds is not checked with requireNonNull, so null fails here with a
        // NullPointerException.
        if (userIds.isEmpty()) {
            return;
        }

        // Users 4 and 9 give "(4,9)" for the IN clause.
        String entityString = userIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM floorbinduser
            WHERE user_id IN %s
            """.formatted(entityString)
        );
    }

    /**
     * The userId is passed as a bind argument, while the entity ids are formatted into the text.
     */
    @Override
    public void deleteByUserIdAndEntityIds(
            SqlConnection connection,
            int userId,
            Collection<Integer> entityIds
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);

        // Returning early keeps the user's rows untouched and avoids an empty IN list.
        if (entityIds.isEmpty()) {
            return;
        }

        String entityString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("""
            DELETE FROM floorbinduser
            WHERE user_id=? AND floor_id IN %s
            """.formatted(entityString),
                userId
        );
    }

    /**
     * Reads columns by name, so the SELECT lists must keep user_id, floor_id and access.
     */
    private PlanFloorBindUser mapToObject(ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("user_id");
        int floorId = resultSet.getInt("floor_id");
        String accessString = resultSet.getString("access");
        // The stored text must exactly match an EntityAccessType constant name; valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for NULL.
        EntityAccessType access = EntityAccessType.valueOf(accessString);
        return new PlanFloorBindUser(userId, floorId, access);
    }
}
