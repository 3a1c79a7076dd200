/*
 * Seeds one tariff with two parts, two passes and their part costs, then runs the parking
 * financial summary into an in-memory workbook and scans the first sheet for rows naming the
 * tariff. The workbook is opened and closed through Report's non-public xlsBeginAuto and
 * xlsEndAuto, which are called by reflection around generateReport. The test expects exactly one
 * tariff row whose cells include the total 35.0. The report is disposed on the event thread and
 * the seeded rows are deleted child tables first, even when an assertion fails.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.reports.fw2.Report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The parking financial summary writes one row per tariff with its tariff parts as columns.
 * Needs a display (xvfb-run), MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class ParkingFinalFinancialReportTest {

    @Test
    void aTariffWhosePartsWerePaidByDifferentPassCountsIsOneRow() throws Exception {
        ClientLogin.withTheMainWindow();
        SqlConnection connection = SqlPool.alloc();
        // A one-element array lets the event-thread lambda hand the report out and lets the
        // finally block see whether it was ever created.
        ParkingFinalFinancialReport[] created = new ParkingFinalFinancialReport[1];
        try {
            connection.update("INSERT INTO PARKING_TARIFFS (ID,NAME) VALUES (?,?)", 90541, "Tariff 90541".getBytes());
            connection.update("INSERT INTO PARKING_TARIFF_PARTS (ID,TARIFF_ID,NAME) VALUES (?,?,?),(?,?,?)",
                    90541, 90541, "Day", 90542, 90541, "Night");
            // Both passes belong to employee 1 and lie on 3 February 2001, inside the report's
            // date range.
            connection.update("INSERT INTO PARKING_PASSES (ID,EMP_ID,TARIFF_ID,ENTRY_TIME,EXIT_TIME) VALUES (?,?,?,?,?),(?,?,?,?,?)",
                    90541, 1, 90541, "2001-02-03 08:00:00", "2001-02-03 23:00:00",
                    90542, 1, 90541, "2001-02-03 09:00:00", "2001-02-03 12:00:00");
            // the first pass paid both parts, the second only the day part
            connection.update("INSERT INTO PARKING_PASS_COSTS (PASS_ID,TARIFF_PART_ID,COST) VALUES (?,?,?),(?,?,?),(?,?,?)",
                    90541, 90541, 10.0, 90541, 90542, 5.0, 90542, 90541, 20.0);

            // The report is built on the event thread, and the finally block disposes it there as
            // well.
            SwingUtilities.invokeAndWait(() -> created[0] = new ParkingFinalFinancialReport());
            ParkingFinalFinancialReport report = created[0];
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Everything the report writes between begin and end goes into the written stream.
            call("xlsBeginAuto", new Class<?>[] {String.class, ByteArrayOutputStream.class}, report, "parking_final_financial", written);
            // GregorianCalendar months are zero-based, so 1 is February and the range is 3
            // February 2001 from 00:00:00 to 23:59:59.
            report.setDateRange(new GregorianCalendar(2001, 1, 3).getTime(), new GregorianCalendar(2001, 1, 3, 23, 59, 59).getTime());
            report.generateReport();
            // The workbook is complete in the stream only after this call, so it has to come
            // before the stream is read.
            call("xlsEndAuto", new Class<?>[0], report);

            int tariffRows = 0;
            String tariffRow = "";
            try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(written.toByteArray()))) {
                // Cells are joined with '|', so "Tariff 90541|" and "|35.0|" match whole cell
                // texts and not parts of longer numbers.
                for (Row row : book.getSheetAt(0)) {
                    StringBuilder text = new StringBuilder();
                    for (int c = 0; c < row.getLastCellNum(); c++)
                        text.append(new DataFormatter().formatCellValue(row.getCell(c))).append('|');
                    if (text.indexOf("Tariff 90541|") >= 0) {
                        tariffRows++;
                        tariffRow = text.toString();
                    }
                }
            }
            assertEquals(1, tariffRows, tariffRow);
            // Costs are 10 and 5 for the first pass and 20 for the second, so the tariff's cells
            // must include 10 + 5 + 20 = 35.0.
            assertTrue(tariffRow.contains("|35.0|"), tariffRow);
        } finally {
            if (created[0] != null)
                SwingUtilities.invokeAndWait(created[0]::dispose);
            // Costs are deleted before passes and parts, and the tariff last, because the rows
            // reference each other in that order.
            connection.update("DELETE FROM PARKING_PASS_COSTS WHERE PASS_ID IN (?,?)", 90541, 90542);
            connection.update("DELETE FROM PARKING_PASSES WHERE ID IN (?,?)", 90541, 90542);
            connection.update("DELETE FROM PARKING_TARIFF_PARTS WHERE ID IN (?,?)", 90541, 90542);
            connection.update("DELETE FROM PARKING_TARIFFS WHERE ID=?", 90541);
            SqlPool.release(connection);
        }
    }

    /**
     * The method is looked up on Report itself, where it is declared, and made accessible so it
     * can be invoked on the subclass instance with the given arguments.
     */
    private static void call(String name, Class<?>[] types, Object target, Object... args) throws Exception {
        Method method = Report.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }
}
