package com.zennenia.tc.personaltab;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.users.ActiveUser;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The personnel tab's right panel with the domain setting MISC_DOMAINPERSONAL on: an operator whose
 * only personnel edit right is the payment one (USER_T_PERSONAL_ACC) keeps the payment tab alone
 * and no location panel; with the move right as well, the location panel shows. Needs MariaDB, the
 * stand-in server and a display (skipped without one).
 */
class PersonalRightPanelTest {

    /** The rights whose absence, with USER_T_PERSONAL_ACC, leaves the operator the payment tab only. */
    private static final List<String> EDIT_RIGHTS = List.of("USER_T_PERSONAL_ADD_OD", "USER_T_PERSONAL_ADD_DEP",
            "USER_T_PERSONAL_DEL", "USER_T_PERSONAL_BADGES_EDIT", "USER_T_PERSONAL_SMS", "USER_T_PERSONAL_ACCESS",
            "USER_T_PERSONAL_SETZONE");

    @BeforeAll
    static void login() throws Exception {
        ClientLogin.withTheMainWindow();
    }

    @Test
    void anOperatorWithOnlyThePaymentRightSeesNoLocation() throws Exception {
        String name = "Personal right panel test";
        int empId;
        int otherId;
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (0,'EMP','EMP',?,'AVAILABLE')", name + " 1");
            empId = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (0,'EMP','EMP',?,'AVAILABLE')", name + " 2");
            otherId = c.queryLastAutoId("PERSONAL");
        } finally {
            SqlPool.release(c);
        }
        Globals.get().setIntOrThrow("MISC_DOMAINPERSONAL", 1);
        try {
            EDIT_RIGHTS.forEach(right -> ActiveUser.getUser().setFlag(right, false));
            ActiveUser.getUser().setFlag("USER_T_PERSONAL_ACC", true);

            AtomicReference<PersonalTab> tab = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                MainWindow.get().selectTab(PersonalTab.class.getCanonicalName());
                tab.set((PersonalTab) MainWindow.get().findTabById(PersonalTab.class.getCanonicalName()));
                tab.get().onRefreshClick();
            });
            select(tab.get(), empId, name + " 1");
            SwingUtilities.invokeAndWait(() -> assertFalse(find(tab.get(), ItemLocationPanel.class).isVisible()));

            // with the move right the payment tab is not alone and the location shows
            ActiveUser.getUser().setFlag("USER_T_PERSONAL_SETZONE", true);
            select(tab.get(), otherId, name + " 2");
            SwingUtilities.invokeAndWait(() -> assertTrue(find(tab.get(), ItemLocationPanel.class).isVisible()));
        } finally {
            EDIT_RIGHTS.forEach(right -> ActiveUser.getUser().setFlag(right, true));
            Globals.get().setIntOrThrow("MISC_DOMAINPERSONAL", 0);
            c = SqlPool.alloc();
            try {
                c.update("DELETE FROM PARAMI WHERE NAME='MISC_DOMAINPERSONAL'");
                c.update("DELETE FROM PERSONAL WHERE ID IN (?,?)", empId, otherId);
            } finally {
                SqlPool.release(c);
            }
        }
    }

    /**
     * Selects the employee in the tree and waits until the right panel shows its name (in the
     * general tab, also when that tab is pruned away): the tree hands the selection to the tab from
     * its own worker thread, and the panel is filled in one go on the event thread.
     */
    private static void select(PersonalTab tab, int empId, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(tab, MainPersonalTree.class).setSelection(Database.getPersonalDataHolder().getById(empId)));
        AtomicBoolean shown = new AtomicBoolean();
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                PersonalRightPanel panel = find(tab, PersonalRightPanel.class);
                shown.set(panel.isVisible() && panel.getParamTabbedPane().getCommonParamPanel().getNameField().getText().equals(name));
            });
        } while (!shown.get() && System.currentTimeMillis() < deadline);
        assertTrue(shown.get());
    }
}
