package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.BaudRate;
import com.zennenia.tc.db.orm.entities.OsdpData;
import com.zennenia.tc.db.orm.entities.OsdpDevice;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OSDP tab of a controller's settings saved as its OK saves it: the new encryption profile of
 * every enabled port whose profile changed is sent to the device (one request and one "sent"
 * message per port), a disabled port gets none. The stand-in server accepts the requests: needs
 * a display (the requests and their answers show modal dialogs; without one the test is
 * skipped), MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class OsdpDeviceSettingsRepoTest {

    private static final int DEV = 64320;
    private static OsdpDeviceSettingsRepo repo;
    private static final List<OsdpEncryptProfile> PROFILES = new ArrayList<>();

    @BeforeAll
    static void loginWithTwoProfiles() throws Exception {
        ClientLogin.withTheMainWindow();
        repo = RepositoryProvider.getInstance().getRepository(OsdpDeviceSettingsRepo.class);
        SqlConnection.staticUpdate("INSERT INTO OSDP_ENCPROFILE (NAME, AES_KEY) VALUES (?, ?), (?, ?)",
                "Osdp test A", "000102030405060708090A0B0C0D0E0F", "Osdp test B", "0F0E0D0C0B0A09080706050403020100");
        for (OsdpEncryptProfile p : RepositoryProvider.getInstance().getRepository(OsdpEncryptProfileRepo.class).getProfiles())
            if (p.name.startsWith("Osdp test "))
                PROFILES.add(p);
        assertEquals(2, PROFILES.size());
    }

    @AfterAll
    static void removeTheRows() throws Exception {
        SqlConnection.staticUpdate("DELETE FROM OSDP_DEVICES WHERE DEV_ID=?", DEV);
        SqlConnection.staticUpdate("DELETE FROM OSDP_ENCPROFILE WHERE NAME LIKE 'Osdp test %'");
    }

    /** Ports 1 to 3 with the given use and profiles, the others unused. */
    private static OsdpData data(boolean[] used, OsdpEncryptProfile[] profiles) {
        Map<Integer, OsdpDevice> ports = new HashMap<>();
        for (int port = 1; port <= 8; port++)
            ports.put(port, port <= 3
                    ? new OsdpDevice(used[port - 1], port, OsdpDevice.DeviceChecksum.CRC16, profiles[port - 1])
                    : new OsdpDevice(false, 0, OsdpDevice.DeviceChecksum.CRC16, null));
        return new OsdpData(DEV, BaudRate.DEFAULT_VALUE, ports);
    }

    /** Saves on the Swing thread, as the settings dialog's OK does, and returns the messages shown. */
    private static List<String> save(OsdpData data) throws Exception {
        List<String> shown = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                repo.saveData(data);
            } finally {
                done.countDown();
            }
        });
        while (!done.await(100, TimeUnit.MILLISECONDS)) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof Dialog && w.isShowing() ? find((Dialog) w, JOptionPane.class) : null;
                if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                    shown.add(String.valueOf(pane.getMessage()));
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                }
            }
        }
        return shown;
    }

    @Test
    void theNewProfileOfEachChangedEnabledPortIsSent() throws Exception {
        boolean[] used = {false, true, true};
        assertEquals(List.of(), save(data(used, new OsdpEncryptProfile[] {null, null, null})));

        List<String> shown = save(data(used, new OsdpEncryptProfile[] {PROFILES.get(0), PROFILES.get(0), PROFILES.get(1)}));

        String sent = Common.getStr("OsdpEditPanel.RequestNewEncProfile.Successful");
        assertEquals(List.of(sent, sent), shown);
        assertTrue(repo.loadData(DEV).deviceMap.get(3).encProfile.equals(PROFILES.get(1)));
    }
}
