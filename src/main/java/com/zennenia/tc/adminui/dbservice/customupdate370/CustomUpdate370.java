/*
 * Clears the guest add, QR add, employee add and close-record rights in PERSONAL for every row
 * whose USER_T_GUESTS_EDIT flag is 0. execute delegates to one method. That method first reads the
 * matching IDs, then issues a single UPDATE with those IDs in an IN list, and it writes nothing
 * when no row matches.
 */
package com.zennenia.tc.adminui.dbservice.customupdate370;

import com.zennenia.tc.db.SqlConnection;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomUpdate370 {
    public static void execute(SqlConnection connection) throws SQLException, JSONException{
        updateUserRightsOnGuestMngTab(connection);
    }

    /**
     * Для пользователей, которые имеют отключенное право USER_T_GUESTS_EDIT,
     * снимаем галки USER_T_GUESTS_ADD_RECORD, USER_T_GUESTS_ADD_RECORD_QRCODE,
     * USER_T_GUESTS_ADD_RECORD_EMP и USER_T_GUESTS_CLOSE_RECORD
     */
    public static void updateUserRightsOnGuestMngTab(SqlConnection connection) throws SQLException {
        // All users with USER_T_GUESTS_EDIT = 0 are collected, whether or not the account is
        // enabled.
        List<Integer> usersWithoutRightsToEdit = new ArrayList<>();

        String query = "SELECT ID FROM PERSONAL WHERE USER_T_GUESTS_EDIT = 0";
        ResultSet rs = connection.query(query);
        while (rs.next()) {
            usersWithoutRightsToEdit.add(rs.getInt("ID"));
        }

        // Returning here matters, because an empty list would produce "WHERE ID IN ()", which is
        // not valid SQL.
        if (usersWithoutRightsToEdit.isEmpty()) {
            return;
        }

        StringBuilder updateQuery = new StringBuilder("UPDATE PERSONAL SET USER_T_GUESTS_ADD_RECORD=0,USER_T_GUESTS_ADD_RECORD_QRCODE=0,USER_T_GUESTS_ADD_RECORD_EMP=0,USER_T_GUESTS_CLOSE_RECORD=0 WHERE ID IN (");
        // Joins the IDs with commas and no trailing comma, so IDs 3, 7 and 9 give "IN (3,7,9)".
        // The values are ints, so only digits and minus signs enter the SQL text.
        for (int i = 0; i < usersWithoutRightsToEdit.size(); i++) {
            updateQuery.append(usersWithoutRightsToEdit.get(i));
            if(i != usersWithoutRightsToEdit.size() - 1) {
                updateQuery.append(",");
            }
        }

        updateQuery.append(")");
        connection.update(updateQuery.toString());

    }
}
