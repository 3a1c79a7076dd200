/*
 * Reads and writes equipment objects in ECOS_OBJECTS and the ECOS_OBJECT_PERSONAL_BINDING rows
 * that bind them to employees. Every read except getSlotNumberById checks the active user's
 * restriction flag and allowed object set, either by narrowing the ids in the SQL or by skipping
 * rows as they are read; of these, findAll alone also exempts the CLIENT_EMAIL app type. Methods
 * taking a SqlConnection run on the caller's connection and declare SQLException, while the others
 * go through executeQuery or executeUpdateQuery.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class EcosEquipmentRepo extends Repository {
    @Override
    public Class<?> getType() {
        return EcosEquipmentRepo.class;
    }

    public List<Equipment> findByIds(Set<Integer> ids) {
        return executeQuery(sqlConnection -> {
            List<Equipment> result = new ArrayList<>();

            List<Integer> availableObjects;
            if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
                // Keeps only the requested ids the user may see: ids {4, 5, 6} with allowed {5, 6,
                // 9} query (5,6).
                availableObjects = ids.stream().filter(
                        ActiveUser.getUser().getRestrictAccessToEcosObjectsSet()::contains).toList();
            } else {
                availableObjects = new ArrayList<>(ids);
            }
            // When no id remains, no query runs and the result is empty.
            if (!availableObjects.isEmpty()) {
                String idsStr = availableObjects.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
                try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS WHERE ID IN " + idsStr)) {
                    while (resultSet.next()) {
                        result.add(new Equipment(resultSet));
                    }
                }
            }

            return result;
        });
    }

    /**
     * A forbidden id returns null before any query, the same result as an id with no row, so
     * callers cannot tell the two apart.
     */
    public @Nullable Equipment findById(SqlConnection connection, int id) throws SQLException {
        if (ActiveUser.getUser().isRestrictAccessToEcosObjects()
                && !ActiveUser.getUser().getRestrictAccessToEcosObjectsSet().contains(id)) {
            return null;
        }

        ResultSet resultSet = connection.query(
                "SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS WHERE ID=" + id);
        if (resultSet.next()) {
            return new Equipment(resultSet);
        }
        return null;
    }

    public List<Equipment> findAll() {
        return executeQuery(sqlConnection -> {
            List<Equipment> result = new ArrayList<>();

            // With the restriction active outside CLIENT_EMAIL, only allowed ids are loaded; an
            // empty allowed set gives an empty list without a query.
            if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL
                    && ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
                Set<Integer> availableObjects = ActiveUser.getUser().getRestrictAccessToEcosObjectsSet();
                if (!availableObjects.isEmpty()) {
                    String idsStr = availableObjects.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
                    try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS WHERE ID IN " + idsStr)) {
                        while (resultSet.next()) {
                            result.add(new Equipment(resultSet));
                        }
                    }
                }
            } else {
                try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS")) {
                    while (resultSet.next()) {
                        result.add(new Equipment(resultSet));
                    }
                }
            }
            return result;
        });
    }

    public List<Equipment> findByDeviceId(int deviceId) {
        return executeQuery(sqlConnection -> {
            List<Equipment> result = new ArrayList<>();

            // Combines the allowed-id list with the device filter, so under restriction the result
            // is the allowed objects on this device; an empty allowed set returns nothing.
            if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
                Set<Integer> availableObjects = ActiveUser.getUser().getRestrictAccessToEcosObjectsSet();
                if (!availableObjects.isEmpty()) {
                    String idsStr = availableObjects.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
                    try (ResultSet resultSet = sqlConnection.query(
                            "SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS WHERE ID IN " + idsStr + " AND DEVICE_ID = " + deviceId)) {
                        while (resultSet.next()) {
                            result.add(new Equipment(resultSet));
                        }
                    }
                }
            } else {
                try (ResultSet resultSet = sqlConnection.query(
                        "SELECT ID, NAME, SLOT_NUMBER, DEVICE_ID FROM ECOS_OBJECTS WHERE DEVICE_ID = " + deviceId)) {
                    while (resultSet.next()) {
                        result.add(new Equipment(resultSet));
                    }
                }
            }
            return result;
        });
    }

    public List<Equipment> findAssignedToEmpByDeviceId(int empId, int deviceId) {
        return executeQuery(sqlConnection -> {
            List<Equipment> result = new LinkedList<>();
            try (ResultSet resultSet = sqlConnection.query(
                "SELECT eo.ID, eo.NAME, eo.SLOT_NUMBER, eo.DEVICE_ID " +
                    "FROM ECOS_OBJECT_PERSONAL_BINDING eopb " +
                    "JOIN ECOS_OBJECTS eo ON eopb.OBJECT_ID = eo.ID " +
                    "WHERE eopb.PERSONAL_ID = ? AND eo.DEVICE_ID = ?",
                empId, deviceId)) {
                while (resultSet.next()) {
                    // The access check runs per row on the ID column, before the Equipment is
                    // built, so forbidden rows are dropped while reading instead of in SQL.
                    if (ActiveUser.getUser().isRestrictAccessToEcosObjects()
                            && !ActiveUser.getUser().getRestrictAccessToEcosObjectsSet().contains(resultSet.getInt("ID"))) {
                        continue;
                    }
                    result.add(new Equipment(resultSet));
                }
            }
            return result;
        });
    }

    /**
     * An empty list returns before executeUpdateQuery is called; the INSERT ... SELECT binds only
     * ids present in ECOS_OBJECTS, once per matching object.
     */
    public void assignToEmpByIds(List<Integer> objectIds, int empId) {
        if (objectIds.isEmpty()) {
            return;
        }

        executeUpdateQuery(sqlConnection -> {
            String objectIdsString = objectIds.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));

            String insertQuery = "INSERT INTO ECOS_OBJECT_PERSONAL_BINDING (OBJECT_ID, PERSONAL_ID) " +
                    "SELECT ID, ? FROM ECOS_OBJECTS WHERE ID IN " + objectIdsString;
            sqlConnection.update(insertQuery, empId);
        });
    }

    /**
     * Runs on the caller's connection; an empty list does nothing, otherwise the employee's
     * bindings to the listed objects are deleted.
     */
    public void revokeFromEmpByIds(SqlConnection connection, List<Integer> objectIds, int empId) throws SQLException {
        if (objectIds.isEmpty()) {
            return;
        }

        String objectIdsString = objectIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        String deleteQuery = "DELETE FROM ECOS_OBJECT_PERSONAL_BINDING " +
                "WHERE PERSONAL_ID = ? AND OBJECT_ID IN " + objectIdsString;
        connection.update(deleteQuery, empId);
    }

    /**
     * The subquery selects every object on the device, so one statement removes all of the
     * employee's bindings to that device's objects.
     */
    public void revokeFromEmpByDeviceId(SqlConnection connection, int deviceId, int empId) throws SQLException {
        String deleteQuery =
                "DELETE FROM ECOS_OBJECT_PERSONAL_BINDING " +
                        "WHERE OBJECT_ID IN (" +
                        "SELECT ECOS_OBJECTS.ID FROM ECOS_OBJECTS WHERE ECOS_OBJECTS.DEVICE_ID = ?" +
                        ") AND PERSONAL_ID = ?";

        connection.update(deleteQuery, deviceId, empId);
    }

    /**
     * Writes name and slot number, the latter taken from getStorageCellNumber, with one UPDATE per
     * object; DEVICE_ID is not changed here.
     */
    public void update(Collection<Equipment> equipments) {
        executeUpdateQuery(sqlConnection -> {
            for (Equipment equipment : equipments) {
                sqlConnection.update(
                        "UPDATE ECOS_OBJECTS SET NAME=?, SLOT_NUMBER=? WHERE ID=?",
                        equipment.getName(), equipment.getStorageCellNumber(), equipment.getId()
                );

            }
        });
    }

    /**
     * Applies no access check. An empty Optional means no row, while a NULL SLOT_NUMBER reads as 0
     * through getInt and gives Optional.of(0).
     */
    public Optional<Integer> getSlotNumberById(int objectId) {
        return executeQuery(sqlConnection -> {
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT SLOT_NUMBER FROM ECOS_OBJECTS WHERE ID = ?", objectId)) {
                if (resultSet.next()) {
                    return Optional.of(resultSet.getInt("SLOT_NUMBER"));
                }
                return Optional.empty();
            }
        });
    }
}
