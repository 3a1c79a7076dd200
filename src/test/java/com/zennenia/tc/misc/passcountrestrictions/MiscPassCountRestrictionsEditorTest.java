/*
 * Stores a day limit of 5 and a month limit of 30 for one person and loads them into the editor.
 * It types digits that push each limit past the int range, then checks that the fields revert and
 * that applying the editor leaves the stored values unchanged. The person's rows are deleted
 * before the setup and again in the final cleanup.
 */
package com.zennenia.tc.misc.passcountrestrictions;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.tools.IntTextField;

import java.awt.Component;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A person's pass count limits in the Personnel tab: a limit typed with more digits than a whole
 * number holds is taken back, and saving afterwards keeps the person's stored limits. Needs
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class MiscPassCountRestrictionsEditorTest {

    @Test
    void aLimitTooLargeForANumberIsTakenBackAndTheStoredLimitsStay() throws Exception {
        ClientLogin.asSeededOperator();
        final int personId = 990501;
        SqlConnection connection = SqlPool.alloc();
        try {
            // Clears rows an earlier interrupted run may have left, so the inserted pair is the
            // only one.
            connection.update("DELETE FROM MISC_PASSCNTRESTR WHERE PERSONAL_ID=?", personId);
            connection.update("INSERT INTO MISC_PASSCNTRESTR (PERSONAL_ID, RESTRICTION_TYPE, RESTRICTION, CURRENT_PASS_COUNT, START_DATE)"
                    + " VALUES (?, 'DAY', 5, 0, CURDATE()), (?, 'MONTH', 30, 0, CURDATE())", personId, personId);
        } finally {
            SqlPool.release(connection);
        }
        try {
            MiscPassCountRestrictionsEditor editor = new MiscPassCountRestrictionsEditor();
            editor.setParamsToPanel(personId);
            List<IntTextField> fields = new ArrayList<>();
            for (Component c : editor.getComponents())
                if (c instanceof IntTextField f)
                    fields.add(f);
            // The fields are taken in component order, the first being the day limit and the
            // second the month limit.
            IntTextField day = fields.get(0), month = fields.get(1);

            // typed at the end of each limit: 59999999999 and 3099999999 do not fit an int
            day.getDocument().insertString(1, "9999999999", null);
            // 3099999999 has as many digits as 2147483647, the largest int, and still exceeds it.
            month.getDocument().insertString(2, "99999999", null);
            // An empty task on the event thread waits for any work the edits queued there before
            // the texts are read.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("5", day.getText());
            assertEquals("30", month.getText());

            editor.apply(personId);
            connection = SqlPool.alloc();
            try {
                // Ordering by type puts DAY before MONTH, which the two reads below rely on.
                ResultSet rs = connection.query("SELECT RESTRICTION_TYPE, RESTRICTION FROM MISC_PASSCNTRESTR WHERE PERSONAL_ID=? ORDER BY RESTRICTION_TYPE", personId);
                assertTrue(rs.next());
                assertEquals("DAY", rs.getString(1));
                assertEquals(5, rs.getInt(2));
                assertTrue(rs.next());
                assertEquals("MONTH", rs.getString(1));
                assertEquals(30, rs.getInt(2));
            } finally {
                SqlPool.release(connection);
            }
        } finally {
            connection = SqlPool.alloc();
            try {
                connection.update("DELETE FROM MISC_PASSCNTRESTR WHERE PERSONAL_ID=?", personId);
            } finally {
                SqlPool.release(connection);
            }
        }
    }
}
