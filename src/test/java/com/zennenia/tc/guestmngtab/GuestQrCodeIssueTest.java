package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The guest management tab, created behind the licence check as the main window creates its tabs,
 * issues a QR code to a visitor typed in the guest dialog: the code is stored as a QR_CODE entry
 * with an open visit and the tab shows its image. Needs a display, MariaDB with the program's
 * schema and the stand-in server (scripts/ci-services.sh).
 */
class GuestQrCodeIssueTest {

    /**
     * The cleanup finds the codes by this name.
     */
    private static final String GUEST = "Guest QR code issue test";

    @BeforeAll
    static void login() throws Exception {
        ClientLogin.withTheMainWindow();
    }

    @AfterAll
    static void removeTheCode() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // The lookup is by name, not by an id kept from the test, so codes left by earlier
            // runs with this name are removed too.
            ResultSet r = c.query("SELECT ID FROM PERSONAL WHERE EMP_TYPE='QR_CODE' AND TYPE='EMP' AND NAME=?", GUEST);
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            while (r.next())
                ids.add(r.getInt("ID"));
            for (int id : ids) {
                // For each code, the rows that refer to it go before its PERSONAL row.
                c.update("DELETE FROM GUESTBINDINGS WHERE CARD_ID=?", id);
                c.update("DELETE FROM DEVBINDINGS WHERE EMP_ID=?", id);
                c.update("DELETE FROM USERLOG WHERE OBJID=?", id);
                c.update("DELETE FROM PERSONAL WHERE ID=?", id);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void aQrCodeIsIssuedToAVisitorAndShown() throws Exception {
        AtomicReference<GuestMngTab> tab = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            tab.set(new GuestMngTab());
            tab.get().onFocusGet();
        });

        AtomicReference<String> otherDialog = new AtomicReference<>();
        AtomicBoolean issued = new AtomicBoolean();
        // The same answering helper is used, started before the click for the same reason: the
        // modal dialog blocks doClick.
        Thread answer = new Thread(() -> GuestCardIssueTest.answerTheGuestDialog(GUEST, issued, otherDialog));
        answer.start();
        SwingUtilities.invokeAndWait(() -> GuestCardIssueTest.button(tab.get(), Common.getStr("GuestMngTab.Buttons.QRcode")).doClick());
        issued.set(true);
        answer.join();
        assertNull(otherDialog.get());

        SqlConnection c = SqlPool.alloc();
        try {
            // DATEFIN IS NULL keeps only codes with an open visit, and CODEKEY must hold the
            // code's key.
            ResultSet r = c.query("SELECT P.ID, P.CODEKEY FROM PERSONAL P JOIN GUESTBINDINGS G ON G.CARD_ID=P.ID "
                    + "WHERE P.EMP_TYPE='QR_CODE' AND P.NAME=? AND G.DATEFIN IS NULL", GUEST);
            assertTrue(r.next());
            assertNotNull(r.getBytes("CODEKEY"));
            int id = r.getInt("ID");
            // The tab is read on the event thread; it must show this very code and an image for
            // it.
            SwingUtilities.invokeAndWait(() -> {
                assertEquals(id, tab.get().guestCard.getId());
                assertNotNull(tab.get().qrCodeLabel.getIcon());
            });
        } finally {
            SqlPool.release(c);
        }
    }
}
