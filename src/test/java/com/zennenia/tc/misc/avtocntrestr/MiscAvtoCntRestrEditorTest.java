package com.zennenia.tc.misc.avtocntrestr;

import com.zennenia.tc.Main;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new item is saved through applyAsNew after the editor showed an item with a staying-time
 * limit: the new item gets no staying-time limit. Needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class MiscAvtoCntRestrEditorTest {

    @Test
    void aNewItemDoesNotTakeThePreviousItemsStayingLimit() throws Exception {
        ClientLogin.asSeededOperator();
        // Sets the picker formats as Main does before any editor is built.
        Main.setPickerFormats();
        // Both ids are deleted before and after the test, so a row left by an aborted run does not
        // change the result.
        final int shownId = 990401, newId = 990402;
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update("DELETE FROM MISC_AVTOCNTRESTR WHERE PERSONALID IN (?, ?)", shownId, newId);
            // The shown item has its staying limit on, at 90.
            connection.update("INSERT INTO MISC_AVTOCNTRESTR (PERSONALID, WASH_BY_DAY, WASH_BY_MONTH, WASH_BY_PERIOD, PERIM_LIMIT_ON, PERIM_LIMIT)"
                    + " VALUES (?, -1, -1, -1, 1, 90)", shownId);
        } finally {
            SqlPool.release(connection);
        }
        try {
            MiscAvtoCntRestrEditor editor = new MiscAvtoCntRestrEditor();
            // The shown item must be loaded first so its limit is in the editor's fields when
            // applyAsNew runs.
            editor.setParamsToPanel(shownId);
            editor.applyAsNew(newId);

            connection = SqlPool.alloc();
            try {
                ResultSet rs = connection.query("SELECT PERIM_LIMIT_ON, PERIM_LIMIT FROM MISC_AVTOCNTRESTR WHERE PERSONALID=?", newId);
                assertTrue(rs.next());
                // Both values are 0: the limit flag is off and the shown item's 90 is not carried
                // over.
                assertEquals(0, rs.getInt("PERIM_LIMIT_ON"));
                assertEquals(0, rs.getInt("PERIM_LIMIT"));
            } finally {
                SqlPool.release(connection);
            }
        } finally {
            connection = SqlPool.alloc();
            try {
                connection.update("DELETE FROM MISC_AVTOCNTRESTR WHERE PERSONALID IN (?, ?)", shownId, newId);
            } finally {
                SqlPool.release(connection);
            }
        }
    }
}
