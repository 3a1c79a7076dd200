/*
 * Stores and reads personal locks in PERSONAL_LOCK, one row per employee ID, lock type name,
 * reason and applied date, as the PersonalLockDataProvider implementation. Each public method
 * either takes the caller's SqlConnection or allocates one from SqlPool and releases it in
 * finally. Both routes hand off to a private Impl method that builds the SQL. Rows read back pass
 * through mapToObj, which restores the type enum by name.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.personal.lock.PersonalLockDataProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PersonalLockRepo extends Repository implements PersonalLockDataProvider {

    @Override
    public Class<?> getType() {
        return PersonalLockRepo.class;
    }

    @Override
    public void create(Collection<PersonalLock> locks) throws SQLException {
        Objects.requireNonNull(locks);
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            createImpl(connection, locks);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Runs the same batch insert on the caller's connection, which stays open and remains the
     * caller's to release.
     */
    public void create(SqlConnection connection, Collection<PersonalLock> locks) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(locks);
        createImpl(connection, locks);
    }

    @Override
    public void create(SqlConnection connection, PersonalLock lock) throws SQLException {
        Objects.requireNonNull(lock);
        createImpl(connection, lock);
    }

    @Override
    public List<PersonalLock> getByPerson(SqlConnection connection, PersonalDataItem item, boolean canUseCache) throws SQLException {
        Objects.requireNonNull(item);
        return getByPersonImpl(connection, List.of(item));
    }

    @Override
    public List<PersonalLock> getByPerson(PersonalDataItem item, boolean canUseCache) throws SQLException {
        Objects.requireNonNull(item);
        SqlConnection connection = SqlPool.alloc();
        try {
            return getByPersonImpl(connection, List.of(item));
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public List<PersonalLock> getAll() throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getAllImpl(connection);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public void delete(SqlConnection connection, PersonalLock lock) throws SQLException {
        Objects.requireNonNull(lock);
        deleteImpl(connection, List.of(lock));
    }

    /**
     * Builds one multi-row INSERT. For example, two locks give "VALUES (?, ?, ?, ?),(?, ?, ?, ?)"
     * and eight parameters, ordered EMP_ID, TYPE, REASON, DATE_APPLIED for each lock, an order
     * that must match the column list.
     */
    private void createImpl(SqlConnection connection, Collection<PersonalLock> locks) throws SQLException {
        // Returning early avoids an INSERT with an empty VALUES list.
        if (locks.isEmpty()) return;
        String entityString = locks.stream()
                .map(lock -> "(?, ?, ?, ?)")
                .collect(Collectors.joining(","));
        Object[] params = locks.stream()
                .flatMap(lock -> Stream.of(lock.empId(), lock.type().name(), lock.reason(), lock.dateApplied()))
                .toArray();
        String query = """
                INSERT INTO PERSONAL_LOCK (
                    EMP_ID,
                    TYPE,
                    REASON,
                    DATE_APPLIED
                ) VALUES %s
                """.formatted(entityString);
        connection.update(query, params);
    }

    private void createImpl(SqlConnection connection, PersonalLock lock) throws SQLException {
        String query = """
                INSERT INTO PERSONAL_LOCK (
                    EMP_ID,
                    TYPE,
                    REASON,
                    DATE_APPLIED
                ) VALUES (?, ?, ?, ?)
                """;
        connection.update(query, lock.empId(), lock.type().name(), lock.reason(), lock.dateApplied());
    }

    /**
     * Gathers all person IDs into one IN list, so IDs 3 and 7 give "EMP_ID IN (3,7)" and a single
     * query covers every item.
     */
    private List<PersonalLock> getByPersonImpl(SqlConnection connection, Collection<PersonalDataItem> items) throws SQLException {
        // An empty collection returns an empty list without querying, since the IN list would
        // otherwise be "()".
        if (items.isEmpty()) return new ArrayList<>();
        String entityString = items.stream()
                .map(item -> item.id)
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        String query = """
                SELECT
                    EMP_ID,
                    TYPE,
                    REASON,
                    DATE_APPLIED
                FROM
                    PERSONAL_LOCK
                WHERE
                    EMP_ID IN %s
                """.formatted(entityString);

        ArrayList<PersonalLock> result = new ArrayList<>();
        // The try-with-resources closes the result set but not the connection, which stays with
        // the caller.
        try (ResultSet resultSet = connection.query(query)) {
            while (resultSet.next()) {
                PersonalLock lock = mapToObj(resultSet);
                result.add(lock);
            }
        }
        // Drops spare capacity before the list is handed back.
        result.trimToSize();
        return result;
    }

    private List<PersonalLock> getAllImpl(SqlConnection connection) throws SQLException {
        String query = """
                SELECT
                    EMP_ID,
                    TYPE,
                    REASON,
                    DATE_APPLIED
                FROM
                    PERSONAL_LOCK
                """;
        ArrayList<PersonalLock> result = new ArrayList<>();
        try (ResultSet resultSet = connection.query(query)) {
            while (resultSet.next()) {
                PersonalLock lock = mapToObj(resultSet);
                result.add(lock);
            }
        }
        result.trimToSize();
        return result;
    }

    /**
     * Formats one DELETE per lock with the ID and type name written directly into the text, each
     * ending in its own semicolon, and sends them all joined as a single update call.
     */
    private void deleteImpl(SqlConnection connection, Collection<PersonalLock> locks) throws SQLException {
        String query = """
                DELETE FROM
                    PERSONAL_LOCK
                WHERE
                    EMP_ID = %d
                    AND
                    TYPE = '%s';
                """;
        StringBuilder queriesBuilder = new StringBuilder();
        for (PersonalLock lock : locks) {
            String formattedQuery = query.formatted(lock.empId(), lock.type().name());
            queriesBuilder.append(formattedQuery);
        }
        connection.update(queriesBuilder.toString());
    }

    /**
     * TYPE must match a PersonalLock.Type constant name exactly, because valueOf throws
     * IllegalArgumentException for any other text; DATE_APPLIED is read as a long.
     */
    private static PersonalLock mapToObj(ResultSet resultSet) throws SQLException {
        int empId = resultSet.getInt("EMP_ID");
        PersonalLock.Type type = PersonalLock.Type.valueOf(resultSet.getString("TYPE"));
        String reason = resultSet.getString("REASON");
        long dateApplied = resultSet.getLong("DATE_APPLIED");
        return new PersonalLock(empId, type, reason, dateApplied);
    }

}
