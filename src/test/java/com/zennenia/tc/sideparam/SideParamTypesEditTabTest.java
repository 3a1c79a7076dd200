package com.zennenia.tc.sideparam;

import com.zennenia.tc.SwingSearch;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.sideparam.SideParamType.TableId;

import java.lang.reflect.Field;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings › Side parameters: the tables whose parameter types were changed are the ones reported
 * to the server on save. Logs in as the client does, with the main window that a save reloads:
 * needs a display (skipped without one), MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class SideParamTypesEditTabTest {

    private static final int PARAM_IDX = 107;

    @Test
    void discardingALaterFieldEditStillReportsTheAppliedChangeOfTheTable() throws Exception {
        ClientLogin.withTheMainWindow();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO SIDEPARAMTYPES (TABLE_ID, PARAM_IDX, ORDER_IDX, NAME, TYPE) VALUES (?, ?, 0, ?, 'STRING')",
                    TableId.DEVICE.getId(), PARAM_IDX, "Edit tab test");
            try {
                SideParamTypesEditTab tab = new SideParamTypesEditTab();
                SideParamTypesEditor editor = new SideParamTypesEditor(tab, tab, TableId.DEVICE);
                editor.cfgToPanel();
                SwingSearch.find(editor, JList.class).setSelectedIndex(0);
                JCheckBox readOnly = SwingSearch.find(editor, JCheckBox.class);

                readOnly.doClick();
                editor.onApplyButtonClick();
                readOnly.doClick();
                editor.onDiscardButtonClick();

                assertTrue(changedTables(tab).contains(TableId.DEVICE));

                // saved and reported (the tab's save stores each editor, then empties the set):
                // a lone edit discarded after that leaves nothing to report
                editor.panelToCfg();
                changedTables(tab).clear();
                readOnly.doClick();
                editor.onDiscardButtonClick();
                assertFalse(changedTables(tab).contains(TableId.DEVICE));
            } finally {
                c.update("DELETE FROM SIDEPARAMTYPES WHERE TABLE_ID=? AND PARAM_IDX=?", TableId.DEVICE.getId(), PARAM_IDX);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<TableId> changedTables(SideParamTypesEditTab tab) throws Exception {
        Field f = SideParamTypesEditTab.class.getDeclaredField("changedTableIdSet");
        f.setAccessible(true);
        return (Set<TableId>) f.get(tab);
    }
}
