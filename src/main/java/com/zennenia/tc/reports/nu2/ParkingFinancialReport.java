/*
 * Builds a spreadsheet of parking passes whose exit time falls within a date range, listing each
 * pass's tariff-part costs across columns with per-pass and overall totals. The caller sets the
 * range with setDateRange, and execute checks it before calling start. generateReport counts the
 * matching rows, loads each joined pass/cost row into a map keyed by pass, and then writes a head
 * row, one row per pass and a total row through the inherited spreadsheet writer. Progress runs
 * from 0 to 50 while loading and from 50 to 100 while writing.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ParkingFinancialReport extends Report{
    /**
     * Inclusive bounds on the pass exit time, bound to both queries; execute requires begin to be
     * strictly before end.
     */
    private Date begin;
    private Date end;
    
    /**
     * One pass as read from a joined row. Rows carrying equal values for all six fields collapse
     * to one map key, so that pass's cost lines gather together.
     */
    private class PassData {
        private int tariffId;
        private String tariffName;
        private int empId;
        private String empName;
        private Date entryTime;
        private Date exitTime;
        
        public PassData(ResultSet data) throws SQLException{
            tariffId = data.getInt("TARIFF_ID");
            tariffName = Common.bytesToStr(data.getBytes("TARIFF_NAME"));
            
            empId = data.getInt("EMP_ID");
            empName = Common.bytesToStr(data.getBytes("EMP_NAME"));
            
            // getTimestamp returns null for SQL NULL, and both the ordering and the writer handle
            // that.
            entryTime = data.getTimestamp("ENTRY_TIME");
            exitTime = data.getTimestamp("EXIT_TIME");
        }

        public int getTariffId() {
            return tariffId;
        }

        public String getTariffName() {
            return tariffName;
        }

        public int getEmpId() {
            return empId;
        }

        public String getEmpName() {
            return empName;
        }

        public Date getEntryTime() {
            return entryTime;
        }

        public Date getExitTime() {
            return exitTime;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof PassData)) {
                return false;
            }
            
            PassData d = (PassData)o;
            // Fields are compared pairwise, and a null field matches only a null field.
            return tariffId == d.tariffId
                && (tariffName == null ? d.tariffName == null : tariffName.equals(d.tariffName))
                && empId == d.empId
                && (empName == null ? d.empName == null : empName.equals(d.empName))
                &&(entryTime == null ? d.entryTime == null : entryTime.equals(d.entryTime))
                &&(exitTime == null ? d.exitTime == null : exitTime.equals(d.exitTime));
        }
    }
    
    /**
     * One cost line of a pass; getDouble yields 0 when COST is NULL.
     */
    private class CostData {
        private int tariffPartId;
        private String tariffPartName;
        private double cost;
        
        public CostData(ResultSet data) throws SQLException {
            tariffPartId = data.getInt("TARIFF_PART_ID");
            tariffPartName = Common.bytesToStr(data.getBytes("TARIFF_PART_NAME"));
            
            cost = data.getDouble("COST");
        }

        public int getTariffPartId() {
            return tariffPartId;
        }

        public String getTariffPartName() {
            return tariffPartName;
        }

        public double getCost() {
            return cost;
        }
    }
    
    private class DataHolder {
        /**
         * The comparator groups rows of the same pass and orders passes by exit time, then entry
         * time, employee id, tariff id and the two names, with null times and names last. Two
         * distinct passes with identical values in all six fields merge into one key.
         */
        private TreeMap<PassData, ArrayList<CostData>> data = new TreeMap<>(new Comparator<PassData>() {
            @Override
            public int compare(PassData o1, PassData o2) {
                // Null keys sort after every pass; add only ever receives newly built PassData
                // objects.
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return 1;
                }
                if (o2 == null) {
                    return -1;
                }
                if (o1.equals(o2)) {
                    return 0;
                }
                // The chain falls through every field, so it returns 0 only for passes that equals
                // already matched.
                return order.compare(o1, o2);
            }

            private final Comparator<PassData> order = Comparator
                    .comparing(PassData::getExitTime, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(PassData::getEntryTime, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(PassData::getEmpId)
                    .thenComparingInt(PassData::getTariffId)
                    .thenComparing(PassData::getEmpName, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(PassData::getTariffName, Comparator.nullsLast(Comparator.naturalOrder()));
        });
        
        /**
         * Appends the cost to its pass's list and creates the list on the pass's first row, so
         * list order follows result-set order.
         */
        public void add(PassData passData, CostData costData){
            ArrayList<CostData> list = data.get(passData);
            if (list == null) {
                list = new ArrayList<>();
                list.add(costData);
                data.put(passData, list);
            } else {
                list.add(costData);
            }
        }
        
        public int size() {
            return data.size();
        }
        
        /**
         * Returns the map's live entry view in comparator order.
         */
        public Set<Map.Entry<PassData, ArrayList<CostData>>> get() {
            return data.entrySet();
        }
    }
    
    @Override
    protected void generateReport() throws Exception {
        DataHolder holder = new DataHolder();
        // The pooled connection is released in finally on every path, including the SQLException
        // return.
        SqlConnection connection = SqlPool.alloc();
        try {
            int dbRows = 0;
            // The count wraps the same select as the data query so that the loading progress
            // divides by the exact number of rows read later.
            ResultSet r = connection.query("SELECT COUNT(*) AS COUNT FROM (" +
                "SELECT " +
                    "PARKING_PASSES.ENTRY_TIME," +
                    "PARKING_PASSES.EXIT_TIME," +
                    "PARKING_PASS_COSTS.TARIFF_PART_ID," +
                    "PARKING_TARIFF_PARTS.NAME AS TARIFF_PART_NAME," +
                    "PARKING_PASS_COSTS.COST," +
                    "PARKING_PASSES.TARIFF_ID, PARKING_TARIFFS.NAME AS TARIFF_NAME," +
                    "PARKING_PASSES.EMP_ID, PERSONAL.NAME AS EMP_NAME " +
                "FROM " +
                    "(PARKING_PASS_COSTS " +
                        "LEFT JOIN PARKING_TARIFF_PARTS ON PARKING_PASS_COSTS.TARIFF_PART_ID = PARKING_TARIFF_PARTS.ID" +
                    "), " +
                    "((PARKING_PASSES " + 
                        "LEFT JOIN PARKING_TARIFFS ON PARKING_PASSES.TARIFF_ID = PARKING_TARIFFS.ID" +
                    ") " +
                        "LEFT JOIN PERSONAL ON PARKING_PASSES.EMP_ID = PERSONAL.ID" +
                    ") " +
                "WHERE " + 
                    "PARKING_PASS_COSTS.PASS_ID = PARKING_PASSES.ID AND " +
                    "(PARKING_PASSES.EXIT_TIME >= ? AND PARKING_PASSES.EXIT_TIME <= ?)" +
                ") AS T", begin, end);
            if (r.next()) {
                dbRows = r.getInt("COUNT");
            }
            // With no rows the data query is skipped, and progress jumps straight to the halfway
            // mark.
            if (dbRows > 0) {
                int processed = 0;
                r = connection.query("SELECT " +
                        "PARKING_PASSES.ENTRY_TIME," +
                        "PARKING_PASSES.EXIT_TIME," +
                        "PARKING_PASS_COSTS.TARIFF_PART_ID," +
                        "PARKING_TARIFF_PARTS.NAME AS TARIFF_PART_NAME," +
                        "PARKING_PASS_COSTS.COST," +
                        "PARKING_PASSES.TARIFF_ID, PARKING_TARIFFS.NAME AS TARIFF_NAME," +
                        "PARKING_PASSES.EMP_ID, PERSONAL.NAME AS EMP_NAME " +
                    "FROM " +
                        "(PARKING_PASS_COSTS " +
                            "LEFT JOIN PARKING_TARIFF_PARTS ON PARKING_PASS_COSTS.TARIFF_PART_ID = PARKING_TARIFF_PARTS.ID" +
                        "), " +
                        "((PARKING_PASSES " + 
                            "LEFT JOIN PARKING_TARIFFS ON PARKING_PASSES.TARIFF_ID = PARKING_TARIFFS.ID" +
                        ") " +
                            "LEFT JOIN PERSONAL ON PARKING_PASSES.EMP_ID = PERSONAL.ID" +
                        ") " +
                    "WHERE " + 
                        "PARKING_PASS_COSTS.PASS_ID = PARKING_PASSES.ID AND " +
                        "(PARKING_PASSES.EXIT_TIME >= ? AND PARKING_PASSES.EXIT_TIME <= ?)", begin, end);
                while (r.next()) {
                    holder.add(new PassData(r), new CostData(r));
                    ++processed;
                    // For example, after 50 of 200 rows persent is 0.25 and progress is 12.5.
                    double persent = (double) processed / dbRows;
                    setProgressValue(50 * persent);
                }
            } else {
                setProgressValue(50);
            }
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
        
        // One more than the pass count, so writing progress stays below 100 until the final call;
        // with 3 passes the last row sets 50 + 50 * 3 / 4 = 87.5.
        int xlsRows = holder.size() + 1;
        // Column count is the largest number of cost lines held by any one pass.
        int partColumns = 0;
        for(Map.Entry<PassData, ArrayList<CostData>> entry : holder.get()) {
            if (entry.getValue().size() > partColumns) {
                partColumns = entry.getValue().size();
            }
        }
        // For example, a pass with 12 cost lines still yields 10 columns.
        if (partColumns > 10) {
            partColumns = 10; // Coz predefined number of excel columns in template
        }
        
        xlsBegin("parking_financial");
        // All ten name/cost column pairs are toggled, and only the first partColumns are enabled;
        // with 3, PART1 to PART3 show and PART4 to PART10 are hidden.
        for (int i = 1; i <= 10; ++i) {
            xlsWriter().setColumnState("PART"+ i + "NAME", i <= partColumns);
            xlsWriter().setColumnState("PART"+ i + "COST", i <= partColumns);
        }
        
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.formatDate(begin));
        xlsWriter().setValue("DATEEND", Common.formatDate(end));
        xlsWriter().endRow();
        
        int processed = 0;
        // Index i - 1 holds the running total of the i-th part column across all written rows.
        double[] totalPartCosts = new double[partColumns];
        double totalSumCost = 0;
        for(Map.Entry<PassData, ArrayList<CostData>> entry : holder.get()) {
            PassData pd = entry.getKey();
            // Passes missing either time are left out of the sheet and the totals, yet still
            // counted in xlsRows.
            if (pd.getEntryTime() == null || pd.getExitTime() == null) {
                continue;
            }
            
            xlsWriter().beginRow("ROW");
            
            // Falls back to the numeric id when the name is null or empty; TARIFF below does the
            // same.
            xlsWriter().setValue("EMP", (pd.getEmpName() == null || pd.getEmpName().isEmpty() ? Integer.toString(pd.getEmpId()) : pd.getEmpName()));
            xlsWriter().setValue("TARIFF", (pd.getTariffName() == null || pd.getTariffName().isEmpty() ? Integer.toString(pd.getTariffId()) : pd.getTariffName()));
            
            xlsWriter().setValue("ENTRY_TIME", Common.formatDatetime(pd.getEntryTime()));
            xlsWriter().setValue("EXIT_TIME", Common.formatDatetime(pd.getExitTime()));
            // Whole minutes, truncated by integer division; a 95-second stay gives 1.
            xlsWriter().setValue("DURATION", Long.toString(
                (pd.getExitTime().getTime() - pd.getEntryTime().getTime()) / 1000 / 60));
            
            double sum = 0;
            // Only the first min(partColumns, list size) cost lines are written; lines past the
            // tenth appear in no cell, in SUMCOST or in any total.
            for (int i = 1; i <= Math.min(partColumns, entry.getValue().size()); ++i) {
                CostData cd = entry.getValue().get(i - 1);
                xlsWriter().setValue("PART"+ i + "NAME", (cd.getTariffPartName() == null || cd.tariffPartName.isEmpty() ? Integer.toString(cd.getTariffPartId()) : cd.getTariffPartName()));
                xlsWriter().setValue("PART"+ i + "COST", Double.toString(cd.getCost()));
                
                totalPartCosts[i - 1] += cd.getCost();
                sum += cd.getCost();
            }
            totalSumCost += sum;
            // sum covers only the cost lines written in this row.
            xlsWriter().setValue("SUMCOST", Double.toString(sum));            
            
            xlsWriter().endRow();
            
            ++processed;
            double persent = (double) processed / xlsRows;
            setProgressValue(50 + 50 * persent);
        }
        
        xlsWriter().beginRow("TOTAL");
        
        xlsWriter().setValue("TOTAL", Common.getStr("ReportTemplate.Parking.Financial.Total"));
        
        // One total per enabled part column, matching the columns left visible above.
        for (int i = 1; i <= partColumns; ++i) {
            xlsWriter().setValue("TOTALPART"+ i + "COST", Double.toString(totalPartCosts[i - 1]));
        }
        xlsWriter().setValue("TOTALSUMCOST", Double.toString(totalSumCost));
        
        xlsWriter().endRow();
        
        setProgressValue(100);
        xlsEnd(true);
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        // No parameter panel; the range comes from setDateRange instead.
        return null;
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Rejects a missing bound or a begin that is not strictly earlier than end, so equal dates
        // fail.
        if (begin == null || end == null || begin.compareTo(end) >= 0) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        
        // Progress, cancelling, the log and closing behaviour are set up before start.
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        
        xlsFree();
    }

    /**
     * Stores the given references directly, and must be called before execute, which otherwise
     * reports an internal error.
     */
    public void setDateRange(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
    }
}
