/*
 * Builds a spreadsheet of where selected employees are, taken either from the stored current
 * location or from the last pass logged in a window before a chosen time. generateReport loads
 * departments and employees through Reporter.doForAllPersonal into data and idToEmpDataMap,
 * applying the recipient's department restriction and the employee filter. In log mode it then
 * parses pass events to record each employee's last access point and direction, and turns those
 * into zones through DeviceOverviewData. The list is then sorted as configured and written by
 * dumpResult, which can group rows under zone titles with per-zone subtotals and a grand total. A
 * department met after its employees is not yet in depToName, so those employees show "???".
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.server.ZoneDataHolder;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class EmpLocationReport extends Report{

    private final EmpLocationSettings settings;
    private final int empIdReportRecipient;

    /**
     * Names of only those departments the recipient may see; filled while rows are read, before
     * later employees look them up.
     */
    private final Map<Integer, String> depToName = new HashMap<>();
    /**
     * data keeps load order until sortData runs; idToEmpDataMap indexes the same objects by id so
     * the log callback can update them.
     */
    private final Vector<EmpData> data = new Vector<>();
    private final Map<Integer, EmpData> idToEmpDataMap = new HashMap<>();

    /**
     * A zone or lastPassAp of -1 means unknown; a null zoneActDate means there is no usable
     * location time.
     */
    private static class EmpData {
        public int id = -1;
        public String name = null;
        public String dep = null;
        public int lastPassAp = -1;
        LogEventDispatcher.Direction2 lastPassDir = null;

        public int zone = -1;
        public Date zoneActDate = null;

    };

    public EmpLocationReport(EmpLocationSettings settings, int empIdReportRecipient){
        this.settings = settings;
        this.empIdReportRecipient = empIdReportRecipient;
    }

    @Override
    public ReportParamPanel createReportParamPanel(){
        return new EmpLocationReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel){

        // A window of -1 minutes means the time limit was not set, so the report is refused with
        // an info message.
        if (settings.allowTimeInMinutes == -1){
            Common.info(MainWindow.get(), Common.getStr("EmpLocationReportParamPanel.TimeBeforeError"));
            return;
        }

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();

        setCloseAfterCompletion(true);
        start();
        this.xlsFree();
    }

    /**
     * Called once per personnel row: departments are recorded for naming, and employees passing
     * every filter become EmpData entries. Any exception, SQL errors included, is rethrown as a
     * ReportingException carrying its text.
     */
    private void onInitEmp(ResultSet item, Set<Integer> filterSet) throws ReportingException {
        try{
            int id = item.getInt("ID");
            String name = Common.bytesToStr(item.getBytes("NAME"));
            String type = item.getString("TYPE");
            boolean isEmp = "EMP".equals(type);
            boolean isDep = "DEP".equals(type);

            //remember names of deps accessible to the recipient
            if (isDep){
                // With a restricted recipient, departments outside filterSet are not recorded, so
                // their names never appear.
                if (filterSet != null)
                    if (!filterSet.contains(id))
                        return;

                depToName.put(id, name);
            }
            if (!isEmp)
                return;

            // isFiltered returning false excludes the employee from the report.
            if (!settings.empFilter.isFiltered(id))
                return;

            int parentId = item.getInt("PARENT_ID");
            // Employees whose parent department lies outside the recipient's set are skipped; a
            // null filterSet means no restriction.
            if (filterSet != null)
                if (!filterSet.contains(parentId))
                    return;

            EmpData x = new EmpData();
            x.id = id;
            x.name = name;
            // Parent id 0 gives an empty department; an unknown parent, including one excluded
            // above, gives "???".
            if (parentId == 0)
                x.dep = "";
            else{
                String depName = depToName.get(parentId);
                x.dep = (depName == null) ? "???" : depName;
            }

            if (settings.isNowTimeSelected) {
                // getInt returns 0 for SQL NULL, so wasNull is needed to turn a missing zone into
                // -1 rather than zone 0.
                x.zone = item.getInt("LOCATIONZONE");
                if (item.wasNull())
                    x.zone = -1;

                //Filter out too old data
                if (x.zone >= 0) {
                    String locationAct = item.getString("LOCATIONACT");

                    if (locationAct == null)
                        x.zone = -1;
                    else {
                        Date xLocationActDate = Common.parseDateTime(locationAct);
                        // Whole minutes between the selected time and LOCATIONACT, truncated. For
                        // example, 10:30 against 10:05 gives 25, so with 20 allowed the zone is
                        // cleared to -1, and with 30 allowed it is kept with that date.
                        int iDeltaMinutes = (int) ((settings.timeDate.getTime() - xLocationActDate.getTime()) / 1000L / 60L );

                        if (iDeltaMinutes > settings.allowTimeInMinutes)
                            x.zone = -1;
                        else
                            x.zoneActDate = xLocationActDate;
                    }
                }
            }

            data.add(x);
            idToEmpDataMap.put(id, x);
        } catch (Exception e){
            throw new ReportingException(e.toString());
        }
    }

    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException{
        try{
            Profile recipient = new Profile(empIdReportRecipient);
            // A null set means the recipient has no department restriction.
            final Set<Integer> filterSet = recipient.isDepRestriction() ? recipient.getAccessableDepSet() : null;

            Reporter.doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,LOCATIONZONE,LOCATIONACT", (ResultSet item)->
                onInitEmp(item, filterSet));
        }
        catch (Exception xE){
            // If loading fails, the error is shown and nothing is written.
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }

        if (settings.isSpecTimeSelected){
            //load passes by logdb

            //prepare date
            GregorianCalendar calendar = Common.createCalendar();
            calendar.setTime(settings.timeDate);
            // The window starts allowTimeInMinutes before the selected time; for example 14:00
            // with 60 gives 13:00.
            calendar.add(Calendar.MINUTE, -1 * settings.allowTimeInMinutes);
            Date date0 = calendar.getTime();

            LogFilter logFilter = new LogFilter();
            logFilter.setEmpIdSet(settings.empFilter.getIdSetIfActive());
            logFilter.setDateBegin(date0);
            logFilter.setDateEnd(settings.timeDate);
            logFilter.loadFilter("EMP_LOCATION_REPORT");

            // Each pass of a loaded employee overwrites the last access point, direction and time,
            // so the pass delivered last wins; passes of other employees are ignored.
            logFilter.setLogEventDispatcher(new LogEventAdapter() {
                @Override
                public void on2PassDetected2(Date xDate, long xFrameTs, int xAp, LogEventDispatcher.Direction2 direction, int reason, int alkoValue, int empId, byte[] bKey) {
                    EmpData empData = idToEmpDataMap.get(empId);
                    if (empData == null)
                        return;

                    empData.lastPassAp = xAp;
                    empData.lastPassDir = direction;
                    empData.zoneActDate = xDate;
                }
            });

            DbLogParser dbLogParser = new DbLogParser();
            dbLogParser.setDateRange(date0, settings.timeDate);
            // Parsing progress is reported over the range 0 to 100.
            dbLogParser.setProgressDialog(this, 0.0, 100.0);
            dbLogParser.setFetchEmpIdSet(settings.empFilter.getIdSetIfActive());
            dbLogParser.setFetchEmpId0(false);
            dbLogParser.setEventDispatcher2(logFilter);

            try {
                dbLogParser.parse();
            }
            catch (Exception xE){
                // On a parse failure the error is listed in the log, the dialog is kept open and
                // no spreadsheet is written.
                Common.logException(xE);
                setTextFieldVisible(true);
                addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE));
                setCloseAfterCompletion(false);
                return;
            }

            //search last emp passes to get their zone
            updateZonesByPassesInData();
        }

        //sort data
        sortData();

        dumpResult();
    }

    /**
     * When both options are set, zone sorting replaces name sorting. The zone comparator treats a
     * missing time as zone -1, so employees without data come first. Vector.sort is stable, so
     * load order is kept within a zone.
     */
    private void sortData(){
        Comparator<EmpData> comparator = null;

        if (settings.isSortByEmp)
            comparator = Comparator.comparing(x -> x.name);

        if (settings.isSortByZone){
            comparator = (EmpData x1, EmpData x2)-> {
                int z1 = x1.zone;
                int z2 = x2.zone;
                if (x1.zoneActDate == null)
                    z1 = -1;

                if (x2.zoneActDate == null)
                    z2 = -1;

                if (z1 == z2)
                    return 0;

                return (z1 > z2) ? 1 : -1;
            };
        }

        if (comparator != null)
            data.sort(comparator);
    }

    /**
     * An access point below 1 means no pass was seen. An IN pass sets the zone to the device's
     * zoneA and an OUT pass to its zoneB; other directions leave the zone unchanged.
     */
    private void updateZonesByPassesInData(){
        DeviceOverviewData dod = new DeviceOverviewData();

        for (EmpData x : data){
            if (x.lastPassAp < 1)
                continue;

            DeviceOverviewData.InfoRecord apInfo = dod.getDeviceInfo(x.lastPassAp);
            if (apInfo == null)
                continue;

            if (x.lastPassDir == LogEventDispatcher.Direction2.IN){
                x.zone = apInfo.zoneA;
            }
            if (x.lastPassDir == LogEventDispatcher.Direction2.OUT){
                x.zone = apInfo.zoneB;
            }
        }
    }

    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException{
        this.xlsBegin("emplocation");
        // When rows are grouped by zone, the zone name appears in the title row, so the ZONE
        // column is hidden.
        xlsWriter().setColumnState("ZONE", !settings.isSortByZone);

        Date now = new Date();

        this.xlsWriter().beginRow("HEAD");
        this.xlsWriter().setValue("CREATION", Common.dateToStr(now));
        // TIME holds the selected moment in log mode and the creation time otherwise.
        this.xlsWriter().setValue("TIME", Common.dateToStr(settings.isSpecTimeSelected ? settings.timeDate : now));
        if (settings.isNowTimeSelected)
            this.xlsWriter().setValue("MODE", Common.getStr("ReportTemplate.EmpLocation.Mode.Now"));
        if (settings.isSpecTimeSelected)
            this.xlsWriter().setValue("MODE", Common.getStr("ReportTemplate.EmpLocation.Mode.Logs"));
        this.xlsWriter().endRow();

        ZoneDataHolder zoneDataHolder = Database.getZoneDataHolder();
        zoneDataHolder.updateFromDb();

        // -2 matches no zone, so the first row with data always opens a title; rows without data
        // later set it to -1.
        int lastWrittenZone = -2;

        int total = 0;
        int subtotal = 0;
        int row = 0;
        int zonesCount = 0;

        for (EmpData x : data){
            // A row counts as having data only when the zone is at least 0 and a time is set.
            boolean dataAvail = (x.zone < 0) || (x.zoneActDate == null) ? false : true;

            // Rows rejected by the zone filter are skipped before any title or count is written.
            boolean filtered = settings.zoneFilter.isFiltered(x.zone, false);
            if (!filtered)
                continue;

            // A title is written only when a row with data starts a new zone; rows without data
            // never get a title.
            if (settings.isSortByZone && (lastWrittenZone != x.zone) && dataAvail){
                this.xlsWriter().beginRow("ZONETITLE");
                this.xlsWriter().setValue("TEXT", String.format(Common.getStr("ReportTemplate.EmpLocation.ZoneTitle"), zoneDataHolder.getZoneName(x.zone)));
                this.xlsWriter().endRow();
            }

            this.xlsWriter().beginRow(dataAvail ? "ROW" : "NODATA");
            this.xlsWriter().setValue("DEP", x.dep);
            this.xlsWriter().setValue("NAME", x.name);
            if (dataAvail) {
                if (!settings.isSortByZone)
                    this.xlsWriter().setValue("ZONE", zoneDataHolder.getZoneName(x.zone));
                this.xlsWriter().setValue("TIME", Common.dateToStr(x.zoneActDate));
            }
            this.xlsWriter().endRow();

            if (settings.isSortByZone){

                // Each new zone resets the row counter and takes its expected size from
                // getEmpCountByZone. For example, a zone holding 4 employees writes SUBTOTAL 4
                // after its fourth row and adds 4 to the total.
                if (lastWrittenZone != x.zone){
                    ++zonesCount;
                    row = 0;
                    subtotal = getEmpCountByZone(x.zone);
                }

                ++row;

                if (row == subtotal){
                    total += subtotal;
                    this.xlsWriter().beginRow("SUBTOTAL");
                    this.xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotal));
                    this.xlsWriter().endRow();
                    row = 0;
                }
            }

            // Rows without data record -1, so the next row with data always starts a fresh group.
            lastWrittenZone = dataAvail? x.zone : -1;
        }

        // The grand total is written only when more than one group was opened.
        if (settings.isSortByZone && (zonesCount > 1)) {
            this.xlsWriter().beginRow("TOTAL");
            this.xlsWriter().setValue("TOTAL", Integer.toString(total));
            this.xlsWriter().endRow();
        }


        this.xlsEnd(true);
    }

    /**
     * Counts every entry in data with this zone, whether or not it has a time or passes the zone
     * filter.
     */
    private int getEmpCountByZone(int zone){
        int count = 0;

        for (EmpData x : data){
            if (x.zone == zone)
                ++count;
        }

        return count;
    }
}
