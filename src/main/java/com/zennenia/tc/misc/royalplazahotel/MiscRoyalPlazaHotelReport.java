/*
 * Produces a spreadsheet that compares, for each selected employee and each day of an inclusive
 * date range, the scheduled work minutes from the applicable day rule with the minutes the
 * employee was actually inside, judged from passes through devices flagged as controlling the
 * perimeter, and reports the shortfall. generateReport drives the flow: it checks the period and
 * the raise parameter, collects perimeter device ids, installs a log callback that feeds passes
 * into EmpPresenceDataHolder, parses the logs, then loads names, positions, departments and raise
 * values. DayRuleInfo turns a rule's per-minute bytes into a work run and a break run.
 * DayRuleInterval turns those runs into dated intervals that getEmpPresenceInMinutes measures. A
 * shift that runs to midnight and is continued by a next-day rule starting at midnight is charged
 * wholly to the day it starts on. Each day's raise is taken off both norm and fact before the
 * violation is computed.
 */
package com.zennenia.tc.misc.royalplazahotel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MiscRoyalPlazaHotelReport extends Reporter {
    /**
     * Set in generateReport and attached through setLogEventDispatcher before the logs are parsed.
     */
    private LogEventAdapter logEventDispatcher;
    /**
     * Created in generateReport before the callback is attached, because the callback writes
     * passes into it; the per-day loop reads it afterwards.
     */
    private EmpPresenceDataHolder holder;
    /**
     * Inclusive report range as given to setDateRange; the per-day loop starts at the truncated
     * begin and runs while the day is not after end.
     */
    private Date begin, end;
    /**
     * Дополнительный параметр сотрудника: время, которое вычитается
     * из нормы и из фактического времени за каждые сутки.
     */
    private SideParamType raise;

    /**
     * A span of minutes within one day, from first up to second, where 1439 as second means the
     * span runs to midnight. Both fields start at -1, which counts as empty.
     */
    private static class DayRuleInterval {
        int first;
        int second;

        public DayRuleInterval() {
            first = second = -1;
        }

        /**
         * Equal bounds, including the initial -1/-1 pair, mean there is no time in the span.
         */
        boolean empty() {
            return first == second;
        }

        int toMinutes() {
            if (empty())
                return 0;
            // second is normally the first minute outside the span, but a span reaching the day's
            // end stores 1439, the last index, so one minute is added back. Example: 1320..1439
            // gives 119 + 1 = 120 minutes (22:00 to 24:00), while 540..1080 gives 540 minutes.
            return second - first + (second == 1439 ? 1 : 0);
        }

        Date getFirst(Date date) {
            // Offsets date by first minutes; callers pass the start of a day, so 540 yields 09:00
            // of that day.
            return new Date(date.getTime() + first * 60 * 1000);
        }

        Date getSecond(Date date) {
            // A span ending at 1439 closes one day after date rather than at 23:59, matching the
            // extra minute counted in toMinutes.
            if (second == 1439) {
                // next day
                return Common.addDaysToDate(date, 1);
            }
            return new Date(date.getTime() + second * 60 * 1000);
        }

        /**
         * Compared by bounds so callers can tell when the after-break span is the same span as the
         * before-break one and must not be counted twice.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (!(o instanceof DayRuleInterval))
                return false;
            DayRuleInterval i = (DayRuleInterval) o;
            return first == i.first && second == i.second;
        }

        @Override
        public String toString() {
            if (empty())
                return "00:00-00:00";
            return Common.minutesToStr(first) + "-" + Common.minutesToStr(second);
        }
    }

    /**
     * Minute positions of the first work run (work1 inclusive, work2 exclusive) and of the first
     * break run in a day rule; each stays -1 when the rule has no such run.
     */
    private static class DayRuleInfo {
        int work1;
        int work2;
        int break1;
        int break2;

        static DayRuleInfo get(DayRule rule) {
            // Each byte describes one minute of the day; bit 4 marks work time and bit 8 marks
            // break time.
            byte[] bytes = rule.getBinData(AccessRule.Type.NORMAL);
            int work1 = -1;
            int work2 = -1;
            int break1 = -1;
            int break2 = -1;
            // Only the first contiguous run of each kind is captured: once work2 or break2 is set
            // it never moves, so a second work run later in the day is ignored. Example: work bits
            // on minutes 540 to 1079 give work1=540 and work2=1080. A run that lasts to the end of
            // the array gets the last index as its end, which is why 1439 is read as midnight
            // elsewhere.
            for (int i = 0; i < bytes.length; i++) {
                if ((bytes[i] & 4) != 0 && work1 == -1)
                    work1 = i;
                if ((bytes[i] & 4) == 0 && work1 != -1 && work2 == -1)
                    work2 = i;
                if ((bytes[i] & 8) != 0 && break1 == -1)
                    break1 = i;
                if ((bytes[i] & 8) == 0 && break1 != -1 && break2 == -1)
                    break2 = i;
            }
            // если рабочего времени до полуночи нет, work2 будет равен -1
            if (work1 != -1 && work2 == -1)
                work2 = bytes.length - 1;
            // если перерыва до полуночи нет ...
            if (break1 != -1 && break2 == -1)
                break2 = bytes.length - 1;
            DayRuleInfo info = new DayRuleInfo();
            info.work1 = work1;
            info.work2 = work2;
            info.break1 = break1;
            info.break2 = break2;
            return info;
        }

        /**
         * True when work starts at minute 0 and that minute does not also start a break, so the
         * day opens with working time that may continue a shift from the evening before.
         */
        boolean workTimeBeginInMidnight() {
            if (work1 != 0)
                return false;
            if (break1 == 0)
                return false;
            return true;
        }

        /**
         * True when the work run reaches the end of the day and no break runs to the end, so the
         * shift may continue into the next day.
         */
        boolean workTimeEndInMidnight() {
            if (work2 != 1439)
                return false;
            if (break2 == 1439)
                return false;
            return true;
        }

        /**
         * Returns the work part before the break. It returns the whole work run when there is no
         * break or the break starts at or after work ends. It returns null when there is no work
         * or the break ends at or before work starts. Example: work 540-1080 with break 780-840
         * gives 540-780.
         */
        DayRuleInterval getWorkTimeBeforeBreak() {
            if (work1 == -1)
                return null;
            if (break1 == -1) {
                DayRuleInterval r = new DayRuleInterval();
                r.first = work1;
                r.second = work2;
                return r;
            }
            if (break2 <= work1)
                return null;
            if (break1 >= work2) {
                DayRuleInterval r = new DayRuleInterval();
                r.first = work1;
                r.second = work2;
                return r;
            }
            DayRuleInterval r = new DayRuleInterval();
            r.first = work1;
            r.second = break1;
            return r;
        }

        /**
         * Mirror of getWorkTimeBeforeBreak: the part after the break, the whole run if the break
         * lies wholly before it, null if the break starts at or after its end. With no break both
         * methods return equal spans, which is why callers compare them with equals. Example: work
         * 540-1080, break 780-840 gives 840-1080, so the day totals 240 + 240 minutes.
         */
        DayRuleInterval getWorkTimeAfterBreak() {
            if (work1 == -1)
                return null;
            if (break1 == -1) {
                DayRuleInterval r = new DayRuleInterval();
                r.first = work1;
                r.second = work2;
                return r;
            }
            if (break1 >= work2)
                return null;
            if (break2 <= work1) {
                DayRuleInterval r = new DayRuleInterval();
                r.first = work1;
                r.second = work2;
                return r;
            }
            DayRuleInterval r = new DayRuleInterval();
            r.first = break2;
            r.second = work2;
            return r;
        }

        @Override
        public String toString() {
            return "work1=" + work1 + ". " +
                    "work2=" + work2 + ". " +
                    "break1=" + break1 + ". " +
                    "break2=" + break2 + ". " +
                    "wrk=[" + Common.minutesToStr(work1) + "-" + Common.minutesToStr(work2) + "]. " +
                    "brk=[" + Common.minutesToStr(break1) + "-" + Common.minutesToStr(break2) + "]";
        }
    }

    /**
     * One accepted pass of an employee through a perimeter device, with the event time and
     * direction.
     */
    private static class EmpPass {
        Date time;
        LogEventDispatcher.Direction2 direction;
    }

    /**
     * Per-employee report data. The empty-string defaults let the name sort and the isEmpty checks
     * in the output work for ids that load finds no PERSONAL row for. raise is the daily deduction
     * and stays 0 until load sets it.
     */
    private static class EmpData {
        String name = "";
        String pos = "";
        String dep = "";
        /**
         * Created on the first pass; null means the employee had no passes at all.
         */
        List<EmpPass> passes;
        long raise = 0;
    }

    /**
     * Inner rather than static because it reads personalSelection and the raise parameter of the
     * enclosing report. data maps each employee id to everything collected for that employee.
     */
    private class EmpPresenceDataHolder {
        Map<Integer, EmpData> data;

        public EmpPresenceDataHolder() {
            // Every selected employee gets an entry up front, so each one receives rows even with
            // no passes in the logs.
            data = new HashMap<Integer, EmpData>();
            for (Integer empId : personalSelection) {
                data.put(empId, new EmpData());
            }
        }

        /**
         * Called from the log callback for each pass that got through the device and employee
         * filters. Passes are appended in arrival order, and getEmpPresenceInMinutes treats the
         * list as ordered by time.
         */
        void addEmpPass(int empId, LogEventDispatcher.Direction2 direction, Date time) {
            trace("addEmpPass() - empId=" + empId + ", direction=" + direction.name() + ", time=[" + Common.formatDatetime(time) + "]");
            // get EmpData
            EmpData empData = data.get(empId);
            // Ids outside the pre-seeded selection would still get an entry, although the callback
            // only forwards selected ones.
            if (empData == null) {
                empData = new EmpData();
                data.put(empId, empData);
            }
            // check passes list
            if (empData.passes == null)
                empData.passes = new ArrayList<EmpPass>();
            // re-pass?
            if (!empData.passes.isEmpty()) {
                EmpPass pass = empData.passes.get(empData.passes.size() - 1);
                // A pass in the same direction as the previous one is dropped, keeping the earlier
                // time, so the stored list alternates directions. Example: IN 08:00, IN 08:05, OUT
                // 17:00 is stored as IN 08:00, OUT 17:00.
                if (pass.direction == direction) {
                    trace("addEmpPass() - re-pass");
                    // re-pass
                    return;
                }
            }
            // create pass
            EmpPass pass = new EmpPass();
            pass.time = time;
            pass.direction = direction;
            empData.passes.add(pass);
        }

        /**
         * Fills name, position, department and raise for the entries in data. raise must already
         * be set, and one pooled connection is used for all queries.
         */
        void load() throws SQLException { // retrieve all data from table PERSONAL: name
            // This early return matters: the list builder below calls it.next() before checking
            // hasNext and would throw on an empty map.
            if (data.isEmpty())
                return;
            SqlConnection connection = SqlPool.alloc();
            try {
                // retrieve name, position, parent_id
                StringBuffer list = new StringBuffer();
                Iterator<Integer> it = data.keySet().iterator();
                // Builds a comma-separated id list such as 12,15,40 for the IN clause; a separator
                // is appended only while more ids follow.
                while (true) {
                    Integer i = it.next();
                    list.append(i.toString());
                    if (!it.hasNext())
                        break;
                    list.append(",");
                }
                // all employees id is set. retrieve name,position,parent_id
                Map<Integer, Set<Integer>> parentIdToEmpIds = new HashMap<Integer, Set<Integer>>();
                // A row's PARENT_ID names another PERSONAL row whose NAME serves as the
                // department. Employees are grouped by that parent so each parent is fetched once.
                ResultSet r = connection.query("SELECT ID, NAME,POS,PARENT_ID FROM PERSONAL WHERE ID IN (" + list.toString() + ")");
                while (r.next()) {
                    int id = r.getInt("ID");
                    String name = Common.bytesToStr(r.getBytes("NAME"));
                    String pos = Common.bytesToStr(r.getBytes("POS"));
                    int parentId = r.getInt("PARENT_ID");
                    // Not null, since every returned id is one of the keys of data.
                    EmpData empData = data.get(id);
                    empData.name = name;
                    empData.pos = pos;
                    Set<Integer> empIds = parentIdToEmpIds.get(parentId);
                    if (empIds == null) {
                        empIds = new HashSet<Integer>();
                        parentIdToEmpIds.put(parentId, empIds);
                    }
                    empIds.add(id);
                }
                // retrieve raise
                Map<Integer, String> empRaiseValues = SideParamTypesHolder.get().getSideparamValueForAllEmp(connection, raise.getParamIdx());
                for (Map.Entry<Integer, String> empRaiseValue : empRaiseValues.entrySet()) {
                    EmpData empData = data.get(empRaiseValue.getKey());
                    if (empData == null)
                        continue;
                    empData.raise = Common.strToTime(empRaiseValue.getValue(), false);
                }
                // retrieve department names
                list = new StringBuffer();
                it = parentIdToEmpIds.keySet().iterator();
                while (true) {
                    Integer i = it.next();
                    list.append(i.toString());
                    if (!it.hasNext())
                        break;
                    list.append(",");
                }
                // now query
                r = connection.query("SELECT ID,NAME FROM PERSONAL WHERE ID IN (" + list.toString() + ")");
                while (r.next()) {
                    int id = r.getInt("ID");
                    String name = Common.bytesToStr(r.getBytes("NAME"));
                    // find all employees id-s
                    Set<Integer> empIds = parentIdToEmpIds.get(id);
                    for (Integer empId : empIds) {
                        EmpData empData = data.get(empId);
                        empData.dep = name;
                    }
                }
            } catch (SQLException ex) {
                throw ex;
            } finally {
                // Runs on both success and failure, so the connection goes back to the pool even
                // when a query throws.
                SqlPool.release(connection);
                connection = null;
            }
        }

        /**
         * The getters return null, or -1 for the raise, for unknown ids; the report loop only asks
         * for ids taken from data.
         */
        String getEmpName(int empId) {
            EmpData empData = data.get(empId);
            if (empData == null)
                return null;
            return empData.name;
        }

        String getEmpPos(int empId) {
            EmpData empData = data.get(empId);
            if (empData == null)
                return null;
            return empData.pos;
        }

        String getEmpDep(int empId) {
            EmpData empData = data.get(empId);
            if (empData == null)
                return null;
            return empData.dep;
        }

        /**
         * -1 marks an unknown employee, distinct from a valid raise of 0; the caller turns it into
         * 0.
         */
        long getEmpRaise(int empId) {
            EmpData empData = data.get(empId);
            if (empData == null)
                return -1;
            return empData.raise;
        }

        /**
         * Minutes the employee was inside between begin and end, taken from the alternating pass
         * list. Each OUT pass closes a stretch that began at the pass before it, with both ends
         * clipped to the interval. Milliseconds are summed and truncated to whole minutes only at
         * the end.
         */
        long getEmpPresenceInMinutes(int empId, Date begin, Date end) {
            trace("getEmpPresenceInMinutes() - empId=" + empId + ", begin=[" + Common.formatDatetime(begin) + "], end=[" + Common.formatDatetime(end) + "]");
            EmpData empData = data.get(empId);
            if (empData == null) {
                // no data
                trace("getEmpPresenceInMinutes() - no passes. work minutes = 0");
                return 0;
            }
            if (empData.passes == null || empData.passes.isEmpty()) {
                // no passes
                trace("getEmpPresenceInMinutes() - no passes. work minutes = 0");
                return 0;
            }
            // Finds the first pass at or after begin; index stays -1 when every pass is earlier.
            int index = -1;
            for (int i = 0; i < empData.passes.size(); i++) {
                EmpPass pass = empData.passes.get(i);
                if (pass.time.compareTo(begin) >= 0) {
                    index = i;
                    break;
                }
            }
            // With no pass at or after begin, the last known pass decides. An IN means the
            // employee stayed in for the whole interval; OUT or any other direction gives 0.
            // Example: last pass IN at 07:50 with interval 09:00-13:00 gives 240.
            if (index == -1) {
                trace("getEmpPresenceInMinutes() - no passes after begin");
                // no passes after begin
                // maybe we have IN/OUT before begin
                EmpPass pass = empData.passes.get(empData.passes.size() - 1);
                // последний проход - вход ?
                trace("has pass before begin. time=[" + Common.formatDatetime(pass.time) + "]. direction=" + pass.direction.name());
                if (pass.direction == LogEventDispatcher.Direction2.IN) {
                    trace("getEmpPresenceInMinutes() - work minutes = " + (end.getTime() - begin.getTime()) / 1000l / 60l);
                    return (end.getTime() - begin.getTime()) / 1000l / 60l;
                }
                // выход/неизвестно
                if (pass.direction == LogEventDispatcher.Direction2.OUT) {
                    trace("getEmpPresenceInMinutes() - work minutes = " + 0);
                    return 0;
                }
                trace("getEmpPresenceInMinutes() - work minutes = " + 0);
                return 0;
            }
            // iterate through passes
            trace("getEmpPresenceInMinutes() - has passes after begin");
            // Accumulates milliseconds. Example: interval 09:00-18:00 with passes IN 08:50, OUT
            // 12:00, IN 13:00, OUT 18:30 adds 09:00-12:00 and then 13:00-18:00, giving 180 + 300 =
            // 480 minutes.
            long r = 0; // in ms
            EmpPass currentPass;
            // Walks forward from index. Only OUT passes add time; an IN pass simply becomes the
            // left edge for the next OUT.
            do {
                currentPass = empData.passes.get(index);
                trace("getEmpPresenceInMinutes() - current pass = [ time=[" + Common.formatDatetime(currentPass.time) + "], direction=" + currentPass.direction.name() + " ]");
                if (currentPass.direction == LogEventDispatcher.Direction2.OUT) {
                    // считаем, что мы были на работе
                    Date left = null;
                    Date right = null;
                    // обрезаем по правой границе
                    if (currentPass.time.compareTo(end) >= 0) {
                        right = end;
                        trace("getEmpPresenceInMinutes() - right=[" + Common.formatDatetime(right) + "]");
                    } else {
                        right = currentPass.time;
                        trace("getEmpPresenceInMinutes() - right=[" + Common.formatDatetime(right) + "]");
                    }
                    // The stretch starts at the previous pass. A previous pass before begin, or no
                    // previous pass at all, means the employee counts as inside from begin.
                    if (index > 0) {
                        EmpPass previousPass = empData.passes.get(index - 1);
                        trace("getEmpPresenceInMinutes() - has previous pass = [ time=[" + Common.formatDatetime(previousPass.time) + "], direction=" + previousPass.direction.name() + " ]");
                        if (previousPass.time.compareTo(begin) >= 0) {
                            // не нужно обрезать по левой границе
                            left = previousPass.time;
                            trace("getEmpPresenceInMinutes() - left=[" + Common.formatDatetime(left) + "]");
                        } else {
                            // обрезаем
                            left = begin;
                            trace("getEmpPresenceInMinutes() - left=[" + Common.formatDatetime(left) + "]");
                        }
                    } else {
                        // нет предыдущих проходов
                        trace("getEmpPresenceInMinutes() - no previous pass");
                        left = begin;
                        trace("getEmpPresenceInMinutes() - left=[" + Common.formatDatetime(left) + "]");
                    }
                    trace("getEmpPresenceInMinutes() - work ms += " + (right.getTime() - left.getTime()));
                    r += right.getTime() - left.getTime();
                }
                // The loop condition stops after the first pass at or after end has been handled,
                // so an OUT just past the interval still closes the open stretch.
                index++;
            }
            while (index != empData.passes.size() && currentPass.time.compareTo(end) < 0);
            trace("getEmpPresenceInMinutes() - work minutes = " + r / 1000l / 60l);
            return r / 1000l / 60l;
        }
    }

    public MiscRoyalPlazaHotelReport() {
        super(false, true);
    }

    /**
     * Keeps the inclusive range for the per-day loop and passes setPeriod a range that extends one
     * day past end.
     */
    public void setDateRange(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
        setPeriod(begin, Common.addDaysToDate(end, 1));
    }

    @Override
    protected void generateReport() throws Exception {
        // Rejects a missing or reversed range with a message dialog and produces no report.
        if (begin == null || end == null || begin.compareTo(end) > 0) {
            Common.error(MainWindow.get(), Common.getStr("MiscRoyalPlazaHotel.WrongPeriod"));
            return;
        }
        // проверяем наличие дополнительного параметра сотрудников ...
        int raiseIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,
                Common.getStr("MiscRoyalPlazaHotel.Raise")
        );
        // The raise parameter is looked up by its localized display name among employee
        // parameters. Without it the report stops, since load reads its values.
        if (raiseIdx == -1) {
            Common.error(MainWindow.get(), Common.getStr("MiscRoyalPlazaHotel.Raise.NotExists"));
            return;
        }
        // Must be set before holder.load, which reads raise.getParamIdx().
        raise = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, raiseIdx);
        // retrieve AP list where controls perimeter
        final ApMask apMask = new ApMask();
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet r = connection.query("SELECT ID FROM DEVICES WHERE CONTROLSPERIMETER=1");
            while (r.next()) {
                apMask.set(r.getInt("ID"));
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
        trace("personal selection = " + personalSelection.toString());
        trace("AP list = " + apMask.getString());
        // initialize holder
        holder = new EmpPresenceDataHolder();
        // Called by the log parser for each detected pass. It drops passes at other devices or by
        // unselected employees and records the rest at the event time xDate.
        logEventDispatcher = new LogEventAdapter() {
            @Override
            public void on2PassDetected2(
                    Date xDate,
                    long frameTs,
                    int iDev,
                    LogEventDispatcher.Direction2 eDirection,
                    int eReason,
                    int alkoValue,
                    int iEmp,
                    byte[] bKey) {
                // check ap
                if (!apMask.get(iDev))
                    return;
                // check emp selection
                if (!personalSelection.contains(iEmp))
                    return;
                // add pass to holder
                holder.addEmpPass(iEmp, eDirection, xDate);
            }
        };
        // attach dispatcher
        setLogEventDispatcher(logEventDispatcher);
        // set initial parameters
        dbLogParser.setFetchEmpId0(false);
        // Hands the parser the same employee set and device mask that the callback checks.
        dbLogParser.setFetchEmpIdSet(personalSelection);
        dbLogParser.setFetchApId0(false);
        dbLogParser.setFetchApIdSet(apMask);
        // Opens the spreadsheet output for the named template; the HEAD row carries the creation
        // time and the range.
        beginReport(Reporter.Destination.DEST_XL, "misc_royal_plaza_hotel");
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
        xlWriter.setValue("DATEBEG", Common.dateToStrNoTime(begin));
        xlWriter.setValue("DATEEND", Common.dateToStrNoTime(end));
        xlWriter.endRow();
        // Log parsing reports progress over 0 to 50 percent, and the per-employee loop below fills
        // 50 to 100.
        parseLogsForDateRangeProgress1 = 0;
        parseLogsForDateRangeProgress2 = 50;
        // If parsing does not succeed, the output is closed with only the header, and nothing is
        // loaded or opened.
        if (!parseLogsForDateRange()) {
            endReport();
            return;
        }
        // load data
        holder.load();
        // sort by emp name
        List<Map.Entry<Integer, EmpData>> data = new ArrayList<Map.Entry<Integer, EmpData>>(holder.data.entrySet());
        Collections.sort(data, new Comparator<Map.Entry<Integer, EmpData>>() {
            @Override
            public int compare(Map.Entry<Integer, EmpData> o1, Map.Entry<Integer, EmpData> o2) {
                // sorting by employee name
                String name1 = o1.getValue().name;
                String name2 = o2.getValue().name;
                return name1.compareTo(name2);
            }
        });
        // iterate through data
        int count = data.size() * (1 + Common.daysBetweenDates(begin, end));
        int done = 0;
        for (Map.Entry<Integer, EmpData> entry : data) {
            int empId = entry.getKey();
            trace("emp with id=" + empId);
            // Days are walked from the start of begin's day, and the loop body runs at least once.
            Date currentDate = Common.truncDate(begin);
            int totalRuleWorkMinutes = 0;
            int totalFactWorkMinutes = 0;
            int totalViolationMinutes = 0;
            do {
                trace("current date = [" + Common.formatDate(currentDate) + "]");
                // day total
                int currentDateRuleWorkMinutes = 0;
                int currentDateFactWorkMinutes = 0;
                int currentDateViolationMinutes = 0;
                // get rule for emp at current date
                DayRule currentDateRule = findApplDayRule(empId, currentDate);
                if (currentDateRule != null) {
                    trace("current date rule = [" + currentDateRule.toString() + "]");
                    // calculate emp presence interval
                    DayRuleInfo currentDateRuleInfo = DayRuleInfo.get(currentDateRule);
                    trace("current date rule info = [" + currentDateRuleInfo.toString() + "]");
                    // Work starting at midnight may be the tail of a shift that began the previous
                    // evening. That tail belongs to the previous day, so the previous rule is
                    // checked.
                    if (currentDateRuleInfo.workTimeBeginInMidnight()) {
                        trace("begin in midnight");
                        // дата предыдущих суток
                        Date previousDate = Common.addDaysToDate(currentDate, -1);
                        // previous rule
                        DayRule previousDateRule = findApplDayRule(empId, previousDate);
                        if (previousDateRule != null) {
                            trace("previous date rule = [" + previousDateRule.toString() + "]");
                            // проверяем, нет ли конца рабочего интервала в полночь
                            DayRuleInfo previousDateRuleInfo = DayRuleInfo.get(previousDateRule);
                            trace("previous date rule info = [" + previousDateRuleInfo.toString() + "]");
                            // Overnight case: yesterday's rule runs to midnight and today's starts
                            // there, so only today's after-break part is counted. When today has
                            // no break, after equals before and nothing is counted, because the
                            // whole run was already added to yesterday.
                            if (previousDateRuleInfo.workTimeEndInMidnight()) {
                                trace("overnight");
                                // пропускаем рабочее время до перерыва: оно учтено в предыдущих сутках
                                DayRuleInterval currentDateRuleWorkTimeBeforeBreak = currentDateRuleInfo.getWorkTimeBeforeBreak();
                                DayRuleInterval currentDateRuleWorkTimeAfterBreak = currentDateRuleInfo.getWorkTimeAfterBreak();
                                if (currentDateRuleWorkTimeAfterBreak != null
                                        && !currentDateRuleWorkTimeAfterBreak.empty()
                                        && !currentDateRuleWorkTimeAfterBreak.equals(currentDateRuleWorkTimeBeforeBreak)) {
                                    trace("current date rule has work time after break = [" + currentDateRuleWorkTimeAfterBreak.toString() + "]");
                                    currentDateRuleWorkMinutes += currentDateRuleWorkTimeAfterBreak.toMinutes();
                                    Date from = currentDateRuleWorkTimeAfterBreak.getFirst(currentDate);
                                    Date to = currentDateRuleWorkTimeAfterBreak.getSecond(currentDate);
                                    // получаем время присутствия
                                    currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                                } else {
                                    trace("current date rule has no work time after break");
                                }
                            } else {
                                // Yesterday does not run to midnight, so today's work from 00:00
                                // is counted normally, before and after the break.
                                trace("no overnight");
                                DayRuleInterval currentDateRuleWorkTimeBeforeBreak = currentDateRuleInfo.getWorkTimeBeforeBreak();
                                if (currentDateRuleWorkTimeBeforeBreak != null && !currentDateRuleWorkTimeBeforeBreak.empty()) {
                                    trace("current date rule has work time before break = [" + currentDateRuleWorkTimeBeforeBreak.toString() + "]");
                                    currentDateRuleWorkMinutes += currentDateRuleWorkTimeBeforeBreak.toMinutes();
                                    Date from = currentDateRuleWorkTimeBeforeBreak.getFirst(currentDate);
                                    Date to = currentDateRuleWorkTimeBeforeBreak.getSecond(currentDate);
                                    // получаем время присутствия
                                    currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                                }
                                DayRuleInterval currentDateRuleWorkTimeAfterBreak = currentDateRuleInfo.getWorkTimeAfterBreak();
                                // Skipped when equal to the before-break span, which happens when
                                // the rule has no break, so the run is not counted twice.
                                if (currentDateRuleWorkTimeAfterBreak != null
                                        && !currentDateRuleWorkTimeAfterBreak.empty()
                                        && !currentDateRuleWorkTimeAfterBreak.equals(currentDateRuleWorkTimeBeforeBreak)) {
                                    trace("current date rule has work time after break = [" + currentDateRuleWorkTimeAfterBreak.toString() + "]");
                                    currentDateRuleWorkMinutes += currentDateRuleWorkTimeAfterBreak.toMinutes();
                                    Date from = currentDateRuleWorkTimeAfterBreak.getFirst(currentDate);
                                    Date to = currentDateRuleWorkTimeAfterBreak.getSecond(currentDate);
                                    // получаем время присутствия
                                    currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                                }
                            }
                        } else {
                            // previous - null
                            trace("previous date rule = NULL. no overnight");
                            // No rule yesterday means there is no shift to continue; today's parts
                            // are counted like on any other day.
                            DayRuleInterval currentDateRuleWorkTimeBeforeBreak = currentDateRuleInfo.getWorkTimeBeforeBreak();
                            if (currentDateRuleWorkTimeBeforeBreak != null && !currentDateRuleWorkTimeBeforeBreak.empty()) {
                                trace("current date rule has work time before break = [" + currentDateRuleWorkTimeBeforeBreak.toString() + "]");
                                currentDateRuleWorkMinutes += currentDateRuleWorkTimeBeforeBreak.toMinutes();
                                Date from = currentDateRuleWorkTimeBeforeBreak.getFirst(currentDate);
                                Date to = currentDateRuleWorkTimeBeforeBreak.getSecond(currentDate);
                                // получаем время присутствия
                                currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                            }
                            DayRuleInterval currentDateRuleWorkTimeAfterBreak = currentDateRuleInfo.getWorkTimeAfterBreak();
                            if (currentDateRuleWorkTimeAfterBreak != null
                                    && !currentDateRuleWorkTimeAfterBreak.empty()
                                    && !currentDateRuleWorkTimeAfterBreak.equals(currentDateRuleWorkTimeBeforeBreak)) {
                                trace("current date rule has work time after break = [" + currentDateRuleWorkTimeAfterBreak.toString() + "]");
                                currentDateRuleWorkMinutes += currentDateRuleWorkTimeAfterBreak.toMinutes();
                                Date from = currentDateRuleWorkTimeAfterBreak.getFirst(currentDate);
                                Date to = currentDateRuleWorkTimeAfterBreak.getSecond(currentDate);
                                // получаем время присутствия
                                currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                            }
                        }
                    } else {
                        // иначе все внутри суток ..
                        trace("no begin in midnight");
                        // Work does not open at midnight, so both parts belong wholly to this day.
                        // Each part's length adds to the norm, and the presence measured inside it
                        // adds to the fact.
                        DayRuleInterval currentDateRuleWorkTimeBeforeBreak = currentDateRuleInfo.getWorkTimeBeforeBreak();
                        if (currentDateRuleWorkTimeBeforeBreak != null && !currentDateRuleWorkTimeBeforeBreak.empty()) {
                            trace("current date rule has work time before break = [" + currentDateRuleWorkTimeBeforeBreak.toString() + "]");
                            currentDateRuleWorkMinutes += currentDateRuleWorkTimeBeforeBreak.toMinutes();
                            Date from = currentDateRuleWorkTimeBeforeBreak.getFirst(currentDate);
                            Date to = currentDateRuleWorkTimeBeforeBreak.getSecond(currentDate);
                            // получаем время присутствия
                            currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                        }
                        DayRuleInterval currentDateRuleWorkTimeAfterBreak = currentDateRuleInfo.getWorkTimeAfterBreak();
                        if (currentDateRuleWorkTimeAfterBreak != null
                                && !currentDateRuleWorkTimeAfterBreak.empty()
                                && !currentDateRuleWorkTimeAfterBreak.equals(currentDateRuleWorkTimeBeforeBreak)) {
                            trace("current date rule has work time after break = [" + currentDateRuleWorkTimeAfterBreak.toString() + "]");
                            currentDateRuleWorkMinutes += currentDateRuleWorkTimeAfterBreak.toMinutes();
                            Date from = currentDateRuleWorkTimeAfterBreak.getFirst(currentDate);
                            Date to = currentDateRuleWorkTimeAfterBreak.getSecond(currentDate);
                            // получаем время присутствия
                            currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                        }
                    }
                    // Work running to midnight may continue into tomorrow. If tomorrow's rule
                    // opens at midnight, tomorrow's pre-break part is added to today's norm and
                    // fact, measured on tomorrow's date.
                    if (currentDateRuleInfo.workTimeEndInMidnight()) {
                        trace("end in midnight");
                        // дата действия следующей цепочки интервалов
                        Date nextDate = Common.addDaysToDate(currentDate, 1);
                        // next rule
                        DayRule nextDateRule = findApplDayRule(empId, nextDate);
                        if (nextDateRule != null) {
                            trace("next date rule = [" + nextDateRule.toString() + "]");
                            // проверяем, нет ли начала рабочего интервала в полночь
                            DayRuleInfo nextDateRuleInfo = DayRuleInfo.get(nextDateRule);
                            trace("next date rule info = [" + nextDateRuleInfo.toString() + "]");
                            if (nextDateRuleInfo.workTimeBeginInMidnight()) {
                                trace("overnight");
                                // добавляем рабочее время следующих суток до перерыва
                                DayRuleInterval nextDateRuleWorkTimeBeforeBreak = nextDateRuleInfo.getWorkTimeBeforeBreak();
                                if (nextDateRuleWorkTimeBeforeBreak != null && !nextDateRuleWorkTimeBeforeBreak.empty()) {
                                    trace("next date rule has work time before break = [" + nextDateRuleWorkTimeBeforeBreak.toString() + "]");
                                    // Example: today 22:00-24:00 gives 120 minutes, and tomorrow
                                    // 00:00-06:00 with no break adds 360, so today's norm is 480
                                    // and tomorrow counts none of it.
                                    currentDateRuleWorkMinutes += nextDateRuleWorkTimeBeforeBreak.toMinutes();
                                    Date from = nextDateRuleWorkTimeBeforeBreak.getFirst(nextDate);
                                    Date to = nextDateRuleWorkTimeBeforeBreak.getSecond(nextDate);
                                    // получаем время присутствия
                                    currentDateFactWorkMinutes += holder.getEmpPresenceInMinutes(empId, from, to);
                                } else {
                                    trace("next date rule has no work time before break");
                                }
                            } else {
                                trace("no overnight");
                            }
                        } else {
                            trace("next date rule = NULL. no overnight");
                        }
                    }
                } else {
                    trace("current date rule is NULL");
                }
                // exclude raise
                long raise = holder.getEmpRaise(empId);
                if (raise == -1) {
                    trace("raise=-1 for emp with id = " + empId);
                    raise = 0;
                }
                currentDateRuleWorkMinutes -= raise;
                currentDateFactWorkMinutes -= raise;
                if (currentDateRuleWorkMinutes < 0)
                    currentDateRuleWorkMinutes = 0;
                if (currentDateFactWorkMinutes < 0)
                    currentDateFactWorkMinutes = 0;
                if (currentDateFactWorkMinutes > currentDateRuleWorkMinutes)
                    currentDateFactWorkMinutes = currentDateRuleWorkMinutes;
                // Violation is the shortfall. Example: norm 480, fact 400, raise 30 gives 450 and
                // 370, so the violation is 80; with fact 500 the capped fact is 450 and the
                // violation is 0.
                currentDateViolationMinutes += (currentDateRuleWorkMinutes - currentDateFactWorkMinutes);
                // increment total values
                totalRuleWorkMinutes += currentDateRuleWorkMinutes;
                totalFactWorkMinutes += currentDateFactWorkMinutes;
                totalViolationMinutes += currentDateViolationMinutes;
                // fill the row
                trace("rule work minutes = " + currentDateRuleWorkMinutes);
                trace("fact work minutes = " + currentDateFactWorkMinutes);
                trace("violation minutes = " + currentDateViolationMinutes);
                trace("-----------------------------------------------------------------------------");
                // One row per employee per day. RULE and FACT are left blank when the day has no
                // norm, and VIOLATION is blank when there is no shortfall.
                xlWriter.beginRow("ROW");
                xlWriter.setValue("NAME", holder.getEmpName(empId));
                // isEmpty needs a non-null value; the id comes from data and EmpData starts with
                // empty strings.
                xlWriter.setValue("POS", holder.getEmpPos(empId).isEmpty() ? "" : holder.getEmpPos(empId));
                xlWriter.setValue("DEP", holder.getEmpDep(empId).isEmpty() ? "" : holder.getEmpDep(empId));
                xlWriter.setValue("DATE", Common.formatDate(currentDate));
                xlWriter.setValue("RULE", currentDateRuleWorkMinutes > 0 ? minToStr(currentDateRuleWorkMinutes) : "");
                xlWriter.setValue("FACT", currentDateRuleWorkMinutes > 0 ? minToStr(currentDateFactWorkMinutes) : "");
                xlWriter.setValue("VIOLATION", currentDateViolationMinutes > 0 ? minToStr(currentDateViolationMinutes) : "");
                xlWriter.endRow();
                done++;
                setProgressValue(50.0 + 50.0 / count * done);
                // Advances one day; the loop ends once the day is after end.
                currentDate = Common.addDaysToDate(currentDate, 1);
            }
            while (currentDate.compareTo(end) <= 0);
            // total row
            trace("TOTAL: rule=" + totalRuleWorkMinutes + ", fact=" + totalFactWorkMinutes + ", violation=" + totalViolationMinutes);
            // Total row after each employee's days, with a localized label in the DATE column and
            // the summed day figures.
            xlWriter.beginRow("ROW");
            xlWriter.setValue("NAME", holder.getEmpName(empId));
            xlWriter.setValue("POS", holder.getEmpPos(empId).isEmpty() ? "" : holder.getEmpPos(empId));
            xlWriter.setValue("DEP", holder.getEmpDep(empId).isEmpty() ? "" : holder.getEmpDep(empId));
            xlWriter.setValue("DATE", Common.getStr("MiscRoyalPlazaHotel.Total"));
            xlWriter.setValue("RULE", totalRuleWorkMinutes > 0 ? minToStr(totalRuleWorkMinutes) : "");
            xlWriter.setValue("FACT", totalRuleWorkMinutes > 0 ? minToStr(totalFactWorkMinutes) : "");
            xlWriter.setValue("VIOLATION", totalViolationMinutes > 0 ? minToStr(totalViolationMinutes) : "");
            xlWriter.endRow();
            done++;
            setProgressValue(50.0 + 50.0 / count * done);
        }
        endReport();
        openReport();
    }

    /**
     * Formats minutes as HH:MM without wrapping hours at 24, so 2530 gives 42:10. Values passed
     * here are never negative because of the clamping above.
     */
    private String minToStr(long min) {
        long hours = min / 60;
        long minutes = min - hours * 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Debug output to standard out, enabled by the DebugRoyalPlazaHotelReport configuration flag,
     * which is read on every call.
     */
    private void trace(String s) {
        if (!Configuration.get().getValueBoolean("DebugRoyalPlazaHotelReport"))
            return;
        System.out.println(s);
    }
}
