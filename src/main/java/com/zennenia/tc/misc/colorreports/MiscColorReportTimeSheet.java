/*
 * Builds an Excel timesheet of how long each selected employee was inside the perimeter on each
 * day of a period. setParams supplies the people and dates, and execute checks the period before
 * starting the run that calls generateReport. generateReport keeps only employees, collects IN/OUT
 * passes at perimeter-controlling devices from the event log, and pairs them per day into presence
 * seconds and violation flags. It then writes one row per person to a streamed workbook and opens
 * it from a temporary file. rowsMap holds the per-person state shared between the log callback and
 * the later passes.
 */
package com.zennenia.tc.misc.colorreports;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.FileViewerProcess;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

//
// Отчет по времени прихода/ухода подразделения
//
public class MiscColorReportTimeSheet extends Report {

    /**
     * One IN or OUT event of a person at device ap, sorted by time before days are computed.
     */
    private class Pass implements Comparable<Pass> {

        public Date time;
        public LogEventDispatcher.Direction2 dir;
        public int ap;

        @Override
        public int compareTo(Pass o) {
            // A null time compares as equal, so such passes keep no defined place in the sort.
            if (time == null || o == null || o.time == null) {
                return 0;
            }
            return time.compareTo(o.time);
        }

        @Override
        public String toString() {
            return "Pass[time=" + time + ",dir=" + dir + ",ap=" + ap + "]";
        }
    }

    /**
     * Per-day result: seconds spent between paired IN and OUT events, and a flag set whenever the
     * pairing breaks.
     */
    private class DayData {

        public boolean isViolationDeteceted = false;
        public int presenceTimeSec = 0;

        public DayData() {
        }
    }

    /**
     * One output row: a person, their sorted passes, and one DayData per report day, added only
     * after parsing.
     */
    private class RowData implements Comparable<RowData> {

        public ArrayList<DayData> days = new ArrayList<DayData>();
        public PersonalDataItem personalItem = null;

        ArrayList<Pass> passes = new ArrayList<Pass>();

        @Override
        public String toString() {
            if (personalItem != null) {
                return personalItem.getName();
            }
            return "???";
        }

        @Override
        public int compareTo(RowData rd) {
            // Rows are ordered by name, ignoring case; personalItem must be set, as generateReport
            // always does.
            return personalItem.getName().compareToIgnoreCase(rd.personalItem.getName());
        }
    }

    private HashSet<Integer> personalSelection = null;
    private Date xDateBeg = null;
    private Date xDateEnd = null;
    /**
     * Keyed by personal id; only ids that resolve to an employee get an entry, so log events for
     * anyone else are dropped in the callback.
     */
    HashMap<Integer, RowData> rowsMap = new HashMap<Integer, RowData>();

    @Override
    public ReportParamPanel createReportParamPanel() {
        // No parameter panel is offered; values come only through setParams.
        return null;
    }

    public void setParams(HashSet<Integer> personal, Date dateBeg, Date dateEnd) {
        personalSelection = personal;
        xDateBeg = dateBeg;
        xDateEnd = dateEnd;
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // An inverted or missing period is reported to the user and the run is not started.
        if (xDateBeg == null || xDateEnd == null || xDateBeg.after(xDateEnd)) {
            Common.error(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
        } else {
            setProgressValue(0.0);
            setCancelable(true, null);
            setTextFieldVisible(true);
            clearLog();
            setCloseAfterCompletion(true);
            start();
        }
    }

    @Override
    protected void generateReport() throws Exception {
        for (int id : personalSelection) {
            PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
            if (item != null) {
                if (item.isEmp()) {
                    RowData row = new RowData();
                    row.personalItem = item;
                    rowsMap.put(id, row);
                }
            }
        }

        // The device mask starts cleared and gets every device of type DEVICE that controls the
        // perimeter. If the query fails, the error is logged and the mask stays empty.
        ApMask reportApMask = new ApMask();
        reportApMask.clear();
        {
            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();
                ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE='DEVICE' AND CONTROLSPERIMETER=1");
                while (xSqlRes.next()) {
                    final int id = xSqlRes.getInt("ID");
                    reportApMask.set(id);
                }
            } catch (Exception xE) {
                Common.logException(xE);
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        // Widens the period to whole days. These calls change the same Date objects that setParams
        // received.
        xDateBeg.setHours(0);
        xDateBeg.setMinutes(0);
        xDateBeg.setSeconds(0);
        xDateEnd.setHours(23);
        xDateEnd.setMinutes(59);
        xDateEnd.setSeconds(59);

        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(xDateBeg, xDateEnd);

        // The parser is limited to the selected people and the perimeter devices, with the zero-id
        // flags switched off for both.
        xDbLogParser.setFetchEmpIdSet(personalSelection);
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setFetchApIdSet(reportApMask);
        xDbLogParser.setFetchApId0(false);
        xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                // Only IN and OUT directions are kept; passes for ids without a row are ignored.
                if (eDirection == LogEventDispatcher.Direction2.IN || eDirection == LogEventDispatcher.Direction2.OUT) {

                    RowData row = rowsMap.get(iEmp);
                    if (row != null) {
                        Pass p = new Pass();
                        p.time = xDate;
                        p.dir = eDirection;
                        p.ap = iDev;
                        row.passes.add(p);
                    }
                }
            }
        });

        xDbLogParser.parse();

        ArrayList<RowData> rows = new ArrayList<RowData>();

        for (RowData value : rowsMap.values()) {
            Collections.sort(value.passes);
            rows.add(value);
        }
        Collections.sort(rows);

        // Both bounds are brought back to midnight so the day count is whole: for example, the 1st
        // to the 3rd gives 2 + 1 = 3 days.
        xDateEnd.setHours(0);
        xDateEnd.setMinutes(0);
        xDateEnd.setSeconds(0);

        xDateBeg.setHours(0);
        xDateBeg.setMinutes(0);
        xDateBeg.setSeconds(0);

        final int daysCount = (int) Common.getDaysCount(xDateBeg, xDateEnd) + 1;

        for (RowData r : rows) {
            for (int i = 0; i < daysCount; i++) {
                r.days.add(new DayData());
            }
            // The walk through sorted passes tracks the current day, whether an IN is still open,
            // and when it opened, in epoch seconds.
            long currentDay = 0;
            boolean inDetected = false;
            int inTimeSec = 0;
            for (Pass p : r.passes) {

                // Zero-based day index counted in 24 h steps of local time from the begin midnight.
                // For example, a pass at 09:00 on the second day gives 1.
                int dayNumber = (int) Common.getDaysCount(xDateBeg, p.time);

                // Moving to a new day while an IN is still open flags the previous day and drops
                // the open interval, so presence never crosses midnight.
                if (dayNumber != currentDay) {
                    if (inDetected) {
                        r.days.get((int)currentDay).isViolationDeteceted = true;
                    }
                    inDetected = false;
                    inTimeSec = 0;
                    currentDay = dayNumber;
                }

                // A second IN without an OUT flags the day and keeps the first IN time.
                if (p.dir == LogEventDispatcher.Direction2.IN) {
                    if (inDetected == true) {
                        r.days.get(dayNumber).isViolationDeteceted = true;
                    } else {
                        inTimeSec = (int) (p.time.getTime() / 1000);
                    }
                    inDetected = true;
                } else if (p.dir == LogEventDispatcher.Direction2.OUT) {
                    if (inDetected == true) {
                        r.days.get(dayNumber).presenceTimeSec += (int) (p.time.getTime() / 1000 - inTimeSec);
                    } else {
                        r.days.get(dayNumber).isViolationDeteceted = true;
                    }
                    inDetected = false;
                }
            }
            // An IN still open after the last pass flags its day.
            if (inDetected) {
                r.days.get((int)currentDay).isViolationDeteceted = true;
            }
        }

        try {
            // The streaming workbook keeps one row in memory, so rows must be created in order and
            // are not revisited after the next one is created.
            SXSSFWorkbook workbook = new SXSSFWorkbook(1);//In memory 1 row
            Sheet sheet = workbook.createSheet(Common.getStr("MiscColorReports.Title"));
            Font fontBold = workbook.createFont();
            fontBold.setBold(true);
            CellStyle csHeaderTitle = workbook.createCellStyle();
            csHeaderTitle.setFont(fontBold);
            csHeaderTitle.setFillForegroundColor((short) 43);
            csHeaderTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            CellStyle csHeaderTime = workbook.createCellStyle();
            csHeaderTime.setFillForegroundColor((short) 49);
            csHeaderTime.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            XSSFCellStyle csDarkGreen = (XSSFCellStyle) workbook.createCellStyle();
            csDarkGreen.setFillForegroundColor(new XSSFColor(new Color(131, 201, 54)));
            csDarkGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            XSSFCellStyle csLightGreen = (XSSFCellStyle) workbook.createCellStyle();
            csLightGreen.setFillForegroundColor(new XSSFColor(new Color(161, 242, 0)));
            csLightGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            CellStyle csYellow = workbook.createCellStyle();
            csYellow.setFillForegroundColor((short) 13);
            csYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // Header row: name, position and department in columns 0 to 2, one date column per day
            // from column 3, then the total column at 3 + daysCount.
            Row row = sheet.createRow(0);
            Cell cell = row.createCell(0);
            cell.setCellValue(Common.getStr("MiscColorReports.Emp"));
            cell.setCellStyle(csHeaderTitle);
            
            cell = row.createCell(1);
            cell.setCellValue(Common.getStr("MiscColorReports.Position"));
            cell.setCellStyle(csHeaderTitle);
            
            cell = row.createCell(2);
            cell.setCellValue(Common.getStr("MiscColorReports.Department"));
            cell.setCellStyle(csHeaderTitle);
            
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // Column widths are in 1/256 of a character, as Apache POI expects.
            for (long j = 0; j < daysCount; j++) {
                Date beginDate = Common.addDaysToDate(xDateBeg, (int) j);
                cell = row.createCell(3 + (int) j);
                cell.setCellValue(df.format(beginDate));
                cell.setCellStyle(csHeaderTime);
                sheet.setColumnWidth(3 + (int) j, 3000);
            }
            sheet.setColumnWidth(0, 7200);
            sheet.setColumnWidth(1, 7200);
            sheet.setColumnWidth(2, 7200);

            cell = row.createCell(3 + daysCount);
            sheet.setColumnWidth(3 + daysCount, 6000);
            cell.setCellValue(Common.getStr("MiscColorReports.TotalTime"));
            cell.setCellStyle(csHeaderTitle);

            // Data rows start at sheet row 1, in name order, so each row index is i + 1.
            for (int i = 0; i < rows.size(); i++) {

                row = sheet.createRow(i + 1);
                cell = row.createCell(0);
                cell.setCellValue(rows.get(i).personalItem.getName());
                
                cell = row.createCell(1);
                cell.setCellValue(rows.get(i).personalItem.position);
                
                cell = row.createCell(2);
                // The department name comes from the personal holder by the row's department id;
                // the cell stays blank if nothing is found.
                PersonalDataItem depItem = Database.getPersonalDataHolder().getById(rows.get(i).personalItem.getDepId());
                if (depItem != null) {
                    cell.setCellValue(depItem.getName());
                }
                
                int TotalSec = 0;
                for (int j = 0; j < rows.get(i).days.size(); j++) {

                    cell = row.createCell(3 + j);
                    // A day with no presence gets an empty cell, which is still coloured yellow
                    // when the day is flagged.
                    if (rows.get(i).days.get(j).presenceTimeSec > 0) {
                        cell.setCellValue(minsToDurationFormat(rows.get(i).days.get(j).presenceTimeSec));
                        TotalSec += rows.get(i).days.get(j).presenceTimeSec;
                    }
                    if (rows.get(i).days.get(j).isViolationDeteceted) {
                        cell.setCellStyle(csYellow);
                    }
                }
                // The total is written only if some time was counted; it sums the per-day seconds.
                if (TotalSec > 0) {
                    cell = row.createCell(3 + daysCount);
                    cell.setCellValue(minsToDurationFormat(TotalSec));
                }
            }
            // The temporary file is scheduled for deletion when the JVM exits, after it has been
            // handed to the viewer.
            File file = File.createTempFile("tc-tmp", ".xlsx");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            workbook.write(out);
            out.close();
            FileViewerProcess.processStart(file);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        }
    }

    /**
     * Despite the name, the argument is seconds, rendered as hh:mm:ss with each part zero-padded
     * to two digits. For example, 3725 gives 1 hour, 62 - 60 = 2 minutes and 5 seconds, so
     * "01:02:05". Hours of 100 or more are printed in full.
     */
    String minsToDurationFormat(long seconds) {
        long hours = seconds / 3600;
        long mins = seconds / 60 - hours * 60;
        long sec = seconds % 60;
        StringBuilder durationSb = new StringBuilder();
        if (hours < 10) {
            durationSb.append("0");
        }
        durationSb.append(hours);
        durationSb.append(":");
        if (mins < 10) {
            durationSb.append("0");
        }
        durationSb.append(mins);
        durationSb.append(":");
        if (sec < 10) {
            durationSb.append("0");
        }
        durationSb.append(sec);
        return durationSb.toString();
    }
}
