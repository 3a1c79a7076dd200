package com.zennenia.tc.param;

import com.zennenia.tc.adminui.servicecntl.AdvancedServiceFuncDialog;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The settings that the seeded PARAMI/PARAMB rows hold for the database maintenance dialog of the
 * administration window and for the payment system page of the settings: after the client's login
 * the dialog opens through execute, as the Database tab opens it, and the licensed page is created
 * and filled as the settings dialog does once the licence check has passed; both show the seeded
 * values. Needs a display (CI runs under xvfb-run; skipped without one), MariaDB with the
 * program's schema and the stand-in server (scripts/ci-services.sh).
 */
class SeededSettingsTest {

    @Test
    void maintenanceDialogAndPaymentPageOpenWithTheSeededSettings() throws Exception {
        // the dialog and the page are Swing windows: this test turns headless mode off for its own JVM
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // isHeadless reads this property once and keeps its answer, so it is set before the first
        // AWT call; if the JVM had already decided, the assumption below skips the test.
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ClientLogin.asSeededOperator();

        // invokeLater rather than invokeAndWait: the test does not wait for execute to return, it
        // polls for the shown window instead.
        SwingUtilities.invokeLater(() -> AdvancedServiceFuncDialog.execute(null, SqlConnectionFactory.getDbmsType()));
        Window dialog = null;
        long deadline = System.currentTimeMillis() + 60_000;
        // Polls every 200 ms; the one-minute deadline is checked only while no dialog has been
        // found.
        while (dialog == null) {
            for (Window w : Window.getWindows())
                if (w instanceof AdvancedServiceFuncDialog && w.isShowing())
                    dialog = w;
            if (dialog == null && System.currentTimeMillis() > deadline)
                fail("the database maintenance dialog did not open");
            Thread.sleep(200);
        }
        Window shown = dialog;
        // Swing components are read on the event thread only.
        List<Object> dialogValues = onEventThread(() -> values(shown));
        // Disposed before the assertions so a failing check does not leave the window open.
        SwingUtilities.invokeAndWait(shown::dispose);
        // the empty FG_DATA_PATH reads as the default folder; a failed load leaves the field empty
        assertTrue(dialogValues.contains("server/framesdata"), dialogValues.toString());

        List<Object> pageValues = onEventThread(() -> {
            PaymentSystemEditTab tab = new PaymentSystemEditTab();
            tab.cfgToPanel();
            List<Object> values = values(tab);
            // The validation result is added as a Boolean and checked last, after the seeded
            // values.
            values.add(tab.validateData());
            return values;
        });
        // Combo selections appear as enum names, as values collects them.
        assertTrue(pageValues.contains("LIST") && pageValues.contains("ONE_SELECTED"), pageValues.toString());
        // the card holder text refers to a template string that names the holder
        assertTrue(pageValues.stream().anyMatch(v -> v instanceof String s && s.contains("%OBJNAME%")), pageValues.toString());
        assertTrue(pageValues.contains(Boolean.TRUE), "the loaded page does not validate: " + pageValues);
    }

    /** Runs on the event thread; an error dialog it opens on the way fails the test with its text. */
    private static <T> T onEventThread(java.util.function.Supplier<T> work) throws Exception {
        // If work throws, the future completes exceptionally and get below rethrows it.
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // A JOptionPane that work opens would keep it from returning; the loop fails with the
        // dialog's title and message instead of waiting out the deadline.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!result.isDone()) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog d && d.isShowing() && find(d, JOptionPane.class) != null)
                    fail("dialog \"" + d.getTitle() + "\": " + find(d, JOptionPane.class).getMessage());
            if (System.currentTimeMillis() > deadline)
                fail("no result within a minute");
            Thread.sleep(200);
        }
        // The future is already done here, so the zero timeout never waits.
        return result.get(0, TimeUnit.SECONDS);
    }

    /** The texts of the text fields and the enum names of the combo selections under c. */
    private static List<Object> values(Container c) {
        List<Object> values = new ArrayList<>();
        // Depth first in component order; a combo whose selection is not an enum adds nothing.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent t)
                values.add(t.getText());
            else if (child instanceof JComboBox<?> combo && combo.getSelectedItem() instanceof Enum<?> e)
                values.add(e.name());
            // Also descends into text components and combos, since they are containers too.
            if (child instanceof Container inner)
                values.addAll(values(inner));
        }
        return values;
    }
}
