/*
 * Runs the orders report by inventory numbers from start to finish. It inserts a log row for an
 * inventory number containing a double quote, turns on the parameter panel's filter with that
 * number and one more, and writes the report into an in-memory workbook. It then checks the
 * report's private record map and the workbook's text. A finally block deletes the inserted row
 * and returns the pooled connection whatever the outcome.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inventory number filter of the orders report by inventory numbers finds the logged actions
 * of the typed numbers, and the report is written into its template (misc_gals_orders_invnumbers)
 * with a row per action. Needs a display (xvfb-run), MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class OrdersReportInvNumberTest {

    @Test
    void anInventoryNumberWithAQuoteFindsItsActionsAndTheReportIsWritten() throws Exception {
        ClientLogin.withTheMainWindow();
        SqlConnection connection = SqlPool.alloc();
        try {
            // Order 90417 is the key the cleanup deletes by, and the log time falls on the day the
            // report's range starts.
            connection.update("INSERT INTO MISC_GALS_ORDER_LOGS (ORDER_ID,INV_ID,STATUS,EMP_ID,LOG_TIME) VALUES (?,?,?,?,?)",
                    90417, "12\"B", "CREATED", 1, "2001-02-03 10:00:00");
            OrdersReportInvNumberParamPanel[] panel = new OrdersReportInvNumberParamPanel[1];
            // The Swing component is built on the event thread, and the one-element array carries
            // it out of the lambda.
            SwingUtilities.invokeAndWait(() -> panel[0] = new OrdersReportInvNumberParamPanel());
            ((JRadioButton) get(OrdersReportInvNumberParamPanel.class, panel[0], "onFilter")).setSelected(true);
            ((JTextField) get(OrdersReportInvNumberParamPanel.class, panel[0], "invNumberField")).setText("12\"B; 7");

            OrdersReportInvNumber[] created = new OrdersReportInvNumber[1];
            SwingUtilities.invokeAndWait(() -> created[0] = new OrdersReportInvNumber());
            OrdersReportInvNumber report = created[0];
            // GregorianCalendar counts months from zero, so (2001, 1, 3) is 3 February 2001, the
            // day of the inserted log time, and the range ends a day later.
            try {
                set(report, "reportParamPanel", panel[0]);
                set(report, "startDate", new GregorianCalendar(2001, 1, 3).getTime());
                set(report, "endDate", new GregorianCalendar(2001, 1, 4).getTime());
                // the report's own run without its dialog: the query, then the rows into the template
                ByteArrayOutputStream written = new ByteArrayOutputStream();
                report.getReport("misc_gals_orders_invnumbers", written);
                // The map is keyed by inventory number. Of the two typed numbers only 12"B has a
                // log row, so 7 adds no key.
                Map<?, ?> records = (Map<?, ?>) get(OrdersReportInvNumber.class, report, "orderRecords");
                assertEquals(1, records.size());
                assertTrue(records.containsKey("12\"B"));

                StringBuilder text = new StringBuilder();
                try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(written.toByteArray()))) {
                    Sheet sheet = book.getSheetAt(0);
                    for (Row row : sheet) {
                        // getLastCellNum is one past the last cell index, so every cell is
                        // visited. A bar follows each cell, so a value filling a whole cell after
                        // another cell shows between two bars.
                        for (int c = 0; c < row.getLastCellNum(); c++)
                            text.append(new DataFormatter().formatCellValue(row.getCell(c))).append('|');
                        text.append('\n');
                    }
                }
                // the inventory number heads its actions; each action is a row of order, employee, time, status
                assertTrue(text.toString().contains("|12\"B|"), text.toString());
                // Status CREATED appears as Created, employee 1 appears by name, and the time
                // appears as day.month.year hours:minutes.
                assertTrue(text.toString().contains("90417|Administrator|03.02.2001 10:00|Created|"), text.toString());
            } finally {
                SwingUtilities.invokeAndWait(report::dispose);
            }
        } finally {
            connection.update("DELETE FROM MISC_GALS_ORDER_LOGS WHERE ORDER_ID=?", 90417);
            SqlPool.release(connection);
        }
    }

    /**
     * The declaring class is passed in because the fields read here belong to both the panel and
     * the report, while set writes only the report's fields.
     */
    private static Object get(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = OrdersReportInvNumber.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
