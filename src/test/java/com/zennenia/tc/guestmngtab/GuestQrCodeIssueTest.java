package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The guest management tab, created behind the licence check as the main window creates its tabs,
 * issues a QR code to a visitor typed in the guest dialog: the code is stored as a QR_CODE entry
 * with an open visit and the tab shows its image. Needs a display, MariaDB with the program's
 * schema and the stand-in server (scripts/ci-services.sh).
 */
class GuestQrCodeIssueTest {

    private static final String GUEST = "Guest QR code issue test";

    @BeforeAll
    static void login() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ClientLogin.asSeededOperator();
        SpnxDatePicker.setDateFormat("dd.MM.yyyy");
        SpnxTimePicker.setB24HourFormat(true);
        SwingUtilities.invokeAndWait(MainWindow::get);
    }

    @AfterAll
    static void removeTheCode() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            ResultSet r = c.query("SELECT ID FROM PERSONAL WHERE EMP_TYPE='QR_CODE' AND TYPE='EMP' AND NAME=?", GUEST);
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            while (r.next())
                ids.add(r.getInt("ID"));
            for (int id : ids) {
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
        Thread answer = new Thread(() -> answerTheGuestDialog(issued, otherDialog));
        answer.start();
        SwingUtilities.invokeAndWait(() -> button(tab.get(), Common.getStr("GuestMngTab.Buttons.QRcode")).doClick());
        issued.set(true);
        answer.join();
        assertNull(otherDialog.get());

        SqlConnection c = SqlPool.alloc();
        try {
            ResultSet r = c.query("SELECT P.ID, P.CODEKEY FROM PERSONAL P JOIN GUESTBINDINGS G ON G.CARD_ID=P.ID "
                    + "WHERE P.EMP_TYPE='QR_CODE' AND P.NAME=? AND G.DATEFIN IS NULL", GUEST);
            assertTrue(r.next());
            assertNotNull(r.getBytes("CODEKEY"));
            int id = r.getInt("ID");
            SwingUtilities.invokeAndWait(() -> {
                assertEquals(id, tab.get().guestCard.getId());
                assertNotNull(tab.get().qrCodeLabel.getIcon());
            });
        } finally {
            SqlPool.release(c);
        }
    }

    /** Types the visitor's name into the guest dialog and presses New; any other dialog is closed and its text kept. */
    private static void answerTheGuestDialog(AtomicBoolean issued, AtomicReference<String> otherDialog) {
        long deadline = System.currentTimeMillis() + 60_000;
        boolean typed = false;
        while (!issued.get() && System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof GuestSearchDialog d && d.isShowing()) {
                    if (typed)
                        continue;
                    typed = true;
                    SwingUtilities.invokeLater(() -> {
                        d.inputField.setText(GUEST);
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

    private static AbstractButton button(Container c, String toolTip) {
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
