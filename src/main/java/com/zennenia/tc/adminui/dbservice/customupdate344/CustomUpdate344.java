/*
 * Recreates EVCONDEMPTREE and fills it with one row per event condition, linking the condition to
 * a saved filter-tree selection of its employees. EVCONDEMP rows are joined to EVCOND and
 * PERSONAL, skipping ON_CE conditions and keeping only PERSONAL rows of type EMP. They are grouped
 * by condition into PersonalFilterTreeSelectionDataForUpdate objects. All of these are saved with
 * saveToDb before any getId is read for the inserts.
 */
package com.zennenia.tc.adminui.dbservice.customupdate344;

import com.zennenia.tc.adminui.dbservice.customupdate364.PersonalFilterTreeSelectionDataForUpdate;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.personal.filtertree.PersonalDescriptors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CustomUpdate344
{
    public static void execute(SqlConnection connection) throws SQLException
    {
        // Dropping first lets the table be refilled from empty on each run; COND is the primary
        // key, so each condition gets one row.
        connection.update("DROP TABLE IF EXISTS EVCONDEMPTREE");
        connection.update("CREATE TABLE EVCONDEMPTREE (COND int, TREE_ID int, PRIMARY KEY(COND))");

        var resultSet = connection.query("SELECT EVCONDEMP.COND, EVCONDEMP.EMP, EVCOND.TYPE FROM EVCONDEMP " +
                "JOIN EVCOND ON EVCONDEMP.COND = EVCOND.ID " +
                "JOIN PERSONAL ON EVCONDEMP.EMP = PERSONAL.ID " +
                "WHERE EVCOND.TYPE != 'ON_CE' AND PERSONAL.TYPE = 'EMP'");

        var data = new HashMap<Integer, PersonalFilterTreeSelectionDataForUpdate>();
        // Every employee gets this same flag byte: 0 with the selected flag set by
        // PersonalDescriptors.
        var selected = PersonalDescriptors.setSelected((byte)0, true);
        while (resultSet.next())
        {
            final int condId = resultSet.getInt("EVCONDEMP.COND");
            final int empId = resultSet.getInt("EVCONDEMP.EMP");

            PersonalFilterTreeSelectionDataForUpdate selectionData;
            // The owner name is set once, from the first row seen for a condition; condition 7 of
            // type T gives "CondType.T.7".
            if (data.containsKey(condId))
                selectionData = data.get(condId);
            else
            {
                selectionData = new PersonalFilterTreeSelectionDataForUpdate();
                data.put(condId, selectionData);

                final String condType = resultSet.getString("EVCOND.TYPE");
                selectionData.setOwnerName("CondType." + condType + "." + condId);
            }
            selectionData.setSelectionData(empId, selected);
        }

        for (var selectionData : data.values())
            selectionData.saveToDb();

        // Runs after every saveToDb call, so each getId is read from an already saved selection.
        for (var entry : data.entrySet())
            connection.update("INSERT INTO EVCONDEMPTREE (COND, TREE_ID) VALUES (" + entry.getKey() +
                    ", " + entry.getValue().getId() + ")");
    }
}
