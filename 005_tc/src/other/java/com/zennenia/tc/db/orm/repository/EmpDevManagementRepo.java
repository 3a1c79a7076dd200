/*
 * Reads and writes EMP_DEV_MANAGEMENT rows, each linking an employee id and a device id to a
 * mode-management value and a method value, both stored as enum constant names. Reads go through
 * SqlConnection.staticQuery and become EmpDevManagement records or device-id sets, while every
 * write runs on a SqlConnection the caller passes in. Id sets are inlined into IN clauses with
 * SqlUtils.toIdString, and single values are bound to ? placeholders in argument order. Each write
 * method returns without sending a statement when its set is empty.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.apmodemanagement.APModeManagement;
import com.zennenia.tc.apmodemanagement.APModeManagementMethod;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;

public class EmpDevManagementRepo extends Repository {

    /**
     * One EMP_DEV_MANAGEMENT row. Lombok generates accessors and value-based equals and hashCode
     * over all four fields, so a HashSet keeps one record per distinct combination of employee,
     * device, mode and method.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    public static class EmpDevManagement {

        private int empId;

        private int devId;

        private APModeManagement modeManagement;

        private APModeManagementMethod modeManagementMethod;

        public EmpDevManagement(int empId, int devId, @NonNull APModeManagement modeManagement,
                @NonNull APModeManagementMethod modeManagementMethod) {
            this.empId = empId;
            this.devId = devId;
            this.modeManagement = modeManagement;
            this.modeManagementMethod = modeManagementMethod;
        }
    }

    /**
     * Wraps the id in a one-element set and delegates to the multi-id query.
     */
    public @NonNull Set<EmpDevManagement> getAllEmpDevManagementByEmpId(int empId) throws SQLException {
        return getAllEmpDevManagementByEmpIds(Set.of(empId));
    }

    public @NonNull Set<EmpDevManagement> getAllEmpDevManagementByEmpIds(Set<Integer> empIds) throws SQLException {
        String query = "SELECT EMP_ID,DEV_ID,MODE_MANAGEMENT,MODE_MANAGEMENT_METHOD " +
                "FROM EMP_DEV_MANAGEMENT " +
                "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds);
        Set<EmpDevManagement> empDevManagements = new HashSet<>();
        ResultSet rs = SqlConnection.staticQuery(query);
        while (rs.next()) {
            int empId = rs.getInt("EMP_ID");
            int devId = rs.getInt("DEV_ID");

            // Stored strings must match enum constant names exactly. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for a NULL
            // column.
            APModeManagement modeManagement = APModeManagement.valueOf(rs.getString("MODE_MANAGEMENT"));
            APModeManagementMethod modeManagementMethod =
                    APModeManagementMethod.valueOf(rs.getString("MODE_MANAGEMENT_METHOD"));

            empDevManagements.add(new EmpDevManagement(empId, devId, modeManagement, modeManagementMethod));
        }
        return empDevManagements;
    }

    /**
     * Returns each device linked to any of the given employees; a device shared by several
     * employees appears once in the set.
     */
    public @NonNull Set<Integer> getAllDevicesByEmpIds(Set<Integer> empIds) throws SQLException {
        Set<Integer> devIds = new HashSet<>();

        ResultSet rs = SqlConnection.staticQuery("SELECT DEV_ID FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN "
                + SqlUtils.toIdString(empIds));
        while (rs.next()) {
            devIds.add(rs.getInt("DEV_ID"));
        }
        return devIds;
    }

    /**
     * Removes only this employee's links to the listed devices. The employee id is bound as a
     * parameter while the device ids are inlined, and an empty device set deletes nothing.
     */
    public void deleteEmpDevManagementsByEmpId(SqlConnection connection, int empId, Set<Integer> devIds)
            throws SQLException {
        if (devIds.isEmpty()) {
            return;
        }
        String query = "DELETE FROM EMP_DEV_MANAGEMENT " +
                "WHERE EMP_ID=? AND DEV_ID IN " + SqlUtils.toIdString(devIds);
        connection.update(query, empId);
    }

    /**
     * Removes every pairing of the listed employees with the listed devices. For example,
     * employees {1,2} and devices {5} delete rows (1,5) and (2,5). Only the device set is checked
     * for emptiness before the query is built.
     */
    public void deleteEmpDevManagementsByEmpIds(SqlConnection connection, @NonNull Set<Integer> empIds,
            Set<Integer> devIds) throws SQLException {
        if (devIds.isEmpty()) {
            return;
        }
        String query = "DELETE FROM EMP_DEV_MANAGEMENT " +
                "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) + " AND DEV_ID IN " + SqlUtils.toIdString(devIds);
        connection.update(query);
    }

    public void updateEmpDevManagements(SqlConnection connection, Set<EmpDevManagement> empDevManagementSet)
            throws SQLException {
        if (empDevManagementSet.isEmpty()) {
            return;
        }
        String fullQuery =
                "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=?, MODE_MANAGEMENT_METHOD=? WHERE EMP_ID=? AND DEV_ID=?";
        String methodNoneQuery = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=? WHERE EMP_ID=? AND DEV_ID=?";
        String modeNoneQuery = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT_METHOD=? WHERE EMP_ID=? AND DEV_ID=?";

        // Each record gets its own UPDATE keyed by EMP_ID and DEV_ID, and NONE means that column
        // is left untouched. Mode is checked first: mode NONE with method X writes only
        // MODE_MANAGEMENT_METHOD=X, and mode Y with method NONE writes only MODE_MANAGEMENT=Y.
        // When both are NONE the method column is still written as NONE.
        for (EmpDevManagement item : empDevManagementSet) {
            if (item.getModeManagement().equals(APModeManagement.NONE)) {
                connection.update(
                        modeNoneQuery, item.getModeManagementMethod().name(), item.getEmpId(), item.getDevId());
            } else if (item.getModeManagementMethod().equals(APModeManagementMethod.NONE)) {
                connection.update(
                        methodNoneQuery, item.getModeManagement().name(), item.getEmpId(), item.getDevId());
            } else {
                connection.update(
                        fullQuery, item.getModeManagement().name(), item.getModeManagementMethod().name(),
                        item.getEmpId(), item.getDevId());
            }
        }
    }

    /**
     * Writes both values for the listed employees on one device, and does nothing if either value
     * is NONE. To change only one column, use one of the two single-column variants below.
     */
    public void updateEmpDevManagementsByDevId(SqlConnection connection, int devId, Set<Integer> empIds,
            APModeManagement apModeManagement, APModeManagementMethod apModeManagementMethod) throws SQLException {
        if (empIds.isEmpty() || apModeManagement == APModeManagement.NONE
                || apModeManagementMethod == APModeManagementMethod.NONE) {
            return;
        }
        String query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=?, MODE_MANAGEMENT_METHOD=? " +
                "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) + " AND DEV_ID=?";
        connection.update(query, apModeManagement.name(), apModeManagementMethod.name(), devId);
    }

    /**
     * Same bulk update limited to MODE_MANAGEMENT. It is skipped when the set is empty or the mode
     * is NONE.
     */
    public void updateEmpDevManagementsByDevIdOnlyModeManagement(SqlConnection connection, int devId,
            Set<Integer> empIds, APModeManagement apModeManagement) throws SQLException {
        if (empIds.isEmpty() || apModeManagement == APModeManagement.NONE) {
            return;
        }
        String query =
                "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=? " + "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) +
                        " AND DEV_ID=?";
        connection.update(query, apModeManagement.name(), devId);
    }

    /**
     * Counterpart for MODE_MANAGEMENT_METHOD only. It is skipped when the set is empty or the
     * method is NONE.
     */
    public void updateEmpDevManagementsByDevIdOnlyModeManagementMethod(SqlConnection connection, int devId,
            Set<Integer> empIds, APModeManagementMethod apModeManagementMethod) throws SQLException {
        if (empIds.isEmpty() || apModeManagementMethod == APModeManagementMethod.NONE) {
            return;
        }
        String query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT_METHOD=? " +
                "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) + " AND DEV_ID=?";
        connection.update(query, apModeManagementMethod.name(), devId);
    }

    /**
     * Sends one INSERT per record and stores both enum values by name, NONE included, unlike the
     * update path.
     */
    public void insertEmpDevManagements(SqlConnection connection, Set<EmpDevManagement> empDevManagementSet)
            throws SQLException {
        if (empDevManagementSet.isEmpty()) {
            return;
        }
        String query =
                "INSERT INTO EMP_DEV_MANAGEMENT (EMP_ID,DEV_ID,MODE_MANAGEMENT,MODE_MANAGEMENT_METHOD) VALUES (?,?,?,?)";
        for (EmpDevManagement item : empDevManagementSet) {
            connection.update(query, item.getEmpId(), item.getDevId(),
                    item.getModeManagement().name(), item.getModeManagementMethod().name());
        }
    }

    @Override
    public Class<?> getType() {
        return EmpDevManagementRepo.class;
    }
}
