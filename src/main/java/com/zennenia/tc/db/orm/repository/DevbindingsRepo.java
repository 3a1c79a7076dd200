/*
 * Maintains the employee-to-device pairs in DEVBINDINGS. It reads the devices of an employee or
 * the employees of a device, finds devices shared by a whole set of employees, inserts pairs in
 * one multi-row INSERT, and deletes pairs by employee, by device or by both. Most operations come
 * in pairs: a pool-backed overload allocates from SqlPool and releases in finally, usually by
 * delegating to a connection-taking overload that lets callers run several steps on one
 * connection. Three employee-side reads honour the active user's access-point restriction. On
 * MySQL every delete also removes the matching EMP_DEV_MANAGEMENT rows.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

public class DevbindingsRepo extends Repository {
    /**
     * Any failure is logged and rethrown; the connection is released in finally before the
     * exception reaches the caller.
     */
    public Set<Integer> getAllBindingsForDev(int devId) throws SQLException {
        final SqlConnection xSqlConnection = SqlPool.alloc();

        final Set<Integer> empIds;
        try {
            empIds = getAllBindingsForDev(xSqlConnection, devId);
        } catch (Exception xE) {
            Common.logException(xE);
            throw xE;
        } finally {
            SqlPool.release(xSqlConnection);
        }
        return empIds;
    }

    /**
     * Returns the employee ids bound to devId; repeated rows collapse into one entry in the set.
     */
    public Set<Integer> getAllBindingsForDev(SqlConnection connection, int devId) throws SQLException {
        final var query = "SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID = ? ";
        final var empIds = new HashSet<Integer>();

        try (ResultSet rs = connection.query(query, devId)) {
            while (rs.next()) {
                empIds.add(rs.getInt("EMP_ID"));
            }
        }

        return empIds;
    }

    /**
     * Finds devices bound to every employee in empIds by grouping rows by device and keeping those
     * whose count of matching bindings equals the number of employees. For example, with employees
     * {3, 7}, a device bound to both counts 2 and is kept, while one bound only to 3 counts 1 and
     * is dropped. Each (EMP_ID, DEV_ID) pair is expected to appear once, since a repeated pair
     * would raise its count.
     */
    public @NonNull Set<Integer> getCommonDevicesForEmps(@NonNull Set<Integer> empIds) throws SQLException {
        // Returns early so the IN list is never empty; the result is a new mutable set.
        if (empIds.isEmpty()) {
            return new HashSet<>();
        }

        final var devIds = new HashSet<Integer>();
        final String query;

        // Under an access-point restriction, a user whose mask is empty gets an empty result
        // without a query. Otherwise the devices are limited to the mask's set.
        if (ActiveUser.getUser().isApRestriction()) {
            final var availableAPs = ActiveUser.getUser().getApMask().toSet();
            if (availableAPs.isEmpty()) {
                return devIds;
            }

            query = "SELECT DEV_ID FROM DEVBINDINGS " +
                    "WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) +
                    " AND DEV_ID IN " + SqlUtils.toIdString(availableAPs) +
                    " GROUP BY DEV_ID HAVING COUNT(EMP_ID) = ?";
        } else {
            query = "SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID IN " +
                    SqlUtils.toIdString(empIds) +
                    " GROUP BY DEV_ID HAVING COUNT(EMP_ID) = ?";
        }


        // The size of empIds is bound as the count a device must reach.
        try (ResultSet rs = SqlConnection.staticQuery(query, empIds.size())) {
            while (rs.next()) {
                devIds.add(rs.getInt("DEV_ID"));
            }
        }

        return devIds;
    }

    /**
     * Inserts one row per employee for devId in a single statement, e.g. empIds [4, 9] and devId 2
     * give VALUES (4,2),(9,2). Nothing is executed for an empty collection, which would otherwise
     * leave VALUES with no rows.
     */
    public void createDevbindingsForDevice(SqlConnection connection, int devId, Collection<Integer> empIds) throws SQLException {
        if (empIds.isEmpty()) {
            return;
        }

        final String idString = empIds
                .stream()
                .map(empId -> "(" + empId + "," + devId + ")")
                .collect(Collectors.joining(","));

        final var query = "INSERT INTO DEVBINDINGS (EMP_ID, DEV_ID) VALUES " + idString;
        connection.update(query);
    }

    /**
     * Builds the same multi-row INSERT itself rather than delegating. The empty check comes first,
     * so no connection is borrowed for nothing.
     */
    public void createDevbindingsForDevice(int devId, Collection<Integer> empIds) throws SQLException {
        if (empIds.isEmpty()) {
            return;
        }

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            StringBuilder queryBuilder = new StringBuilder("INSERT INTO DEVBINDINGS (EMP_ID, DEV_ID) VALUES ");
            for(Integer empId : empIds) {
                queryBuilder
                        .append("(")
                        .append(empId)
                        .append(", ")
                        .append(devId)
                        .append(")")
                        .append(",");
            }
            // Removes the trailing comma left by the last tuple; the non-empty check above
            // guarantees there is one.
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            xSqlConnection.update(queryBuilder.toString());
        } catch (Exception xE) {
            Common.logException(xE);
            throw xE;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Returns the device ids bound to the employee; failures are logged and rethrown after the
     * connection is released.
     */
    public Set<Integer> getAllBindingsForEmp(int empId) throws SQLException {
        final SqlConnection xSqlConnection = SqlPool.alloc();

        final Set<Integer> empIds;
        try {
            empIds = getAllBindingsForEmp(xSqlConnection, empId);
        } catch (Exception xE) {
            Common.logException(xE);
            throw xE;
        } finally {
            SqlPool.release(xSqlConnection);
        }
        return empIds;
    }

    /**
     * Under an access-point restriction, devices are limited to those listed for the active user
     * in DEVBINDUSER, with that user's id written into the query text. Without the restriction,
     * every bound device is returned.
     */
    public Set<Integer> getAllBindingsForEmp(SqlConnection connection, int empId) throws SQLException {
        final String query;

        if (ActiveUser.getUser().isApRestriction()) {
            query = "SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID = ? " +
                    "AND DEV_ID IN (SELECT DEV_ID FROM DEVBINDUSER WHERE USER_ID="
                    + ActiveUser.getUser().getId() + ")";
        } else {
            query = "SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID = ? ";
        }

        final var empIds = new HashSet<Integer>();
        try (ResultSet rs = connection.query(query, empId)) {
            while (rs.next()) {
                empIds.add(rs.getInt("DEV_ID"));
            }
        }

        return empIds;
    }

    /**
     * Gives the same employee-to-device read as getAllBindingsForEmp, but through staticQuery, and
     * it restricts by the user's AP mask set instead of DEVBINDUSER. An empty mask returns an
     * empty set without a query.
     */
    public @NonNull Set<Integer> getDevicesForEmp(int empId) throws SQLException {
        final var devIds = new HashSet<Integer>();
        final String query;

        if (ActiveUser.getUser().isApRestriction()) {
            final var availableAPs = ActiveUser.getUser().getApMask().toSet();
            if (availableAPs.isEmpty()) {
                return devIds;
            }

            query = "SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID = ? AND DEV_ID IN " + SqlUtils.toIdString(availableAPs);
        } else {
            query = "SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID = ? ";
        }

        try (ResultSet rs = SqlConnection.staticQuery(query, empId)) {
            while (rs.next()) {
                devIds.add(rs.getInt("DEV_ID"));
            }
        }

        return devIds;
    }

    /**
     * Unlike the device-side pool form, the empty check happens in the delegate, after a
     * connection has already been allocated.
     */
    public void createDevbindingsForEmployee(int empId, Collection<Integer> devIds) throws SQLException {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            createDevbindingsForEmployee(xSqlConnection, empId, devIds);
        } catch (Exception xE) {
            Common.logException(xE);
            throw xE;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    public void createDevbindingsForEmployee(SqlConnection connection, int empId, Collection<Integer> devIds) throws SQLException {
        if (devIds.isEmpty()) {
            return;
        }

        // For example, empId 4 and devIds [1, 2] produce VALUES (4, 1),(4, 2), once the trailing
        // comma is removed below.
        StringBuilder queryBuilder = new StringBuilder("INSERT INTO DEVBINDINGS (EMP_ID, DEV_ID) VALUES ");
        for (Integer devId : devIds) {
            queryBuilder
                    .append("(")
                    .append(empId)
                    .append(", ")
                    .append(devId)
                    .append(")")
                    .append(",");
        }
        queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        connection.update(queryBuilder.toString());
    }

    @NullMarked
    public void deleteAllDevbindingsForEmployees(SqlConnection connection, Collection<Integer> empIds) throws SQLException {
        if (empIds.isEmpty()) {
            return;
        }

        final String idString = SqlUtils.toIdString(empIds);

        final var devbindingsQuery = "DELETE FROM DEVBINDINGS WHERE EMP_ID IN " + idString;
        connection.update(devbindingsQuery);

        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            final var empDevManagementQuery = "DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN " + idString;
            connection.update(empDevManagementQuery);
        }
    }

    @NullMarked
    public void deleteAllDevbindingsForEmployees(SqlConnection connection, IdFilter filter) throws SQLException {
        final var devbindingsQuery = "DELETE FROM DEVBINDINGS WHERE EMP_ID IN (" + filter.getWhereList() + ")";
        connection.update(devbindingsQuery);

        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            final var empDevManagementQuery = "DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN (" + filter.getWhereList() + ")";
            connection.update(empDevManagementQuery);
        }
    }

    @NullMarked
    public void deleteAllDevbindingsForEmployee(int empId) throws SQLException {
        var connection = SqlPool.alloc();
        try {
            deleteAllDevbindingsForEmployees(connection, Collections.singletonList(empId));
        } finally {
            SqlPool.release(connection);
        }
    }

    @NullMarked
    public void deleteAllDevbindingsForEmployee(SqlConnection connection, int empId) throws SQLException {
        deleteAllDevbindingsForEmployees(connection, Collections.singletonList(empId));
    }

    @NullMarked
    public void deleteCurrentEmployeeDevbindingsFromSet(SqlConnection connection, int empId, Collection<Integer> devIds) throws SQLException {
        if (devIds.isEmpty()) {
            return;
        }

        final var idString = SqlUtils.toIdString(devIds);
        final var devbindingsQuery = "DELETE FROM DEVBINDINGS WHERE EMP_ID = ? AND DEV_ID IN " + idString;
        connection.update(devbindingsQuery, empId);

        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            final var empDevManagementQuery = "DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID = ? AND DEV_ID IN " + idString;
            connection.update(empDevManagementQuery, empId);
        }
    }

    @NullMarked
    public void deleteCurrentEmployeeDevbindingsFromSet(int empId, Collection<Integer> devIds) throws SQLException {
        if (devIds.isEmpty()) {
            return;
        }

        var connection = SqlPool.alloc();
        try {
            deleteCurrentEmployeeDevbindingsFromSet(connection, empId, devIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @NullMarked
    public void deleteAllDevbindingsForDevice(SqlConnection connection, int devId) throws SQLException {
        final var devbindingsQuery = "DELETE FROM DEVBINDINGS WHERE DEV_ID = ?";
        connection.update(devbindingsQuery, devId);

        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            final var empDevManagementQuery = "DELETE FROM EMP_DEV_MANAGEMENT WHERE DEV_ID = ?";
            connection.update(empDevManagementQuery, devId);
        }
    }

    @NullMarked
    public void deleteAllDevbindingsForDevice(int devId) throws SQLException {
        var connection = SqlPool.alloc();
        try {
           deleteAllDevbindingsForDevice(connection, devId);
        } finally {
            SqlPool.release(connection);
        }
    }

    @NullMarked
    public void deleteCurrentDevbindingsFromSet(SqlConnection connection, int devId, Collection<Integer> empIds) throws SQLException {
        if (empIds.isEmpty()) {
            return;
        }

        final String idString = SqlUtils.toIdString(empIds);
        final var devbindingsQuery = "DELETE FROM DEVBINDINGS WHERE DEV_ID = ? AND EMP_ID IN " + idString;
        connection.update(devbindingsQuery, devId);

        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            final var empDevManagementQuery = "DELETE FROM EMP_DEV_MANAGEMENT WHERE DEV_ID = ? AND EMP_ID IN " + idString;
            connection.update(empDevManagementQuery, devId);
        }
    }

    @NullMarked
    public void deleteCurrentDevbindingsFromSet(int devId, Collection<Integer> empIds) throws SQLException {
        if (empIds.isEmpty()) {
            return;
        }

        var connection = SqlPool.alloc();
        try {
            deleteCurrentDevbindingsFromSet(connection, devId, empIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    @Override
    public Class<?> getType() {
        return DevbindingsRepo.class;
    }
}
