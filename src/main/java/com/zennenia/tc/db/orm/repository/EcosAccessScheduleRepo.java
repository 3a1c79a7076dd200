/*
 * Create, read, update and delete for ECOS_ACCESS_SCHEDULE rows, whose TIME_INTERVALS column holds
 * the week's time intervals as JSON text. Reads build objects through the
 * AccessSchedule(ResultSet) constructor, and writes serialize getWeekTimeIntervals().toJson(). On
 * PostgreSQL the JSON parameter is cast to jsonb; other databases get the plain string. create
 * reads the inserted row back through findById on the same connection, so the returned object
 * carries its database id.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AccessSchedule;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class EcosAccessScheduleRepo extends Repository {
    @Override
    public Class<?> getType() {
        return EcosAccessScheduleRepo.class;
    }

    /**
     * Takes the caller's connection so create can read back the row inside the same connection as
     * its insert. A row that fails to build falls back to null, which ofNullable turns into an
     * empty Optional.
     */
    private Optional<AccessSchedule> findById(int id, SqlConnection sqlConnection) throws SQLException {
        try (ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, TIME_INTERVALS FROM ECOS_ACCESS_SCHEDULE WHERE ID = ?", id)) {
            if (resultSet.next()) {
                return Optional.ofNullable(Common.getOrDefaultSafe(
                        () -> new AccessSchedule(resultSet),
                        null
                ));
            }
            return Optional.empty();
        }
    }

    public List<AccessSchedule> findAll() {
        return executeQuery(sqlConnection -> {
            List<AccessSchedule> result = new ArrayList<>();
            // This query runs through the static connection instead of the supplied one. A
            // JSONException ends the loop and returns the rows built so far.
            try (ResultSet resultSet = SqlConnection.staticQuery("SELECT ID, NAME, TIME_INTERVALS FROM ECOS_ACCESS_SCHEDULE")) {
                while (resultSet.next()) {
                    result.add(new AccessSchedule(resultSet));
                }
            } catch (JSONException e) {
                Common.logException(e);
            }
            return result;
        });
    }

    public Optional<AccessSchedule> findByDeviceIdAndEmpId(int deviceId, int empId) {
        return executeQuery(sqlConnection -> {
            // Finds the schedule bound to a device and an employee (PERSONAL_ID). If several rows
            // match, only the first is used.
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT eas.ID, eas.NAME, eas.TIME_INTERVALS " +
                            "FROM ECOS_DEVICES_ACCESS_SCHEDULE edas " +
                            "JOIN ECOS_ACCESS_SCHEDULE eas ON edas.ACCESS_SCHEDULE_ID = eas.ID " +
                            "WHERE edas.DEVICE_ID = ? AND edas.PERSONAL_ID = ?",
                    deviceId, empId
            )) {
                if (resultSet.next()) {
                    return Optional.ofNullable(Common.getOrDefaultSafe(
                            () -> new AccessSchedule(resultSet),
                            null
                    ));
                }
                return Optional.empty();
            }
        });
    }

    public AccessSchedule create(AccessSchedule accessSchedule) {
        return executeQuery(sqlConnection -> {
            try {
                String query = SqlConnectionFactory.getDbmsType().isPostgres() ?
                        "INSERT INTO ECOS_ACCESS_SCHEDULE (NAME, TIME_INTERVALS) VALUES (?, ?::jsonb)" :
                        "INSERT INTO ECOS_ACCESS_SCHEDULE (NAME, TIME_INTERVALS) VALUES (?, ?)";
                sqlConnection.update(
                        query,
                        accessSchedule.getName(),
                        accessSchedule.getWeekTimeIntervals().toJson().toString()
                );
                // queryLastAutoId must run on the same connection as the insert to get this row's
                // id. If the row cannot be read back, a SQLException is thrown.
                Optional<AccessSchedule> accessScheduleOpt = findById(sqlConnection.queryLastAutoId("ECOS_ACCESS_SCHEDULE"), sqlConnection);
                if (accessScheduleOpt.isEmpty()) {
                    throw new SQLException("Error creating Equipment List");
                }
                return accessScheduleOpt.get();
            } catch (JSONException e) {
                Common.logException(e);
                throw new SQLException(e);
            }
        });
    }

    public void update(AccessSchedule accessSchedule) {
        executeUpdateQuery(sqlConnection -> {
            try {
                String updateQuery = SqlConnectionFactory.getDbmsType().isPostgres() ?
                        "UPDATE ECOS_ACCESS_SCHEDULE SET NAME = ?, TIME_INTERVALS = ?::jsonb WHERE ID = ?" :
                                "UPDATE ECOS_ACCESS_SCHEDULE SET NAME = ?, TIME_INTERVALS = ? WHERE ID = ?";
                // The update runs through the static connection instead of the supplied one, with
                // parameters in the order NAME, TIME_INTERVALS, ID.
                SqlConnection.staticUpdate(
                        updateQuery,
                        accessSchedule.getName(),
                        accessSchedule.getWeekTimeIntervals().toJson().toString(),
                        accessSchedule.getId()
                );
            } catch (JSONException e) {
                Common.logException(e);
                throw new SQLException(e);
            }
        });
    }

    public void delete(AccessSchedule accessSchedule) {
        executeUpdateQuery(sqlConnection -> sqlConnection.update(
                "DELETE FROM ECOS_ACCESS_SCHEDULE WHERE ID = ?",
                accessSchedule.getId()
        ));
    }
}
