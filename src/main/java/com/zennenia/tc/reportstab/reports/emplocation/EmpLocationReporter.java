/*
 * Builds a spreadsheet report of where each employee is located. It first scans personnel rows and
 * keeps the employees that pass the employee filter, the recipient's department restriction and
 * the location-age limit. When a specific time is chosen, it replays pass events from the log up
 * to that time and moves each employee to the zone on the far side of their last pass. It then
 * sorts the employees by the chosen grouping and writes a header, group subtitles, rows, subtotals
 * and a total. generateReport runs these steps in order, and they share the data list, the id map
 * and the department-name map.
 */
package com.zennenia.tc.reportstab.reports.emplocation;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ZoneDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Used once per report: generateReport fills the instance fields and then writes from them, so the
 * fields are never cleared between runs.
 */
public class EmpLocationReporter extends Reporter {

    /**
     * The template has SIDEPARAM1 to SIDEPARAM50 columns; dumpResult enables only as many of them
     * as there are selected side params.
     */
    public static final int MAX_NUMBER_OF_SIDEPARAMS = 50;
    private final EmpLocationSettings settings;
    /**
     * Employee id of the person the report is built for; their Profile decides which departments
     * are visible.
     */
    private final int empIdReportRecipient;
    /**
     * Holds only departments allowed by the restriction, filled during the personnel scan, so an
     * employee resolves a name only if their department row came earlier in that scan.
     */
    private HashMap<Integer, String> depToName = new HashMap<>();
    /**
     * Employees kept by onInitEmp, in scan order until sortData reorders them.
     */
    private Vector<EmpData> data = new Vector<>();
    /**
     * Points to the same EmpData objects as data, so log callbacks can update an employee by id.
     */
    private HashMap<Integer, EmpData> idToEmpDataMap = new HashMap<>();
    /**
     * Taken once at the start, so every age check uses the same reference time.
     */
    private Date nowDate;
    /**
     * Maximum age in minutes of a stored location; 0 turns the age check off.
     */
    private int allowMinutes;
    private boolean isSideParamsAvail = false;
    private Set<Integer> selectedPersonalSideParams = new LinkedHashSet<>();

    public EmpLocationReporter(EmpLocationSettings empLocationSettings, int empIdReportRecipient) {
        this.settings = empLocationSettings;
        this.empIdReportRecipient = empIdReportRecipient;
    }

    //=============================== GENERATION ==================================================

    @Override
    protected void generateReport() throws Exception {
        // Only the personnel scan is inside this try; on failure an error dialog is shown and
        // nothing is written.
        try {
            nowDate = new Date();
            allowMinutes = settings.allowTimeInMinutes;

            // Also sets isSideParamsAvail, which dumpResult reads later to decide on the
            // side-param columns and values.
            setSelectedPersonalSideParams(settings.sideParamIdx);

            Profile recipient = new Profile(empIdReportRecipient);
            // Null means no restriction, and onInitEmp then accepts every department and employee.
            Set<Integer> xFilterSet = recipient.isDepRestriction() ?
                    recipient.getAccessableDepSet() : null;
            // The column list must include every column that onInitEmp reads.
            doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,LOCATIONZONE,LOCATIONACT",
                    (xItem) -> {
                        onInitEmp(xItem, xFilterSet);
                    });
        } catch (ReportingException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }

        // Log replay runs only in specific-time mode; in now mode the locations stored in the
        // database are used as they are.
        if(settings.isSpecTimeSelected) {
            GregorianCalendar xCal = Common.createCalendar();
            xCal.setTime(settings.timeDate);
            // Without an allowed time, look back over the last 10 days of logs
            xCal.add(Calendar.MINUTE, -1 * (settings.allowTimeInMinutes == 0 ?
                    (int)(TimeUnit.DAYS.toSeconds(10) / 60) : settings.allowTimeInMinutes));
            // Example: with a chosen time of 12:00 and 30 allowed minutes, the window runs from
            // 11:30 to 12:00; with 0 it is 14400 minutes long.
            Date date0 = xCal.getTime();

            LogFilter xLogFilter = new LogFilter();
            xLogFilter.setEmpIdSet(settings.empFilter.getIdSetIfActive());
            xLogFilter.setDateBegin(date0);
            xLogFilter.setDateEnd(settings.timeDate);
            xLogFilter.loadFilter("EMP_LOCATION_REPORT");

            // Each call overwrites the employee's last pass, so the values left afterwards come
            // from the last event delivered. Employees not in the map were filtered out and are
            // ignored.
            xLogFilter.setLogEventDispatcher(new LogEventAdapter() {
                @Override
                public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                    EmpData empData = idToEmpDataMap.get(iEmp);
                    if (empData == null) {
                        return;
                    }

                    empData.lastPassAp = iDev;
                    empData.lastPassDir = eDirection;
                    empData.zoneActDate = xDate;
                }
            });

            // The parser reads the same window as the filter, reports progress from 0 to 100, and
            // passes events through the filter to the adapter above.
            DbLogParser xDbLogParser = new DbLogParser();
            xDbLogParser.setDateRange(date0, settings.timeDate);
            xDbLogParser.setProgressDialog(this, 0, 100);
            xDbLogParser.setFetchEmpIdSet(settings.empFilter.getIdSetIfActive());
            xDbLogParser.setFetchEmpId0(false);
            xDbLogParser.setEventDispatcher2(xLogFilter);

            // A parse failure shows the error in the text field, keeps the dialog open and writes
            // no report.
            try {
                xDbLogParser.parse();
            } catch (Exception xE) {
                Common.logException(xE);
                setTextFieldVisible(true);
                addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE));
                setCloseAfterCompletion(false);
                return;
            }

            // Must run after parsing, because it turns the recorded last passes into zones.
            updateZonesByPassesInData();
        }

        // Sorting must come before dumpResult, whose subtitles and subtotals assume that rows of
        // the same group are adjacent.
        sortData();
        dumpResult();
    }

    /**
     * Called once per personnel row. It records visible departments and adds an EmpData for each
     * employee that passes every check; an early return simply skips that employee.
     */
    private void onInitEmp(ResultSet xItem, Set<Integer> xFilterSet) throws ReportingException {
        try {
            int id = xItem.getInt("ID");
            String name = Common.bytesToStr(xItem.getBytes("NAME"));
            String type = xItem.getString("TYPE");
            boolean isEmp = "EMP".equals(type);
            boolean isDep = "DEP".equals(type);

            if (isDep) {
                if (xFilterSet != null) {
                    if (!xFilterSet.contains(id)) {
                        return;
                    }
                }
                depToName.put(id, name);
            }

            if (isEmp) {
                // With the restriction active, the check uses the employee's PARENT_ID, so an
                // employee is kept only if their parent id is in the allowed set.
                if (settings.empFilter.isFiltered(id)) {
                    int parentId = xItem.getInt("PARENT_ID");
                    if (xFilterSet != null) {
                        if (!xFilterSet.contains(parentId)) {
                            return;
                        }
                    }

                    EmpData x = new EmpData();
                    x.id = id;
                    x.name = name;
                    // A parent id of 0 means no department; the empty name later prints the
                    // "employee without department" subtitle.
                    if (parentId == 0) {
                        x.dep = "";
                    } else {
                        String depName = depToName.get(parentId);
                        // A full path is used only when it is enabled and the report is grouped by
                        // department. substring(1) drops the leading slash, so "/Plant/Shop"
                        // becomes "Plant/Shop".
                        x.dep = depName == null ? "???" :
                                settings.isDepartmentFullPath && settings.isSortByDepartment ?
                                        getFullDepName(parentId).substring(1) : depName;
                    }
                    x.zone = xItem.getInt("LOCATIONZONE");
                    // A SQL NULL zone reads as 0 from getInt, so wasNull is needed to mark it
                    // unknown (-1).
                    if (xItem.wasNull()) {
                        x.zone = -1;
                    }
                    if (x.zone >= 0) {
                        String locationAct = xItem.getString("LOCATIONACT");
                        // A zone with no update time is treated as unknown. If an age limit is
                        // set, the employee is dropped altogether; with no limit they are kept as
                        // a no-data row.
                        if (locationAct == null) {
                            x.zone = -1;
                            if (allowMinutes != 0) {
                                return;
                            }
                        } else {
                            Date xLocationActDate = Common.parseDateTime(locationAct);
                            // Whole minutes between now (or the chosen time) and the last location update, truncated.
                            // For example, 125 seconds gives 2. An allowMinutes of 0 disables the
                            // age check.
                            Date xRefDate = settings.isSpecTimeSelected ? settings.timeDate : nowDate;
                            int iDeltaMinutes = (int) ((xRefDate.getTime() - xLocationActDate.getTime()) / 1000 / 60);
                            // Example: with allowMinutes 60, a location set 90 minutes before the
                            // reference time is dropped. An update later than the reference time
                            // gives a negative delta and is kept.
                            if (iDeltaMinutes > allowMinutes && allowMinutes != 0) {
                                return;
                            }
                            x.zoneActDate = xLocationActDate;
                        }
                    }
                    // zoneType stays null unless the report is grouped by zone type. Every later
                    // zoneType.equals call sits behind that same setting.
                    if (settings.isSortByZoneType) {
                        x.zoneType = getZoneTypeByZoneId(x.zone);
                    }
                    data.add(x);
                    idToEmpDataMap.put(id, x);
                }
            }
        } catch (Exception e) {
            // Any failure, including SQL errors and parse errors, becomes a ReportingException,
            // which generateReport reports as a database error.
            throw new ReportingException(e.toString());
        }
    }

    /**
     * Each matching block replaces the comparator chosen before it, so later blocks win. For
     * example, sorting by both employee and department ends up sorting by department. If no block
     * matches, scan order is kept. List.sort is stable, so ties keep their current order.
     */
    private void sortData() {
        Comparator<EmpData> comparator = null;
        if (settings.isSortByEmp) {
            comparator = Comparator.comparing(x -> x.name);
        }
        // Covers zone type alone and zone type with zone; zone type with department is handled
        // further down.
        if (settings.isSortByZoneType && !settings.isSortByZone && !settings.isSortByDepartment ||
                settings.isSortByZoneType && settings.isSortByZone) {
            comparator = (x1, x2) -> {
                int z1 = x1.zone;
                int z2 = x2.zone;

                // Zone-type order is Work, then Evac, then everything else. Example: Unknown
                // against Evac reaches the last else and returns 1, so Evac comes first. Within
                // one type, lower zone ids come first.
                if (x1.zoneType.equals(x2.zoneType)) {
                    if (z1 == z2) {
                        return 0;
                    } else {
                        return z1 > z2 ? 1 : -1;
                    }
                } else {
                    if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) {
                        return -1;
                    } else if (x2.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) {
                        return 1;
                    } else if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac"))) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            };
        }
        if (!settings.isSortByZoneType && settings.isSortByZone) {
            comparator = (x1, x2) -> {
                int z1 = x1.zone;
                int z2 = x2.zone;
                // Employees with no location time sort as zone -1, ahead of every known zone.
                if (x1.zoneActDate == null) {
                    z1 = -1;
                }
                if (x2.zoneActDate == null) {
                    z2 = -1;
                }
                if (z1 == z2) {
                    return 0;
                } else {
                    return z1 > z2 ? 1 : -1;
                }

            };
        }
        if (!settings.isSortByZoneType && settings.isSortByDepartment) {
            comparator = Comparator.comparing(x -> x.dep);
        }
        if (settings.isSortByZoneType && settings.isSortByDepartment) {
            comparator = (x1, x2) -> {
                if (x1.zoneType.equals(x2.zoneType)) {
                    return x1.dep.compareTo(x2.dep);
                } else {
                    if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) {
                        return -1;
                    } else if (x2.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) {
                        return 1;
                    } else if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac"))) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            };
        }

        if (comparator != null) {
            data.sort(comparator);
        }
    }

    /**
     * Only employees with a recorded pass (lastPassAp of 1 or more) and a known device change
     * zone. An IN pass moves them to zoneA and an OUT pass to zoneB. Everyone else keeps the zone
     * from the database.
     */
    private void updateZonesByPassesInData() {
        DeviceOverviewData dod = new DeviceOverviewData();
        for (EmpData x : data) {
            if (x.lastPassAp >= 1) {
                DeviceOverviewData.InfoRecord apInfo = dod.getDeviceInfo(x.lastPassAp);
                if (apInfo != null) {
                    if (x.lastPassDir == LogEventDispatcher.Direction2.IN) {
                        x.zone = apInfo.zoneA;
                    } else if (x.lastPassDir == LogEventDispatcher.Direction2.OUT) {
                        x.zone = apInfo.zoneB;
                    }
                }
            }
            // Recomputed for every employee because a pass may have changed the zone.
            if (settings.isSortByZoneType) {
                x.zoneType = getZoneTypeByZoneId(x.zone);
            }
        }
    }

    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest {
        // Opens the spreadsheet only if the framework has not already done so.
        if (xlWriter == null) {
            beginReport(Destination.DEST_XL, "emplocation");
        }

        // When grouping by zone, the zone name appears in subtitles instead, so the ZONE column is
        // hidden.
        xlWriter.setColumnState("ZONE", !settings.isSortByZone);

        for (int iSideParamIndex = 1; iSideParamIndex <= MAX_NUMBER_OF_SIDEPARAMS; iSideParamIndex++) {
            xlWriter.setColumnState("SIDEPARAM" + iSideParamIndex, isSideParamsAvail && iSideParamIndex <= selectedPersonalSideParams.size());
        }

        Date now = new Date();

        xlWriter.beginRow("HEAD");
        // For an external source, the chosen time replaces the creation time as well.
        xlWriter.setValue("CREATION", Common.dateToStr(settings.isExternalSource ?
                settings.timeDate : now));
        xlWriter.setValue("TIME", Common.dateToStr(settings.isExternalSource ?
                settings.timeDate : (settings.isSpecTimeSelected ? settings.timeDate : now)));
        if (settings.isNowTimeSelected) {
            xlWriter.setValue("MODE", Common.getStr("ReportTemplate.EmpLocation.Mode.Now"));
        }
        // If both mode flags are set, this later write wins.
        if (settings.isSpecTimeSelected) {
            xlWriter.setValue("MODE", Common.getStr("ReportTemplate.EmpLocation.Mode.Logs"));
        }
        // Header names are packed into consecutive SIDEPARAM columns, skipping any type that the
        // manager does not return.
        if (isSideParamsAvail) {
            SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            int iSideParamIdxIndex = 1;
            for (int iSideParamIdx : selectedPersonalSideParams) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlWriter.setValue("SIDEPARAM" + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }
        xlWriter.endRow();

        ZoneDataHolder zoneDataHolder = Database.getZoneDataHolder();
        // Refreshed before zone names are read for subtitles and rows.
        zoneDataHolder.updateFromDb();

        // -2 matches no zone, not even the -1 used for unknown, so the first row always starts a
        // zone group.
        int lastWrittenZone = -2;
        String lastWrittenDep = null;
        String lastWrittenZoneType = null;
        int total = 0;
        int subtotal = 0;
        int subtotalAdditionalGroup = 0;
        int iRow = 0;
        int iRowAdditionalGroup = 0;
        Set<Integer> idSet = new HashSet<>();
        for (EmpData x : data) {
            idSet.add(x.id);
        }
        // Side-param values for all listed employees are fetched in one call, keyed by employee id
        // and then by side-param id; the fetch is skipped when it would be empty.
        Map<Integer, Map<Integer, String>> sideParams =
                isSideParamsAvail && !idSet.isEmpty() ?
                        SideParamTypesHolder.get().getEmpSideparamValues(selectedPersonalSideParams, idSet) :
                        new HashMap<>();
        for (EmpData x : data) {
            // When cancelled, the loop stops early, but the total row is still written and the
            // report is still closed.
            if (toBeTerminated()) break;

            // A row counts as located only when it has both a zone and the time it was set.
            boolean bDataAvail = x.zone >= 0 && x.zoneActDate != null;

            boolean bFiltered = settings.zoneFilter.isFiltered(x.zone, false);
            // Rows outside the zone filter are neither written nor counted. The count helpers
            // apply the same isFiltered check when the filter is active, so subtotals match the
            // rows written.
            if (bFiltered) {
                if (settings.isSortByZoneType && !x.zoneType.equals(lastWrittenZoneType)) {
                    xlWriter.beginRow("SUBTITLEZONETYPE");
                    xlWriter.setValue("TEXT", x.zoneType);
                    xlWriter.endRow();
                }
                // The else-if means a department subtitle is never written while grouping by zone.
                if (settings.isSortByZone && lastWrittenZone != x.zone) {
                    xlWriter.beginRow("SUBTITLEZONEORDEP");
                    xlWriter.setValue("TEXT", bDataAvail ?
                            String.format(Common.getStr("ReportTemplate.EmpLocation.ZoneTitle"), zoneDataHolder.getZoneName(x.zone)) :
                            Common.getStr("ReportTemplate.EmpLocation.ZoneTitle.Unknown"));
                    xlWriter.endRow();
                } else if (settings.isSortByDepartment && !x.dep.equals(lastWrittenDep)) {
                    xlWriter.beginRow("SUBTITLEZONEORDEP");
                    xlWriter.setValue("TEXT", x.dep.isEmpty() ? Common.getStr("ReportTemplate.EmpLocation.EmpWithoutDep") :
                            String.format(Common.getStr("ReportTemplate.EmpLocation.DepTitle"), x.dep));
                    xlWriter.endRow();
                }

                // NODATA rows leave zone and time empty.
                xlWriter.beginRow(bDataAvail ? "ROW" : "NODATA");
                xlWriter.setValue("DEP", x.dep);
                xlWriter.setValue("NAME", x.name);
                if (bDataAvail) {
                    if (!settings.isSortByZone) {
                        xlWriter.setValue("ZONE", zoneDataHolder.getZoneName(x.zone));
                    }
                    xlWriter.setValue("TIME", Common.dateToStr(x.zoneActDate));
                }
                if (isSideParamsAvail) {
                    fillSideParams(sideParams.get(x.id));
                }
                xlWriter.endRow();


                // iRow counts rows in the current zone-type group and iRowAdditionalGroup counts
                // rows in the current zone. Example: Work holds zone 5 with 2 rows and zone 7 with
                // 1. Row 2 closes zone 5 with a subtotal of 2. Row 3 brings iRow to 3, which
                // writes the zone subtotal of 1, then the type subtotal of 3, and adds 3 to total.
                if (settings.isSortByZoneType && settings.isSortByZone) { //Type and zone
                    if (!x.zoneType.equals(lastWrittenZoneType)) {
                        iRow = 0;
                        subtotal = getEmpCountByZoneType(x.zoneType);
                        lastWrittenZoneType = x.zoneType;
                    }
                    if (lastWrittenZone != x.zone) {
                        iRowAdditionalGroup = 0;
                        subtotalAdditionalGroup = getEmpCountByZone(x.zone);
                        // Rows without data are recorded as zone -1, so following unknown rows
                        // share one subtitle.
                        lastWrittenZone = bDataAvail ? x.zone : -1;
                    }

                    iRow++;
                    iRowAdditionalGroup++;
                    if (iRow == subtotal) {
                        total += subtotal;
                        xlWriter.beginRow("SUBTOTALZONE");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
                        xlWriter.endRow();
                        iRowAdditionalGroup = 0;

                        xlWriter.beginRow("SUBTOTALZONETYPE");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotal));
                        xlWriter.endRow();
                        iRow = 0;
                    } else if (iRowAdditionalGroup == subtotalAdditionalGroup) {
                        xlWriter.beginRow("SUBTOTALZONE");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
                        xlWriter.endRow();
                        iRowAdditionalGroup = 0;
                    }
                } else if (settings.isSortByZoneType && settings.isSortByDepartment) {  //Type and Dep
                    if (!x.zoneType.equals(lastWrittenZoneType)) {
                        iRow = 0;
                        subtotal = getEmpCountByZoneType(x.zoneType);
                        lastWrittenZoneType = x.zoneType;
                    }
                    if (!x.dep.equals(lastWrittenDep)) {
                        iRowAdditionalGroup = 0;
                        subtotalAdditionalGroup = getEmpCountByDepAndZoneType(x.dep, x.zoneType);
                        lastWrittenDep = x.dep;
                    }

                    iRow++;
                    iRowAdditionalGroup++;
                    if (iRow == subtotal) {
                        total += subtotal;
                        xlWriter.beginRow("SUBTOTALDEP");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
                        xlWriter.endRow();
                        iRowAdditionalGroup = 0;

                        xlWriter.beginRow("SUBTOTALZONETYPE");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotal));
                        xlWriter.endRow();
                        iRow = 0;
                        // Clearing the department after a subtotal makes the next row write its
                        // own subtitle, even when the same department name follows under the next
                        // zone type.
                        lastWrittenDep = null;
                    } else if (iRowAdditionalGroup == subtotalAdditionalGroup) {
                        xlWriter.beginRow("SUBTOTALDEP");
                        xlWriter.setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
                        xlWriter.endRow();
                        iRowAdditionalGroup = 0;
                        lastWrittenDep = null;
                    }
                } else {
                    // Grouping by employee gives no subtotals. Otherwise each group start resets
                    // iRow and loads that group's count, and the row that reaches the count writes
                    // a subtotal row of the matching kind.
                    if (!settings.isSortByEmp) {
                        if (settings.isSortByZone && lastWrittenZone != x.zone) {
                            iRow = 0;
                            subtotal = getEmpCountByZone(x.zone);
                            lastWrittenZone = bDataAvail ? x.zone : -1;
                        }
                        if (settings.isSortByDepartment && !x.dep.equals(lastWrittenDep)) {
                            iRow = 0;
                            subtotal = getEmpCountByDep(x.dep);
                            lastWrittenDep = x.dep;
                        }
                        if (settings.isSortByZoneType && !x.zoneType.equals(lastWrittenZoneType)) {
                            iRow = 0;
                            subtotal = getEmpCountByZoneType(x.zoneType);
                            lastWrittenZoneType = x.zoneType;
                        }

                        // With no grouping selected, subtotal stays 0, and since ++iRow is never
                        // 0, no subtotal row is written.
                        if (++iRow == subtotal) {
                            total += subtotal;
                            if (settings.isSortByZone) {
                                xlWriter.beginRow("SUBTOTALZONE");
                            } else if (settings.isSortByDepartment) {
                                xlWriter.beginRow("SUBTOTALDEP");
                            } else if (settings.isSortByZoneType) {
                                xlWriter.beginRow("SUBTOTALZONETYPE");
                            }
                            xlWriter.setValue("SUBTOTAL", Integer.toString(subtotal));
                            xlWriter.endRow();
                            iRow = 0;
                            // Cleared so that the next department group writes its subtitle and
                            // reloads its count.
                            lastWrittenDep = null;
                        }
                    }
                }
            }
        }

        // The total is only the sum of closed subtotals, so it is left out when sorting by
        // employee, which has none.
        if (!settings.isSortByEmp) {
            xlWriter.beginRow("TOTAL");
            xlWriter.setValue("TOTAL", Integer.toString(total));
            xlWriter.endRow();
        }

        endReport();
        openReport();
    }

    /**
     * A linear scan of all data, called at each new zone group. The zone is compared as a raw id,
     * so unknown locations are counted under -1.
     */
    private int getEmpCountByZone(int zone) {
        int count = 0;
        for (EmpData x : data) {
            if (x.zone == zone && (!settings.zoneFilter.isActive() || settings.zoneFilter.isFiltered(x.zone, false))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts by department name, so two departments with the same displayed name are counted
     * together.
     */
    private int getEmpCountByDep(String dep) {
        int count = 0;
        for (EmpData x : data) {
            if (x.dep.equals(dep) && (!settings.zoneFilter.isActive() || settings.zoneFilter.isFiltered(x.zone, false))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Used for the inner group when grouping by zone type and department; needs zoneType to be set
     * on every row.
     */
    private int getEmpCountByDepAndZoneType(String dep, String zoneType) {
        int count = 0;
        for (EmpData x : data) {
            if (x.dep.equals(dep) && x.zoneType.equals(zoneType) && (!settings.zoneFilter.isActive() || settings.zoneFilter.isFiltered(x.zone, false))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Needs zoneType to be non-null, so it is called only when grouping by zone type.
     */
    private int getEmpCountByZoneType(String zoneType) {
        int count = 0;
        for (EmpData x : data) {
            if (x.zoneType.equals(zoneType) && (!settings.zoneFilter.isActive() || settings.zoneFilter.isFiltered(x.zone, false))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps the given set itself, not a copy. A null or empty set turns off all side-param columns
     * and values.
     */
    public void setSelectedPersonalSideParams(LinkedHashSet<Integer> setIDs) {
        this.selectedPersonalSideParams = setIDs;
        isSideParamsAvail = setIDs != null && !setIDs.isEmpty();

    }

    /**
     * Values are written to SIDEPARAM1 onward in the set's iteration order. Every selected id
     * takes a column, even when the employee has no value for it.
     */
    private void fillSideParams(Map<Integer, String> empParamValues) throws ReportingException {
        if (!isSideParamsAvail || empParamValues == null || empParamValues.isEmpty()) {
            return;
        }

        int iSideParamNumber = 1;
        for (int iSideParamIdx : selectedPersonalSideParams) {
            String sRaw = empParamValues.get(iSideParamIdx);
            String sStr = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL,
                    iSideParamIdx, sRaw);
            xlWriter.setValue("SIDEPARAM" + iSideParamNumber, sStr);
            iSideParamNumber++;
        }
    }

    //=============================== OTHER ==================================================


    private String getFullDepName(int depId) {
        // Builds "/parent/child" by recursion up the parents, ending at ids below 1. Example: Shop
        // (parent Plant, whose parent is 0) gives "/Plant/Shop". An ancestor that is missing from
        // either map returns "", which drops it and every level above it.
        if (depId < 1) {
            return "";
        }

        String name = depToName.get(depId);
        PersonalDataItem dep = Database.getPersonalDataHolder().getById(depId);
        return dep == null || name == null ? "" : (getFullDepName(dep.parentId) + "/" + name);
    }

    /**
     * Refreshes the zone holder on every call, which means once per employee. A zone with both
     * flags set counts as Work because Work is checked first. Negative ids and missing zones are
     * Unknown.
     */
    private String getZoneTypeByZoneId(int zoneId) {
        if (zoneId >= 0) {
            ZoneDataHolder zoneDataHolder = Database.getZoneDataHolder();
            zoneDataHolder.updateFromDb();

            Zone zone = zoneDataHolder.getById(zoneId);
            if (zone == null) {
                return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
            }
            else if(zone.evacRepWrk) {
                return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work");
            }
            else if(zone.evacRepEvac) {
                return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac");
            }
            else {
                return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
            }
        }
        else {
            return  Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
        }
    }

    //=============================== DATA ==================================================

    private class EmpData {
        public int id = -1;
        public String name = null;
        public String dep = null;
        public int lastPassAp = -1;
        LogEventDispatcher.Direction2 lastPassDir = null;
        public int zone = -1;
        public Date zoneActDate = null;
        public String zoneType = null;
    }
}
