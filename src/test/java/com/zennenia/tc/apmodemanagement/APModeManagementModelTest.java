package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Saving the access point mode management of several employees at once, as the personal tab's
 * sub-tab does: a loaded access point whose mode alone is changed keeps each employee's own
 * method, also when an access point added in the same session is saved after it. Needs MariaDB
 * and the stand-in server (scripts/ci-services.sh).
 */
class APModeManagementModelTest {

    /**
     * These device ids are inserted explicitly and must not clash with existing DEVICES rows.
     */
    private static final int AP_A = 64140, AP_B = 64141;
    private static final String NAME = "AP mode management test";

    @Test
    void changingOnlyTheModeKeepsEachEmployeesMethod() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            // Each id is read with queryLastAutoId right after its own insert, before the next
            // one.
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'EMP',?,'AVAILABLE')", NAME);
            int emp1 = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'EMP',?,'AVAILABLE')", NAME);
            int emp2 = c.queryLastAutoId("PERSONAL");
            try {
                for (int ap : new int[] {AP_A, AP_B})
                    c.update("INSERT INTO DEVICES (ID, NAME, TYPE, LINKTYPE, LINKPARAM1, LINKPARAM2, PARENT_ID)"
                            + " VALUES (?, ?, 'DEVICE', 'FT', '0', '0', 0)", ap, NAME + (ap == AP_A ? " A" : " B"));
                // Same mode for both employees but different methods, so emp2 losing its own
                // method would show.
                c.update("INSERT INTO EMP_DEV_MANAGEMENT VALUES (?, ?, 'NORMAL_LOCKED', 'PIN')", emp1, AP_A);
                c.update("INSERT INTO EMP_DEV_MANAGEMENT VALUES (?, ?, 'NORMAL_LOCKED', 'PIN_CARD')", emp2, AP_A);
                // Reloaded so that the model built below sees the new devices and employees.
                Database.getHwDataHolder().updateFromDb();
                Database.getPersonalDataHolder().updateFromDb();

                APModeManagementModel model = new APModeManagementModel(AuditPoint.createRoot(AuditPointType.MODAL, NAME));
                // Multiple selection mode is set before the set of employees is given.
                model.setMultipleSelectionMode();
                model.setSelectedEmpsSet(Set.of(emp1, emp2));
                // Index 0 is taken to be AP_A, the only device that was given rows above. Only its
                // mode is changed.
                model.getAccessPoints().get(0).setApModeManagement(APModeManagement.UNLOCKED_LOCKED);
                // AP_B is added after the change, so it is saved after AP_A in the same call.
                model.addAccessPoints(Set.of(Database.getHwDataHolder().getById(AP_B)));
                model.modelToDb();

                // emp2 is checked because its method differs from emp1's and must stay as it was.
                try (ResultSet rs = c.query("SELECT MODE_MANAGEMENT, MODE_MANAGEMENT_METHOD FROM EMP_DEV_MANAGEMENT WHERE EMP_ID=? AND DEV_ID=?", emp2, AP_A)) {
                    assertTrue(rs.next());
                    assertEquals("UNLOCKED_LOCKED", rs.getString(1));
                    assertEquals("PIN_CARD", rs.getString(2));
                }
            } finally {
                // Rows that point at the devices and employees go first. The holders are reloaded
                // afterwards so the removed rows are not kept in memory.
                c.update("DELETE FROM EMP_DEV_MANAGEMENT WHERE EMP_ID IN (?, ?)", emp1, emp2);
                c.update("DELETE FROM USERLOG WHERE APID IN (?, ?)", AP_A, AP_B);
                c.update("DELETE FROM DEVICES WHERE ID IN (?, ?)", AP_A, AP_B);
                c.update("DELETE FROM PERSONAL WHERE ID IN (?, ?)", emp1, emp2);
                Database.getHwDataHolder().updateFromDb();
                Database.getPersonalDataHolder().updateFromDb();
            }
        } finally {
            SqlPool.release(c);
        }
    }
}
