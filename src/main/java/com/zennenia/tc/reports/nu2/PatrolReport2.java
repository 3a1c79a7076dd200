/*
 * Builds a spreadsheet of patrol gaps. A gap is a stretch, inside a patrol rule's scheduled time
 * ranges, in which no bound employee passed a bound access point within the rule's maximum
 * interval. Rules overlapping the requested dates are read from PATROL. One PatrolRuleInspector is
 * made for each rule-to-access-point row in PATROL_DEVBINDINGS and is given that rule's employees
 * from PATROL_EMPBINDINGS. The event log is then parsed over a widened date range, and each event
 * carrying an employee goes to all inspectors, which emit Foul records; a final flush closes gaps
 * still open at the end. Fouls overlapping the requested range are gathered in mResultFouls,
 * sorted and written row by row.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.patrol.PatrolItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DebugTrace;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatrolReport2 extends Report {

    /**
     * Set by execute; generateReport and sortResultFouls read the access point filter, the rule
     * filter and the sort choice from it.
     */
    private PatrolReport2ParamPanel reportParamPanel = null;
    private Date                 startDate;
    private Date                 endDate;
    /**
     * Log parsing window. startDate is widened back to the earliest current interval start of any
     * inspector, and endDate forward to the end of the interval containing it. This lets passes
     * made before the report start, and gaps running past its end, be seen.
     */
    private Date                 startDateExtra;
    private Date                 endDateExtra;


    /**
     * Rules fetched by fetchPatrolItems, keyed by rule ID; formPatrolRuleInspectors looks each
     * binding row up here.
     */
    private HashMap<Integer, PatrolItem> patrolItems = null;
    /**
     * Comma-separated IDs of the fetched rules, such as "3,7", spliced into the IN lists of both
     * binding queries.
     */
    private String patrolItemIds = null;
    /**
     * One inspector per rule and access point binding, so a rule bound to two access points gives
     * two independent inspectors.
     */
    private List<PatrolRuleInspector> patrolRuleInspectors = null;
    /**
     * Holds only fouls that passed the date check in addValidFoulsToResultFouls, whether they came
     * from onPass or from the final flush.
     */
    private List<Foul> mResultFouls = new ArrayList<>();
    private boolean logEnable = true;


    @Override
    public ReportParamPanel createReportParamPanel() {
        return new PatrolReport2ParamPanel();
    }


    /**
     * Rejects a panel of another type, or a missing or reversed range, with an error dialog before
     * anything starts; equal start and end dates are accepted. The progress display is then made
     * cancelable with a visible log and set to close on completion, which a parse failure later
     * turns off.
     */
    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        if (!(xReportParamPanel instanceof PatrolReport2ParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (PatrolReport2ParamPanel)xReportParamPanel;

        startDate = reportParamPanel.getDatetime1();
        endDate = reportParamPanel.getDatetime2();

        if (startDate == null || endDate == null || endDate.before(startDate)) {
            Common.error(MainWindow.get(), Common.getStr("PatrolReport.badDateRange"));
            return;
        }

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
     * Each of the three setup steps returns false when it finds nothing; in that case dumpResult
     * still writes a report holding only the header.
     */
    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, IOException, ReportingException {

        log("--- PatrolReport2.generateReport --- ");
        //select all patrolItems from db that match startDate endDate
        String sStartDate = Common.formatDate(startDate);
        String sEndDate = Common.formatDate(endDate);
        // Matches rules whose period overlaps the report range. The first clause catches periods
        // covering startDate, the second those covering endDate, the third those lying strictly
        // inside. For a range from the 10th to the 20th, rules of 1st–12th, 18th–25th and
        // 12th–15th match, but 21st–30th does not.
        String intervalConstrainQueryPart = String.format("(STARTDATE<='%s' AND ENDDATE>='%s') OR " +
                                                          "(STARTDATE<='%s' AND ENDDATE>='%s') OR " +
                                                          "(STARTDATE>'%s' AND ENDDATE<'%s') ",
                                                          sStartDate,sStartDate, sEndDate,sEndDate, sStartDate,sEndDate);

        if(!fetchPatrolItems(reportParamPanel.getPatrolRuleFilter().getWhereList(), intervalConstrainQueryPart)){
            log("No patrol rules was set in request interval");
            dumpResult();
            return;
        }

        if(!formPatrolRuleInspectors()){
            log("No patrol rules was bind to any access points" );
            dumpResult();
            return;
        }

        if(!updatePatrolRuleInspectorsEmp()){
            log("No patrol rules was bind to any employee");
            dumpResult();
            return;
        }

        for(PatrolRuleInspector val:patrolRuleInspectors){
            log(val.toString());
            val.getPatrolItem().getDays().forEach(dayRule -> {
                log(DayRule.intervalsToStr(dayRule.getIn(), "---"));
            });
            log(val.getIntervalBoundsString());
        }

        // The union of all inspectors' employees restricts both the parser fetch and the log
        // filter; an empty union is passed as null rather than as an empty set.
        Set<Integer> empFilterSet = new HashSet<>();
        for(PatrolRuleInspector val:patrolRuleInspectors){
            List<Integer> tEmpId = val.empIdList;
            if(tEmpId != null){
                empFilterSet.addAll(tEmpId);
            }
        }
        if (empFilterSet.isEmpty()) empFilterSet = null;

        ApMask apMask = null;

        // The access point mask is built only when the filter is active; otherwise null goes to
        // setFetchApIdSet.
        if(reportParamPanel.getApFilter().isActive()){
            apMask = new ApMask(reportParamPanel.getApFilter().getIdSetIfActive());
        }

        // Each handled event kind, pass or not, is reduced to its device, employee and time and
        // handed to onPass. Whether it counts as a patrol pass is decided inside each inspector by
        // access point and employee.
        LogEventAdapter logAdapter = new LogEventAdapter() {

            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2PassDeny2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2DevAction(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, LogEventDispatcher.DevAction eDevAction, int iEmp, byte[] bKey) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2PassAllowed(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int iEmp, byte[] bKey) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2MngStateChanged(Date xDate, long frameTs, int iDev, int iEmp, int iOldState, int iNewState, LogEventDispatcher.MngStateChangeReason eReason) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2PassAborted(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2WaitingRuleStage(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iEmp, byte[] bKey, int stage, int lineId) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2FaceVFailed(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iEmp) {
                onPass(iDev, iEmp, xDate);
            }

            @Override
            public void on2FaceId(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iEmp) {
                onPass(iDev, iEmp, xDate);
            }
        };

        // Clones keep startDate and endDate untouched while the extra bounds are widened; the foul
        // date check still uses the unwidened dates.
        startDateExtra = (Date)startDate.clone();
        endDateExtra = (Date)endDate.clone();
        //calculate the extra interval
        Date tDate;
        for(PatrolRuleInspector val:patrolRuleInspectors){
            // Inspectors are built at startDate, so their current interval is the first one ending
            // at or after it. If that interval began earlier, for example 08:00 for a report
            // starting at 10:00, parsing starts at 08:00 so passes between 08:00 and 10:00 set the
            // gap start correctly. Exhausted inspectors give null and are skipped.
            tDate = val.getCurrentIntervalStartDate();
            if (tDate != null && tDate.before(startDateExtra)){
                startDateExtra = (Date)tDate.clone();
            }

            // For an endDate of 12:00 inside an interval of 08:00–17:59:59.999, this yields
            // 17:59:59.999, so a gap open at the report end can still be closed by a later pass or
            // by the interval end.
            tDate = val.getExtraEndDate(endDate);
            if (tDate.after(endDateExtra)){
                endDateExtra = (Date)tDate.clone();
            }
        }

        // Events cannot lie beyond the current time, so the end is clamped to it; the final flush
        // below starts from this value.
        Date nowTime = new Date();
        if(endDateExtra.after(nowTime)){
            log("endDateExtra corrected from: " + Common.dateToStr(endDateExtra) + " to: " + Common.dateToStr(nowTime));
            endDateExtra = nowTime;
        }


        log("constrain dates {" +
                "startDate: "      + Common.dateToStr(startDate) +
                " endDate: "       + Common.dateToStr(endDate) +
                " startDateExtra: "+ Common.dateToStr(startDateExtra) +
                " endDateExtra: "  + Common.dateToStr(endDateExtra) +
                "}");

        LogFilter logFilter = new LogFilter();
        logFilter.setLogEventDispatcher(logAdapter);
        logFilter.setEmpIdSet(empFilterSet);
        logFilter.setDateBegin(startDateExtra);
        logFilter.setDateEnd(endDateExtra);
        logFilter.loadFilter("PATROL_REPORT2");

        DbLogParser dbLogParser = new DbLogParser();
        dbLogParser.setDateRange(startDateExtra, endDateExtra);
        dbLogParser.setProgressDialog(this, 0, 100);
        dbLogParser.setFetchEmpIdSet(empFilterSet);
        dbLogParser.setFetchEmpId0(false);
        dbLogParser.setFetchApIdSet(apMask);
        dbLogParser.setFetchApId0(false);
        dbLogParser.setEventDispatcher2(logFilter);


        // On a parse failure the error goes to the dialog log, the dialog stays open and no
        // spreadsheet is written.
        try {
            dbLogParser.parse();
        } catch (Exception e) {
            Common.logException(e);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), e.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        try{
            if(patrolRuleInspectors != null) {
                for (PatrolRuleInspector val : patrolRuleInspectors) {
                    // Final flush. A date 1 ms past the parsed range is fed with fixDate true.
                    // This commits a gap still open inside the current interval, marked
                    // unfinished, and steps through intervals that ended before that date,
                    // committing their gaps up to each interval end.
                    List<Foul> tFoulList = val.nextDate(new Date(endDateExtra.getTime() + 1), true);
                    addValidFoulsToResultFouls(tFoulList);
                }
            }
        }catch (Exception e){
            log(e.toString());
            throw e;
        }

        dumpResult();
    }


    /**
     * Cancellation is checked before and after sorting and again before every row; a cancel while
     * rows are written closes the workbook with xlsEnd(false).
     */
    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException {
        if(toBeTerminated())return;
        sortResultFouls();
        if (toBeTerminated()) return;

        log("ResultFouls Array:");
        for(Foul val:mResultFouls){
            log("    " + val);
        }

        xlsBegin("patrol2");

        //Заголовок отчёта.
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStrNoTime(startDate));
        xlsWriter().setValue("DATEEND", Common.dateToStrNoTime(endDate));
        xlsWriter().endRow();
        xlsWriter().beginRow("HEAD11");
        xlsWriter().endRow();

        //Основная часть
        int i = 0;
        double progressMax = 100;
        double progressMin = 0;
        setProgressValue(progressMin);
        for (Foul val : mResultFouls) {
            if (toBeTerminated()) {
                xlsEnd(false);
                return;
            }
            // Progress follows the row index: with 4 fouls the rows report 0, 25, 50 and 75, and
            // 100 is set after the loop.
            double d = (double) i / mResultFouls.size();
            setProgressValue(progressMin + (progressMax - progressMin) * d);
            // Every row but the last uses template row ROW11 and the last uses ROW12, so the
            // template can format the final row on its own.
            if (i < mResultFouls.size() - 1) xlsWriter().beginRow("ROW11");
            else xlsWriter().beginRow("ROW12");
            i++;

            xlsWriter().setValue("PATROLRULE", val.getName());
            // The access point is written as its ID in parentheses, for example "(12)".
            xlsWriter().setValue("AP", String.format("(%d)",val.getApId()));
            xlsWriter().setValue("DATE1", Common.dateToStrNoTime(val.getStartTime()));
            xlsWriter().setValue("TIME1", Common.timeToStr(val.getStartTime()));
            // Unfinished fouls were still open at the end of the parsed range, so their end date
            // and time cells stay empty.
            if(!val.isUnfinished()){
                xlsWriter().setValue("DATE2", Common.dateToStrNoTime(val.getEndTime()));
                xlsWriter().setValue("TIME2", Common.timeToStr(val.getEndTime()));
            }
            xlsWriter().endRow();
        }
        setProgressValue(progressMax);

        xlsEnd(true);
    }



    /**
     * Keeps a foul that overlaps the report range: it must not end before startDate and must not
     * start after endDate plus one minute minus 1 ms. With endDate 18:00:00.000 the limit is
     * 18:00:59.999, so a foul starting at 18:00:30 is kept and one starting at 18:01:00 is
     * dropped. A null list, which nextLog returns for an invalid inspector, adds nothing.
     */
    private void addValidFoulsToResultFouls(List<Foul> foulList){
        if(foulList != null) {
            for (Foul val : foulList) {
                if( !val.getEndTime().before(startDate) &&
                    !val.getStartTime().after(new Date(endDate.getTime() + 60*1000 - 1))){
                    mResultFouls.add(val);
                }
            }
        }
    }


    /**
     * Each selected option sorts over all four keys, so when several flags are set the one applied
     * last decides the order, with the date sort last of all.
     */
    private void sortResultFouls(){
        if(mResultFouls != null) {
            if (reportParamPanel.isSortByPatrolRule()) {
                mResultFouls.sort(Comparator
                                      .comparing(Foul::getName)
                                      .thenComparing(Foul::getRuleId)
                                      .thenComparing(Foul::getApId)
                                      .thenComparing(Foul::getStartTime));
            }

            if (reportParamPanel.isSortByAccessPoint()) {
                mResultFouls.sort(Comparator
                                      .comparing(Foul::getApId)
                                      .thenComparing(Foul::getName)
                                      .thenComparing(Foul::getRuleId)
                                      .thenComparing(Foul::getStartTime));
            }

            if (reportParamPanel.isSortByDate()) {
                mResultFouls.sort(Comparator
                                      .comparing(Foul::getStartTime)
                                      .thenComparing(Foul::getName)
                                      .thenComparing(Foul::getRuleId)
                                      .thenComparing(Foul::getApId));
            }
        }
    }


    /**
     * Makes one inspector per PATROL_DEVBINDINGS row whose rule was fetched, limited to the
     * filtered access points when the filter gives a list, each starting at startDate. Returns
     * true if at least one was made. On an SQL error it returns what was found so far and keeps
     * the inspectors already added. The pooled connection is released on every path.
     */
    private boolean formPatrolRuleInspectors(){
        boolean result = false;
        String whereConstrain;

        String apIds = reportParamPanel.getApFilter().getWhereList();
        if (apIds == null) {
            whereConstrain = "RULE_ID IN(" + patrolItemIds + ")";
        }else{
            whereConstrain = "RULE_ID IN(" + patrolItemIds + ") AND DEV_ID IN(" + apIds + ") ";
        }

        SqlConnection connection = null;
        try{
            connection = SqlPool.alloc();
            String query = "SELECT * FROM PATROL_DEVBINDINGS WHERE " + whereConstrain;
            ResultSet sqlResult = connection.query(query);
            patrolRuleInspectors = new ArrayList<>();
            while(sqlResult.next()) {
                int tRuleId = sqlResult.getInt("RULE_ID");
                int tApId = sqlResult.getInt("DEV_ID");
                PatrolItem tPatrolItem = patrolItems.get(tRuleId);
                if(tPatrolItem != null) {
                    PatrolRuleInspector tPatrolRuleInspector = new PatrolRuleInspector(tPatrolItem, startDate);
                    tPatrolRuleInspector.setAcessPoint(tApId);
                    patrolRuleInspectors.add(tPatrolRuleInspector);
                    result = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Common.logException(e);
            return result;
        }finally{
            SqlPool.release(connection);
        }

        return result;
    }



    /**
     * Each PATROL_EMPBINDINGS row adds its employee to every inspector of that rule, that is once
     * per bound access point. Returns true when at least one employee was added; generateReport
     * stops otherwise, since an inspector without employees is invalid.
     */
    private boolean updatePatrolRuleInspectorsEmp() {
        boolean result = false;
        String whereConstrain = "RULE_ID IN(" + patrolItemIds + ")";
        SqlConnection connection = null;

        try{
            connection = SqlPool.alloc();
            String query = "SELECT * FROM PATROL_EMPBINDINGS WHERE " + whereConstrain;
            ResultSet sqlResult = connection.query(query);
            while(sqlResult.next()){
                int tRuleId = sqlResult.getInt("RULE_ID");
                int tEmpId = sqlResult.getInt("EMP_ID");
                for (PatrolRuleInspector val:patrolRuleInspectors) {
                    if(val.getPatrolItem().getId() == tRuleId){
                        val.addEmployee(tEmpId);
                        result = true;
                    }
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
            Common.logException(e);
            return result;
        }finally{
            SqlPool.release(connection);
        }

        return result;
    }


    /**
     * Combines the date overlap condition with the rule filter's ID list; a null list leaves the
     * IDs unrestricted. patrolItems is replaced by a new map once the query returns. Returns true
     * if any row was read; an SQL error is logged and leaves whatever was read before it.
     */
    private boolean fetchPatrolItems(String ruleIds, String queryTimeConstrains){
        String whereConstrain;
        if(ruleIds == null){
            whereConstrain = queryTimeConstrains;
        }else{
            whereConstrain = "(" + queryTimeConstrains + ") AND ID IN(" + ruleIds + ") ";
        }

        boolean result = false;
        StringBuilder stringBuilder = new StringBuilder();
        SqlConnection connection = null;

        try{
            connection = SqlPool.alloc();
            String query = "SELECT * FROM PATROL WHERE " + whereConstrain;
            ResultSet sqlResult = connection.query(query);
            patrolItems = new HashMap<>();
            while(sqlResult.next()){
                PatrolItem tPatrolItem = new PatrolItem(sqlResult);
                patrolItems.put(tPatrolItem.getId(), tPatrolItem);
                stringBuilder.append(tPatrolItem.getId()); stringBuilder.append(",");
                result = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            Common.logException(e);
        }finally{
            SqlPool.release(connection);
        }

        // Drops the trailing comma, so "3,7," becomes "3,7"; when no row was read patrolItemIds
        // keeps its previous value.
        if( stringBuilder.length() > 0){
            patrolItemIds = stringBuilder.deleteCharAt(stringBuilder.length()-1).toString();
        }

        return result;
    }


    /**
     * Events with employee ID 0 never reach an inspector. Every inspector sees every other event,
     * not only those at its access point, because any later event advances its clock and can
     * reveal a gap that has already run out.
     */
    private void onPass(int apId, int empId, Date date){
        if( empId == 0) return;
        Log tLog = new Log(apId, empId, date);
        try{
            for(PatrolRuleInspector val:patrolRuleInspectors){
                List<Foul> tFoulList = val.nextLog(tLog);
                addValidFoulsToResultFouls(tFoulList);
            }
        }catch (Exception e){
            log(e.toString());
            throw e;
        }
    }


    /**
     * Watches one rule at one access point. lastValidPassDate is the last counting pass, or the
     * start of the current interval, and foulLimitDate is that time plus maxInterval seconds. An
     * event later than the limit, while the limit lies in the current interval, reveals a gap
     * starting 1 ms after the limit. uncommitedFoul ends at that event and is committed when the
     * event is a pass inside the interval; uncommitedFoulUpToRuleEnd ends at the interval end and
     * is committed when the event lies past the interval.
     */
    private class PatrolRuleInspector{
        private final PatrolItem patrolItem;
        private final List<Integer> empIdList = new ArrayList<>();
        private Integer apId;
        private final Date startDate;
        private PatrolRuleIntervalProcessor patrolRuleIntervalProcessor = null;
        private Date lastPassDate = null;
        private boolean passEvent = false;
        private Date lastValidPassDate = null;
        private Date foulLimitDate = null;
        private Foul uncommitedFoul = null;
        private Foul uncommitedFoulUpToRuleEnd = null;


        /**
         * The processor starts at the first interval ending at or after startDate, and the gap is
         * measured from that interval's start.
         */
        public PatrolRuleInspector(PatrolItem patrolItem, Date startDate){
            this.patrolItem = patrolItem;
            this.startDate = startDate;
            //calculate first startIntervalDate and endIntervalDate
            patrolRuleIntervalProcessor = new PatrolRuleIntervalProcessor(patrolItem, startDate);
            lastValidPassDate = patrolRuleIntervalProcessor.getStrIntervalDate();
            updateFoulLimitDate();
        }

        /**
         * updateLastPass runs before nextDate so that passEvent describes this event alone.
         */
        public List<Foul> nextLog(Log nextLog){
            log("PatrolRuleInspector.nextLog");
            log("    " + patrolItem.getName() + ": " + nextLog);

            if(!isInspectorValid())return null;

            if(patrolRuleIntervalProcessor.isOverFlag()){
                return null;
            }

            updateLastPass(nextLog);

            return nextDate(nextLog.getDate(), false);
        }

        public List<Foul> nextDate(Date nextDate, boolean fixDate){
            log("PatrolRuleInspector.nextDate");
            log("    --- " + patrolItem.getName() + ": " + Common.dateToStr(nextDate) + " passEvent: " + passEvent + " fixDate: " + fixDate);
            log("    --- Current interval : str:" + patrolRuleIntervalProcessor.getStrIntervalDate() + " end:" + patrolRuleIntervalProcessor.getEndIntervalDate());

            int cycleCnt = 0;
            List<Foul> foulList = new ArrayList<>();

            boolean proceed = !patrolRuleIntervalProcessor.isOverFlag();
            while(proceed){
                log("    --- nextDate cycle, pass: " + cycleCnt++);

                // Recomputed each cycle because the previous cycle may have moved
                // lastValidPassDate to a pass or to a new interval start.
                updateFoulLimitDate();

                log("    --- foulLimitDate: " + Common.dateToStr(foulLimitDate) + " nextDate: " + Common.dateToStr(nextDate));
                log("    --- check the foul and add to uncommitedFoul and uncommitedFoulUpToRuleEnd");
                //check the foul and add to uncommitedFoul and uncommitedFoulUpToRuleEnd
                if (nextDate.after(foulLimitDate) && patrolRuleIntervalProcessor.isDateInInterval(foulLimitDate)) {
                    uncommitedFoul = new Foul(patrolItem.getId(), patrolItem.getName(), apId, new Date(foulLimitDate.getTime() + 1), nextDate);
                    uncommitedFoulUpToRuleEnd = new Foul(patrolItem.getId(), patrolItem.getName(), apId, uncommitedFoul.startTime, patrolRuleIntervalProcessor.getEndIntervalDate());
                } else {
                    uncommitedFoul = null;
                    uncommitedFoulUpToRuleEnd = null;
                }

                log("    --- uncommitedFoul: " + uncommitedFoul + " uncommitedFoulUpToRuleEnd: " + uncommitedFoulUpToRuleEnd);
                log("    --- check if event in interval and it is passEvent");
                //check if event in interval and it is passEvent
                if(patrolRuleIntervalProcessor.isDateInInterval(nextDate) && (passEvent || fixDate)){
                    if(uncommitedFoul != null){
                        if(fixDate){
                            uncommitedFoul.setUnfinished(fixDate);
                        }
                        log("    --- commiting uncommitedFoul: " + uncommitedFoul);
                        foulList.add(uncommitedFoul);
                    }


                    if(uncommitedFoulUpToRuleEnd != null){
                        uncommitedFoulUpToRuleEnd = null;
                    }
                    lastValidPassDate = nextDate;
                    log("    --- changed lastValidPassDate: " + Common.dateToStr(lastValidPassDate));

                }

                log("    --- check next interval is exist, and go on");
                //check next interval is exist, and go on
                proceed = false;
                // A date past the interval end means no pass closed the gap in time, so the
                // rule-end foul is committed and the processor advances. In the new interval the
                // clock restarts at its start; continuing the example, an event at 18:30 commits
                // 10:30:00.001–17:59:59.999.
                if(nextDate.after( patrolRuleIntervalProcessor.getEndIntervalDate())){
                    proceed = patrolRuleIntervalProcessor.nextTimeRange();
                    if(uncommitedFoulUpToRuleEnd != null) {
                        log("    --- commiting uncommitedFoulUpToRuleEnd: " + uncommitedFoulUpToRuleEnd);
                        foulList.add(uncommitedFoulUpToRuleEnd);
                    }
                    if(proceed) {
                        lastValidPassDate = patrolRuleIntervalProcessor.getStrIntervalDate();
                        log("    --- changed lastValidPassDate: " + Common.dateToStr(lastValidPassDate));
                    }
                }

                log("    --- Next interval is proceed: " + proceed + " str:" + patrolRuleIntervalProcessor.getStrIntervalDate() + " end:" + patrolRuleIntervalProcessor.getEndIntervalDate());

                //check is next cycle needed
                if(proceed){
                    proceed = nextDate.after( patrolRuleIntervalProcessor.getEndIntervalDate());
                    updateFoulLimitDate();
                    log("    --- foulLimitDate was updated: " + Common.dateToStr(foulLimitDate));
                    proceed |= nextDate.after(foulLimitDate) && patrolRuleIntervalProcessor.isDateInInterval(foulLimitDate);
                    proceed |= patrolRuleIntervalProcessor.isDateInInterval(nextDate) && passEvent;
                }

                log("    --- Check is next cycle needed: " + proceed + " nextDate: " + Common.dateToStr(nextDate) + " str:" + patrolRuleIntervalProcessor.getStrIntervalDate() + " end:" + patrolRuleIntervalProcessor.getEndIntervalDate());
            }

            log(" --- result fouls array");
            for(Foul val:foulList) {
                log(val.toString());
            }
            log("Exit PatrolRuleInspector.nextDate");
            return foulList;
        }


        /**
         * passEvent is cleared first, so an event at another access point or by an unbound
         * employee never counts as a pass.
         */
        private void updateLastPass(Log nextLog){
            log("PatrolRuleInspector.updateLastPass");
            passEvent = false;
            if(!isInspectorValid())return;
            if(nextLog == null) return;
            if(nextLog.getApId() != apId) return;
            if(!empIdList.contains(nextLog.getEmpId()))return;
            lastPassDate = (Date)nextLog.getDate().clone();
            passEvent = true;
            log("    lastPassDate: " + Common.dateToStr(lastPassDate) + " passEvent: " + passEvent);
        }


        /**
         * The limit moves only while lastValidPassDate lies inside the current interval; otherwise
         * the previous limit stays. The long cast keeps the product in 64-bit arithmetic, so large
         * maxInterval values do not overflow int; 900 s gives 900000 ms.
         */
        private void updateFoulLimitDate(){
            if(patrolRuleIntervalProcessor.isDateInInterval(lastValidPassDate)){
                Date tDate = new Date(lastValidPassDate.getTime() + ((long)patrolItem.getMaxInterval() * 1000) );
                foulLimitDate = tDate;
            }
        }

        /**
         * Lists every interval of the rule from its start date, using a separate processor so the
         * inspector's own position is untouched. Each line looks like "  0: start --- end" and is
         * used only for the debug log.
         */
        private String getIntervalBoundsString(){
            StringBuilder sb = new StringBuilder();

            PatrolRuleIntervalProcessor patrolRuleIntervalProcessor = new PatrolRuleIntervalProcessor(patrolItem, patrolItem.getStartDate());
            int rowNum = 0;
            while(!patrolRuleIntervalProcessor.isOverFlag()){
                sb.append(String.format("%3d: ", rowNum++));
                sb.append(Common.dateToStr(patrolRuleIntervalProcessor.getStrIntervalDate()));
                sb.append(" --- ");
                sb.append(Common.dateToStr(patrolRuleIntervalProcessor.getEndIntervalDate()));
                sb.append("\n");
                patrolRuleIntervalProcessor.nextTimeRange();
            }
            if(sb.length() > 0){
                sb.deleteCharAt(sb.length()-1);
            }
            return sb.toString();
        }


        /**
         * Walks a fresh processor from the rule's start date and skips intervals ending before
         * argEndDate. If argEndDate falls inside the next interval, that interval's end is
         * returned; if it falls in a gap between intervals or after the last one, argEndDate is
         * returned unchanged.
         */
        public Date getExtraEndDate(Date argEndDate){
            Date result = argEndDate;

            PatrolRuleIntervalProcessor patrolRuleIntervalProcessor = new PatrolRuleIntervalProcessor(patrolItem, patrolItem.getStartDate());
            while(!patrolRuleIntervalProcessor.isOverFlag()){
                Date tDate = patrolRuleIntervalProcessor.getEndIntervalDate();
                if(result.after(tDate)){
                    patrolRuleIntervalProcessor.nextTimeRange();
                }else{
                    if(!result.before(patrolRuleIntervalProcessor.getStrIntervalDate())){
                        result = (Date)tDate.clone();
                    }
                    break;
                }
            }
            return result;
        }

        /**
         * Turns the rule's cyclic day schedule into a sequence of concrete intervals. Day n of the
         * rule period uses day entry n modulo cycleSize. Ranges are minutes of the day with both
         * ends inclusive, so 480–1079 becomes 08:00:00.000–17:59:59.999. The left cursor marks the
         * next range to return, the right cursor scans ahead to merge ranges across midnight, and
         * overFlag stays set once ranges run out.
         */
        private class PatrolRuleIntervalProcessor{
            private final PatrolItem patrolItem; //Patrol rules that needs processing
            private Date strIntervalDate = null; // current interval start
            private Date endIntervalDate = null; // current interval end
            private Date endIntervalDatePrev = null; // historical for validation
            private boolean infiniteRule = false;
            private boolean overFlag = false;

            private int cycleSize = 0;
            private int ruleBoundDayNum = 0; //days between patrolItem.getEndDate() - patrolItem.getStartDate()
            private int leftDayNum = 0; //LeftSearchBoundary DayNum
            private int leftInterval = 0; //LeftSearchBoundary Interval
            private int rightDayNum = 0; //RightSearchBoundary DayNum
            private int rightInterval = 0; //RightSearchBoundary Interval
            private int entryNum = 0;

            public PatrolRuleIntervalProcessor(PatrolItem patrolItem, Date startDate) {
                this.patrolItem = patrolItem;
                endIntervalDatePrev = new Date(0);
                initPatrolRuleIntervalProcessor(startDate);
            }

            /**
             * A rule whose every day is one 0–1439 range becomes a single interval over its whole
             * period. Otherwise the cursors are reset and ranges are advanced until one ends at or
             * after startDate. ruleBoundDayNum counts days inclusively, so a rule from the 1st to
             * the 3rd spans 3 days, and a rule without day entries is exhausted at once.
             */
            private void initPatrolRuleIntervalProcessor(Date startDate){
                entryNum++;
                log("PatrolRuleInspector.PatrolRuleIntervalProcessor.initPatrolRuleIntervalProcessor" + entryNum);
                infiniteRule = checkInfinite();
                if (infiniteRule) {
                    setInfiniteTimeRangeIntervals();
                    if(startDate.after(getEndIntervalDate())) overFlag = true;
                    return;
                }

                cycleSize = patrolItem.getDays().size();
                if ((cycleSize) > 0) {
                    leftDayNum = 0;
                    leftInterval = 0;
                    rightDayNum = 0;
                    rightInterval = 0;
                    ruleBoundDayNum = Common.daysBetweenDates(patrolItem.getStartDate(), patrolItem.getEndDate()) + 1;
                }else{
                    overFlag = true;
                    return;
                }

                do{
                    nextTimeRange();
                }while(!overFlag && startDate.after( getEndIntervalDate()) );
            }

            /**
             * For an all-day rule the single interval is the only one, so any advance exhausts it.
             */
            public boolean nextTimeRange(){
                entryNum++;
                log("PatrolRuleInspector.PatrolRuleIntervalProcessor.nextDayTimeRange" + entryNum);
                if (infiniteRule || overFlag) {
                    overFlag = true;
                    return false;
                }

                DayTimeRange tDayTimeRange;
                boolean procFlag = (tDayTimeRange = nextDayTimeRange()) != null;
                while(procFlag){
                    log("strIntervalDate:" + Common.dateToStr(strIntervalDate) + " endIntervalDate:" + Common.dateToStr(endIntervalDate));
                    // A range whose computed start lies after its end, as a clock change can
                    // produce, is skipped in favour of the next one.
                    if( strIntervalDate.after( endIntervalDate)){
                        log("!!!UNUSUAL EVENT!!! (winter/summer transfere time collision strIntervalDate.after(endIntervalDate)) request next interval");
                        procFlag = (tDayTimeRange = nextDayTimeRange()) != null;
                    }else{
                        procFlag = false;
                    }
                }

                if(overFlag) return false;

                // For a range ending at minute 1439, the last of the day, later ranges starting at
                // minute 0 that begin exactly 1 ms after the current end are merged in. Merging
                // repeats while the merged range also ends at 1439. Monday 1200–1439 followed by
                // Tuesday 0–360 gives Monday 20:00 to Tuesday 06:00:59.999. The left cursor moves
                // past merged ranges so they are not returned again.
                if (tDayTimeRange.get2().get() == 1439 ) {

                    rightDayNum = leftDayNum;
                    rightInterval = leftInterval;
                    procFlag = true;
                    Calendar calendar = new GregorianCalendar();

                    while(procFlag && rightDayNum < ruleBoundDayNum){
                        int dayNum = rightDayNum % cycleSize;
                        if(rightInterval < patrolItem.getDays().get(dayNum).getIn().size()) {
                            tDayTimeRange = patrolItem.getDays().get(dayNum).getIn().get(rightInterval++);
                            if(tDayTimeRange.get1().get() == 0){
                                //now calculate new endIntervalDate

                                int h0 = 0;
                                int m0 = 0;
                                int h1 = tDayTimeRange.get2().get()/60;
                                int m1 = tDayTimeRange.get2().get() - h1*60;

                                calendar.setTime(patrolItem.getStartDate());
                                calendar.add(Calendar.DATE, rightDayNum);
                                calendar.set(Calendar.HOUR_OF_DAY, h0);
                                calendar.set(Calendar.MINUTE, m0);
                                Date tStrDate = calendar.getTime();

                                if(endIntervalDate.getTime() == (tStrDate.getTime() - 1)){
                                    calendar.set(Calendar.HOUR_OF_DAY, h1);
                                    calendar.set(Calendar.MINUTE, m1);
                                    calendar.add(Calendar.MINUTE, 1);
                                    endIntervalDate = new Date(calendar.getTimeInMillis() - 1);

                                    leftDayNum = rightDayNum;
                                    leftInterval = rightInterval;
                                    procFlag = ( tDayTimeRange.get2().get() == 1439 );
                                }else{
                                    procFlag = false;
                                }

                            }else{
                                procFlag = false;
                            }
                        }else{
                            //move to next day
                            rightInterval = 0;
                            rightDayNum++;
                        }
                    }
                }

                log("strIntervalDate:" + Common.dateToStr(strIntervalDate) + " endIntervalDate:" + Common.dateToStr(endIntervalDate)+ " endIntervalDatePrev:" + Common.dateToStr(endIntervalDatePrev));

                // The new interval must start more than a minute after the previous end. For a
                // previous end of 17:59:59.999 and a next start of 18:00, tDate is 18:00:59.999,
                // so the start moves to 18:01:00.000. An interval ending no later than tDate is
                // skipped through a recursive call.
                Date tDate = new Date(endIntervalDatePrev.getTime() + 60*1000 );

                if(tDate.after(strIntervalDate)) {

                    log("!!!UNUSUAL EVENT!!! new Date(endIntervalDatePrev.getTime() + 60*1000).after(strIntervalDate))" +
                                                                "request next interval");

                    if(endIntervalDate.after(tDate)){
                        strIntervalDate = new Date(tDate.getTime() + 1);//revise strIntervalDate
                        //as it defenetely a too big interval just push strIntervalDate up;
                    }else{
                        nextTimeRange();
                    }
                }

                // Recorded after any recursion so the next call compares against the interval now
                // current.
                endIntervalDatePrev = endIntervalDate;

                return !overFlag;
            }

            /**
             * Moves the left cursor over days with no ranges to the next range. The dates are set
             * from the rule start date plus leftDayNum calendar days, and the end is the start of
             * the minute after the end minute, minus 1 ms. Returns null and sets overFlag after
             * the last day of the rule period.
             */
            public DayTimeRange nextDayTimeRange(){
                DayTimeRange tDayTimeRange = null;

                boolean procFlag = true;

                while(procFlag && leftDayNum < ruleBoundDayNum){
                    int dayNum = leftDayNum % cycleSize;
                    if(leftInterval < patrolItem.getDays().get(dayNum).getIn().size()) {
                        tDayTimeRange = patrolItem.getDays().get(dayNum).getIn().get(leftInterval++);
                        procFlag = false;
                    }else{
                        //move to next day
                        leftInterval = 0;
                        leftDayNum++;
                    }
                }

                if(tDayTimeRange == null) {
                    overFlag = true;
                    return null;
                }

                Calendar calendar = new GregorianCalendar();

                calendar.setTime(patrolItem.getStartDate());
                calendar.add(Calendar.DATE, leftDayNum);

                int h0 = tDayTimeRange.get1().get()/60;
                int m0 = tDayTimeRange.get1().get() - h0*60;

                int h1 = tDayTimeRange.get2().get()/60;
                int m1 = tDayTimeRange.get2().get() - h1*60;

                calendar.set(Calendar.HOUR_OF_DAY, h0);
                calendar.set(Calendar.MINUTE, m0);
                strIntervalDate = calendar.getTime();
                calendar.set(Calendar.HOUR_OF_DAY, h1);
                calendar.set(Calendar.MINUTE, m1);
                calendar.add(Calendar.MINUTE, 1);
                endIntervalDate = new Date(calendar.getTimeInMillis() - 1);

                return tDayTimeRange;
            }

            /**
             * An empty day list returns false, so the caller falls through to the cycleSize check
             * and marks the processor exhausted.
             */
            private boolean checkInfinite(){
                if (patrolItem.getDays().size() == 0) return false;
                boolean result = true;
                for(int i = 0; i < patrolItem.getDays().size(); i++){
                    if(patrolItem.getDays().get(i).getIn().size() != 1) {
                        result = false;
                        break;
                    }

                    DayTimeRange dayTimeRange = patrolItem.getDays().get(i).getIn().get(0);
                    if(dayTimeRange.get1().get() != 0 || dayTimeRange.get2().get() != 1439){
                        result = false;
                        break;
                    }
                }

                return result;
            }


            private void setInfiniteTimeRangeIntervals(){
                strIntervalDate = new Date(patrolItem.getStartDate().getTime());
                // The end covers the whole last day: 24 hours minus 1 ms after the rule's end
                // date.
                endIntervalDate = new Date(patrolItem.getEndDate().getTime() + (24*60*60*1000) - 1);
            }


            /**
             * Both bounds are inclusive; an unset interval or a null argument gives false.
             */
            public boolean isDateInInterval(Date val){
                if(strIntervalDate == null) return false;
                if(endIntervalDate == null) return false;
                if(val == null) return false;

                if(val.before(strIntervalDate) || val.after(endIntervalDate)){
                    return false;
                }
                return true;
            }


            public Date getStrIntervalDate() {
                return strIntervalDate;
            }
            public Date getEndIntervalDate() {
                return endIntervalDate;
            }
            public boolean isOverFlag() {
                return overFlag;
            }
        }

        public void addEmployee(int id){ empIdList.add(id);}
        public void setAcessPoint(int id){apId=id;}

        /**
         * Needs at least one employee, an access point and intervals left; nextLog ignores an
         * inspector failing this.
         */
        public boolean isInspectorValid(){
            log("PatrolRuleInspector.isInspectorValid");
            log("    " + patrolItem.getName() + ":  empIdList.isEmpty(): " + empIdList.isEmpty() +
                        " apId: " + apId + " patrolRuleIntervalProcessor.isOverFlag(): " + patrolRuleIntervalProcessor.isOverFlag());
            return     !empIdList.isEmpty() &&
                       apId != null &&
                       !patrolRuleIntervalProcessor.isOverFlag();
        }

        public PatrolItem getPatrolItem() {
            return patrolItem;
        }

        /**
         * Null once exhausted, so generateReport skips such inspectors when widening the start.
         */
        public Date getCurrentIntervalStartDate(){
            return patrolRuleIntervalProcessor.isOverFlag() ? null : patrolRuleIntervalProcessor.getStrIntervalDate();
        }


        private String patrolItemString(){
            return String.format("ID: %d, Name: %s, strDate: %s, endDate: %s",
                                 patrolItem.getId(), patrolItem.getName(), patrolItem.getStartDate(), patrolItem.getEndDate());
        }

        /**
         * isInspectorValid here writes its own log lines as a side effect.
         */
        @Override
        public String toString() {
            return "PatrolRuleInspector{" +
                    "patrolItem={" + patrolItemString() + "}" +
                    ", startDate=" + startDate +
                    ", empIdList=" + empIdList +
                    ", apId=" + apId +
                    ", inspectorValid=" + isInspectorValid() +
                '}';
        }
    }

    /**
     * The date is cloned, so later changes to the caller's Date object do not alter the event.
     */
    private class Log{
        private int apId;
        private int empId;
        private Date date;

        public Log(int apId, int empId, Date date) {
            this.apId = apId;
            this.empId = empId;
            this.date = (Date)date.clone();
        }

        public int getApId() {
            return apId;
        }

        public int getEmpId() {
            return empId;
        }

        public Date getDate() {
            return date;
        }

        @Override
        public String toString() {
            return "Log{" +
                    "apId=" + apId +
                    ", empId=" + empId +
                    ", date=" + Common.dateToStr(date) +
                    '}';
        }
    }


    /**
     * One gap in patrol coverage at one access point. The start and end dates are stored as given,
     * and unfinished is set only by the final flush.
     */
    private class Foul{
        private int ruleId;
        private String name;
        private int apId;
        private Date startTime;
        private Date endTime;
        private  boolean unfinished = false;

        public Foul(int ruleId, String name, int apId, Date startTime, Date endTime) {
            this.ruleId = ruleId;
            this.name = name;
            this.apId = apId;
            this.startTime = startTime;
            this.endTime = endTime;
        }


        public void setUnfinished(boolean unfinished) {
            this.unfinished = unfinished;
        }

        public boolean isUnfinished() {
            return unfinished;
        }

        public String getName() {
            return name;
        }


        public int getRuleId() {
            return ruleId;
        }

        public int getApId() {
            return apId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        @Override
        public String toString() {
            // The name with its trailing comma is padded or cut to 20 characters to keep log
            // columns aligned.
            return "Foul{" +
                    "ruleId=" + ruleId +
                    ", name=" + String.format("%-20.20s",name + ",") +
                    " apId=" + apId +
                    ", startTime=" + Common.dateToStr(startTime) +
                    ", endTime=" + Common.dateToStr(endTime) +
                    ", unfinished=" + unfinished +
                    '}';
        }
    }

    /**
     * All diagnostic output passes through here and is suppressed when logEnable is false.
     */
    private void log(String arg){
        if(logEnable)DebugTrace.trace(arg);
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

}
