/*
 * Reads and writes storage devices in ECOS_DEVICES and the ECOS_DEVICES_ACCESS_SCHEDULE rows that
 * give an employee access to a device together with a schedule id. Device reads use the same
 * restriction flag as objects, isRestrictAccessToEcosObjects, but test ids against the allowed
 * device set. The assignment, schedule, revoke and lookup methods run on the caller's connection,
 * so they can be grouped with other changes there; findAll, findAssignedToEmp and getAddressById
 * get their own through executeQuery.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class EcosStorageDeviceRepo extends Repository {
    @Override
    public Class<?> getType() {
        return EcosStorageDeviceRepo.class;
    }

    /**
     * Returns null both for a device outside the allowed device set and for an id with no row.
     */
    public EcosDeviceOverviewData findById(SqlConnection connection, int id) throws SQLException {
        if (ActiveUser.getUser().isRestrictAccessToEcosObjects()
                && !ActiveUser.getUser().getRestrictAccessToEcosDevicesSet().contains(id)) {
            return null;
        }

        ResultSet resultSet = connection.query(
                "SELECT ID, NAME, DEVICE_TYPE, DEVICE_ADDRESS FROM ECOS_DEVICES WHERE ID = ?", id);
        if (resultSet.next()) {
            return new EcosDeviceOverviewData(resultSet);
        }
        return null;
    }

    public List<EcosDeviceOverviewData> findAll() {
        return executeQuery(sqlConnection -> {
            List<EcosDeviceOverviewData> result = new ArrayList<>();

            // findAll alone exempts the CLIENT_EMAIL app type; an empty allowed device set gives
            // an empty list with no query.
            if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL
                    && ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
                Set<Integer> availableDevices = ActiveUser.getUser().getRestrictAccessToEcosDevicesSet();
                if (!availableDevices.isEmpty()) {
                    String idsStr = availableDevices.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
                    try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, DEVICE_TYPE, DEVICE_ADDRESS FROM ECOS_DEVICES WHERE ID IN " + idsStr)) {
                        while (resultSet.next()) {
                            result.add(new EcosDeviceOverviewData(resultSet));
                        }
                    }
                }
            } else {
                try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, DEVICE_TYPE, DEVICE_ADDRESS FROM ECOS_DEVICES")) {
                    while (resultSet.next()) {
                        result.add(new EcosDeviceOverviewData(resultSet));
                    }
                }
            }
            return result;
        });
    }

    public List<EcosDeviceOverviewData> findAssignedToEmp(int empId) {
        return executeQuery(sqlConnection -> {
            List<EcosDeviceOverviewData> result = new ArrayList<>();
            try (ResultSet resultSet = sqlConnection.query("SELECT ed.ID, ed.NAME, ed.DEVICE_TYPE, ed.DEVICE_ADDRESS " +
                    "FROM ECOS_DEVICES_ACCESS_SCHEDULE edas " +
                    "JOIN ECOS_DEVICES ed ON edas.DEVICE_ID = ed.ID WHERE edas.PERSONAL_ID = ?", empId)) {
                while (resultSet.next()) {
                    // Forbidden devices are skipped per row by their ID after the join.
                    if (ActiveUser.getUser().isRestrictAccessToEcosObjects()
                            && !ActiveUser.getUser().getRestrictAccessToEcosDevicesSet().contains(resultSet.getInt("ID"))) {
                        continue;
                    }
                    result.add(new EcosDeviceOverviewData(resultSet));
                }
            }
            return result;
        });
    }

    /**
     * Stores the fixed value -1 in ACCESS_SCHEDULE_ID; the overload below takes a schedule id
     * instead.
     */
    public void assignToEmpById(SqlConnection connection, int empId, int deviceId) throws SQLException {
        String query = "INSERT INTO ECOS_DEVICES_ACCESS_SCHEDULE (DEVICE_ID, PERSONAL_ID, ACCESS_SCHEDULE_ID) VALUES (?, ?, ?)";
        connection.update(query, deviceId, empId, -1);
    }

    /**
     * Parameters arrive as empId, deviceId but are bound in column order, DEVICE_ID then
     * PERSONAL_ID.
     */
    public void assignToEmpById(SqlConnection connection, int empId, int deviceId, int scheduleId) throws SQLException {
        String query = "INSERT INTO ECOS_DEVICES_ACCESS_SCHEDULE (DEVICE_ID, PERSONAL_ID, ACCESS_SCHEDULE_ID) VALUES (?, ?, ?)";
        connection.update(query, deviceId, empId, scheduleId);
    }

    /**
     * Changes the schedule of an existing assignment; a pair with no row updates nothing, so the
     * assignment must be inserted first.
     */
    public void updateAssignedSchedule(SqlConnection connection, int empId, int deviceId, int scheduleId) throws SQLException {
        String query = "UPDATE ECOS_DEVICES_ACCESS_SCHEDULE SET ACCESS_SCHEDULE_ID = ? WHERE DEVICE_ID = ? AND PERSONAL_ID = ?";
        connection.update(query, scheduleId, deviceId, empId);
    }

    public void revokeFromEmpById(SqlConnection connection, int empId, int deviceId) throws SQLException {
        String deleteQuery = "DELETE FROM ECOS_DEVICES_ACCESS_SCHEDULE WHERE PERSONAL_ID = ? AND DEVICE_ID = ?";
        connection.update(deleteQuery, empId, deviceId);
    }

    /**
     * True when at least one assignment row exists for the pair; only the first row is read.
     */
    public boolean isAssignedByEmpIdAndDeviceId(SqlConnection connection, int empId, int deviceId) throws SQLException {
        ResultSet resultSet = connection.query("SELECT 1 FROM ECOS_DEVICES_ACCESS_SCHEDULE WHERE DEVICE_ID = ? AND PERSONAL_ID = ?", deviceId, empId);
        return resultSet.next();
    }

    /**
     * No access check. An empty Optional means no device, while a NULL address reads as 0 through
     * getInt and gives Optional.of(0).
     */
    public Optional<Integer> getAddressById(int deviceId) {
        return executeQuery(sqlConnection -> {
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT DEVICE_ADDRESS FROM ECOS_DEVICES WHERE ID = ?", deviceId)) {
                if (resultSet.next()) {
                    return Optional.of(resultSet.getInt("DEVICE_ADDRESS"));
                }
                return Optional.empty();
            }
        });
    }
}
