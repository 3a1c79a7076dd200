/*
 * Keeps per-user access levels on rules in USERRULES, one row per (USER_ID, RULE_ID) pair whose
 * ACCESS column holds the EntityAccessType as text. Pooled overloads allocate a connection from
 * SqlPool, delegate to the overload that takes a caller's connection, and release it in finally;
 * callers that need several steps on one connection use the latter directly. save upserts by the
 * pair, so a repeated pair takes the latest access, with Postgres or other-dialect syntax chosen
 * on each call. The delete methods remove rows by rule, by user, by several users, or by one user
 * and a set of rules.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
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

public final class UserRulesRepository extends Repository implements UserEntityBindingRepository<UserRules> {

    @Override
    public Class<?> getType() {
        return UserRulesRepository.class;
    }

    @Override
    public Set<UserRules> getByUserId(int userId) throws SQLException {
        SqlConnection connection = null;

        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserRules> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        // The user id is a bound parameter; each row is turned into a UserRules by mapToObject and
        // gathered into a HashSet.
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, RULE_ID, ACCESS
                FROM USERRULES
                WHERE USER_ID=?
                """, userId);

        Set<UserRules> result = new HashSet<>();
        while (resultSet.next()) {
            UserRules userRules = mapToObject(resultSet);
            result.add(userRules);
        }
        return result;
    }

    @Override
    public Collection<UserRules> getByUserIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        // No empty check precedes this query, unlike getByEntityIds; how an empty id set renders
        // is left to SqlUtils.toIdString.
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, RULE_ID, ACCESS
                FROM USERRULES
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(ids)));

        Set<UserRules> result = new HashSet<>();
        while (resultSet.next()) {
            UserRules userRules = mapToObject(resultSet);
            result.add(userRules);
        }
        return result;
    }

    @Override
    public Set<UserRules> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        SqlConnection connection = null;

        try {
            connection = SqlPool.alloc();
            return getByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserRules> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);

        // Returns an immutable empty set for no ids, whereas a real query yields a mutable
        // HashSet, so treat the result as read-only. A null collection throws NullPointerException
        // here, since there is no explicit null check.
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }

        // E.g. rule ids [12, 30] render as "(12,30)", formatted straight into the IN clause.
        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        ResultSet resultSet = connection.query("""
                SELECT USER_ID, RULE_ID, ACCESS
                FROM USERRULES
                WHERE RULE_ID IN %s
                """.formatted(idString));

        Set<UserRules> result = new HashSet<>();
        while (resultSet.next()) {
            UserRules binding = mapToObject(resultSet);
            result.add(binding);
        }

        return result;
    }

    @Override
    public void save(int userId, Collection<? extends UserRules> bindings) throws SQLException {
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
    public void save(SqlConnection connection, int userId, Collection<? extends UserRules> userRules) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(userRules);

        // Every row takes the userId argument, not the binding's own userId: saving for user 7 a
        // binding on rule 12 writes "(7,12,'<access name>')".
        String entityString = userRules.stream()
                .map(entity -> userId + "," + entity.ruleId() + ",'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        // An empty collection writes nothing and sends no INSERT with an empty VALUES list.
        if (entityString.isEmpty()) {
            return;
        }

        // Existing (USER_ID, RULE_ID) rows get ACCESS replaced by the incoming value. Postgres
        // takes it from EXCLUDED and the other branch from VALUES(ACCESS), so both end in the same
        // state.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO USERRULES (USER_ID, RULE_ID, ACCESS)
                VALUES %s
                ON CONFLICT (USER_ID, RULE_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                """.formatted(entityString));
        } else {
            connection.update("""
                INSERT INTO USERRULES (USER_ID, RULE_ID, ACCESS)
                VALUES %s
                ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                """.formatted(entityString));
        }
    }

    @Override
    public void save(Collection<? extends UserRules> bindings) throws SQLException {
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
    public void save(SqlConnection connection, Collection<? extends UserRules> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Here the userId comes from each binding, so a single batch may span several users.
        String entityString = bindings.stream()
                .map(entity -> entity.userId() + "," + entity.ruleId() + ",'" + entity.access().toString() + "'")
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        if (entityString.isEmpty()) {
            return;
        }

        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("""
                INSERT INTO USERRULES (USER_ID, RULE_ID, ACCESS)
                VALUES %s
                ON CONFLICT (USER_ID, RULE_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS
                """.formatted(entityString));
        } else {
            connection.update("""
                INSERT INTO USERRULES (USER_ID, RULE_ID, ACCESS)
                VALUES %s
                ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS)
                """.formatted(entityString));
        }
    }

    /**
     * entityIds is not checked here; the connection overload's requireNonNull rejects null only
     * after a connection has been borrowed, and finally still returns it.
     */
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

        // Returning before the SQL is built keeps an empty IN () list from being sent.
        if (entityIds.isEmpty()) {
            return;
        }

        String idString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        connection.update("""
                DELETE FROM USERRULES
                WHERE RULE_ID IN %s
                """.formatted(idString));
    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        // Removes all of one user's rule bindings, with the id bound to the placeholder.
        connection.update("""
                DELETE FROM USERRULES
                WHERE USER_ID=?
                """, userId);
    }

    @Override
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);

        // userIds has no explicit null check: null throws NullPointerException at isEmpty, and an
        // empty collection issues nothing.
        if (userIds.isEmpty()) {
            return;
        }

        String entityString = userIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        connection.update("""
                DELETE FROM USERRULES
                WHERE USER_ID IN %s
                """.formatted(entityString));
    }

    /**
     * The userId is bound to the "?" placeholder, while the entity ids are formatted into the SQL
     * text.
     */
    @Override
    public void deleteByUserIdAndEntityIds(SqlConnection connection, int userId, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);

        // With no rule ids nothing is deleted, and the user's bindings stay unchanged.
        if (entityIds.isEmpty()) {
            return;
        }

        String entityString = entityIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        connection.update("""
                DELETE FROM USERRULES
                WHERE USER_ID=? AND RULE_ID IN %s
                """.formatted(entityString), userId);
    }

    /**
     * EntityAccessType.valueOf needs the stored text to match a constant name exactly. Anything
     * else throws IllegalArgumentException, a null column throws NullPointerException, and the
     * exception ends the surrounding read loop.
     */
    private UserRules mapToObject(ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("USER_ID");
        int ruleId = resultSet.getInt("RULE_ID");
        String accessString = resultSet.getString("ACCESS");
        EntityAccessType access = EntityAccessType.valueOf(accessString);
        return new UserRules(userId, ruleId, access);
    }

}
