/*
 * Reads and writes equipment lists in ECOS_OBJECT_LISTS and the ECOS_LIST_PERSONAL_BINDING rows
 * that bind lists to employees. The finders that return lists load rows through executeQuery and
 * then pass them through removeUnavailableLists, which drops any list holding an object outside
 * the active user's allowed object set. Methods that take a SqlConnection run on the caller's
 * connection, so several binding changes can share it; the rest get one from executeQuery or
 * executeUpdateQuery. findById gives create its read-back of the inserted row, and
 * getObjectsOfListById feeds the access filter.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EcosEquipmentListRepo extends Repository {
    @Override
    public Class<?> getType() {
        return EcosEquipmentListRepo.class;
    }

    /**
     * Uses the caller's connection and applies no access filter; returns null when no row has this
     * id.
     */
    public EquipmentList findById(int id, SqlConnection sqlConnection) throws SQLException {
        ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, DEVICE_ID FROM ECOS_OBJECT_LISTS WHERE ID = ?", id);

        if (resultSet.next()) {
            return new EquipmentList(resultSet);
        }

        return null;
    }

    public List<EquipmentList> findByIds(Collection<Integer> ids) {
        return executeQuery(sqlConnection -> {
            List<EquipmentList> result = new ArrayList<>();
            // An empty collection returns early, because joining it would give "()" and an IN list
            // with nothing in it.
            if (ids.isEmpty()) {
                return result;
            }

            // Builds the IN list from the ids, e.g. [3, 7] becomes "(3,7)".
            String idsStr = ids.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
            try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, DEVICE_ID FROM ECOS_OBJECT_LISTS WHERE ID IN " + idsStr)) {
                while (resultSet.next()) {
                    result.add(new EquipmentList(resultSet));
                }
            }

            // Filtering happens after loading, so a requested id can be absent from the result
            // with no error.
            removeUnavailableLists(result);
            return result;
        });
    }

    /**
     * Deletes the employee's bindings to the given lists; an empty list returns without touching
     * the database.
     */
    public void revokeFromEmpByIds(SqlConnection connection, List<Integer> objectIds, int empId) throws SQLException {
        if (objectIds.isEmpty()) {
            return;
        }

        String objectIdsString = objectIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        String deleteQuery = "DELETE FROM ECOS_LIST_PERSONAL_BINDING " +
                "WHERE PERSONAL_ID = ? AND OBJECT_LIST_ID IN " + objectIdsString;
        connection.update(deleteQuery, empId);
    }
    /**
     * The join on ECOS_OBJECT_LISTS removes every binding of the employee to any list whose
     * DEVICE_ID matches.
     */
    public void revokeFromEmpByDeviceId(SqlConnection connection, int deviceId, int empId) throws SQLException {
        String deleteQuery =
                "DELETE lpb FROM ECOS_LIST_PERSONAL_BINDING lpb " +
                        "JOIN ECOS_OBJECT_LISTS ol ON lpb.OBJECT_LIST_ID = ol.ID " +
                        "WHERE ol.DEVICE_ID = ? AND lpb.PERSONAL_ID = ?";
        connection.update(deleteQuery, deviceId, empId);
    }

    public void assignToEmpByIds(SqlConnection connection, List<Integer> objectIds, int empId) throws SQLException {
        if (objectIds.isEmpty()) {
            return;
        }

        String objectIdsString = objectIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));

        // INSERT ... SELECT binds only ids that exist in ECOS_OBJECT_LISTS: for [1, 2, 99] with no
        // list 99, two rows are inserted, and a repeated id still matches its list once.
        String insertQuery = "INSERT INTO ECOS_LIST_PERSONAL_BINDING (OBJECT_LIST_ID, PERSONAL_ID) " +
                "SELECT ID, ? FROM ECOS_OBJECT_LISTS WHERE ID IN " + objectIdsString;
        connection.update(insertQuery, empId);
    }

    public List<EquipmentList> findAll() {
        return executeQuery(sqlConnection -> {
            List<EquipmentList> result = new ArrayList<>();

            try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, DEVICE_ID FROM ECOS_OBJECT_LISTS")) {
                while (resultSet.next()) {
                    result.add(new EquipmentList(resultSet));
                }
            }

            removeUnavailableLists(result);
            return result;
        });
    }

    /**
     * Inserts the list, then reads it back by the id queryLastAutoId returns on the same
     * connection, so the result carries the generated ID; a missing row becomes an SQLException.
     */
    public EquipmentList create(EquipmentList equipmentList) {
        return executeQuery(sqlConnection -> {
            sqlConnection.update("INSERT INTO ECOS_OBJECT_LISTS (NAME, DEVICE_ID) VALUES (?, ?)",
                    equipmentList.getName(), equipmentList.getDeviceId());
            EquipmentList newEquipmentList = findById(sqlConnection.queryLastAutoId("ECOS_OBJECT_LISTS"), sqlConnection);
            if (newEquipmentList == null) {
                throw new SQLException("Error creating Equipment List");
            }
            return newEquipmentList;
        });
    }

    /**
     * Issues one UPDATE per list inside a single executeUpdateQuery call; ID is only the key and
     * is never changed, and an id with no row updates nothing.
     */
    public void updateAll(Collection<EquipmentList> equipmentLists) {
        executeUpdateQuery(sqlConnection -> {
            for (EquipmentList equipmentList : equipmentLists) {
                sqlConnection.update("UPDATE ECOS_OBJECT_LISTS SET NAME=?, DEVICE_ID=? WHERE ID=?",
                        equipmentList.getName(), equipmentList.getDeviceId(), equipmentList.getId());
            }
        });
    }

    /**
     * Deletes only the list row; binding rows that refer to it are not touched here.
     */
    public void delete(EquipmentList equipmentList) {
        executeUpdateQuery(sqlConnection -> sqlConnection.update("DELETE FROM ECOS_OBJECT_LISTS WHERE ID = ?",
                equipmentList.getId()));
    }

    /**
     * Returns the ids of objects bound to a list, an empty set when none are bound; each call runs
     * its own executeQuery.
     */
    private Set<Integer> getObjectsOfListById(int listId) {
        return executeQuery(sqlConnection -> {
            Set<Integer> result = new HashSet<>();

            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT OBJECT_ID FROM ECOS_OBJECT_LIST_BINDING WHERE OBJECT_LIST_ID=" + listId)) {

                while (resultSet.next()) {
                    result.add(resultSet.getInt("OBJECT_ID"));
                }
            }

            return result;
        });
    }

    private void removeUnavailableLists(List<EquipmentList> lists) {
        // Filtering is skipped for the CLIENT_EMAIL app type and for users without the
        // restriction.
        if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL
                && ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            // A list stays only if all its objects are allowed: with allowed {1, 2}, a list
            // holding {1, 3} is removed and one holding {1} stays; a list with no objects stays
            // because containsAll of an empty set is true. One query runs per list.
            lists.removeIf(equipmentList -> !ActiveUser.getUser().getRestrictAccessToEcosObjectsSet().containsAll(
                    getObjectsOfListById(equipmentList.getId())
            ));
        }
    }

    /**
     * Returns the employee's lists on one device through the binding join, then applies the same
     * access filter.
     */
    public List<EquipmentList> findAssignedToEmpByDeviceId(int empId, int deviceId) {
        return executeQuery(sqlConnection -> {
            List<EquipmentList> result = new ArrayList<>();
            try (ResultSet resultSet = sqlConnection.query("SELECT eol.ID, eol.NAME, eol.DEVICE_ID " +
                    "FROM ECOS_OBJECT_LISTS eol " +
                    "JOIN ECOS_LIST_PERSONAL_BINDING elpb ON eol.ID = elpb.OBJECT_LIST_ID " +
                    "WHERE eol.DEVICE_ID = ? AND elpb.PERSONAL_ID = ?", deviceId, empId)) {
                while (resultSet.next()) {
                    result.add(new EquipmentList(resultSet));
                }
            }
            removeUnavailableLists(result);
            return result;
        });
    }
}
