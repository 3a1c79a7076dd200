package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.SwingSearch;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.tools.FilterableComboBox;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alarm command action's editor (in this package for the action's package-private zone and
 * action sets): when the operator picks an action for the chosen zone, the editor's listeners
 * already see it in the edited action. Needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class CondActionAlmCmdEditorTest {

    private static final String NAME = "Alarm command editor test line";

    @Test
    void listenersSeeTheActionJustPicked() throws Exception {
        ClientLogin.asSeededOperator();
        int line;
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO ALARMLINES (PARENT_ID, TYPE, NAME, LINETYPE, AP, ZONE, NUMBER, SPNXTYPE, RUBEZHTYPE, ORDER_IDX)"
                    + " VALUES (0, 'LINE', ?, 'ER300', 1, 0, '903', 'ALARM', 'ALARM', 0)", Common.strToBytes(NAME));
            try (ResultSet rs = c.query("SELECT ID FROM ALARMLINES WHERE NAME=?", Common.strToBytes(NAME))) {
                assertTrue(rs.next());
                line = rs.getInt(1);
            }
        } finally {
            SqlPool.release(c);
        }
        try {
            Database.getAlarmDataHolder().updateFromDb();
            CondActionAlmCmd action = (CondActionAlmCmd) CondActionFactory.createCondAction(CondActionType.ALM_CMD);
            action.setZones(Set.of(line));
            CondActionAlmCmdEditor editor = (CondActionAlmCmdEditor) CondActionFactory.createCondActionEditor(CondActionType.ALM_CMD);
            editor.setData((CondAction) action);
            List<Set<Integer>> seen = new ArrayList<>();
            editor.addListener(() -> seen.add(new HashSet<>(editor.data.getActions())));

            // item 0 is "not specified", the others are the line's actions
            SwingSearch.find(editor, FilterableComboBox.class).setSelectedIndex(1);

            assertEquals(1, seen.size());
            assertFalse(seen.get(0).isEmpty());
            assertEquals(editor.data.getActions(), seen.get(0));
        } finally {
            c = SqlPool.alloc();
            try {
                c.update("DELETE FROM ALARMLINES WHERE NAME=?", Common.strToBytes(NAME));
            } finally {
                SqlPool.release(c);
            }
        }
    }
}
