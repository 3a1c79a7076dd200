package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The guest management tab, created behind the licence check as the main window creates its tabs,
 * issues a free guest card to a new guest: the card is chosen in the list of all cards, the issue
 * button opens the guest dialog, the name typed there is stored as an open visit of that card and
 * the tab shows the card as active. Needs a display (modal dialogs; CI runs under xvfb-run, without
 * one the test is skipped), MariaDB with the program's schema and the stand-in server
 * (scripts/ci-services.sh).
 */
class GuestCardIssueTest {

    /**
     * One name serves as the department, the card's name prefix and the typed guest, so the checks
     * and the cleanup can find them.
     */
    private static final String GUEST = "Guest card issue test";
    private static int depId;
    private static int cardId;

    @BeforeAll
    static void loginWithAFreeGuestCard() throws Exception {
        ClientLogin.withTheMainWindow();

        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (0,'DEP','GUEST',?,'AVAILABLE')", GUEST);
            // The department is inserted first, because the card needs its id as PARENT_ID.
            depId = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (?,'EMP','GUEST',?,'AVAILABLE')", depId, GUEST + " № 1");
            cardId = c.queryLastAutoId("PERSONAL");
        } finally {
            SqlPool.release(c);
        }
    }

    @AfterAll
    static void removeTheCard() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // The binding and log rows that refer to the card go before the PERSONAL rows.
            c.update("DELETE FROM GUESTBINDINGS WHERE CARD_ID=?", cardId);
            c.update("DELETE FROM USERLOG WHERE OBJID=?", cardId);
            c.update("DELETE FROM PERSONAL WHERE ID IN (?,?)", cardId, depId);
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void aFreeCardIsIssuedToANewGuestTypedInTheDialog() throws Exception {
        AtomicReference<GuestMngTab> tab = new AtomicReference<>();
        // The tab is only touched on the event thread. All cards are listed, so the free card
        // appears, and the holder's index is used as the table row.
        SwingUtilities.invokeAndWait(() -> {
            tab.set(new GuestMngTab());
            tab.get().onFocusGet();
            tab.get().allCardsButton.doClick();
            int row = tab.get().cardsHolder.indexOf(tab.get().cardsHolder.getById(cardId));
            tab.get().guestCardsTable.setRowSelectionInterval(row, row);
        });

        // the guest dialog is modal: it is answered from here while the issue button waits for it
        AtomicReference<String> otherDialog = new AtomicReference<>();
        AtomicBoolean issued = new AtomicBoolean();
        // The thread is started before the click, because doClick does not return until the modal
        // guest dialog has closed.
        Thread answer = new Thread(() -> answerTheGuestDialog(GUEST, issued, otherDialog));
        answer.start();
        SwingUtilities.invokeAndWait(() -> button(tab.get(), Common.getStr("GuestMngTab.Buttons.addRecord")).doClick());
        // Once the click has returned, the issue is done; this flag ends the answering loop, and
        // join waits up to one more 200 ms sleep.
        issued.set(true);
        answer.join();
        assertNull(otherDialog.get());

        SqlConnection c = SqlPool.alloc();
        try {
            // One binding row with an issue time and no finish time is an open visit of the card.
            ResultSet r = c.query("SELECT NAME, DATECRE, DATEFIN FROM GUESTBINDINGS WHERE CARD_ID=?", cardId);
            assertTrue(r.next());
            assertEquals(GUEST, r.getString("NAME"));
            assertTrue(r.getTimestamp("DATECRE") != null && r.getTimestamp("DATEFIN") == null);
        } finally {
            SqlPool.release(c);
        }
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(cardId, tab.get().guestCard.getId());
            assertEquals(GUEST, tab.get().guestRecord.getGuestName());
        });
    }

    /**
     * Until the issue is done: types the guest's name into the issue dialog and presses New; any
     * other dialog (an error) is closed and its text kept. The QR code test answers it the same way.
     */
    static void answerTheGuestDialog(String guest, AtomicBoolean issued, AtomicReference<String> otherDialog) {
        // The 60 s deadline stops the loop if the flag is never set.
        long deadline = System.currentTimeMillis() + 60_000;
        boolean typed = false;
        while (!issued.get() && System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof GuestSearchDialog d && d.isShowing()) {
                    // The dialog can still show on later polls before New takes effect, so the
                    // name is typed and New pressed only once.
                    if (typed)
                        continue;
                    typed = true;
                    SwingUtilities.invokeLater(() -> {
                        d.inputField.setText(guest);
                        d.inputDoneButton.doClick();
                    });
                } else if (w instanceof Dialog d && d.isShowing()) {
                    JOptionPane pane = find(d, JOptionPane.class);
                    otherDialog.compareAndSet(null, d.getTitle() + ": " + (pane == null ? "" : pane.getMessage()));
                    SwingUtilities.invokeLater(d::dispose);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * This searches depth-first for the first button with this tooltip and returns null if none
     * has it. The tooltip comes from Common.getStr, so changing that text changes which button is
     * found.
     */
    static AbstractButton button(Container c, String toolTip) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && toolTip.equals(b.getToolTipText()))
                return b;
            if (child instanceof Container inner) {
                AbstractButton b = button(inner, toolTip);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
