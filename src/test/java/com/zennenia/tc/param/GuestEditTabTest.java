package com.zennenia.tc.param;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings › Guests (a licensed tab: this starts behind the check, as the settings dialog does
 * once it has passed) shows the access points that close a guest card on exit, as stored with the
 * devices. Logs in as the client does: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class GuestEditTabTest {

    /**
     * A fixed device ID; the test inserts and deletes the DEVICES row with this ID itself.
     */
    private static final int AP = 64130;

    @Test
    void theAccessPointsClosingGuestCardsAreShown() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO DEVICES (ID, NAME, TYPE, LINKTYPE, LINKPARAM1, LINKPARAM2, GUEST_CLOSEONEXIT)"
                    + " VALUES (?, ?, 'DEVICE', 'FT', '0', '0', 1)", AP, "Guest exit test");
            try {
                GuestEditTab tab = new GuestEditTab();
                tab.cfgToPanel();
                // GUEST_CLOSEONEXIT = 1 on the inserted row must come back as true for this device
                // ID in the tab's data.
                assertTrue(tab.closeOnExitAPs.getData().actualData.get(AP));
            } finally {
                // Deleted in the inner finally so the device row goes even when the assertion
                // fails; the connection is released after it.
                c.update("DELETE FROM DEVICES WHERE ID=?", AP);
            }
        } finally {
            SqlPool.release(c);
        }
    }
}
