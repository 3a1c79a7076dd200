package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Main;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.users.ActiveUser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new guest application as the tab's add button makes it, opened in the tab's editor (the tab
 * is licensed: this starts behind the check, as the program does once it has passed). The editor
 * needs the OTHER document and reads a new application's empty status as "no status". Logs in as
 * the client does: needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class GuestApplEditorTest {

    @Test
    void aNewApplicationOpensInTheEditorWithoutAStatus() throws Exception {
        // Logging in comes first, because createNewAppl takes the active user's id.
        ClientLogin.asSeededOperator();
        // the pickers' formats, as the client's start (Main) sets them before any window
        Main.setPickerFormats();
        // The application is stored at once, and the finally below deletes its GSTAPPL row even
        // when an assertion fails.
        GuestApplOverviewData appl = GuestApplOverviewData.createNewAppl(ActiveUser.getId());
        assertNotNull(appl);
        try {
            GuestApplEditor editor = new GuestApplEditor(true);
            editor.setData(appl);
            assertTrue(editor.isVisible());
            // A new application's empty status reads as null.
            assertNull(appl.getStatus());
        } finally {
            SqlConnection c = SqlPool.alloc();
            try {
                c.update("DELETE FROM GSTAPPL WHERE ID=?", appl.getId());
            } finally {
                SqlPool.release(c);
            }
        }
    }
}
