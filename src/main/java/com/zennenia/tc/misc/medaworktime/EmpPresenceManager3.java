/*
 * Turns door passes into per-employee presence intervals, one day at a time. The caller sets the
 * period, the employee filter and the record factory, calls onParseBegin, and then for each day
 * calls onDayBegin, onPassDetected for each pass in time order, and onDayEnd. Records live in one
 * map keyed by employee id and are kept across days, so the location and the last pass device
 * carry over into the next day. onDayEnd reads side parameter 0 for each employee to choose the
 * mode. PERIM turns entries and exits into inside intervals and then joins short breaks within the
 * day; FIRST_TO_LAST spans the first to the last pass.
 */
package com.zennenia.tc.misc.medaworktime;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.EmpPresenceManager;
import com.zennenia.tc.reports.fw.EmpPresenceManagerMode;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceRecordFactory;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Vector;

public class EmpPresenceManager3 implements EmpPresenceManager {

    /**
     * PERIM counts time from an entry into the zone named by DbStr.Zone.0 to the next exit;
     * FIRST_TO_LAST takes one span from the day's first pass to its last, ignoring direction.
     */
    public enum Mode{
        PERIM,
        FIRST_TO_LAST
    }

    /**
     * With DAY_BASED, onDayBegin clears each record's intervals, so only the current day's
     * intervals remain; otherwise intervals pile up over the whole parse.
     */
    private EmpPresenceManagerMode empPresenceManagerMode = EmpPresenceManagerMode.NORMAL;
    private Mode mode = Mode.PERIM;

    // Special logic flags
    private boolean specIgnorePresenceWithNoExit = false;
    /**
     * When true, PERIM leaves r.location as it was, so the next day starts from the location
     * stored before this day rather than from where the day's passes ended.
     */
    private boolean specNoOvernight= false;

    private EmpPresenceRecordFactory customRecordFactory = null;

    private java.util.Date dateBeg;
    private java.util.Date dateEnd;
    private java.util.Date logBeg;
    private java.util.Date logEnd;

    /**
     * When null, onPassDetected accepts passes for every employee.
     */
    private HashSet<Integer> empSet = null;

    private HashMap<Integer, EmpPresenceRecord> data = new HashMap<Integer, EmpPresenceRecord>();

    /**
     * Set by onDayBegin; PERIM starts a carried-over presence at this instant and closes open ones
     * one day later, and joinIntervalsWithRules uses it as the start of its filter window.
     */
    private java.util.Date curDay = null;
    private ApMask perimApMask;

    public EmpPresenceManager3(EmpPresenceManagerMode eMode1, Mode eMode2){
        this.empPresenceManagerMode = eMode1;
        this.mode = eMode2;
    }
    public void setRecordFactory(EmpPresenceRecordFactory xFactory){
        this.customRecordFactory = xFactory;
    }

    public void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd)
    {
        this.dateBeg = lDateBeg;
        this.dateEnd = lDateEnd;
        this.logBeg = lLogBeg;
        this.logEnd = lLogEnd;
    }
    public void setPersonalSelection(HashSet<Integer> xEmpSet){
        this.empSet = xEmpSet;
    }

    /**
     * Creates a record on first use, through the custom factory when one is set. dayPasses is
     * always given a fresh Vector, whatever the factory put there.
     */
    public EmpPresenceRecord getRecord(int id){
        EmpPresenceRecord r = this.data.get(id);
        if(r == null){
            r = (this.customRecordFactory == null)
                    ? new EmpPresenceRecord()
                    : this.customRecordFactory.createRecord();
            r.dayPasses = new Vector<EmpPresenceRecord.Pass>();
            this.data.put(id, r);
        }
        return r;
    }

    @Override
    public void onParseBegin()
    {
        if (this.mode == Mode.PERIM){
            DeviceOverviewData xDeviceOverviewData = new DeviceOverviewData();
            perimApMask = xDeviceOverviewData.getPerimiterApMask();
        }
    }

    @Override
    public void onParseEnd(){}

    @Override
    public void onDayBegin(java.util.Date lDay){
        for(EmpPresenceRecord r : this.data.values()){
            r.prevDayLastPassAp = (r.dayPasses.size() >= 1) ? r.dayPasses.lastElement().ap : 0;
            r.dayPasses.clear();
            if(this.empPresenceManagerMode == EmpPresenceManagerMode.DAY_BASED)
                r.intervals.clear();
        }
        this.curDay = lDay;
    }

    @Override
    public void onDayEnd(){
        for(Integer i : this.data.keySet()){
            EmpPresenceRecord r = this.data.get(i);
            SqlConnection sqlConnection = null;
            try {
                sqlConnection = SqlPool.alloc();
                // A stored value equal to the FIRST_TO_LAST name selects that mode; any other
                // value or a missing row gives PERIM. If the query throws, mode keeps whatever the
                // previous employee left in it.
                try (ResultSet resultSet = sqlConnection.query("SELECT VALUE AS SIDEPARAM0 FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=? AND PARAM_IDX=0", i)){
                    if (resultSet.next()){
                        String mode = Common.bytesToStr(resultSet.getBytes("SIDEPARAM0"));
                        if(EnumForMedaWorkTime.Mode.FIRST_TO_LAST.toString().equals(mode)){
                            this.mode = Mode.FIRST_TO_LAST;
                        }
                        else{
                            this.mode = Mode.PERIM;
                        }
                    }
                    else{
                        this.mode = Mode.PERIM;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            finally {
                // The connection is released before the interval work, which allocates its own
                // connections.
                SqlPool.release(sqlConnection);
            }
            if (this.mode == Mode.PERIM) {
                this.onDayEnd_PERIM(r);
                joinIntervalsWithRules(r, i);
            }
            else if(this.mode == Mode.FIRST_TO_LAST) {
                this.onDayEnd_FIRST_TO_LAST(r);
            }
        }
    }

    /**
     * Walks the passes as a small state machine that starts at curDay with yesterday's location.
     * Example: OUTSIDE at the start, IN 08:00 on device 5, OUT 12:00 on device 6, IN 13:00 on
     * device 5, with no later exit, gives 08:00–12:00 (5→6) and 13:00 to midnight of the next day
     * (5→0), and ends INSIDE.
     */
    private void onDayEnd_PERIM(EmpPresenceRecord r){
        Date  lastMark  = this.curDay;
        boolean lastMarkIsInside = (r.location == EmpPresenceRecord.EmpLocation.INSIDE);
        int    lastMarkAp = r.prevDayLastPassAp;
        for(EmpPresenceRecord.Pass pass : r.dayPasses){
            java.util.Date curMark = pass.time;
            boolean  curMarkIsInside = (pass.dir == LogEventDispatcher.Direction2.IN);
            int      curMarkAp = pass.ap;
            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();
                String query = "SELECT ZONEB FROM DEVICES WHERE ID = ?";
                // An IN pass counts as inside only if the device's ZONEB has the name in
                // DbStr.Zone.0; if the device or the zone is not found, the direction alone
                // decides.
                ResultSet resultSet = xSqlConnection.query(query, curMarkAp);
                if (resultSet.next()){
                    int zoneId = resultSet.getInt("ZONEB");
                    Optional<String> zoneName = Optional.ofNullable(ZonesProvider.getInstance().get(zoneId)).map(zone -> zone.name);
                    if (zoneName.isPresent()) {
                        curMarkIsInside = curMarkIsInside && zoneName.get().equals(Common.getStr("DbStr.Zone.0"));
                    }
                }
                resultSet.close();
            } catch (SQLException xE) {
                Common.logException(xE);
                xE.printStackTrace();
            }
            finally{
                SqlPool.release(xSqlConnection);
            }
            // Two marks in a row that are not inside add nothing.
            if(!lastMarkIsInside && !curMarkIsInside){
                continue;
            }
            if(!lastMarkIsInside && curMarkIsInside){
                lastMark = curMark;
                lastMarkIsInside = curMarkIsInside;
                lastMarkAp = curMarkAp;
                continue;
            }
            // Two inside marks in a row match no branch, so the later entry is ignored and the
            // interval keeps the first entry as its start.
            if(lastMarkIsInside && !curMarkIsInside){
                EmpPresenceTime pt = new EmpPresenceTime();
                pt.beg    = lastMark.getTime();
                pt.end    = curMark.getTime();
                pt.devBeg = lastMarkAp;
                pt.devEnd = curMarkAp;

                r.intervals.add(pt);
                lastMark = curMark;
                lastMarkIsInside = curMarkIsInside;
                lastMarkAp = curMarkAp;
            }
        }

        // A presence with no exit is closed at the start of the next day; devEnd 0 means no exit
        // device.
        if(lastMarkIsInside && !this.specIgnorePresenceWithNoExit){
            EmpPresenceTime pt = new EmpPresenceTime();
            pt.beg    = lastMark.getTime();
            pt.end    = Common.addDaysToDate(this.curDay, 1).getTime();
            pt.devBeg = lastMarkAp;
            pt.devEnd = 0;
            r.intervals.add(pt);
        }

        if(!this.specNoOvernight){
            r.location = (lastMarkIsInside ? EmpPresenceRecord.EmpLocation.INSIDE : EmpPresenceRecord.EmpLocation.OUTSIDE);
        }

    }

    private void onDayEnd_FIRST_TO_LAST(EmpPresenceRecord r){
        // At least two passes are needed for a span. For example, passes at 07:50 and 16:10 give
        // one interval of 8 h 20 min whatever their directions. A single pass adds no interval but
        // still sets the location.
        if(r.dayPasses.size() >= 2){
            EmpPresenceTime pt = new EmpPresenceTime();
            pt.beg    = r.dayPasses.firstElement().time.getTime();
            pt.end    = r.dayPasses.lastElement().time.getTime();
            pt.devBeg = r.dayPasses.firstElement().ap;
            pt.devEnd = r.dayPasses.lastElement().ap;
            System.out.println("<<<FL logic presencetime: " + pt);
            r.intervals.add(pt);
        }
        if(r.dayPasses.size() >= 1){
            r.location = (r.dayPasses.lastElement().dir == LogEventDispatcher.Direction2.IN)
                    ? EmpPresenceRecord.EmpLocation.INSIDE
                    : EmpPresenceRecord.EmpLocation.OUTSIDE;
        }
    }

    /**
     * Takes the intervals that start on curDay, removes them from r.intervals when there is more
     * than one, and walks neighbouring pairs, merging those whose gap fits the employee's allowed
     * absence. With zero or one such interval the loop does not run and r.intervals is left as it
     * was.
     */
    private void joinIntervalsWithRules(EmpPresenceRecord r, int empId){
        LinkedList<EmpPresenceTime> xIntervals = new LinkedList<EmpPresenceTime>();
        Date xEndFiltTime = Common.addDaysToDate(this.curDay, 1);
        System.out.println("<<<Filter: " + this.curDay + " : " + xEndFiltTime);
        for(int i = 0; i < r.intervals.size(); i++)
        {
            Date xBegTime = new Date(r.intervals.get(i).beg);
            // The window includes curDay itself and excludes the next day's start.
            if((xBegTime.before(xEndFiltTime) && xBegTime.after(this.curDay)) || xBegTime.equals(this.curDay)){
                xIntervals.add(r.intervals.get(i));
                System.out.println("<<<Join intervals:" + r.intervals.get(i));
            }
        }
        if(xIntervals.size() > 1){
            r.intervals.removeAll(xIntervals);
        }

        String query;
        ResultSet resultSet;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            EmpPresenceTime ept = null;
            // ept holds the run being built; it begins at the first interval not yet put back and
            // grows while pairs merge.
            for (int i = 0; i < xIntervals.size()-1; i++) {
                Integer insideZone1 = null;
                String outsideZone = null;
                Integer insideZone2 = null;
                query = "SELECT ZONEB FROM DEVICES WHERE ID = ?";
                // Looks up ZONEB of the device that ended interval i, which is where that exit
                // led.
                resultSet = xSqlConnection.query(query, xIntervals.get(i).devEnd);
                if (resultSet.next()) {
                    int outsideZoneId = resultSet.getInt("ZONEB");
                    Optional<String> outsideZoneOpt = Optional.ofNullable(ZonesProvider.getInstance().get(outsideZoneId)).map(zone -> zone.name);
                    if(outsideZoneOpt.isPresent()){
                        outsideZone = outsideZoneOpt.get();
                    }
                }
                if(ept == null){
                    ept = xIntervals.get(i);
                }
                if (outsideZone != null && outsideZone.equals(Common.getStr("DbStr.Zone.0"))){
                    // The same ZONEA query is used for interval i's exit device and interval i+1's
                    // entry device, giving the inside zones on both sides of the break.
                    query = "SELECT ZONEA FROM DEVICES WHERE ID = ?";
                    resultSet = xSqlConnection.query(query, xIntervals.get(i).devEnd);
                    if (resultSet.next()) {
                        int zoneId = resultSet.getInt("ZONEA");
                        Optional<Integer> insideZoneId = Optional.ofNullable(ZonesProvider.getInstance().get(zoneId)).map(zone -> zone.id);
                        if(insideZoneId.isPresent()){
                            insideZone1 = insideZoneId.get();
                        }
                    }
                    resultSet = xSqlConnection.query(query, xIntervals.get(i+1).devBeg);
                    if (resultSet.next()) {
                        int zoneId = resultSet.getInt("ZONEA");
                        Optional<Integer> insideZoneId = Optional.ofNullable(ZonesProvider.getInstance().get(zoneId)).map(zone -> zone.id);
                        if(insideZoneId.isPresent()){
                            insideZone2 = insideZoneId.get();
                        }
                    }
                    // With both inside zones known, the pair is merged when the gap is no longer
                    // than the employee's allowed absence: side parameter 2 for the same inside
                    // zone, 3 for different ones.
                    boolean merge = false;
                    if(insideZone1 != null && insideZone2 != null){
                        query = insideZone1.equals(insideZone2)
                                ? "SELECT VALUE AS SIDEPARAM2 FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID= ? AND PARAM_IDX=2"
                                : "SELECT VALUE AS SIDEPARAM3 FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID= ? AND PARAM_IDX=3";
                        resultSet = xSqlConnection.query(query, empId);
                        String sMaxAbsence = resultSet.next() ? Common.bytesToStr(resultSet.getBytes(1)) : null;
                        if (sMaxAbsence == null) {
                            sMaxAbsence = "00:00";
                        }
                        // The parsed value is multiplied by 60000, one minute in milliseconds, so
                        // it can be compared with the gap between timestamps. For a gap from 12:00
                        // to 12:10, realAbsence is 600000.
                        long maxAbsence = (Common.strToTime(sMaxAbsence, false) * 60000L);
                        long realAbsence = xIntervals.get(i + 1).beg - xIntervals.get(i).end;
                        merge = maxAbsence >= realAbsence;
                    }
                    if (merge) {
                        // join xIntervals.get(i) + xIntervals.get(i+1); on the last pair the
                        // merged run is put back into the list.
                        ept.devEnd = xIntervals.get(i+1).devEnd;
                        ept.end = xIntervals.get(i+1).end;
                        // i equal to size-2 marks the last pair, the only point where a merged run
                        // is put back.
                        if(i == xIntervals.size()-2){
                            r.intervals.add(ept);
                        }
                    } else if(ept != null){
                        // Gap too long, or a zone unknown: the finished run is put back, and on
                        // the last pair the trailing interval is added separately.
                        r.intervals.add(ept);
                        ept = null;
                        if(i == xIntervals.size()-2){
                            r.intervals.add(xIntervals.get(i+1));
                        }
                    }
                    resultSet.close();
                }
                else{
                    // When the exit device is not in the zone named by DbStr.Zone.0, no merge test
                    // is made; ept is stretched to the end of interval i and put back, and on the
                    // last pair the trailing interval is added separately.
                    if(ept != null){
                        ept.devEnd = xIntervals.get(i).devEnd;
                        ept.end = xIntervals.get(i).end;
                        r.intervals.add(ept);
                        ept = null;
                    }
                    if(i == xIntervals.size()-2){
                        r.intervals.add(xIntervals.get(i+1));
                    }
                }
            }
        } catch (SQLException xE){
            xE.printStackTrace();
        }
        finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Passes are appended in call order; both day-end modes treat the first and last elements as
     * the earliest and latest, so passes must arrive in time order. Passes whose direction is
     * neither IN nor OUT are dropped.
     */
    public void onPassDetected(Date lDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev){
        if((this.empSet != null) && !this.empSet.contains(iEmp)){
            return;
        }
        if(eDir != LogEventDispatcher.Direction2.IN && eDir != LogEventDispatcher.Direction2.OUT){
            return;
        }
        EmpPresenceRecord r = this.getRecord(iEmp);
        r.dayPasses.add(new EmpPresenceRecord.Pass(lDate, eDir, iDev));
    }
    public void setSpecIgnorePresenceWithNoExit(boolean value) {
        this.specIgnorePresenceWithNoExit = value;
    }
    public void setSpecNoOvernight(boolean value){
        this.specNoOvernight = value;
    }

    /**
     * onDayEnd overwrites this for each employee from side parameter 0, so this value matters
     * mainly for onParseBegin.
     */
    public void setMode(Mode eMode){
        this.mode = eMode;
    }

    @Override
    public void setUseOD(boolean bValue){
    }

    @Override
    public void setTimeCountMode(Reporter.TimeCountMode mode) {
    }
}
