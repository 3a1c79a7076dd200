/*
 * Keeps the GUESTRULEBINDINGS table in step with an employee's rule bindings when that employee is
 * a guest. A single instance is created when the class loads, and its constructor subscribes to
 * RULE_EMPS changes in BindingsHolder. Each added or removed employee id then triggers syncEmp,
 * which rebuilds the rule set of the guest's open binding from scratch.
 */
package com.zennenia.tc.guests;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.bindings.BindingsHolder;

import java.sql.ResultSet;
import java.util.ArrayList;

public class GuestRuleBindings {

    private static GuestRuleBindings instance = new GuestRuleBindings();

    public static GuestRuleBindings get() {
        return instance;
    }

    /**
     * Added and removed ids go through the same rebuild, because syncEmp reads the current state
     * from the database instead of applying the change set.
     */
    GuestRuleBindings() {
        BindingsHolder.addChangeListener(BindingsHolder.Type.RULE_EMPS, (key, addSet, removeSet) -> {
            addSet.forEach(this::syncEmp);
            removeSet.forEach(this::syncEmp);
        });
    }

    /**
     * Unknown ids and non-guests are skipped. Only the first open binding whose CARD_ID equals the
     * employee id is updated, and if no binding is open nothing changes.
     */
    public void syncEmp(int empId) {
        Database.get();
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        if (item == null || !item.isGuest()) {
            return;
        }

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection
                    .query(String.format("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID=%d AND DATEFIN IS NULL", empId));
            if (!xSqlRes.next()) {
                return;
            }
            int bindingId = xSqlRes.getInt("ID");

            // Only rules that are guest rules, have status AVAILABLE and have a power index from
            // 12 to 14 inclusive are copied.
            ArrayList<Integer> ruleList = new ArrayList<>();
            xSqlRes = xSqlConnection.query(String.format(
                    "SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=%d AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE')",
                    empId));
            while (xSqlRes.next()) {
                ruleList.add(xSqlRes.getInt("RULE_ID"));
            }

            // Existing rows for the binding are deleted first, so a rule taken from the employee
            // disappears and reinserting the rest creates no duplicates.
            xSqlConnection
                    .update(String.format("DELETE FROM GUESTRULEBINDINGS WHERE BINDING_ID=%d", bindingId));
            for (Integer ruleId : ruleList) {
                xSqlConnection.update(String.format("INSERT INTO GUESTRULEBINDINGS (BINDING_ID,RULE_ID) VALUES (%d,%d)",
                        bindingId, ruleId));
            }

        } catch (Exception xE) {
            // Any failure, whether from a query or an insert, is shown as a fatal database error.
            // An early return still passes through finally, which releases the connection.
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

}
