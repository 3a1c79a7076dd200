/*
 * Builds a spreadsheet of parking stays for a date range and flags those longer than an allowed
 * duration stored per employee. execute checks the range, looks up three side parameter types
 * (owner, restrictions enabled, duration) by display name, then calls start. generateReport writes
 * the header and runs a DbLogParser whose filter passes each pass event to EmpParkingDataHolder,
 * which pairs entries with exits. The holder then drops open stays and loads per-employee values
 * through EmpParkingAdditionalDataHolder, which reads the three side parameter fields set in
 * execute. It sorts the stays and writes one row each. Parsing reports progress from 0 to 50
 * percent and row writing from 50 to 100.
 */
package com.zennenia.tc.misc.parkingdurationrestrictions;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MiscParkingDurationRestrictionsReport extends Report {
    /**
     * Per-employee values read from PERSONAL and SIDEPARAMVALUES; null, false and -1 are the
     * defaults that mean "no value", and the report prints them as empty cells or as no violation.
     */
    static private class EmpParkingAdditionalData {
        private String model=null;
        private String lp=null;
        private String description=null;
        private String owner=null;
        private boolean restrictionsEnabled=false;
        private int duration=-1;

        public String getModel() {
            return model;
        }
        public void setModel(String model) {
            this.model=model;
        }

        public String getLp() {
            return lp;
        }
        public void setLp(String lp) {
            this.lp=lp;
        }

        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description=description;
        }

        public String getOwner() {
            return owner;
        }
        public void setOwner(String owner) {
            this.owner=owner;
        }

        public boolean isRestrictionsEnabled() {
            return restrictionsEnabled;
        }
        public void setRestrictionsEnabled(boolean restrictionsEnabled) {
            this.restrictionsEnabled=restrictionsEnabled;
        }

        public int getDuration() {
            return duration;
        }
        public void setDuration(int duration) {
            this.duration=duration;
        }
    }

    /**
     * Inner rather than static because update compares parameter indexes with the outer owner,
     * restrictionsEnabled and duration fields, so execute must have set them first.
     */
    private class EmpParkingAdditionalDataHolder {
        private Map<Integer,EmpParkingAdditionalData> data=new HashMap<Integer,EmpParkingAdditionalData>();

        public void update(Set<Integer> empIds) throws SQLException {
            // Set.toString gives a bracketed list such as "[3, 7]"; stripping the first and last
            // characters leaves "3, 7" for the IN clauses.
            String empsList=empIds.toString();
            empsList=empsList.substring(1,empsList.length() - 1);
            // The pooled connection is handed back in the finally block whether or not a query
            // throws.
            SqlConnection connection=SqlPool.alloc();
            try {
                ResultSet result=connection.query("SELECT ID,NAME,POS,DESCRIPTION FROM PERSONAL WHERE ID IN (" + empsList + ")");
                while(result.next()) {
                    int id=result.getInt("ID");

                    // NAME supplies the lp value and POS the model; when the same ID appears more
                    // than once, only its first row is kept.
                    String lp=Common.bytesToStr(result.getBytes("NAME"));
                    String model=Common.bytesToStr(result.getBytes("POS"));
                    String description=Common.bytesToStr(result.getBytes("DESCRIPTION"));

                    EmpParkingAdditionalData d=data.get(id);
                    if(d == null) {
                        d=new EmpParkingAdditionalData();
                        d.setLp(lp);
                        d.setModel(model);
                        d.setDescription(description);
                        data.put(id,d);
                    }
                }

                // Each row holds one side parameter value for one employee, and PARAM_IDX says
                // which parameter it is.
                result=connection.query("SELECT * FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID IN (" + empsList + ") ORDER BY OBJ_ID");
                while(result.next()) {
                    int empId=result.getInt("OBJ_ID");
                    int paramIdx=result.getInt("PARAM_IDX");
                    String paramValue=Common.bytesToStr(result.getBytes("VALUE"));

                    EmpParkingAdditionalData d=data.get(empId);
                    // For an employee without a PERSONAL row, an entry is created only if the
                    // parameter is one of the three used here; other parameters hit continue, so
                    // no empty entries are added.
                    if(d == null) {
                        d=new EmpParkingAdditionalData();
                        if(paramIdx == owner.getParamIdx())
                            d.setOwner(paramValue);
                        else if(paramIdx == restrictionsEnabled.getParamIdx()) {
                            boolean b=false;
                            // Only the exact text "1" enables restrictions; any other value,
                            // including null, leaves the flag false.
                            if("1".equals(paramValue))
                                b=true;
                            d.setRestrictionsEnabled(b);
                        }
                        else if(paramIdx == duration.getParamIdx()) {
                            try {
                                // A value such as "90" gives 90; text that does not parse is
                                // ignored and the duration stays at -1.
                                int i=Integer.parseInt(paramValue);
                                d.setDuration(i);
                            }
                            catch(NumberFormatException e) { }
                        }
                        else
                            continue;

                        data.put(empId,d);
                        continue;
                    }

                    // For an existing entry the same three-way match fills in the value; other
                    // parameter indexes are skipped.
                    if(paramIdx == owner.getParamIdx())
                        d.setOwner(paramValue);
                    else if(paramIdx == restrictionsEnabled.getParamIdx()) {
                        boolean b=false;
                        if("1".equals(paramValue))
                            b=true;
                        d.setRestrictionsEnabled(b);
                    }
                    else if(paramIdx == duration.getParamIdx()) {
                        try {
                            int i=Integer.parseInt(paramValue);
                            d.setDuration(i);
                        }
                        catch(NumberFormatException e) { }
                    }
                }
            }
            catch(SQLException ex) {
                throw ex;
            }
            finally {
                SqlPool.release(connection);
            }
        }

        /**
         * Each accessor returns its default (null, false or -1) for an id that update did not
         * load.
         */
        public String getLp(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return null;
            return d.getLp();
        }

        public String getModel(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return null;
            return d.getModel();
        }

        public String getDescription(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return null;
            return d.getDescription();
        }

        public String getOwner(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return null;
            return d.getOwner();
        }

        public boolean isRestrictionsEnabled(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return false;
            return d.isRestrictionsEnabled();
        }

        public int getDuration(int empId) {
            EmpParkingAdditionalData d=data.get(empId);
            if(d == null)
                return -1;
            return d.getDuration();
        }
    }

    /**
     * One stay of one employee. The entry time is null when an exit had no earlier entry to pair
     * with, and the exit time is null while the stay is still open.
     */
    private static class EmpParkingData {
        private int empId;
        private Date entryTime;
        private Date exitTime;

        public Date getEntryTime() {
            return entryTime;
        }
        public Date getExitTime() {
            return exitTime;
        }
        public void setExitTime(Date exitTime) {
            this.exitTime=exitTime;
        }

        public int getEmpId() {
            return empId;
        }

        public EmpParkingData(int empId,Date entryTime,Date exitTime) {
            this.empId=empId;
            this.entryTime=entryTime;
            this.exitTime=exitTime;
        }
    }

    /**
     * Orders stays by their exit time after Common.truncDate, then by lp. It reads exit times
     * without a null check, which works because generateReport removes open stays first.
     */
    private static class EmpParkingDataComparator implements Comparator<EmpParkingData> {
        private EmpParkingAdditionalDataHolder holder;

        public EmpParkingDataComparator(EmpParkingAdditionalDataHolder holder) {
            this.holder=holder;
        }

        @Override
        public int compare(EmpParkingData o1,EmpParkingData o2) {
            Date o1Date=Common.truncDate(o1.getExitTime());
            Date o2Date=Common.truncDate(o2.getExitTime());
            int dateComparisonResult=o1Date.compareTo(o2Date);
            if(dateComparisonResult != 0)
                return dateComparisonResult;

            String o1Lp=holder.getLp(o1.getEmpId());
            String o2Lp=holder.getLp(o2.getEmpId());
            // Stays whose employees both lack an lp count as equal, and a missing lp sorts before
            // any present one.
            if(o1Lp == null && o2Lp == null)
                return 0;

            if(o1Lp != null && o2Lp == null)
                return 1;

            if(o1Lp == null && o2Lp != null)
                return -1;

            return o1Lp.compareTo(o2Lp);
        }
    }

    /**
     * Inner class so that generateReport can use the outer report's writer and progress methods.
     * data keeps stays in the order the events arrived.
     */
    private class EmpParkingDataHolder {
        private List<EmpParkingData> data=new ArrayList<EmpParkingData>();

        public EmpParkingDataHolder() {
        }

        public boolean isOverLimit() {
            // Once 10000 stays are stored, the log dispatcher adapter reports the limit through
            // its isOverLimit.
            return data.size() > 10000;
        }

        public void addEmpPass(int empId,LogEventDispatcher.Direction2 direction,Date date) {
            // Each IN opens a new stay. An earlier stay of the same employee that is still open
            // stays open and is discarded in generateReport.
            if(direction == LogEventDispatcher.Direction2.IN) {
                data.add(new EmpParkingData(empId,date,null));
            }
            else if(direction == LogEventDispatcher.Direction2.OUT) {
                // Close the latest entry of this employee, or pair the exit with its entry time again
                for(int i=data.size() - 1;i >= 0;--i) {
                    // The search walks back past this employee's exit-only stays, which have no
                    // entry time. Example: IN 8:00, OUT 9:00, OUT 9:30 gives 8:00-9:00 and then a
                    // second stay 8:00-9:30.
                    EmpParkingData d=data.get(i);
                    if(d.getEmpId() == empId) {
                        Date entryTime=d.getEntryTime();
                        if(entryTime != null) {
                            if(d.getExitTime() == null) {
                                d.setExitTime(date);
                                return;
                            }
                            data.add(new EmpParkingData(empId,entryTime,date));
                            return;
                        }
                    }
                }
                // No entry was found for this employee, so the exit is stored alone and its ENTRY
                // and actual-duration cells are left empty.
                data.add(new EmpParkingData(empId,null,date));
            }
        }

        public void generateReport() throws ReportingException,SQLException,IOException,XlReportWriter.EndRequest {
            // Stays with an entry but no exit have nothing for the DATE and EXIT columns, and the
            // comparator needs an exit time, so they are removed before anything else.
            List<EmpParkingData> listToRemove=new ArrayList<EmpParkingData>();
            for(EmpParkingData d: data) {
                if(d.getEntryTime() != null && d.getExitTime() == null)
                    listToRemove.add(d);
            }
            data.removeAll(listToRemove);

            // When nothing is left, the workbook is closed with only its header and progress jumps
            // to 100, so update never runs with an empty id list.
            if(data.isEmpty()) {
                setProgressValue(100.0);
                xlsEnd(true);
                return;
            }

            Set<Integer> empIds=new HashSet<Integer>();
            for(EmpParkingData d: data)
                empIds.add(d.getEmpId());

            // Loaded after filtering so that only employees who still have stays are queried.
            EmpParkingAdditionalDataHolder holder=new EmpParkingAdditionalDataHolder();
            holder.update(empIds);

            // Sorting must come after update because the comparator reads lp values from the
            // holder.
            Collections.sort(data,new EmpParkingDataComparator(holder));

            int count=data.size();
            for(int i=0;i < count;++i) {
                EmpParkingData d=data.get(i);

                String lp=holder.getLp(d.getEmpId());
                String model=holder.getModel(d.getEmpId());
                String description=holder.getDescription(d.getEmpId());
                String owner=holder.getOwner(d.getEmpId());

                // Stays of employees with no lp value are not written, but they still advance
                // progress.
                if(lp != null) {
                    xlsWriter().beginRow("ROW");

                    xlsWriter().setValue("DATE",Common.dateToStrNoTime(d.getExitTime()));
                    xlsWriter().setValue("MODEL",(model == null ? "" : model));
                    xlsWriter().setValue("LP",lp);
                    xlsWriter().setValue("OWNER",(owner == null ? "" : owner));
                    Date entryTime=d.getEntryTime();
                    xlsWriter().setValue("ENTRY",(entryTime == null ? "" : Common.formatTimeShort(entryTime)));
                    Date exitTime=d.getExitTime();
                    xlsWriter().setValue("EXIT",Common.formatTimeShort(exitTime));
                    // -1 marks an unknown actual duration, which happens only for exit-only stays;
                    // the value is the difference of the two Common.dateToMinutes results.
                    long durationByFact=-1;
                    if(entryTime != null)
                        durationByFact=Common.dateToMinutes(exitTime) - Common.dateToMinutes(entryTime);
                    long duration=-1;
                    // The allowed duration is used only when restrictions are enabled for the
                    // employee; otherwise it stays -1 even if a duration value exists.
                    if(holder.isRestrictionsEnabled(d.getEmpId()))
                        duration=holder.getDuration(d.getEmpId());
                    if(durationByFact != -1) {
                        // A difference of 145 gives hours 2 and minutes 25, written as "02:25".
                        int hours=(int)(durationByFact / 60);
                        int minutes=(int)(durationByFact - hours * 60);
                        String s=String.format("%02d",hours) + ":" + String.format("%02d",minutes);
                        xlsWriter().setValue("DURATION_BY_FACT",s);
                    }
                    else
                        xlsWriter().setValue("DURATION_BY_FACT","");
                    if(duration != -1)
                        xlsWriter().setValue("DURATION",Long.toString(duration));
                    else
                        xlsWriter().setValue("DURATION","");
                    // Yes only when both durations are known and the actual one is strictly
                    // larger: 145 against 120 gives Yes, while 120 against 120 or a missing value
                    // gives No.
                    if(durationByFact != -1 && duration != -1)
                        xlsWriter().setValue("VIOLATION",durationByFact > duration ? Common.getStr("MiscParkingDurationRestrictions.Duration.Violation.Yes") : Common.getStr("MiscParkingDurationRestrictions.Duration.Violation.No"));
                    else
                        xlsWriter().setValue("VIOLATION",Common.getStr("MiscParkingDurationRestrictions.Duration.Violation.No"));
                    xlsWriter().setValue("DESCRIPTION",(description == null ? "" : description));

                    xlsWriter().endRow();
                }

                // Maps row progress onto 50-100: with 4 stays, the first row reports 62.5 and the
                // last reports 100.
                setProgressValue(50 + (i + 1) * (50.0 / count));
            }

            xlsEnd(true);
        }
    }

    /**
     * Set through setDateRange and setEmpIds before execute; execute rejects a missing or reversed
     * range.
     */
    private Date begin,end;
    private Set<Integer> empIds;
    /**
     * Gathers stays from every pass event the parser delivers during one generateReport run.
     */
    private EmpParkingDataHolder holder=new EmpParkingDataHolder();
    /**
     * Resolved in execute and compared by parameter index in
     * EmpParkingAdditionalDataHolder.update.
     */
    private SideParamType owner;
    private SideParamType restrictionsEnabled;
    private SideParamType duration;

    public void setDateRange(Date begin,Date end) {
        this.begin=begin;
        this.end=end;
    }

    public void setEmpIds(Set<Integer> empIds) {
        this.empIds=empIds;
    }

    @Override
    protected void generateReport() throws Exception {
        // The header row records the creation time and the requested range before any log data is
        // read.
        xlsBegin("misc_parking_duration_restrictions");

        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION",Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG",Common.dateToStr(begin));
        xlsWriter().setValue("DATEEND",Common.dateToStr(end));
        xlsWriter().endRow();

        LogFilter filter=new LogFilter();
        filter.setEmpIdSet(empIds);
        filter.setDateBegin(begin);
        filter.setDateEnd(end);
        // Only PASS_DETECTED events are requested; if that event type does not exist, an empty
        // type list is passed to the filter.
        filter.setFilterTypes(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class)
                .getTypeByName("PASS_DETECTED").map(Collections::singletonList).orElse(Collections.emptyList()));
        filter.setLogEventDispatcher(new LogEventAdapter() {
            @Override
            public boolean isOverLimit() {
                return holder.isOverLimit();
            }

            @Override
            public void on2PassDetected2(Date xDate,long frameTs,int iDev,LogEventDispatcher.Direction2 eDirection,int eReason,int alkoValue,int iEmp,byte[] bKey) {
                // Passes with employee id 0 carry no employee, so they are skipped.
                if(iEmp == 0)
                    return;

                holder.addEmpPass(iEmp,eDirection,xDate);
            }
        });

        DbLogParser parser=new DbLogParser();
        parser.setDateRange(begin,end);
        // The parser reports its progress from 0 to 50 percent, leaving 50 to 100 for writing
        // rows.
        parser.setProgressDialog(this,0.0,50.0);
        parser.setFetchEmpIdSet(empIds);
        parser.setFetchEmpId0(false);
        parser.setEventDispatcher2(filter);

        // A false result ends the workbook with false, and no stays are processed.
        if(!parser.parse()) {
            xlsEnd(false);
            return;
        }

        holder.generateReport();
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        // There is no parameter panel; the range and employee set come only from the setters.
        return null;
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Requires begin to be strictly before end. Otherwise it shows a generic error and nothing
        // is started.
        if(begin == null || end == null || begin.compareTo(end) >= 0) {
            Common.error(MainWindow.get(),Common.getStr("Common.genericInternalError"));
            return;
        }

        // Both caches are reloaded before the lookups below, so side parameters added since the
        // last load are found.
        SideParamTypesHolder.get().updateFromDb();
        Database.getPersonalDataHolder().updateFromDb();

        // Each of the three parameters is looked up by its localized display name; -1 means no
        // such side parameter exists for PERSONAL, and execute stops with a message specific to
        // that parameter.
        int ownerIdx=SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,Common.getStr("MiscParkingDurationRestrictions.Owner"));
        if(ownerIdx == -1) {
            Common.error(MainWindow.get(),Common.getStr("MiscParkingDurationRestrictions.Owner.NoSideParam"));
            return;
        }
        owner=SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL,ownerIdx);

        int restrictionsEnabledIdx=SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,Common.getStr("MiscParkingDurationRestrictions.RestrictionsEnabled"));
        if(restrictionsEnabledIdx == -1) {
            Common.error(MainWindow.get(),Common.getStr("MiscParkingDurationRestrictions.RestrictionsEnabled.NoSideParam"));
            return;
        }
        restrictionsEnabled=SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL,restrictionsEnabledIdx);

        int durationIdx=SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,Common.getStr("MiscParkingDurationRestrictions.Duration"));
        if(durationIdx == -1) {
            Common.error(MainWindow.get(),Common.getStr("MiscParkingDurationRestrictions.Duration.NoSideParam"));
            return;
        }
        duration=SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL,durationIdx);

        // Progress, cancel and log settings are prepared before start, and xlsFree runs once start
        // returns.
        setProgressValue(0.0);
        setCancelable(true,null);
        setTextFieldVisible(true);
        clearLog();

        setCloseAfterCompletion(true);
        start();

        xlsFree();
    }
}
