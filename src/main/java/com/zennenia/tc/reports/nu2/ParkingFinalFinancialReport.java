package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Summarizes parking passes whose exit time lies within begin..end, inclusive: one row per tariff
 * with up to ten tariff-part name and cost columns, then a TOTAL row. setDateRange must run before
 * execute, which rejects a missing or non-increasing range. generateReport reads all data with one
 * grouped query into a DataHolder, sizes the visible part columns, then writes HEAD, ROW and TOTAL
 * rows.
 */
public class ParkingFinalFinancialReport extends Report
{
    /**
     * equals and hashCode use tariff id and name but not count, so the parts of one tariff share
     * one key; the count kept is that of the first part row read.
     */
    private final class PassData
    {
        private int tariffId;
        private String tariffName;
        private int count;

        public PassData(ResultSet data) throws SQLException
        {
            tariffId = data.getInt("TARIFF_ID");
            // The name columns are read as bytes and decoded with Common.bytesToStr.
            tariffName = Common.bytesToStr(data.getBytes("TARIFF_NAME"));
            count = data.getInt("COUNT");
        }

        public int getTariffId()
        {
            return tariffId;
        }

        public String getTariffName()
        {
            return tariffName;
        }

        public int getCount()
        {
            return count;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null)
                return false;
            if (!(o instanceof PassData))
                return false;

            PassData d = (PassData)o;
            return tariffId == d.tariffId && (tariffName == null ? d.tariffName == null : tariffName.equals(d.tariffName));
        }

        @Override
        public int hashCode()
        {
            int hash = 0;
            hash += tariffId;
            hash += tariffName == null ? 0 : tariffName.hashCode();
            return hash;
        }
    }

    /**
     * One tariff part from a query row, with the summed cost of its pass cost records.
     */
    private class CostData
    {
        private int tariffPartId;
        private String tariffPartName;
        private double cost;

        public CostData(ResultSet data) throws SQLException
        {
            tariffPartId = data.getInt("TARIFF_PART_ID");
            tariffPartName = Common.bytesToStr(data.getBytes("TARIFF_PART_NAME"));
            cost = data.getDouble("COST");
        }

        public int getTariffPartId()
        {
            return tariffPartId;
        }

        public String getTariffPartName()
        {
            return tariffPartName;
        }

        public double getCost()
        {
            return cost;
        }
    }

    /**
     * Groups CostData lists by PassData key. Tariffs come out in HashMap iteration order, not in
     * the order the rows were read.
     */
    private class DataHolder
    {
        private HashMap<PassData, ArrayList<CostData>> data;

        public DataHolder()
        {
            data = new HashMap<>();
        }

        public void add(PassData passData, CostData costData)
        {
            // The first part of a tariff creates its list; later parts are appended in read order,
            // which decides their PART column positions.
            ArrayList<CostData> list = data.get(passData);
            if (list == null) {
                list = new ArrayList<>();
                list.add(costData);
                data.put(passData, list);
            } else {
                list.add(costData);
            }
        }

        public int size()
        {
            return data.size();
        }

        public Set<Map.Entry<PassData, ArrayList<CostData>>> get()
        {
            return data.entrySet();
        }
    }

    /**
     * Bound as the two query parameters, which compare inclusively against EXIT_TIME.
     */
    private Date begin;
    private Date end;

    @Override public ReportParamPanel createReportParamPanel()
    {
        return null;
    }

    @Override protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException
    {
        DataHolder holder = new DataHolder();
        SqlConnection conn = SqlPool.alloc();
        try {
            // Each result row is one tariff part: the number of its cost records, their summed
            // cost, and the tariff of the joined pass.
            ResultSet r = conn.query("SELECT COUNT(*) AS COUNT,PARKING_PASS_COSTS.TARIFF_PART_ID,PARKING_TARIFF_PARTS.NAME AS TARIFF_PART_NAME,SUM(PARKING_PASS_COSTS.COST) AS COST,PARKING_PASSES.TARIFF_ID,PARKING_TARIFFS.NAME AS TARIFF_NAME FROM (PARKING_PASS_COSTS LEFT JOIN PARKING_TARIFF_PARTS ON PARKING_PASS_COSTS.TARIFF_PART_ID = PARKING_TARIFF_PARTS.ID), (PARKING_PASSES LEFT JOIN PARKING_TARIFFS ON PARKING_PASSES.TARIFF_ID = PARKING_TARIFFS.ID) WHERE PARKING_PASSES.ID = PARKING_PASS_COSTS.PASS_ID AND (PARKING_PASSES.EXIT_TIME >= ? AND PARKING_PASSES.EXIT_TIME <= ?) GROUP BY PARKING_PASS_COSTS.TARIFF_PART_ID ORDER BY TARIFF_NAME", begin, end);
            while (r.next())
                holder.add(new PassData(r), new CostData(r));
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            try {
                SqlPool.release(conn);
            } finally {
                conn = null;
            }
        }
        // The extra one keeps progress below 100 while tariff rows are written, e.g. 3 tariffs
        // give 4, so the last row shows 75. The final 100 is set after the TOTAL row.
        int rows = holder.size() + 1;

        int partColumns = 0;
        for (Map.Entry<PassData, ArrayList<CostData>> entry : holder.get())
            if (entry.getValue().size() > partColumns)
                partColumns = entry.getValue().size();

        // The template has only PART1 to PART10 columns. For tariffs with 2 and 4 parts,
        // partColumns is 4, so PART1 to PART4 are shown and PART5 to PART10 are hidden.
        if (partColumns > 10)
            partColumns = 10;

        xlsBegin("parking_final_financial");

        for (int i = 1; i <= 10; i++) {
            xlsWriter().setColumnState("PART" + i + "NAME", i <= partColumns);
            xlsWriter().setColumnState("PART" + i + "COST", i <= partColumns);
        }

        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.formatDate(begin));
        xlsWriter().setValue("DATEEND", Common.formatDate(end));
        xlsWriter().endRow();

        int processed = 0;
        int totalCount = 0;
        double totalPartCosts[] = new double[partColumns];
        double totalSumCost = 0.0d;
        for (Map.Entry<PassData, ArrayList<CostData>> entry : holder.get()) {
            xlsWriter().beginRow("ROW");

            {
                PassData pd = entry.getKey();
                xlsWriter().setValue("TARIFF",
                    pd.getTariffName() == null || pd.getTariffName().isEmpty() ? Integer.toString(pd.getTariffId()) : pd.getTariffName());
                xlsWriter().setValue("COUNT", Integer.toString(pd.getCount()));
                totalCount += pd.getCount();
            }

            double sum = 0.0d;
            // Cells beyond a tariff's own part count stay unset. Parts past partColumns are
            // neither written nor added to SUMCOST or the totals.
            for (int i = 1; i <= Math.min(partColumns, entry.getValue().size()); i++) {
                CostData cd = entry.getValue().get(i - 1);
                xlsWriter().setValue("PART" + i + "NAME",
                    cd.getTariffPartName() == null || cd.tariffPartName.isEmpty() ? Integer.toString(cd.getTariffPartId()) : cd.getTariffPartName());
                // Costs are written with Double.toString, so 10 appears as "10.0".
                xlsWriter().setValue("PART" + i + "COST", Double.toString(cd.getCost()));
                totalPartCosts[i - 1] += cd.getCost();
                sum += cd.getCost();
            }
            totalSumCost += sum;
            xlsWriter().setValue("SUMCOST", Double.toString(sum));

            xlsWriter().endRow();

            ++processed;
            double persent = (double)processed / rows;
            setProgressValue(100.0d * persent);
        }

        xlsWriter().beginRow("TOTAL");
        xlsWriter().setValue("TOTAL", Common.getStr("ReportTemplate.Parking.FinalFinancial.Total"));
        xlsWriter().setValue("TOTALCOUNT", Integer.toString(totalCount));
        // Column totals cover only the visible part columns, matching the size of totalPartCosts.
        for (int i = 1; i <= partColumns; i++)
            xlsWriter().setValue("TOTALPART" + i + "COST", Double.toString(totalPartCosts[i - 1]));
        xlsWriter().setValue("TOTALSUMCOST", Double.toString(totalSumCost));
        xlsWriter().endRow();

        setProgressValue(100.0d);
        xlsEnd(true);
    }

    @Override public void execute(ReportParamPanel xReportParamPanel)
    {
        // begin must be strictly before end, so equal dates are rejected as well as a missing
        // bound.
        if (begin == null || end == null || begin.compareTo(end) >= 0) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        setProgressValue(0.0d);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        xlsFree();
    }

    /**
     * Stores the range without checking it; execute validates it before starting.
     */
    public void setDateRange(Date begin, Date end)
    {
        this.begin = begin;
        this.end = end;
    }
}
