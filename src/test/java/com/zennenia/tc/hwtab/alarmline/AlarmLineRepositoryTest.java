package com.zennenia.tc.hwtab.alarmline;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.AlarmLineRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwItemType;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLine;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineType;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.login.ClientLogin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Alarm lines of the hardware tab: a device row inserted as the tab adds a device gets its alarm
 * line from the configuration editor, shows on the alarm line tab with the table's defaults, and
 * keeps what the tab saves; one line of a controller belongs to one of its access points. Logs in
 * as the client does: needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class AlarmLineRepositoryTest {

    /**
     * These ids are fixed and deleted after each test, so a failed test does not leave them behind
     * for the next one.
     */
    private static final int AP_A = 64001, AP_B = 64002;
    /**
     * Both devices share this serial, so they are two access points of one controller.
     */
    private static final String SERIAL = "0F0E0D0C";

    private final AlarmLineRepository repository = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class);

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @AfterEach
    void removeDevices() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("DELETE FROM DEVICES WHERE ID IN (?, ?)", AP_A, AP_B);
        } finally {
            SqlPool.release(c);
        }
    }

    /** The columns HwTabV2.addItemImpl writes, on a serial-linked controller whose alarm lines the server has migrated. */
    private static void addDevice(SqlConnection c, int id, int accessPoint) throws Exception {
        // LINKPARAM1 holds the serial, and LINKPARAM2 holds the access point as text.
        c.update("INSERT INTO DEVICES (ID, AREA, NAME, LINKTYPE, LINKPARAM1, LINKPARAM2, PARENT_ID, TYPE, ORDER_IDX) VALUES (?, 0, ?, 'ETHACTIVE_SERIAL', ?, ?, 0, 'DEVICE', 0)",
                id, "Alarm line test " + id, SERIAL, String.valueOf(accessPoint));
        c.update("UPDATE DEVICES SET ALARM_DB_MIGRATION=1 WHERE ID=?", id);
    }

    private static List<HwDataItem> items(int... ids) {
        return Arrays.stream(ids).mapToObj(id -> new HwDataItem(id, 0, 0, "", HwItemType.DEVICE)).toList();
    }

    @Test
    void configuredLineOfANewDeviceShowsWithDefaultsAndKeepsWhatTheTabSaves() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            addDevice(c, AP_A, 0);
            // The conf's first value picks the access point (0 is AP_A's LINKPARAM2), and its
            // second comes back as the line's third field.
            repository.updateAlarmLineDeviceConf(c, AlarmLineType.LINE_1, new AlarmLineDeviceConf(0, 5), SERIAL);

            List<AlarmLine> lines = repository.getByItems(c, items(AP_A));
            // A line the tab has not yet saved reads with mode OFF, an empty text and disarm OFF.
            assertEquals(List.of(new AlarmLine(AP_A, AlarmLineType.LINE_1, 5, AlarmLineMode.OFF, "", AlarmLineDisarm.OFF)), lines);

            AlarmLine saved = new AlarmLine(AP_A, AlarmLineType.LINE_1, 5, AlarmLineMode.PIN, "2398", AlarmLineDisarm.CARD_ALLOWED);
            repository.update(c, saved);
            // Everything the tab saves reads back unchanged.
            assertEquals(List.of(saved), repository.getByItems(c, items(AP_A)));
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void aLineMovedToAnotherAccessPointOfTheControllerLeavesTheFirst() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            addDevice(c, AP_A, 0);
            addDevice(c, AP_B, 1);
            repository.updateAlarmLineDeviceConf(c, AlarmLineType.LINE_1, new AlarmLineDeviceConf(0, 0), SERIAL);
            repository.updateAlarmLineDeviceConf(c, AlarmLineType.LINE_1, new AlarmLineDeviceConf(1, 3), SERIAL);

            List<AlarmLine> lines = repository.getByItems(c, items(AP_A, AP_B));
            assertEquals(1, lines.size());
            assertEquals(AP_B, lines.get(0).id());
            // The controller's conf reads back the last one written.
            assertEquals(new AlarmLineDeviceConf(1, 3), repository.getAlarmLineDeviceConf(c, SERIAL, AlarmLineType.LINE_1));
        } finally {
            SqlPool.release(c);
        }
    }
}
