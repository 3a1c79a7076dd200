/*
 * Reads and writes rows of the EMP_DEV_MANAGEMENT table, each linking an employee id to a device
 * id with a mode management value and a method value. Reads go through SqlConnection.staticQuery
 * and turn rows into EmpDevManagement objects or bare device ids, gathered in hash sets. Writes
 * take a SqlConnection from the caller, so several deletes, updates and inserts can share the
 * connection the caller manages. Enum values are stored as their names and read back with valueOf,
 * so the read and write sides must stay in step.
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
     * Wraps the single id in a one-element set and delegates to the set-based query.
     */
    @NonNull
    public Set<EmpDevManagement> getAllEmpDevManagementByEmpId(int empId) throws SQLException {
        return getAllEmpDevManagementByEmpIds(Set.of(empId));
    }

    @NonNull
    public Set<EmpDevManagement> getAllEmpDevManagementByEmpIds(Set<Integer> empIds) throws SQLException {
        // SqlUtils.toIdString turns the id set into text that is appended after IN, so the ids are
        // not bound as parameters here.
        String query = "SELECT EMP_ID,DEV_ID,MODE_MANAGEMENT,MODE_MANAGEMENT_METHOD FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN "
                + SqlUtils.toIdString(empIds);
        Set<EmpDevManagement> empDevManagements = new HashSet<>();
        ResultSet rs = SqlConnection.staticQuery(query);
        while (rs.next()){
            int empId = rs.getInt("EMP_ID");
            int devId = rs.getInt("DEV_ID");
            // valueOf throws IllegalArgumentException if the stored text is not the name of an
            // APModeManagement constant, which ends the whole read; the method column below
            // follows the same rule.
            APModeManagement modeManagement = APModeManagement.valueOf(rs.getString("MODE_MANAGEMENT"));
            APModeManagementMethod modeManagementMethod = APModeManagementMethod.valueOf(rs.getString("MODE_MANAGEMENT_METHOD"));
            // EmpDevManagement has generated equals and hashCode over all four fields, so
            // identical rows collapse into one set entry.
            empDevManagements.add(new EmpDevManagement(empId,devId,modeManagement,modeManagementMethod));
        }
        return empDevManagements;
    }

    @NonNull
    public Set<Integer> getAllDevicesByEmpIds(Set<Integer> empIds) throws SQLException {
        Set<Integer> devIds = new HashSet<>();
        // Returns distinct device ids, so a device linked to several of the given employees
        // appears once.
        ResultSet rs = SqlConnection.staticQuery("SELECT DEV_ID FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN " + SqlUtils.toIdString(empIds));
        while (rs.next()){
            devIds.add(rs.getInt("DEV_ID"));
        }
        return devIds;
    }

    @Setter
    @Getter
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

    public void deleteEmpDevManagementsByEmpId(SqlConnection connection, int empId, Set<Integer> devIds) throws SQLException {
        // An empty device set means there is nothing to delete, so no statement is sent; the
        // employee id is bound as a parameter.
        if (devIds.isEmpty()) return;
        String query = "DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID=? AND DEV_ID IN " + SqlUtils.toIdString(devIds);
        connection.update(query, empId);
    }

    public void deleteEmpDevManagementsByEmpIds(SqlConnection connection, @NonNull Set<Integer> empIds, Set<Integer> devIds) throws SQLException {
        // Only the device set is checked for emptiness; both sets are appended into the text as id
        // strings.
        if (devIds.isEmpty()) return;
        String query = "DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN " + SqlUtils.toIdString(empIds) + " AND DEV_ID IN " + SqlUtils.toIdString(devIds);
        connection.update(query);
    }

    public void updateEmpDevManagements(SqlConnection connection, Set<EmpDevManagement> empDevManagementSet) throws SQLException {
        if (empDevManagementSet.isEmpty()) return;
        String query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=?, MODE_MANAGEMENT_METHOD=? WHERE EMP_ID=? AND DEV_ID=?";
        // Sends one UPDATE per item, matched on employee and device; an item with no stored row
        // changes nothing, because an UPDATE that matches no row leaves the table as it is.
        for (EmpDevManagement item : empDevManagementSet) {
            connection.update(query, item.getModeManagement().name(), item.getModeManagementMethod().name(), item.getEmpId(), item.getDevId());
        }
    }

    public void updateEmpDevManagementsByDevId(SqlConnection connection, int devId, Set<Integer> empIds, APModeManagement apModeManagement, APModeManagementMethod apModeManagementMethod) throws SQLException {
        // NONE in either argument makes the call do nothing, so this method never writes NONE; the
        // two single-column variants below apply the same rule to their own value only.
        if (empIds.isEmpty() || apModeManagement == APModeManagement.NONE || apModeManagementMethod == APModeManagementMethod.NONE)
            return;
        var query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=?, MODE_MANAGEMENT_METHOD=? WHERE EMP_ID IN "
                + SqlUtils.toIdString(empIds) + " AND DEV_ID=?";
        connection.update(query, apModeManagement.name(), apModeManagementMethod.name(), devId);
    }

    public void updateEmpDevManagementsByDevIdOnlyModeManagement(SqlConnection connection, int devId, Set<Integer> empIds,
                                                                 APModeManagement apModeManagement) throws SQLException {
        if (empIds.isEmpty() || apModeManagement == APModeManagement.NONE)
            return;
        var query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT=? WHERE EMP_ID IN " + SqlUtils.toIdString(empIds)
                + " AND DEV_ID=?";
        connection.update(query, apModeManagement.name(), devId);
    }

    public void updateEmpDevManagementsByDevIdOnlyModeManagementMethod(SqlConnection connection, int devId,
                                                                       Set<Integer> empIds, APModeManagementMethod apModeManagementMethod) throws SQLException {
        if (empIds.isEmpty() || apModeManagementMethod == APModeManagementMethod.NONE)
            return;
        var query = "UPDATE EMP_DEV_MANAGEMENT SET MODE_MANAGEMENT_METHOD=? WHERE EMP_ID IN "
                + SqlUtils.toIdString(empIds) + " AND DEV_ID=?";
        connection.update(query, apModeManagementMethod.name(), devId);
    }

    public void insertEmpDevManagements(SqlConnection connection, Set<EmpDevManagement> empDevManagementSet) throws SQLException {
        if (empDevManagementSet.isEmpty())
            return;
        String query = "INSERT INTO EMP_DEV_MANAGEMENT (EMP_ID,DEV_ID,MODE_MANAGEMENT,MODE_MANAGEMENT_METHOD) VALUES (?,?,?,?)";
        // Sends one INSERT per item in the set's iteration order and stores enum names, which the
        // read method turns back with valueOf.
        for (EmpDevManagement item : empDevManagementSet) {
            connection.update(query, item.getEmpId(), item.getDevId(), item.getModeManagement().name(), item.getModeManagementMethod().name());
        }
    }

    @Override
    public Class<?> getType() {
        // Returns the repository's own class as its type.
        return EmpDevManagementRepo.class;
    }
}
