/*
 * Builds a spreadsheet report of pay-menu item sales over a chosen date range. execute checks the
 * panel's two dates, derives an exclusive endDate at the midnight after the second date, and calls
 * start(). generateReport writes the title and header rows, then runs a PayDbLogParser with this
 * object as its dispatcher. Each onPayLog call queries that log entry's detail lines and merges
 * them into itemRecords, keyed by item id and unit cost. dumpResult then sorts the merged records
 * and writes one row per record plus a grand total.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.paylogdb.PayDbLogParser;
import com.zennenia.tc.paylogdb.PayLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class PayReportMenuItems extends Report
        implements PayLogEventDispatcher {

    /**
     * Bounds of the progress scale; both the log parser and dumpResult map their progress into
     * this range.
     */
    public static final double progressMin = 0;
    public static final double progressMax = 100.0;

    private PayReportMenuItemsParamPanel reportParamPanel = null;

    private Date startDate = null;
    private Date endDate = null;

    /**
     * One output row: an item at one unit cost, with the quantity summed over every matching log
     * detail. Cost and quantity start at zero.
     */
    private class ItemRecord {
        public Integer id = -1;
        public String name;
        public String number;
        public BigDecimal cost = new BigDecimal(Double.toString(0.));
        public BigDecimal quantity = new BigDecimal(Double.toString(0.));
    }
    /**
     * Filled by onPayLog through updateItemRecord, then sorted and written by dumpResult.
     */
    private Vector<ItemRecord> itemRecords = new Vector<>();

    /**
     * Merges one detail line. A record with the same id and cost gets the quantity added;
     * otherwise a new record is appended. Cost is compared with compareTo, so scale is ignored and
     * 2.5 merges with 2.50. The same item sold at two prices stays as two records, and name and
     * number come from the first line seen. The search is linear over all records.
     */
    private void updateItemRecord(int id, BigDecimal price, BigDecimal quantity, String name, String number) {
        for (ItemRecord i : itemRecords) {
            if ((i.id == id) && (i.cost.compareTo(price) == 0)) {
                i.quantity = i.quantity.add(quantity);
                return;
            }
        }

        ItemRecord item = new ItemRecord();
        item.id = id;
        item.name = name;
        item.number = number;
        item.cost = price;
        item.quantity = quantity;
        itemRecords.add(item);
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        if (!(xReportParamPanel instanceof PayReportMenuItemsParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (PayReportMenuItemsParamPanel)xReportParamPanel;

        startDate = reportParamPanel.getDatetime1();

        // The raw second date is checked, before endDate is derived from it, because the shifted
        // endDate would hide a range that ends before it starts.
        if ((startDate == null) || (reportParamPanel.getDatetime2() == null) || reportParamPanel.getDatetime2().before(startDate)) {
            Common.info(MainWindow.get(), Common.getStr("ZonePresenceTimeReport.IncorrectDateRange"));
            return;
        }
        // Moves the end to the midnight after the chosen day, as an exclusive bound: a second date
        // of the 5th at 14:00 gives the 6th at 00:00.
        endDate = Common.truncDate(Common.addDaysToDate(reportParamPanel.getDatetime2(), 1));

        setProgressValue(progressMin);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        // generateReport reads this field, so it is cleared only after start() has returned.
        reportParamPanel = null;

        xlsFree();
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new PayReportMenuItemsParamPanel();
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, PayDbLogParser.PayDayDbLogParserException, IOException {
        xlsBegin("payreportmenuitems");

        /* Title */
        xlsWriter().beginRow("TITLE");
        xlsWriter().endRow();

        /* Header */
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("TIME1", Common.dateToStrNoTime(startDate));
        // Subtracts the day added in execute, so the header shows the chosen last day: an endDate
        // on the 6th prints the 5th.
        xlsWriter().setValue("TIME2", Common.dateToStrNoTime(Common.addDaysToDate(endDate, -1)));
        xlsWriter().endRow();

        PayDbLogParser logParser = new PayDbLogParser();
        // The parser is given the raw panel datetimes, not startDate and endDate.
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, PayReportMenuItems.progressMin, PayReportMenuItems.progressMax);
        // Fills itemRecords through the onPayLog callbacks before dumpResult reads them.
        logParser.parse();

        dumpResult();

        xlsEnd(true);
    }

    @Override
    public void onPayBegin(Date logDate) {

    }

    @Override
    public void onPayLog(int id, Date logDatetime, Date xOpDate, int userId, int accountId, int apId, int depId, double oldValue, double newValue) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = "SELECT ITEMID, PAYLOGDETAILS.COSTVALUE AS R, COUNTVALUE, NAME, NUMBER FROM PAYLOGDETAILS "
                         + "INNER JOIN PAYMENUITEMS ON PAYMENUITEMS.ID=PAYLOGDETAILS.ITEMID WHERE LOGID=?";
            // Fetches the detail lines of the log entry with this id, joined to the menu items for
            // their name and number.
            ResultSet xSqlRes = xSqlConnection.query(query, id);
            while (xSqlRes.next()) {
                int itemId = xSqlRes.getInt("ITEMID");
                String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                String number = Common.bytesToStr(xSqlRes.getBytes("NUMBER"));
                // BigDecimal.valueOf goes through Double.toString, so a stored 0.1 becomes 0.1
                // rather than its full binary expansion.
                BigDecimal costValue = BigDecimal.valueOf(xSqlRes.getDouble("R"));
                BigDecimal countValue = BigDecimal.valueOf(xSqlRes.getDouble("COUNTVALUE"));
                updateItemRecord(itemId, costValue, countValue, name, number);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            return;
        } finally {
            // Runs after success and after failure, handing the connection back to the pool.
            SqlPool.release(xSqlConnection);
        }
    }

    @Override
    public void onPayEnd() {

    }

    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest {
        BigDecimal grandTotal = new BigDecimal(Double.toString(0));
        sortData();
        // Kept as a double so the division below is not integer division: with 4 records, progress
        // goes 0, 25, 50, 75. With no records the loop body never runs, so there is no division by
        // zero.
        double iProcessed = 0;
        for (ItemRecord item : itemRecords) {
            setProgressValue(progressMin + (PayReportMenuItems.progressMax - PayReportMenuItems.progressMin) * (iProcessed++ / itemRecords.size()));
            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("NUMBER", item.number);
            xlsWriter().setValue("ITEM", item.name);
            // Decimals are written with a comma separator, so 12.50 becomes "12,50".
            xlsWriter().setValue("COST", item.cost.toPlainString().replace(".", ","));
            xlsWriter().setValue("QUANTITY", item.quantity.toPlainString().replace(".", ","));
            // Only the line total and the grand total drop trailing zeros: cost 2.50 and quantity
            // 2.0 give 5.000, written as "5".
            xlsWriter().setValue("TOTAL", item.cost.multiply(item.quantity).stripTrailingZeros().toPlainString().replace(".", ","));
            xlsWriter().endRow();

            grandTotal = grandTotal.add(item.cost.multiply(item.quantity));
        }

        xlsWriter().beginRow("GRANDTOTAL");
        xlsWriter().setValue("GRANDTOTAL", grandTotal.stripTrailingZeros().toPlainString().replace(".", ","));
        xlsWriter().endRow();
    }

    /**
     * Orders records by name, and records that share a name by line total, ascending.
     */
    private void sortData() {
        Comparator<ItemRecord> comparator = (final ItemRecord o1, final ItemRecord o2) -> {
            int compareByName  = o1.name.compareTo(o2.name);
            int compareByTotal = o1.cost.multiply(o1.quantity).compareTo(o2.cost.multiply(o2.quantity));
            return compareByName == 0 ? compareByTotal : compareByName;
        };
        itemRecords.sort(comparator);
    }
}
