/*
 * Builds a spreadsheet report of badge visits across a perimeter of access points. execute checks
 * the chosen period and the configured perimeter, then starts the report. generateReport loads the
 * available badges under the badge department with their side parameters, then collects their IN
 * and OUT passes from the event log. It pairs perimeter passes into visits and groups the visits
 * by each badge's department side parameter. Each department is written as a section of visits
 * with entry and exit date and time, the access points passed, a rounded-up duration and a
 * department total. The fields aBadges and aDepartments carry data from the collection stage to
 * the output stage.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class MiscCerberReport extends Report {
    /**
     * Name of the department row in PERSONAL whose available direct children are the badges this
     * report covers.
     */
    private static String BADGE_DEP_NAME = Common.getStr("Misc.CerberBadges.Tab.BadgesDepName");

    /**
     * Names of PERSONAL side parameters; generateReport turns them into parameter indexes before
     * reading values.
     */
    private static String SP_DEP = Common.getStr("Misc.CerberBadges.SideParams.Department");
    private static String SP_IS_CAR_PRESENT = Common.getStr("Misc.CerberBadges.SideParams.IsCarPresent");
    private static String SP_CAR_LP = Common.getStr("Misc.CerberBadges.SideParams.CarLP");
    private static String SP_CAR_TYPE = Common.getStr("Misc.CerberBadges.SideParams.CarType");
    private static String SP_ONE_TIME = Common.getStr("Misc.CerberBadges.SideParams.OneTime");
    private static String SP_CARD = Common.getStr("Misc.CerberBadges.SideParams.Card");

    MiscCerberReportParamPanel paramPanel;
    /**
     * Filled from the global MISC_CERBERBADGES_PERIM_APS; execute refuses to start when it holds
     * no access points.
     */
    private ApMask perimeterApMask = new ApMask();

    /**
     * One IN or OUT log event of a badge: its time, its direction and the device id it was
     * recorded at.
     */
    private class Pass implements Comparable<Pass> {
        public java.util.Date time;
        public LogEventDispatcher.Direction2 dir;
        public int ap;

        @Override
        public int compareTo(Pass o) {
            // A pass with a missing time compares equal to any other pass.
            if (time == null || o == null || o.time == null) return 0;
            return time.compareTo(o.time);
        }

        @Override
        public String toString() {
            return "Pass[time=" + time + ",dir=" + dir + ",ap=" + ap + "]";
        }
    }

    /**
     * One visit of a badge: entry and exit time, either of which may stay null when only one side
     * was seen, plus every access point recorded during it.
     */
    private class VisitFact implements Comparable<VisitFact> {
        BadgeReportData badge;
        ArrayList<Integer> allAps = new ArrayList<Integer>();
        public java.util.Date timeIn; // initially null
        public java.util.Date timeOut; // initially null

        public VisitFact(BadgeReportData badge) {
            this.badge = badge;
            this.timeIn = null;
            this.timeOut = null;
        }

        /**
         * Visits with an entry time come first, ordered by entry; visits without one follow,
         * ordered by exit time; pairs where a needed time is missing compare equal.
         */
        @Override
        public int compareTo(VisitFact v) {
            if (this.timeIn != null && v.timeIn != null) {
                return this.timeIn.compareTo(v.timeIn);
            } else {
                if (this.timeIn != null && v.timeIn == null) {
                    return -1;
                } else if (this.timeIn == null && v.timeIn != null) {
                    return 1;
                } else if (this.timeIn == null && v.timeIn == null) {
                    if (this.timeOut != null && v.timeOut != null) {
                        return this.timeOut.compareTo(v.timeOut);
                    } else if (this.timeIn == null && v.timeIn == null) {
                        return 0;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Per-badge data: identity, side parameter values, the raw passes from the log and the visits
     * built from them.
     */
    private class BadgeReportData {
        int empId;
        String name;
        boolean isDisposable;
        String department;
        String carType;
        String carLP;
        ArrayList<Pass> passes = new ArrayList<Pass>();
        ArrayList<VisitFact> visites = new ArrayList<VisitFact>();
    }

    /**
     * Badges keyed by PERSONAL ID; the key set also tells the log parser which employees to fetch.
     */
    HashMap<Integer, BadgeReportData> aBadges = new HashMap<Integer, BadgeReportData>();

    /**
     * A department named by one value of the department side parameter, collecting its badges and,
     * later, all their visits.
     */
    private class Department {
        String name;

        public Department(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        ArrayList<BadgeReportData> badges = new ArrayList<BadgeReportData>();
        ArrayList<VisitFact> visitFacts = new ArrayList<VisitFact>();
    }

    /**
     * Departments sorted by name, narrowed to a single entry when the user picks one department.
     */
    ArrayList<Department> aDepartments = new ArrayList<Department>();

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new MiscCerberReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {

        // Any other panel type cannot supply the period, badge and department filters, so the
        // report stops with an internal error.
        if (!(xReportParamPanel instanceof MiscCerberReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        paramPanel = (MiscCerberReportParamPanel) xReportParamPanel;
        String aps = Globals.get().getString("MISC_CERBERBADGES_PERIM_APS");
        if (aps != null) {
            perimeterApMask.parseString(aps);
        }
        // The period must have both ends and start no later than it ends; equal start and end are
        // accepted.
        if (paramPanel.getDatetime1() == null || paramPanel.getDatetime2() == null || paramPanel.getDatetime1().after(paramPanel.getDatetime2())) {
            Common.error(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }
        // The mask is rebuilt from scratch, so only access points in the current global setting
        // count as perimeter.
        perimeterApMask = new ApMask();
        perimeterApMask.parseString(Globals.get().getString("MISC_CERBERBADGES_PERIM_APS"));
        if (perimeterApMask.getCount() < 1) {
            Common.info(MainWindow.get(), Common.getStr("Misc.CerberBadges.Report.PerimeterNotSet"));
            return;
        }
        // Progress, cancel, log and close settings for the report run are set before start().
        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        paramPanel = null;

        xlsFree();
    }

    @Override
    protected void generateReport() throws Exception {
        // Stays -1 until the badge department is found; without it the report returns before
        // collecting anything.
        int badgesDepId = -1;
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            String sQuery = "SELECT ID FROM PERSONAL WHERE NAME=? AND STATUS='AVAILABLE' AND TYPE='DEP'";
            // The name is passed as bytes through Common.strToBytes, the counterpart of
            // Common.bytesToStr used when reading NAME below.
            ResultSet xRes = xSqlConnection.query(sQuery, new Object[]{Common.strToBytes(BADGE_DEP_NAME)});
            if (!xRes.next()) {
                Common.error(MainWindow.get(), Common.getStr("Misc.CerberBadges.Error.BadgeDepNotFound") + " \"" + BADGE_DEP_NAME + "\"");
                return;
            } else {
                badgesDepId = xRes.getInt("ID");
            }

            /*Fetching side params*/
            int ownerDepIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_DEP);
            int disposableIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_ONE_TIME);
            int carTypeIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_CAR_TYPE);
            int carLpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_CAR_LP);
            int carPresentIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_IS_CAR_PRESENT);

            // Lists available direct children of the badge department; of the selected columns
            // only ID and NAME are read.
            sQuery = "SELECT ID,NAME,EXPTIME,CODEKEY FROM PERSONAL WHERE PARENT_ID=" + badgesDepId + " AND STATUS='AVAILABLE'";
            xRes = xSqlConnection.query(sQuery);
            while (xRes.next()) {
                BadgeReportData badge = new BadgeReportData();
                badge.empId = xRes.getInt("ID");
                badge.name = Common.bytesToStr((xRes.getBytes("NAME")));
                // A badge id above -1 keeps only that one badge; otherwise every available badge
                // is kept.
                if (paramPanel.getBadgeId() > -1) {
                    if (paramPanel.getBadgeId() == badge.empId)
                        aBadges.put(badge.empId, badge);
                } else
                    aBadges.put(badge.empId, badge);
            }
            for (int empId : aBadges.keySet()) {
                BadgeReportData badge = aBadges.get(empId);
                // A side parameter counts as true only when its value equals "1"; any other value
                // means false.
                badge.isDisposable = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, disposableIdx).equals("1");
                badge.department = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, ownerDepIdx);
                boolean isCarPresent = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, carPresentIdx).equals("1");
                // Car type and plate are read only when the car-present flag is "1"; otherwise
                // they stay null and are printed as the "nop" text.
                if (isCarPresent) {
                    badge.carType = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, carTypeIdx);
                    badge.carLP = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, carLpIdx);
                } else {
                    badge.carType = null;
                    badge.carLP = null;
                }
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // A mask with every access point lets the parser return passes from all devices; perimeter
        // filtering happens later, during pairing. Employee id 0 and access point id 0 are
        // excluded.
        ApMask reportApMask = new ApMask();
        reportApMask.setAllAvailable(true);
        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(paramPanel.getDatetime1(), paramPanel.getDatetime2());
        xDbLogParser.setFetchEmpIdSet(aBadges.keySet());
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setFetchApIdSet(reportApMask);
        xDbLogParser.setFetchApId0(false);

        xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
            @Override
            public void on2PassDetected2(java.util.Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                // Only IN and OUT events are kept, and only for badges present in aBadges.
                if (eDirection == LogEventDispatcher.Direction2.IN || eDirection == LogEventDispatcher.Direction2.OUT) {
                    BadgeReportData badge = aBadges.get(iEmp);
                    if (badge != null) {
                        Pass p = new Pass();
                        p.time = xDate;
                        p.dir = eDirection;
                        p.ap = iDev;
                        badge.passes.add(p);
                    }
                }
            }
        });
        xDbLogParser.parse();
        // Fill in departments list from side param list
        SideParamType depParam = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, SP_DEP));
        for (String depName : depParam.getParams()) {
            aDepartments.add(new Department(depName));
        }
        // sorting departmnets array
        Collections.sort(aDepartments, new Comparator<Department>() {
            @Override
            public int compare(Department d1, Department d2) {
                return d1.name.compareTo(d2.name);
            }
        });
        // Badge type 0 keeps all badges, 1 keeps disposable ones, any other value keeps constant
        // ones. The filter runs after the log parse, so passes of dropped badges were still
        // collected.
        if (paramPanel.getBadgeType() != 0) {
            boolean isDisposableFilter = (1 == paramPanel.getBadgeType()) ? true : false;
            HashMap<Integer, BadgeReportData> filteredBadges = new HashMap<Integer, BadgeReportData>();
            for (int empId : aBadges.keySet()) {
                BadgeReportData badge = aBadges.get(empId);
                if (badge.isDisposable == isDisposableFilter) {
                    filteredBadges.put(badge.empId, badge);
                }
            }
            aBadges = filteredBadges;
        }
        // filling in employees array by departments
        for (int empId : aBadges.keySet()) {
            BadgeReportData badge = aBadges.get(empId);
            for (Department dep : aDepartments) {
                if (dep.name.equals(badge.department)) {
                    dep.badges.add(badge);
                    break;
                }

            }
        }
        // removing other departments from departments list if user has selected particular department to filter
        if (!paramPanel.getDepartment().equals(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.All"))) {
            String depName = paramPanel.getDepartment();
            Department dep = null;
            for (Department d : aDepartments) {
                if (d.name.equals(depName)) {
                    dep = d;
                    break;
                }
            }
            aDepartments.clear();
            if (dep != null)
                aDepartments.add(dep);
        }
//        Perimeter APs initialization
        HashSet<Integer> perimeterApsSet = new HashSet<Integer>();
        String aps = Globals.get().getString("MISC_CERBERBADGES_PERIM_APS");
        if (aps != null) {
            ApMask apMask = new ApMask();
            apMask.parseString(aps);
            perimeterApsSet = (HashSet<Integer>) apMask.toSet();
        }
// perimeterAps initialixation finished
        for (int empId : aBadges.keySet()) {
            BadgeReportData badge = aBadges.get(empId);
            // Pairing depends on passes being in time order, so they are sorted first.
            Collections.sort(badge.passes);
            VisitFact v = new VisitFact(badge);
            for (Pass p : badge.passes) {

                if (perimeterApsSet.contains(p.ap)) {
                    if (p.dir == LogEventDispatcher.Direction2.IN) {
                        if (v.timeIn != null) {
                            badge.visites.add(v);
                            v = new VisitFact(badge);
                            v.allAps.add(p.ap);
                            v.timeIn = p.time;
                        } else {
                            v.timeIn = p.time;
                            v.allAps.add(p.ap);
                        }
                    } else if (p.dir == LogEventDispatcher.Direction2.OUT) {
                        v.timeOut = p.time;
                        v.allAps.add(p.ap);
                        badge.visites.add(v);
                        v = new VisitFact(badge);
                    }
                } else {
                    if (v.timeIn != null) {
                        v.allAps.add(p.ap);
                    }
                }
            }
        }


        // All visits of a department's badges are merged and sorted by the VisitFact ordering.
        for (Department dep : aDepartments) {
            for (BadgeReportData badge : dep.badges) {
                dep.visitFacts.addAll(badge.visites);
            }
            Collections.sort(dep.visitFacts);
        }

        // Row and value names used below must exist in the "misc_cerber_badges" template.
        xlsBegin("misc_cerber_badges");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("FROM", Common.dateToStr(paramPanel.getDatetime1()));
        xlsWriter().setValue("TO", Common.dateToStr(paramPanel.getDatetime2()));
        xlsWriter().setValue("WHENCREATED", Common.dateToStr(new java.util.Date()));
        xlsWriter().endRow();

        xlsWriter().beginRow("TSHEAD");
        xlsWriter().endRow();

        for (Department dep : aDepartments) {
            // Departments without visits get no section.
            if (dep.visitFacts.size() == 0) {
                continue;
            }
            // Sum of the rounded minutes of this department's visits that have both entry and
            // exit.
            int depMinTotal = 0;
            xlsWriter().beginRow("SECTIONSTART");
            xlsWriter().setValue("SECTIONNAME", Common.getStr("ReportTemplate.MiscCerberBadges.Dep") + " \"" + dep.name + "\"");
            xlsWriter().endRow();
            for (VisitFact vf : dep.visitFacts) {
                xlsWriter().beginRow("ROWFULL");
                xlsWriter().setValue("NAME", vf.badge.name);
                if (vf.badge.carLP != null)
                    xlsWriter().setValue("CARLP", vf.badge.carLP);
                else
                    xlsWriter().setValue("CARLP", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                if (vf.badge.carType != null)
                    xlsWriter().setValue("CARTYPE", vf.badge.carType);
                else
                    xlsWriter().setValue("CARTYPE", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                if (vf.badge.isDisposable)
                    xlsWriter().setValue("BADGETYPE", Common.getStr("ReportTemplate.MiscCerberBadges.Disposable"));
                else
                    xlsWriter().setValue("BADGETYPE", Common.getStr("ReportTemplate.MiscCerberBadges.Constant"));

                // The date pattern ends with a space.
                DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd ", Locale.ENGLISH);
                DateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                if (vf.timeIn == null) {
                    xlsWriter().setValue("DATE1", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                    xlsWriter().setValue("TIME1", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                } else {
                    xlsWriter().setValue("DATE1", formatDate.format(vf.timeIn));
                    xlsWriter().setValue("TIME1", formatTime.format(vf.timeIn));
                }

                if (vf.timeOut == null) {
                    xlsWriter().setValue("DATE2", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                    xlsWriter().setValue("TIME2", Common.getStr("ReportTemplate.MiscCerberBadges.nop"));
                } else {
                    xlsWriter().setValue("DATE2", formatDate.format(vf.timeOut));
                    xlsWriter().setValue("TIME2", formatTime.format(vf.timeOut));
                }

                StringBuilder sb = new StringBuilder();
                // A visit with an entry but no exit lists only its entry access point; the other
                // recorded access points are dropped.
                if (vf.timeIn != null && vf.timeOut == null && vf.allAps.size() > 0) {
                    int inAp = vf.allAps.get(0);
                    vf.allAps.clear();
                    vf.allAps.add(inAp);
                }
                // The HashSet removes repeated access points; the printed order follows HashSet
                // iteration, not the order of the passes.
                HashSet<Integer> allApsSet = new HashSet<Integer>();

                for (int ap : vf.allAps) {
                    allApsSet.add(ap);
                }

                for (int ap : allApsSet) {
                    sb.append(ap + ",");
                }
                // Removes the trailing comma left by the loop above.
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.setLength(sb.length() - 1);
                }
                xlsWriter().setValue("APS", sb.toString());
                long diffMin = 0;

                // Duration is rounded up to whole minutes. Example: 1 h 1 min 30 s is 3690 s, 3690
                // / 60 = 61 with a remainder of 30, so 62 minutes. Visits missing either end show
                // 00:00 and add nothing to the total.
                if (vf.timeOut != null && vf.timeIn != null) {
                    long diff = Math.abs(vf.timeOut.getTime() - vf.timeIn.getTime());
                    long diffSec = diff / 1000; // getting total seconds between times
                    if (diffSec % 60 > 0) {
                        diffMin = diffSec / 60 + 1;
                    } else
                        diffMin = diffSec / 60;
                    depMinTotal += diffMin;
                }
                xlsWriter().setValue("TOTALINTERVALS", minsToDurationFormat(diffMin));
                xlsWriter().endRow();
            }
            xlsWriter().beginRow("SECTIONEND");
            xlsWriter().setValue("SECTIONTOTAL", Common.getStr("ReportTemplate.MiscCerberBadges.DepTotal") + " \"" + dep.name + "\":");
            xlsWriter().setValue("TOTALINTERVALSDEP", minsToDurationFormat(depMinTotal));
            xlsWriter().endRow();
            xlsWriter().beginRow("EMPTYLINE");
            xlsWriter().endRow();
        }
        // Finishes the spreadsheet started by xlsBegin.
        xlsEnd(true);
    }

    /**
     * Formats minutes as hours and minutes, each padded to two digits: 125 gives "02:05". Hours of
     * 100 or more are printed in full, so 6000 gives "100:00".
     */
    String minsToDurationFormat(long minutes) {
        long diffHours = minutes / 60;
        long diffMin = minutes - (diffHours * 60);
        StringBuilder durationSb = new StringBuilder();
        if (diffHours < 10) {
            durationSb.append("0");
        }
        durationSb.append(diffHours);
        durationSb.append(":");
        if (diffMin < 10) {
            durationSb.append("0");
        }
        durationSb.append(diffMin);
        return durationSb.toString();
    }
}
