/*
 * Moves the employee lists of pay-account actions out of EVACTIONEMP into filter-tree selection
 * records. For each EVACTION row with TYPE 'SET_PAYACCVALUE', it collects the EMP ids whose
 * PERSONAL row has TYPE 'EMP', marks each one with the byte from PersonalDescriptors.setSelected,
 * and saves them as a new PersonalFilterTreeSelectionDataForUpdate. The owner name is
 * "CondAction.SetPayAccountValue.<actionId>". The new tree id is then written into the action's
 * PARAM5, and all of the action's EVACTIONEMP rows are deleted, including rows for non-EMP records
 * that were not carried over.
 */
package com.zennenia.tc.adminui.dbservice.customupdate364;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.personal.filtertree.PersonalDescriptors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Конвертация в дереве и списке выделенных сотрудников (action_set_pay_account_value)
 */
public class CustomUpdate364 {

    public static void execute(final SqlConnection connection) throws SQLException {
        // Все полученные действия явно через запрос помечены как Set PayAccount Value
        ResultSet actionsResultSet = connection.query("SELECT ID FROM EVACTION WHERE TYPE = 'SET_PAYACCVALUE'");
        while(actionsResultSet.next()) {
            int actionId = actionsResultSet.getInt("ID");
            // Keyed by employee id, so duplicate EMP rows for the same action collapse into one
            // entry.
            Map<Integer, Byte> empSelectedMap = new HashMap<>();
            // Берутся только записи с type = emp, остальные не переносятся.
            ResultSet empsResultSet = connection.query("SELECT EMP FROM EVACTIONEMP WHERE ACTION = ? AND EXISTS (SELECT * FROM PERSONAL WHERE ID = EMP AND TYPE = 'EMP')", actionId);
            while(empsResultSet.next()) {
                int empId = empsResultSet.getInt("EMP");
                byte selected = 0;
                // If setSelected ever returned 0, setSelectionData would drop the entry, because
                // it removes zero descriptors instead of storing them.
                selected = PersonalDescriptors.setSelected(selected, true);

                empSelectedMap.put(empId, selected);

            }
            empsResultSet.close();

            // The no-argument constructor sets the id to -1, so saveToDb inserts a fresh
            // PERSONAL_FILTER_TREE row instead of updating one.
            PersonalFilterTreeSelectionDataForUpdate selectionData = new PersonalFilterTreeSelectionDataForUpdate();

            selectionData.setOwnerName("CondAction.SetPayAccountValue." + actionId);

            empSelectedMap.forEach(selectionData::setSelectionData);

            // saveToDb takes its own pooled connection, not the one passed in. Once it returns,
            // getId holds the generated tree id.
            selectionData.saveToDb();

            // update action
            String sQuery =String.format((Locale)null, "UPDATE EVACTION SET PARAM5=? WHERE ID=%d", actionId);
            // The tree id is turned into decimal text before strToBytes; for example, id 42
            // becomes "42".
            connection.update(sQuery, new Object[] {
                    Common.strToBytes(String.valueOf(selectionData.getId()))
            });

            // clean employees data
            connection.update("DELETE FROM EVACTIONEMP WHERE ACTION=?", actionId);
        }
        actionsResultSet.close();
    }


}
