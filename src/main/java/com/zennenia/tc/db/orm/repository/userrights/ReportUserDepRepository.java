/*
 * Reads and writes user-to-EMP_ID bindings in the REPORTUSERDEP table, where each row carries an
 * access level stored as the enum constant's text and an optional creation limit. The overloads
 * without a connection borrow one from SqlPool, pass it to the overload that takes a connection,
 * and release it in finally; the connection-taking overloads do the SQL work. Every read turns
 * rows into objects through mapToObject. Every save builds one multi-row INSERT whose conflict
 * clause depends on the DBMS type, so an existing (USER_ID, EMP_ID) row is overwritten rather than
 * duplicated. getDepLimitationsForUser reads only the creation limits and skips rows where the
 * limit is NULL.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Репозиторий, хранящий привязки отделов к пользователям (таблица REPORTUSERDEP).
 */
public final class ReportUserDepRepository extends Repository implements UserEntityBindingRepository<ReportUserDep> {
    
    /**
     * Returns the repository's own class, not the ReportUserDep type it stores.
     */
    @Override
    public Class<?> getType() {
        return ReportUserDepRepository.class;
    }
    
    /**
     * Находит записи REPORTUSERDEP для пользователя с указанным ID.
     */
    @Override
    public Set<ReportUserDep> getByUserId(final int userId) throws SQLException {
        // Stays null until alloc succeeds, so when alloc throws, the finally block passes null to
        // SqlPool.release.
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }
    
    /**
     * Находит записи REPORTUSERDEP для пользователя с указанным ID.
     */
    @Override
    public Set<ReportUserDep> getByUserId(final SqlConnection connection, final int userId) throws SQLException {
        Objects.requireNonNull(connection);
        // The userId is bound as a parameter; rows go into a HashSet, so duplicates are decided by
        // ReportUserDep's equals and hashCode.
        var resultSet = connection.query("""
                SELECT USER_ID, EMP_ID, ACCESS, CREATION_LIMIT
                FROM REPORTUSERDEP
                WHERE USER_ID=?
                """, userId);
        
        final var result = new HashSet<ReportUserDep>();
        while (resultSet.next()) {
            ReportUserDep reportUserDep = mapToObject(resultSet);
            result.add(reportUserDep);
        }
        
        return result;
    }
    
    /**
     * Находит все записи REPORTUSERDEP, привязанные к одному из пользователей из указанного списка.
     */
    @Override
    public Collection<ReportUserDep> getByUserIds(SqlConnection connection, @NonNull final Set<Integer> ids) throws SQLException {
        
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);
        
        // The ids are written into the SQL text by SqlUtils.toIdString. Unlike getByEntityIds
        // there is no empty check here, so what an empty set produces is left to toIdString.
        var resultSet = connection.query("""
                SELECT USER_ID, EMP_ID, ACCESS, CREATION_LIMIT
                FROM REPORTUSERDEP
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(ids)));
        
        final var result = new HashSet<ReportUserDep>();
        while (resultSet.next()) {
            ReportUserDep reportUserDep = mapToObject(resultSet);
            result.add(reportUserDep);
        }
        
        return result;
    }
    
    /**
     * Находит записи REPORTUSERDEP для объектов с указанными ID.
     */
    @Override
    public Set<ReportUserDep> getByEntityIds(final Collection<Integer> entityIds) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }
    
    /**
     * Находит записи REPORTUSERDEP, соответствующие указанным ID.
     */
    @Override
    public Set<ReportUserDep> getByEntityIds(final SqlConnection connection, final Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        
        // Empty input returns an immutable empty set without querying, so callers must not add to
        // the result.
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }
        
        // Builds the IN list inline, for example ids [3, 7] become "(3,7)".
        final String idString = entityIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        final var resultSet = connection.query("""
                SELECT USER_ID, EMP_ID, ACCESS, CREATION_LIMIT
                FROM REPORTUSERDEP
                WHERE EMP_ID IN %s
                """.formatted(idString));
        
        final var result = new HashSet<ReportUserDep>();
        while (resultSet.next()) {
            var binding = mapToObject(resultSet);
            result.add(binding);
        }
        
        return result;
    }
    
    /**
     * Сохраняет привязки отделов для пользователя. Если отдел был раньше привязан, то его привязка обновляется, иначе создается новая.
     */
    @Override
    public void save(final int userId, final Collection<? extends ReportUserDep> bindings) throws SQLException {
        // The null check comes before alloc, so a null collection fails without borrowing a
        // connection.
        Objects.requireNonNull(bindings);
        
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, userId, bindings);
        } finally {
            SqlPool.release(connection);
        }
    }
    
    /**
     * Сохраняет привязки отделов для пользователя и перечисленных отделов. Если отдел был раньше привязан, то его привязка обновляется, иначе создается новая.
     */
    @Override
    public void save(final SqlConnection connection, final int userId, final Collection<? extends ReportUserDep> reportUserDeps) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(reportUserDeps);
        
        // Each binding becomes one VALUES tuple, and the userId argument replaces entity.userId(),
        // so every row is written for this user whatever the bindings hold. For userId 5, a
        // binding with empId 12 and no limit gives (5,12,'<access>',NULL). The access is written
        // with toString and read back with valueOf, so the two must produce the same constant
        // name.
        final String entityString = reportUserDeps.stream()
                .map(entity -> userId + "," + entity.empId() + ",'" + entity.access().toString() + "'," + (entity.creationLimit() == null ? "NULL" : entity.creationLimit().toString()))
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        
        // An empty collection joins to an empty string; returning here avoids sending an INSERT
        // with no VALUES.
        if (entityString.isEmpty()) {
            return;
        }
        
        // On PostgreSQL, ON CONFLICT (USER_ID, EMP_ID) needs a unique constraint on those two
        // columns. Both branches overwrite ACCESS and CREATION_LIMIT of an existing row, so a null
        // limit in the input clears a stored one.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {

            // составим sql запрос
            connection.update("""
                            INSERT INTO REPORTUSERDEP (USER_ID, EMP_ID, ACCESS, CREATION_LIMIT)
                            VALUES %s
                            ON CONFLICT (USER_ID, EMP_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS, CREATION_LIMIT=EXCLUDED.CREATION_LIMIT
                            """.formatted(entityString));

        } else {
            // ON DUPLICATE KEY UPDATE fires on a collision with any unique or primary key of the
            // table, not only (USER_ID, EMP_ID).
            connection.update("""
                            INSERT INTO REPORTUSERDEP (USER_ID, EMP_ID, ACCESS, CREATION_LIMIT)
                            VALUES %s
                            ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS), CREATION_LIMIT=VALUES(CREATION_LIMIT)
                            """.formatted(entityString));
        }
    }
    
    /**
     * Сохраняет привязки отделов для пользователей. Если отдел был раньше привязан, то его привязка обновляется, иначе создается новая.
     */
    @Override
    public void save(final Collection<? extends ReportUserDep> bindings) throws SQLException {
        Objects.requireNonNull(bindings);
        
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            save(connection, bindings);
        } finally {
            SqlPool.release(connection);
        }
    }
    
    /**
     * Сохраняет привязки отделов для пользователей. Если отдел был раньше привязан, то его привязка обновляется, иначе создается новая.
     */
    @Override
    public void save(final SqlConnection connection, final Collection<? extends ReportUserDep> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);
        
        // Unlike the per-user overload, each tuple takes its userId from the binding itself, so
        // one call can write rows for several users.
        final String entityString = bindings.stream()
                .map(entity -> entity.userId() + "," + entity.empId() + ",'" + entity.access().toString() + "'," + (entity.creationLimit() == null ? "NULL" : entity.creationLimit().toString()))
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        
        if (entityString.isEmpty()) {
            return;
        }
        
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {

            // составим sql запрос
            connection.update("""
                            INSERT INTO REPORTUSERDEP (USER_ID, EMP_ID, ACCESS, CREATION_LIMIT)
                            VALUES %s
                            ON CONFLICT (USER_ID, EMP_ID) DO UPDATE SET ACCESS=EXCLUDED.ACCESS, CREATION_LIMIT=EXCLUDED.CREATION_LIMIT
                            """.formatted(entityString));

        } else {
            connection.update("""
                            INSERT INTO REPORTUSERDEP (USER_ID, EMP_ID, ACCESS, CREATION_LIMIT)
                            VALUES %s
                            ON DUPLICATE KEY UPDATE ACCESS=VALUES(ACCESS), CREATION_LIMIT=VALUES(CREATION_LIMIT)
                            """.formatted(entityString));
        }
    }
    
    /**
     * Удаляет записи REPORTUSERDEP, соответствующие указанным организациям.
     */
    @Override
    public void deleteByEntityIds(final Collection<Integer> entityIds) throws SQLException {
        // The null check comes before alloc, so a null collection fails without borrowing a
        // connection.
        Objects.requireNonNull(entityIds);
        
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            deleteByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }
    
    /**
     * Удаляет записи REPORTUSERDEP для организаций с указанными ID.
     */
    @Override
    public void deleteByEntityIds(final SqlConnection connection, final Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);
        
        // Returning early keeps an empty "()" out of the IN clause.
        if (entityIds.isEmpty()) {
            return;
        }
        
        // The uppercase %S below uppercases idString, which leaves digits, commas and parentheses
        // unchanged, so the text is the same as with %s.
        final String idString = entityIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        connection.update("""
                        DELETE FROM REPORTUSERDEP
                        WHERE EMP_ID IN %S
                        """.formatted(idString));
    }
    
    /**
     * Удаляет все привязки организаций к пользователю с указанным ID.
     */
    @Override
    public void deleteByUserId(final SqlConnection connection, final int userId) throws SQLException {
        Objects.requireNonNull(connection);
        // Binds userId as a parameter and removes every EMP_ID binding of that user in one
        // statement.
        connection.update("""
                        DELETE FROM REPORTUSERDEP
                        WHERE USER_ID=?
                        """,
                userId);
    }
    
    /**
     * Удаляет все привязки организаций для указанных пользователей.
     */
    @Override
    public void deleteAllByUserId(final SqlConnection connection, final Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);
        
        // Empty input returns before any SQL, so no "IN ()" is built; a null collection throws at
        // isEmpty.
        if (userIds.isEmpty()) {
            return;
        }
        
        final String entityString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        connection.update("""
                        DELETE FROM REPORTUSERDEP
                        WHERE USER_ID IN %s
                        """.formatted(entityString));
    }
    
    /**
     * Удаляет указанные привязки организаций к пользователю.
     */
    @Override
    public void deleteByUserIdAndEntityIds(final SqlConnection connection, final int userId, final Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(entityIds);
        
        if (entityIds.isEmpty()) {
            return;
        }
        
        // The userId is a bind parameter, while the entity ids go into the SQL text directly.
        final String entityString = entityIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        connection.update("""
                        DELETE FROM REPORTUSERDEP
                        WHERE USER_ID=? AND EMP_ID IN %s
                        """.formatted(entityString),
                userId);
    }
    
    /**
     * Builds a ReportUserDep from the current row; an ACCESS text that names no EntityAccessType
     * constant makes valueOf throw IllegalArgumentException, and a NULL ACCESS makes it throw
     * NullPointerException.
     */
    private ReportUserDep mapToObject(final ResultSet resultSet) throws SQLException {
        final int userId = resultSet.getInt("USER_ID"),
                empId = resultSet.getInt("EMP_ID");
        
        final String accessString = resultSet.getString("ACCESS");
        
        // getInt returns 0 for SQL NULL, so the value alone cannot tell a stored limit of 0 from
        // no limit.
        Integer creationLimit = resultSet.getInt("CREATION_LIMIT");
        
        // wasNull reports on the last column read, so it must follow the CREATION_LIMIT read with
        // no other get call in between.
        if (resultSet.wasNull()) {
            creationLimit = null;
        }
        
        final EntityAccessType access = EntityAccessType.valueOf(accessString);
        
        return new ReportUserDep(userId, empId, access, creationLimit);
    }

    /**
     * Maps EMP_ID to CREATION_LIMIT for one user. Because rows with a NULL limit are skipped, a
     * missing key means either no binding or no limit. The int userId is concatenated into the SQL
     * text, so it adds only digits and possibly a minus sign.
     */
    public HashMap<Integer,Integer> getDepLimitationsForUser(SqlConnection connection,int userId) throws SQLException {
        HashMap<Integer,Integer> resultMap = new HashMap<>();
        ResultSet sqlRes = connection.query("SELECT EMP_ID, CREATION_LIMIT FROM REPORTUSERDEP WHERE USER_ID="+userId);
        while(sqlRes.next()) {
           int empId = sqlRes.getInt("EMP_ID");
           int creationLimit = sqlRes.getInt("CREATION_LIMIT");
           // Checked right after the CREATION_LIMIT read, so it tests that column and not EMP_ID.
           if (!sqlRes.wasNull()) {
               resultMap.put(empId,creationLimit);
           }
        }
        return resultMap;
    }
}
