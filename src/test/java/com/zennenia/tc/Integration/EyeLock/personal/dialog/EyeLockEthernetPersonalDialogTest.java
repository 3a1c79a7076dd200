package com.zennenia.tc.Integration.EyeLock.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.PendingRequests;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Eye enrolment on an EyeLock terminal that the server reaches (request 241), as the employee's
 * EyeLock editor opens it. Needs a display, MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class EyeLockEthernetPersonalDialogTest {

    @BeforeAll
    static void login() throws Exception {
        ClientLogin.withTheMainWindow();
    }

    @Test
    void okIsEnabledOnceTheEyesAreEnrolled() throws Exception {
        Session.setParam("BiometricsDevice.EYELOCK.EyeLockHost", "192.0.2.20");
        AtomicReference<EyeLockEthernetPersonalDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> dialog.set(new EyeLockEthernetPersonalDialog(MainWindow.get())));
        JButton ok = (JButton) Arrays.stream(dialog.get().getContentPane().getComponents())
                .filter(c -> c instanceof JButton b && b.getText().equals(Common.getStr("Common.ok")))
                .findFirst().orElseThrow();
        Thread shown = new Thread(() -> dialog.get().execute());
        try {
            // the terminal's reply: error 0 and the four template parts (iris and mask of each eye)
            PendingRequests.replyBeforeSendReturns(shown::start, EyeLockEnroll.class,
                    l -> l.getClass().getEnclosingClass() == EyeLockEnroll.class,
                    new byte[4 + 4 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE]);
            for (int i = 0; i < 30 && !ok.isEnabled(); i++)
                Thread.sleep(100);
            assertTrue(ok.isEnabled(), "OK stays disabled after the eyes are enrolled");
        } finally {
            SwingUtilities.invokeAndWait(() -> dialog.get().setVisible(false));
            shown.join(5000);
        }
    }
}
