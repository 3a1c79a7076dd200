/*
 * Exercises the universal work-time report: absence per day computed from passes in the event log
 * under a rule, and the deviation settings panel. The absence test seeds a rule with a working day
 * and a day off, binds it to a fixed employee and a perimeter device, and writes four passes to
 * the logs database over a connection of its own. It then loads the profile parameters, dates and
 * passes into the ParamsHolder and WorkUniversalFactory singletons before reading values by day
 * number. The deviation test clicks the absence checkbox on the event thread and checks what a
 * holder listener sees when it is called.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The universal work-time report: its day columns computed from the passes of the event log under
 * the employee's rule, and its deviation settings. The absence case logs in as the client does:
 * needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class WorkUniversalReportTest {

    /**
     * These fixed IDs tie together the seeded rule, binding, device, profile and log rows, and the
     * finally block deletes everything by them.
     */
    private static final int EMP = 64311;
    private static final int RULE = 64312;
    private static final int AP = 64313;
    private static final int PROFILE = 64314;

    @Test
    void absenceAfterANightShiftEndingOnADayOffCountsTheNextLateArrival() throws Exception {
        ClientLogin.asSeededOperator();
        DayRule work = new DayRule();
        // The working day runs from 09:00 to 17:59; the second rule is an empty DayRule, which
        // serves as the day off.
        work.getWorkArray().add(new DayTimeRange("09:00", "17:59"));
        SqlConnection c = SqlPool.alloc();
        // The passes live in the logs database, so a separate connection is used; it is closed at
        // the end and not handed back to the pool.
        SqlConnection logs = SqlConnectionFactory.createSqlConnectionForLogs();
        try {
            // 6 March a working day, 7 March a day off, 8 March a working day again
            c.update("INSERT INTO ACCESSRULES (ID, NAME, POWERIDX, STARTDATE, ENDDATE, NRULES, RULE0, RULE1)"
                    + " VALUES (?, 'Work, day off', 12, '2001-03-06', '2001-03-08', 2, ?, ?)",
                    RULE, work.getBinData(AccessRule.Type.NORMAL), new DayRule().getBinData(AccessRule.Type.NORMAL));
            c.update("INSERT INTO RULEBINDINGS (RULE_ID, PERSONAL_ID) VALUES (?, ?)", RULE, EMP);
            c.update("INSERT INTO DEVICES (ID, NAME, TYPE, LINKTYPE, LINKPARAM1, LINKPARAM2, CONTROLSPERIMETER)"
                    + " VALUES (?, 'Perimeter door', 'DEVICE', 'FT', '0', '0', 1)", AP);
            // The profile turns on overday handling and all intervals; loadParamsFromDb reads
            // these rows for PROFILE.
            c.update("INSERT INTO WORKUNIVERSAL_PARAMI (PROFILEID, PARAMNAME, VALUE) VALUES (?, 'workuniversal.overdayenabled', 1),"
                    + " (?, 'workuniversal.intervals.all', 1)", PROFILE, PROFILE);
            // in at 9:00 for the night, out at 6:00 on the day off, then in at 10:00 and out at 18:00
            pass(logs, "2001-03-06 09:00:00", "02");
            // Each pass passes "02" for an entry or "01" for an exit, as the comment above
            // describes.
            pass(logs, "2001-03-07 06:00:00", "01");
            pass(logs, "2001-03-08 10:00:00", "02");
            pass(logs, "2001-03-08 18:00:00", "01");

            ParamsHolder.get().loadParamsFromDb(PROFILE);
            // Months are zero-based, so 2 is March and the report covers 5 March to 9 March
            // 23:59:59.
            ParamsHolder.get().setReportDates(new GregorianCalendar(2001, 2, 5).getTime(),
                    new GregorianCalendar(2001, 2, 9, 23, 59, 59).getTime());
            // Cleared so the rule IDs are read again for the newly seeded rule and binding; it is
            // cleared again in the finally block.
            WorkUniversalRuleIdCache.get().clear();
            WorkUniversalFactory.get().setEmpsSet(List.of(EMP));
            WorkUniversalFactory.get().reLoadLogsFromDb(c, true);

            AbsenceTimeDayParser parser = new AbsenceTimeDayParser();
            // The expected values follow the seeded days: 6 March shows 0:00, the 7 March day off
            // shows nothing, and 8 March shows 1:00, the hour between the 9:00 start and the 10:00
            // entry.
            assertEquals("0:00", parser.getDataByNumber(EMP, 1, 0));
            assertEquals("", parser.getDataByNumber(EMP, 2, 0));
            assertEquals("1:00", parser.getDataByNumber(EMP, 3, 0));
        } finally {
            WorkUniversalRuleIdCache.get().clear();
            // Log rows are deleted over the logs connection by employee, which removes all four
            // passes.
            logs.update("DELETE FROM LOGS WHERE EMPHINT=?", EMP);
            c.update("DELETE FROM WORKUNIVERSAL_PARAMI WHERE PROFILEID=?", PROFILE);
            c.update("DELETE FROM DEVICES WHERE ID=?", AP);
            c.update("DELETE FROM RULEBINDINGS WHERE RULE_ID=?", RULE);
            c.update("DELETE FROM ACCESSRULES WHERE ID=?", RULE);
            logs.close();
            SqlPool.release(c);
        }
    }

    /**
     * Writes one LOGS row with area 0 and the employee and device hints; the direction code is the
     * only part of the record that changes between calls.
     */
    private static void pass(SqlConnection logs, String time, String direction) throws Exception {
        logs.update("INSERT INTO LOGS (LOGTIME, AREA, LOGDATA, EMPHINT, DEVHINT) VALUES (?, 0, ?, ?, ?)", time,
                Common.hexStringToBytes("FE06189C" + direction + "03000018BD0000000000A1B2C3"), EMP, AP);
    }

    @Test
    void tickingAbsenceHandsTheDeviationTypesItForcesToTheHolderAndItsListeners() throws Exception {
        // A one-element array lets the listener lambda record its result.
        boolean[] seen = new boolean[1];
        // The four flags are checked when the listener is called, so the check shows they were
        // already set in the holder before the listeners were told.
        ActionListener listener = e -> seen[0] = ParamsHolder.get().isDev1PSelected() && ParamsHolder.get().isDev2RSelected()
                && ParamsHolder.get().isDev3PSelected() && ParamsHolder.get().isDev4RSelected();
        ParamsHolder.get().addDeviationListener(listener);
        try {
            // The checkbox is found by its localized label and clicked on the event thread, as a
            // user's click would be.
            SwingUtilities.invokeAndWait(() -> {
                for (Component component : DeviationSettingsPanel.get().getComponents())
                    if (component instanceof JCheckBox box && box.getText().equals(Common.getStr("ReportsTab.Type2Dev.Absence")))
                        box.doClick();
            });
        } finally {
            // Removed so the singleton holder does not keep calling this listener after the test.
            ParamsHolder.get().removeDeviationListener(listener);
        }
        assertTrue(seen[0]);
    }
}
