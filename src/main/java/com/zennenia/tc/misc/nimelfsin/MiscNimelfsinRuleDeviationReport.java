/*
 * Builds a spreadsheet of rule deviations per employee by comparing minute-by-minute presence,
 * derived from passes through perimeter devices, with the minute schedule of the applicable day
 * rule. It also adds rows for user-log entries whose text equals a violation string.
 * generateReport runs the steps in a fixed order: collect perimeter device ids, parse passes into
 * empIdToPassData, resolve the employee set, precache rules, analyze each employee day by day into
 * rows, parse the user log, fill in names and departments, sort, then write. The fields hold state
 * for a single run and are shared by the parser callbacks and the analysis. execute must store the
 * parameter panel before start(), since every later step reads the period and filter from it.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.misc.userlogdb.MiscUserDbLogParser;
import com.zennenia.tc.misc.userlogdb.MiscUserLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.RuleIdCache;
import com.zennenia.tc.server.ApMask;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MiscNimelfsinRuleDeviationReport extends Report {

    private MiscNimelfsinRuleDeviationReportParamPanel reportParamPanel = null;

    /**
     * Localized labels written into the DEV column, loaded once for the class.
     */
    private static String devMobTerm = Common.getStr("ReportTemplate.Misc.NimelFsinRuleDev.DevColumn.MobTerm");
    private static String devWrongPresence = Common.getStr("ReportTemplate.Misc.NimelFsinRuleDev.DevColumn.WrongPresence");
    private static String devWrongAbsence = Common.getStr("ReportTemplate.Misc.NimelFsinRuleDev.DevColumn.WrongAbsence");
    /**
     * onUserLogImpl compares user-log text with this value for exact equality, and only matching
     * entries become rows.
     */
    private static String violationUserLog= Common.getStr("MiscNimelfsinTab.UserLog.Violation");

    private static AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);

    /**
     * Filled by onPass during log parsing and read by analizePresence, then set to null once
     * analysis is done.
     */
    private HashMap<Integer, EmpData> empIdToPassData;
    private RuleIdCache ruleIdCache;

    /**
     * Both the per-day analysis and the user-log callback append to this list; names and
     * departments are filled in afterwards, and the list is sorted before writing.
     */
    private ArrayList<Row> rows;

    private static class Pass {
        public Date time;
        public LogEventDispatcher.Direction2 dir;
    }

    /**
     * lastPassBeforePeriod holds the direction of the latest pass delivered before datetime1, or
     * null if none was seen in the lookback window; passes holds in-period passes in delivery
     * order, which the analysis treats as chronological.
     */
    private static class EmpData {
        public int empId;
        public LogEventDispatcher.Direction2 lastPassBeforePeriod = null;
        ArrayList<Pass> passes = new ArrayList<>();
    }

    private static class Row implements Comparable<Row> {
        public Date time;
        public int empId;
        public String name;
        public String depName;
        public String dev;

        @Override
        public int compareTo(Row o) {
            int r = this.time.compareTo(o.time);
            if (r != 0) return r;
            r = this.name.compareTo(o.name);
            if (r != 0) return r;
            return this.depName.compareTo(o.depName);
        }
    }

    @Override
    public ReportParamPanel createReportParamPanel(){
        return new MiscNimelfsinRuleDeviationReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel){
        // Any other panel type gets a generic error and no report.
        if (!(xReportParamPanel instanceof MiscNimelfsinRuleDeviationReportParamPanel)){
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        this.reportParamPanel = (MiscNimelfsinRuleDeviationReportParamPanel)xReportParamPanel;

        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        reportParamPanel = null;
        xlsFree();
    }

    /**
     * A pass before datetime1 overwrites lastPassBeforePeriod, so the last one delivered wins; a
     * pass from datetime1 up to but excluding datetime2 is appended; later passes are dropped.
     */
    private void onPass(
        Date date,
        int ap,
        LogEventDispatcher.Direction2 dir,
        int emp)
    {
        EmpData empData = empIdToPassData.get(emp);
        // The entry is created even when the pass falls outside both windows.
        if (empData == null) {
            empData = new EmpData();
            empData.empId = emp;
            empIdToPassData.put(emp, empData);
        }
        if (date.before(reportParamPanel.getDatetime1())) {
            empData.lastPassBeforePeriod = dir;
        } else if (date.before(reportParamPanel.getDatetime2())) {
            Pass pass = new Pass();
            pass.time = date;
            pass.dir = dir;
            empData.passes.add(pass);
        }
    }


    @Override
    protected void generateReport() throws
        DbLogParser.DbLogParserException,
        ReportingException,
        MiscUserDbLogParser.UserDbLogParserException,
        XlReportWriter.EndRequest,
        IOException
    {
        // Only passes through devices that control the perimeter are fetched, so internal doors do
        // not change presence.
        ApMask apMask = new ApMask();

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet sqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE='DEVICE' AND CONTROLSPERIMETER=1");
            while (sqlRes.next()) {
                apMask.set(sqlRes.getInt("ID"));
            }
        } catch (Exception x){
            Common.logException(x);
            x.printStackTrace();
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            // On a database error the report shows a message and ends without output.
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        empIdToPassData = new HashMap<>();

        // An employee whose last pass lies more than 31 days before datetime1 keeps a null
        // lastPassBeforePeriod and is treated as outside.
        Date logParseStartTime = Common.addDaysToDate(reportParamPanel.getDatetime1(), -31); // it is needed to obtain last pass before period

        DbLogParser logParser = new DbLogParser();
        logParser.setDateRange(logParseStartTime, reportParamPanel.getDatetime2());
        logParser.setProgressDialog(this, 0, 50);
        logParser.setFetchEmpIdSet(reportParamPanel.getEmpFilter().getIdSetIfActive());
        logParser.setFetchEmpId0(false);
        logParser.setFetchApIdSet(apMask);
        logParser.setFetchApId0(false);

        logParser.setEventDispatcher2(new LogEventAdapter(){
            @Override
            public void on2PassDetected2(
                Date xDate,
                long frameTs,
                int iDev,
                LogEventDispatcher.Direction2 eDirection,
                int eReason,
                int alkoValue,
                int iEmp,
                byte[] bKey)
            {
                MiscNimelfsinRuleDeviationReport.this.onPass(xDate, iDev, eDirection, iEmp);
            }
        });
        logParser.parse();

        Set<Integer> empSet = reportParamPanel.getEmpFilter().getIdSetIfActive();
        // With no id set from the filter, every available employee is analyzed, including those
        // without passes, so they can still get absence rows.
        if (empSet == null) {
            empSet = new HashSet<Integer>();
            try {
                xSqlConnection = SqlPool.alloc();
                ResultSet sqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
                while (sqlRes.next()) {
                    empSet.add(sqlRes.getInt("ID"));
                }
            } catch (Exception x){
                Common.logException(x);
                x.printStackTrace();
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        ruleIdCache = new RuleIdCache();
        // Rules for the whole set and period are cached before analysis, because findApplDayRule
        // asks the cache once per employee-day.
        ruleIdCache.preCacheRules(empSet, reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());

        rows = new ArrayList<Row>();

        for (int empId: empSet) {
            analizePresence(empId);
        }

        // Analysis is finished here, so neither onPass nor findApplDayRule may run after this
        // point.
        empIdToPassData = null;
        ruleIdCache = null;

        // This parse must come after the rows list exists, because onUserLogImpl appends to it.
        MiscUserDbLogParser userLogParser = new MiscUserDbLogParser();
        userLogParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        userLogParser.setProgressDialog(this, 50, 100);
        userLogParser.setEmpFilter(reportParamPanel.getEmpFilter());
        userLogParser.setEventDispatcher(new MiscUserLogEventDispatcher(){
            @Override
            public void onUserLog(
                Date logDatetime, int apId,
                int empId, int userId,
                String clientIp,
                String text,
                String createdBy)
            {
                MiscNimelfsinRuleDeviationReport.this.onUserLogImpl(logDatetime, empId, text);
            }
        });
        userLogParser.parse();

        HashMap<Integer, String> idToName = new HashMap<Integer, String>();
        HashMap<Integer, Integer> empIdToParentId = new HashMap<Integer, Integer>();
        try {
            xSqlConnection = SqlPool.alloc();
            // The name map covers all available personal records, not only employees, so the same
            // map resolves both an employee's name and the name of its parent.
            ResultSet sqlRes = xSqlConnection.query("SELECT ID,NAME FROM PERSONAL WHERE STATUS='AVAILABLE'");
            while (sqlRes.next()) {
                int id = sqlRes.getInt("ID");
                String name = Common.bytesToStr(sqlRes.getBytes("NAME"));
                idToName.put(id, name);
            }
            sqlRes = xSqlConnection.query("SELECT ID,PARENT_ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
            while (sqlRes.next()) {
                int id = sqlRes.getInt("ID");
                int parentId = sqlRes.getInt("PARENT_ID");
                empIdToParentId.put(id, parentId);
            }
        } catch (Exception x){
            Common.logException(x);
            x.printStackTrace();
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        for (Row row: rows) {
            row.name = idToName.get(row.empId);
            // A missing name or department becomes "", which keeps compareTo away from null.
            if (row.name == null) row.name = "";
            Integer parentId = empIdToParentId.get(row.empId);
            row.depName = "";
            if (parentId != null) row.depName = idToName.get(parentId);
            if (row.depName == null) row.depName = "";
        }

        Collections.sort(rows);

        // Writes one HEAD row with creation time and period, then one ROW per deviation in sorted
        // order.
        xlsBegin("misc_nimelfsin_ruledev");

        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
        xlsWriter().endRow();

        for (Row row: rows) {
            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("TIME", Common.formatDatetimeNoSecs(row.time));
            xlsWriter().setValue("FIO", row.name);
            xlsWriter().setValue("DEP", row.depName);
            xlsWriter().setValue("DEV", row.dev);
            xlsWriter().endRow();
        }

        xlsEnd(true);
    }

    /**
     * Returns null when the cache has no rule id (negative), the repository has no such rule, or
     * the rule has no day rule for the date; a null makes the whole day unscheduled.
     */
    private DayRule findApplDayRule(int empId, Date xDate) {
        int ruleId = ruleIdCache.getRuleId(empId, xDate);
        if (ruleId < 0) return null;
        AccessRule rule = repo.getAccessRule(ruleId);
        if (rule == null) return null;
        return rule.getDayRuleForDate(xDate);
    }

    private void analizePresence(int empId) {
        // An employee without passes gets a fresh EmpData that is not stored in the map, so with
        // no earlier pass they count as out all day.
        EmpData empData = empIdToPassData.get(empId);
        if (empData == null) {
            empData = new EmpData();
            empData.empId = empId;
        }
        Date date;
        // Steps one day at a time from midnight of datetime1's date; each step is a day starting
        // at midnight.
        for (date = Common.truncDate(reportParamPanel.getDatetime1()); date.before(reportParamPanel.getDatetime2()); date = Common.addDaysToDate(date, 1)) {
            analizePresence(empData, date);
        }
    }

    /*
        note:
        time1 == null -> filled from 000.00
        time1 >= time2 -> empty mask
        time1 < date -> filled from 000.00
        time2 > next_date -> filled until 024.00
    */
    private void fillPresence(Date time1, Date time2, boolean[] presence, Date date) {
        // Marks each minute from time1 to time2 inclusive, clipped to the day that starts at date.
        // Example: time1 08:30 and time2 17:05 give idx1 510 and idx2 1025, so minutes 510..1025
        // are set. A time2 at or after the next midnight, such as nextDate passed in by
        // analizePresence, fills through minute 1439.
        if (time1 != null && !time1.before(time2)) return;
        Date nextDate = Common.addDaysToDate(date, 1);

        int idx1 = -1;
        if (time1 == null || time1.before(date)) {
            idx1 = 0;
        } else if (!time1.before(nextDate)) {
            return;
        } else {
            Calendar cal = Common.createCalendar();
            cal.setTime(time1);
            idx1 = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
            if (idx1 >= 1440) idx1 = 1439;
        }

        int idx2 = -1;
        if (time2.before(date)) {
            return;
        } else if (!time2.before(nextDate)) {
            idx2 = 1439;
        } else {
            Calendar cal = Common.createCalendar();
            cal.setTime(time2);
            idx2 = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
            if (idx2 >= 1440) idx2 = 1439;
        }

        for (int i = idx1; i <= idx2; ++i) presence[i] = true;
    }

    /**
     * Keeps the day of date and sets the hour and minute from the index, clamped to 0..1439, so
     * 1025 gives 17:05; seconds and milliseconds stay as they are in date.
     */
    private Date makeTime(Date date, int minuteIdx) {
        Calendar cal = Common.createCalendar();
        cal.setTime(date);
        if (minuteIdx < 0) minuteIdx = 0;
        if (minuteIdx >= 1440) minuteIdx = 1439;
        cal.set(Calendar.HOUR_OF_DAY, minuteIdx/60);
        cal.set(Calendar.MINUTE, minuteIdx%60);
        return cal.getTime();
    }

    /**
     * Builds a presence mask from passes and a schedule mask from the day rule for one day, then
     * adds a row for every present run with no scheduled minute and every scheduled run with no
     * present minute.
     */
    private void analizePresence(EmpData empData, Date date) {
        Date nextDate = Common.addDaysToDate(date, 1);
        boolean[] presence = new boolean[1440];

        // The day starts in the direction of the last pass before the period, or OUT if there was
        // none; lastPassTime stays null in that case, so an IN state fills from midnight.
        LogEventDispatcher.Direction2 lastPassDir = empData.lastPassBeforePeriod;
        Date lastPassTime = null;
        if (lastPassDir == null) lastPassDir = LogEventDispatcher.Direction2.OUT;
        // Passes before this day only update the state. Within the day, an OUT after an IN fills
        // the interval, and repeated passes in the same direction are ignored, so the first IN and
        // first OUT of each run count. Example: IN 08:00, IN 08:10, OUT 17:00 fills minutes
        // 480..1020.
        for (Pass pass: empData.passes) {
            if (pass.time.before(date)) {
                lastPassDir = pass.dir;
                lastPassTime = pass.time;
            } else if (pass.time.before(nextDate)) {
                if (pass.dir == LogEventDispatcher.Direction2.OUT) {
                    if (lastPassDir == LogEventDispatcher.Direction2.IN) {
                        fillPresence(lastPassTime, pass.time, presence, date);
                        lastPassDir = pass.dir;
                        lastPassTime = pass.time;
                    }
                } else if (pass.dir == LogEventDispatcher.Direction2.IN) {
                    if (lastPassDir == LogEventDispatcher.Direction2.OUT) {
                        lastPassDir = pass.dir;
                        lastPassTime = pass.time;
                    }
                }
            }
        }
        // Someone still inside at the end of the day is present through 23:59; the next day
        // resumes from the same state because the earlier passes are replayed.
        if (lastPassDir == LogEventDispatcher.Direction2.IN) fillPresence(lastPassTime, nextDate, presence, date);

        boolean[] schedule = new boolean[1440];
        DayRule dayRule = findApplDayRule(empData.empId, date);
        if (dayRule != null) {
            byte[] dayRuleBin = dayRule.getBinData(AccessRule.Type.NORMAL);
            for (int i = 0; i < schedule.length; ++i) {
                // A minute counts as scheduled when bit 4 is set and bit 8 is clear in the NORMAL
                // binary data, which must hold at least 1440 bytes.
                if ((dayRuleBin[i] & 4) != 0 && (dayRuleBin[i] & 8) == 0) {
                    schedule[i] = true;
                }
            }
        }

        Row row;
        int begin = -1;
        boolean ok = false;

        // Each run of present minutes is flagged at its first minute unless some minute inside it
        // is scheduled; the check on the next line also runs on the minute the run begins.
        // Example: present 06:00 to 07:59 with a schedule from 09:00 gives a wrong-presence row at
        // 06:00.
        for (int i = 0; i < presence.length; ++i) {
            if (presence[i]) {
                if (begin == -1) {
                    begin = i;
                    ok = false;
                }
            } else if (begin != -1) {
                if (!ok) {
                    row = new Row();
                    row.time = makeTime(date, begin);
                    row.empId = empData.empId;
                    row.dev = devWrongPresence;
                    rows.add(row);
                }
                begin = -1;
                ok = false;
            }

            if (begin != -1 && schedule[i]) {
                ok = true;
            }
        }
        // Closes a run that reaches 23:59; runs that cross midnight are judged separately on each
        // day.
        if (begin != -1 && !ok) {
            row = new Row();
            row.time = makeTime(date, begin);
            row.empId = empData.empId;
            row.dev = devWrongPresence;
            rows.add(row);
        }

        begin = -1;
        ok = false;

        // Mirror of the first scan: a scheduled run with no present minute at all becomes a
        // wrong-absence row at its start, and an overlap of one minute is enough to clear it.
        for (int i = 0; i < schedule.length; ++i) {
            if (schedule[i]) {
                if (begin == -1) {
                    begin = i;
                    ok = false;
                }
            } else if (begin != -1) {
                if (!ok) {
                    row = new Row();
                    row.time = makeTime(date, begin);
                    row.empId = empData.empId;
                    row.dev = devWrongAbsence;
                    rows.add(row);
                }
                begin = -1;
                ok = false;
            }

            if (begin != -1 && presence[i]) {
                ok = true;
            }
        }
        if (begin != -1 && !ok) {
            row = new Row();
            row.time = makeTime(date, begin);
            row.empId = empData.empId;
            row.dev = devWrongAbsence;
            rows.add(row);
        }
    }

    /**
     * The row keeps the log time as given; it is written formatted without seconds.
     */
    private void onUserLogImpl(Date time, int empId, String text) {
        if (!violationUserLog.equals(text)) return;
        Row row = new Row();
        row.time = time;
        row.empId = empId;
        row.dev = devMobTerm;
        rows.add(row);
    }

    private String maskToStr(boolean[] mask) {
        // One character per minute, '1' for true, so {true, false} gives "10".
        StringBuilder sb = new StringBuilder(mask.length);
        for (boolean b: mask) {
            sb.append(b ? '1' : '0');
        }
        return sb.toString();
    }
}
