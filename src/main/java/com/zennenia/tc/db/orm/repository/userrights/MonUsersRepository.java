package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

/**
 * Репозиторий для работы с таблицей Связь видов мнемосхем с операторами (MONUSERS).
 */
@NullMarked
public final class MonUsersRepository extends Repository {
    /**
     * Этот метод возвращает тип класса, к которому принадлежит текущий экземпляр.
     *
     * @return тип класса, представленный объектом {@code Class}
     */
    @Override
    public Class<?> getType() {
        return MonUsersRepository.class;
    }

    /**
     * Этот метод получает набор объектов {@code MonUsers} из источника данных,
     * основанный на переданном {@code userId}. Он открывает соединение с базой данных,
     * запрашивает данные, сопоставляет возвращенный {@code ResultSet} с
     * объектами {@code MonUsers} и возвращает результирующий набор.
     *
     * @param userId идентификатор пользователя, используемый для получения соответствующих объектов {@code MonUsers}
     * @return набор экземпляров {@code MonUsers}, связанных с указанным {@code userId}
     * @throws SQLException если при доступе к источнику данных возникает ошибка
     */
    public Set<MonUsers> getByUserId(int userId) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Извлекает набор объектов MonUsers, связанных с конкретным идентификатором пользователя, из базы данных.
     *
     * @param connection SQL-соединение, используемое для выполнения запроса.
     * @param userId идентификатор пользователя, используемый для получения связанных записей.
     * @return набор объектов {@code MonUsers}, связанных с указанным идентификатором пользователя.
     * @throws SQLException, если при выполнении запроса к базе данных возникает ошибка.
     */
    public Set<MonUsers> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);
        ResultSet resultSet = connection.query("""
                SELECT USER_ID, MONVIEW_ID
                FROM MONUSERS
                WHERE USER_ID=?
                """, userId
        );
        Set<MonUsers> result = new HashSet<>();
        while (resultSet.next()) {
            result.add(mapToObject(resultSet));
        }
        return result;
    }

    /**
     * Извлекает коллекцию объектов MonUsers на основе заданного набора идентификаторов пользователей.
     *
     * @param connection объект SqlConnection, используемый для выполнения запроса в базе данных.
     * @param ids набор целых чисел, представляющих идентификаторы пользователей, для которых будут извлечены данные.
     * @return коллекцию объектов MonUsers, соответствующих указанным идентификаторам.
     * @throws SQLException если при выполнении запроса к базе данных возникает ошибка.
     */
    public Collection<MonUsers> getByUserIds(SqlConnection connection, Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        ResultSet resultSet = connection.query("""
                SELECT USER_ID, MONVIEW_ID
                FROM MONUSERS
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(ids))
        );
        Set<MonUsers> result = new HashSet<>();
        while (resultSet.next()) {
            result.add(mapToObject(resultSet));
        }
        return result;
    }

    /**
     * Метод преобразует {@code ResultSet} в объект {@code MonUsers}.
     * Он извлекает столбцы {@code USER_ID} и {@code MONVIEW_ID} из
     * {@code ResultSet}, а затем создает новый объект {@code MonUsers}, используя эти значения.
     *
     * @param resultSet экземпляр {@code ResultSet}, содержащий данные для сопоставления.
     *     Ожидаются столбцы {@code USER_ID} (int) и {@code MONVIEW_ID} (int).
     * @return новый объект {@code MonUsers}, созданный на основе значений из переданного {@code ResultSet}.
     * @throws SQLException если при доступе к наборам результатов произошла ошибка SQL
     *     или если столбцы {@code USER_ID} или {@code MONVIEW_ID} недоступны.
     */
    private MonUsers mapToObject(ResultSet resultSet) throws SQLException {
        // The table stores no access column, so every row read back is reported with FULL access.
        int userId = resultSet.getInt("USER_ID");
        int monviewId = resultSet.getInt(("MONVIEW_ID"));
        return new MonUsers(userId, monviewId, BoolAccessType.FULL);
    }

    /**
     * Сохраняет коллекцию объектов MonUsers в базу данных, определяя, следует ли удалить
     * существующие записи или вставить новые на основе значения BoolAccessType каждого объекта.
     *
     * @param connection настоящее SQL-соединение, используемое для выполнения запросов.
     * @param bindings   коллекция экземпляров MonUsers, содержащая данные, которые
     *                   нужно обработать.
     * @throws SQLException, если во время выполнения SQL-запроса возникает ошибка.
     * @throws NullPointerException, если {@code connection} или {@code bindings} равны null.
     */
    public void save(SqlConnection connection, Collection<MonUsers> bindings) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(bindings);

        // Bindings with NO access are deleted as (USER_ID, MONVIEW_ID) pairs, for example
        // "(1,10),(2,11)", which relies on the database supporting row-value IN.
        String deleteString = bindings.stream()
                .filter(entity -> entity.access() == BoolAccessType.NO)
                .map(entity -> entity.userId() + "," + entity.monviewId())
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        if (!deleteString.isEmpty()) {
            connection.update("""
                    DELETE FROM MONUSERS
                    WHERE (USER_ID, MONVIEW_ID) IN (%s)
                    """.formatted(deleteString)
            );
        }

        // Only FULL bindings are inserted, so a binding with any other access value is neither
        // deleted nor inserted. Deletes run before inserts, so if the same pair shows up as both
        // NO and FULL, the row still exists afterwards.
        String insertString = bindings.stream()
                .filter(entity -> entity.access() == BoolAccessType.FULL)
                .map(entity -> entity.userId() + "," + entity.monviewId())
                .map(str -> "(" + str + ")")
                .collect(Collectors.joining(","));
        if (!insertString.isEmpty()) {
            // The conflict branches differ only in syntax: PostgreSQL skips duplicate pairs, while
            // the other branch rewrites MONVIEW_ID with its own value, which changes nothing, so a
            // duplicate insert does not fail.
            if (SqlConnectionFactory.getDbmsType().isPostgres()) {
                connection.update("""
                    INSERT INTO MONUSERS (USER_ID, MONVIEW_ID)
                    VALUES %s
                    ON CONFLICT (USER_ID, MONVIEW_ID) DO NOTHING
                    """.formatted(insertString));
            } else {
                connection.update("""
                    INSERT INTO MONUSERS (USER_ID, MONVIEW_ID)
                    VALUES %s
                    ON DUPLICATE KEY UPDATE MONVIEW_ID=VALUES(MONVIEW_ID)
                    """.formatted(insertString));
            }
        }
    }

    /**
     * Удаляет все записи из таблицы MONUSERS для заданных идентификаторов пользователей.
     *
     * @param connection активное соединение с базой данных для выполнения запроса.
     * @param userIds коллекция идентификаторов пользователей, для которых нужно удалить записи.
     * @throws SQLException если при выполнении запроса к базе данных возникает ошибка.
     */
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
        Objects.requireNonNull(connection);

        // Only connection is null-checked; a null userIds fails at isEmpty with a
        // NullPointerException.
        if (userIds.isEmpty()) {
            return;
        }

        connection.update("""
                DELETE FROM MONUSERS
                WHERE USER_ID IN %s
                """.formatted(SqlUtils.toIdString(userIds))
        );
    }
}
