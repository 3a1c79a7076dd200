/*
 * Maps user-to-template grants held in USERRIGHTTEMPLATES, where the presence of a row alone means
 * the grant exists. Reads turn each row into a binding with FULL access. save turns bindings back
 * into rows: NO pairs are deleted, FULL pairs are inserted, and bindings with any other access
 * value are written by neither statement. Only getByUserId(int) borrows a pooled connection; every
 * other method runs on the caller's connection, so several calls can share one.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class UserRightTemplatesRepository extends Repository {

    @Override
    public Class<?> getType() {
        return UserRightTemplatesRepository.class;
    }

    /**
     * Borrows a pooled connection and hands it to the overload below; release sits in finally, so
     * the connection goes back to the pool even when the query throws.
     */
    public Set<UserRightTemplates> getByUserId(int userId) throws SQLException {
        SqlConnection connection = null;

        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    public Set<UserRightTemplates> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, TEMPLATE_ID
                FROM USERRIGHTTEMPLATES
                WHERE USER_ID=?
                """, userId);

        Set<UserRightTemplates> result = new HashSet<>();
        while (resultSet.next()) {
            result.add(mapToObject(resultSet));
        }
        return result;
    }

    /**
     * The ids are formatted into the SQL text by SqlUtils.toIdString; there is no empty check
     * here, so an empty set is passed to that helper as is.
     */
    public Collection<UserRightTemplates> getByUserIds(SqlConnection connection, Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        ResultSet resultSet = connection.query("""
                SELECT USER_ID, TEMPLATE_ID
                FROM USERRIGHTTEMPLATES
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(ids)));

        Set<UserRightTemplates> result = new HashSet<>();
        while (resultSet.next()) {
            result.add(mapToObject(resultSet));
        }
        return result;
    }

    /**
     * The table has no access column, so every row read back is marked FULL and a read never
     * produces a NO binding.
     */
    private UserRightTemplates mapToObject(ResultSet resultSet) throws SQLException {
        int userId = resultSet.getInt("USER_ID");
        int templateId = resultSet.getInt("TEMPLATE_ID");
        return new UserRightTemplates(userId, templateId, BoolAccessType.FULL);
    }

    public void save(SqlConnection connection, Collection<UserRightTemplates> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Builds a row-value list of pairs to revoke, e.g. bindings (5,2,NO) and (6,2,NO) give
        // "(5,2),(6,2)" for the tuple IN clause.
        String deleteString = bindings.stream()
                .filter(right -> right.access() == BoolAccessType.NO)
                .map(entity -> entity.userId() + "," + entity.templateId())
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        // An empty string means there are no NO bindings, and skipping the call avoids sending an
        // empty IN () list.
        if (!deleteString.isEmpty()) {
            connection.update("""
                    DELETE FROM USERRIGHTTEMPLATES
                    WHERE (USER_ID, TEMPLATE_ID) IN (%s)
                    """.formatted(deleteString));
        }

        // Deletes run before inserts, so if the collection holds the same pair once as NO and once
        // as FULL, the row is removed and then added back, and FULL wins.
        String insertString = bindings.stream()
                .filter(right -> right.access() == BoolAccessType.FULL)
                .map(entity -> entity.userId() + "," + entity.templateId())
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));

        if (!insertString.isEmpty()) {
            // Both variants leave an existing pair unchanged instead of failing: Postgres skips
            // the conflicting row, and the other branch assigns TEMPLATE_ID its own value on a
            // duplicate key.
            if (SqlConnectionFactory.getDbmsType().isPostgres()) {
                connection.update("""
                    INSERT INTO USERRIGHTTEMPLATES (USER_ID, TEMPLATE_ID)
                    VALUES %s
                    ON CONFLICT (USER_ID, TEMPLATE_ID) DO NOTHING
                    """.formatted(insertString));
            } else {
                connection.update("""
                    INSERT INTO USERRIGHTTEMPLATES (USER_ID, TEMPLATE_ID)
                    VALUES %s
                    ON DUPLICATE KEY UPDATE TEMPLATE_ID=VALUES(TEMPLATE_ID)
                    """.formatted(insertString));
            }
        }
    }

    /**
     * Removes every template grant of the listed users. userIds has no explicit null check, so
     * null fails with NullPointerException at isEmpty, and an empty collection issues no
     * statement.
     */
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);

        if (userIds.isEmpty()) {
            return;
        }

        connection.update("""
                DELETE FROM USERRIGHTTEMPLATES
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(userIds)));
    }

}
