package com.zennenia.tc.misc.algont.securitytab;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.sql.ResultSet;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pass information tab (checkpoint 1, client type 2) shows a pass whose underside image has
 * not arrived: MiscAlgontPassInfoTabPanel.reloadData decodes UNDERSIDE_IMAGE, which is still NULL.
 * Needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class PassInfoWithoutImageTest {

    @Test
    void aPassWithoutAnUndersideImageIsShown() throws Exception {
        ClientLogin.asSeededOperator();
        // Declared outside the try so that the cleanup in the outer finally can delete the row.
        int passId;
        SqlConnection connection = SqlPool.alloc();
        try {
            // the oldest failed check of checkpoint 1 is the pass the tab shows first
            connection.update("INSERT INTO MISC_ALGONT_PASSES (CHECKPOINT_ID, LICENSE_PLATE, CURRENT_STATE, S_CHECK_BAD_TIME)"
                    + " VALUES (1, ?, 'S_CHECK_BAD', '2000-01-01 00:00:00')", "T000NOIMG");
            // MAX(ID) picks the row just inserted, even if earlier runs left rows with the same
            // plate.
            ResultSet rs = connection.query("SELECT MAX(ID) AS ID FROM MISC_ALGONT_PASSES WHERE LICENSE_PLATE=?", "T000NOIMG");
            rs.next();
            passId = rs.getInt("ID");
        } finally {
            // Released before the panel loads, and allocated again for the cleanup.
            SqlPool.release(connection);
        }
        try {
            MiscAlgontPassInfoTabPanel panel = new MiscAlgontPassInfoTabPanel();
            panel.reloadData();
            // Waits until the event thread has run what was queued before it, so fields set there
            // are in place before the search.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(shows(panel, "T000NOIMG"), "the pass's plate is shown");
        } finally {
            connection = SqlPool.alloc();
            try {
                connection.update("DELETE FROM MISC_ALGONT_PASSES WHERE ID=?", passId);
            } finally {
                SqlPool.release(connection);
            }
        }
    }

    /**
     * A depth-first search through nested containers for a JTextField whose text is exactly the
     * given text.
     */
    private static boolean shows(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField field && text.equals(field.getText()))
                return true;
            if (child instanceof Container container && shows(container, text))
                return true;
        }
        return false;
    }
}
