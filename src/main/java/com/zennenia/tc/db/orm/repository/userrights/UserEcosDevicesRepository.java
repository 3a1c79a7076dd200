/*
 * Works out each user's access to ECOS devices from other tables instead of reading stored
 * bindings. A user gets FULL on a device when at least one of the device's ECOS_OBJECTS rows has
 * an entry for that user in STORAGE_OBJECTS_BIND_USER with SYSTEM_TYPE 'ECOS' and ACCESS 'FULL',
 * and NO otherwise, including devices that have no objects. Each device in ECOS_DEVICES yields one
 * result for each user asked about. The overloads without a connection borrow one from SqlPool and
 * release it in finally, and getByEntityIds is built on getByUserId for every enabled, available
 * user in PERSONAL.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class UserEcosDevicesRepository extends Repository implements UserEntityBindingRepository<UserEcosDevices> {
    @Override
    public Class<?> getType() {
        return UserEcosDevicesRepository.class;
    }

    @Override
    public Set<UserEcosDevices> getByUserId(int userId) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByUserId(connection, userId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserEcosDevices> getByUserId(SqlConnection connection, int userId) throws SQLException {
        Objects.requireNonNull(connection);

        Set<UserEcosDevices> result = new HashSet<>();
        // Loads every device first, then runs up to two queries for each device, so the cost of a
        // call grows with the size of ECOS_DEVICES.
        ResultSet resultSet = connection.query("""
				SELECT ID
				FROM ECOS_DEVICES
				""");
        // The device IDs are copied into a set before the loop reuses resultSet for other queries,
        // so the device list does not depend on that cursor staying readable.
        Set<Integer> deviceIds = new HashSet<>();
        while (resultSet.next()) {
            deviceIds.add(resultSet.getInt("ID"));
        }
        for (Integer deviceId : deviceIds) {
            resultSet = connection.query("""
				SELECT ID
				FROM ECOS_OBJECTS
				WHERE DEVICE_ID = ?
				""", deviceId);
            Set<Integer> objectIds = new HashSet<>();
            while (resultSet.next()) {
                objectIds.add(resultSet.getInt("ID"));
            }
            // A device with no objects cannot be granted, so NO is recorded without querying the
            // bindings.
            if (objectIds.isEmpty()) {
                result.add(new UserEcosDevices(userId, deviceId, EcosCatalogAccess.NO));
            } else {
                final String idString = objectIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(",", "(", ")"));
                // Method calls bind tighter than +, so formatted applies only to the second
                // literal, which holds the %s. COUNT(*) without GROUP BY always returns one row,
                // so each device gets exactly one entry. For example, with objects 4 and 9 and the
                // user bound FULL only to 9, the count is 1 and the result is FULL.
                resultSet = connection.query("SELECT COUNT(*) RESULT FROM STORAGE_OBJECTS_BIND_USER\n" +
                        "WHERE STORAGE_OBJECT_ID IN %s AND SYSTEM_TYPE = 'ECOS' AND ACCESS = 'FULL' AND USER_ID = ?\n".formatted(idString), userId);
                if (resultSet.next()) {
                    if (resultSet.getInt("RESULT") > 0) {
                        result.add(new UserEcosDevices(userId, deviceId, EcosCatalogAccess.FULL));
                    } else {
                        result.add(new UserEcosDevices(userId, deviceId, EcosCatalogAccess.NO));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does the same work as getByUserId for many users, but with one grouped binding query per
     * device instead of one query per user.
     */
    @Override
    public Collection<UserEcosDevices> getByUserIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);
        Set<UserEcosDevices> result = new HashSet<>();
        // Получаем все устройства
        ResultSet resultSet = connection.query("""
				SELECT ID
				FROM ECOS_DEVICES
				""");
        Set<Integer> deviceIds = new HashSet<>();
        while (resultSet.next()) {
            deviceIds.add(resultSet.getInt("ID"));
        }

        for (Integer deviceId : deviceIds) {
            resultSet = connection.query("""
				SELECT ID
				FROM ECOS_OBJECTS
				WHERE DEVICE_ID = ?
				""", deviceId);

            Set<Integer> objectIds = new HashSet<>();
            while (resultSet.next()) {
                objectIds.add(resultSet.getInt("ID"));
            }

            if (objectIds.isEmpty()) {
                // Все пользователи без доступа
                for (Integer userId : ids) {
                    result.add(new UserEcosDevices(userId, deviceId, EcosCatalogAccess.NO));
                }
            } else {
                // GROUP BY USER_ID returns rows only for users with at least one match, so any
                // count read here is at least 1.
                resultSet = connection.query("""
                        SELECT USER_ID, COUNT(*) AS RESULT
                        FROM STORAGE_OBJECTS_BIND_USER
                        WHERE STORAGE_OBJECT_ID IN %s
                          AND SYSTEM_TYPE = 'ECOS'
                          AND ACCESS = 'FULL'
                          AND USER_ID IN %s
                        GROUP BY USER_ID
                        """.formatted(SqlUtils.toIdString(objectIds), SqlUtils.toIdString(ids)));

                Map<Integer, Boolean> accessMap = new HashMap<>();
                while (resultSet.next()) {
                    int userId = resultSet.getInt("USER_ID");
                    int count = resultSet.getInt("RESULT");
                    accessMap.put(userId, count > 0);
                }

                for (Integer userId : ids) {
                    // Users absent from the map get false and therefore NO. For example, with ids
                    // {1,2} and only user 1 returned, user 1 gets FULL and user 2 gets NO.
                    boolean hasAccess = accessMap.getOrDefault(userId, false);
                    result.add(new UserEcosDevices(userId, deviceId, hasAccess ? EcosCatalogAccess.FULL : EcosCatalogAccess.NO));
                }
            }
        }

        return result;
    }

    @Override
    public Set<UserEcosDevices> getByEntityIds(Collection<Integer> entityIds) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getByEntityIds(connection, entityIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Set<UserEcosDevices> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {
        Objects.requireNonNull(connection);

        // Empty input returns an immutable empty set without querying, and a null collection
        // throws here.
        if (entityIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Integer> users = new HashSet<>();
        // Only users with USER_ENABLED=1 and STATUS 'AVAILABLE' are included, so other users never
        // appear in the result.
        ResultSet resultSet = connection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND STATUS='AVAILABLE'");
        while (resultSet.next()) {
            users.add(resultSet.getInt("ID"));
        }
        Set<UserEcosDevices> result = new HashSet<>();
        for (int userId : users) {
            // Calls getByUserId for each user, so every user's access to every device is worked
            // out, and the result is then filtered.
            Set<UserEcosDevices> devicesOfUser = getByUserId(connection, userId);
            result.addAll(devicesOfUser);
            for (UserEcosDevices userEcosDevices : devicesOfUser) {
                // Entries are added in bulk and then removed when their deviceId is not requested.
                // Each entry carries its userId, so removing one user's entry does not affect
                // another user's.
                if (!entityIds.contains(userEcosDevices.deviceId())) {
                    result.remove(userEcosDevices);
                }
            }
        }
        return result;
    }

    @Override
    public void save(int userId, Collection<? extends UserEcosDevices> bindings) throws SQLException {

    }

    @Override
    public void save(SqlConnection connection, int userId, Collection<? extends UserEcosDevices> userEcosObjects) throws SQLException {

    }

    @Override
    public void save(Collection<? extends UserEcosDevices> bindings) throws SQLException {

    }

    @Override
    public void save(SqlConnection connection, Collection<? extends UserEcosDevices> bindings) throws SQLException {

    }

    @Override
    public void deleteByEntityIds(Collection<Integer> entityIds) throws SQLException {

    }

    @Override
    public void deleteByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException {

    }

    @Override
    public void deleteByUserId(SqlConnection connection, int userId) throws SQLException {

    }

    @Override
    public void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException {

    }

    @Override
    public void deleteByUserIdAndEntityIds(SqlConnection connection, int userId, Collection<Integer> entityIds) throws SQLException {

    }
}
