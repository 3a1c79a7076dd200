package com.zennenia.tc.fileimport.model.core.util;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the guest and vehicle file import reads and checks spreadsheet cells (DataFormatterTool,
 * ImportValidationTool).
 */
class ImportCellRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own workbook and row; col
     * gives each helper call the next free column.
     */
    private final Workbook workbook = new HSSFWorkbook();
    private final Row row = workbook.createSheet().createRow(0);
    private int col = 0;

    @AfterEach
    void close() throws IOException {
        workbook.close();
    }

    private Cell text(String value) {
        Cell c = row.createCell(col++);
        c.setCellValue(value);
        return c;
    }

    /**
     * The month is taken 1-based, as written in the tests; GregorianCalendar counts months from 0,
     * hence m - 1.
     */
    private Cell date(int y, int m, int d, int h, int min) {
        Cell c = row.createCell(col++);
        CellStyle style = workbook.createCellStyle();
        // POI stores a date as a plain number, and only this date format makes the cell read as a
        // date.
        style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm"));
        c.setCellStyle(style);
        c.setCellValue(new GregorianCalendar(y, m - 1, d, h, min).getTime());
        return c;
    }

    @Test
    void cellsReadAsTheSheetShowsThem() {
        Cell number = row.createCell(col++);
        number.setCellValue(42);
        assertEquals("42", DataFormatterTool.getFormatterCellValue(number));
        // The leading and trailing blanks of the text are dropped.
        assertEquals("A 123 BC", DataFormatterTool.getFormatterCellValue(text("  A 123 BC ")));
        // a column the row does not have reads as empty and counts as not filled
        assertEquals("", DataFormatterTool.getFormatterCellValue(null));
        assertFalse(ImportValidationTool.validateEmptyValue(null));
        assertFalse(ImportValidationTool.validateEmptyValue(text("   ")));
        assertTrue(ImportValidationTool.validateEmptyValue(number));
    }

    @Test
    void datesComeFromDateCellsOrText() {
        Cell dateCell = date(2024, 3, 5, 14, 30);
        assertTrue(DataFormatterTool.isDateFormat(dateCell));
        assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30), DataFormatterTool.getDateTimeFromCell(dateCell));
        // This compares the day only, through toString, not the milliseconds inside the two Date
        // objects.
        assertEquals(java.sql.Date.valueOf("1990-07-01").toString(),
                DataFormatterTool.getDateSqlFromCell(text("01.07.1990")).toString());
        assertTrue(ImportValidationTool.validateDateValue(text("1990-07-01")));
        // An impossible day is rejected rather than rolled over into the next month.
        assertFalse(ImportValidationTool.validateDateValue(text("31.02.1990")));
    }

    @Test
    void dateTimeTextNeedsBothDateAndTime() {
        assertEquals(LocalDateTime.of(2024, 3, 5, 8, 0),
                DataFormatterTool.getDateTimeFromCell(text("05.03.2024 08:00")));
        assertEquals(LocalDateTime.of(2024, 3, 5, 8, 0, 15),
                DataFormatterTool.getDateTimeFromCell(text("2024-03-05 08:00:15")));
        // Text with a date but no time yields null, not midnight.
        assertNull(DataFormatterTool.getDateTimeFromCell(text("05.03.2024")));
        assertFalse(ImportValidationTool.validateDateTimeValue(text("05.03.2024 25:00")));
    }

    @Test
    void timeBooleanAndListValuesAreChecked() {
        assertTrue(ImportValidationTool.validateTimeValue(text("09:30")));
        // The hour may have one digit, but the minutes always need two; an hour of 24 is out of
        // range.
        assertTrue(ImportValidationTool.validateTimeValue(text("9:30")));
        assertFalse(ImportValidationTool.validateTimeValue(text("1:5")));
        assertFalse(ImportValidationTool.validateTimeValue(text("24:10")));

        assertTrue(ImportValidationTool.validateBooleanValue(text("Yes")));
        // "0" counts as a valid yes/no value.
        assertTrue(ImportValidationTool.validateBooleanValue(text("0")));
        assertFalse(ImportValidationTool.validateBooleanValue(text("maybe")));

        assertTrue(ImportValidationTool.validateEnumValue(text("Red"), List.of("Red", "Blue")));
        // Matching is case-sensitive, and an empty list of allowed values accepts nothing.
        assertFalse(ImportValidationTool.validateEnumValue(text("red"), List.of("Red", "Blue")));
        assertFalse(ImportValidationTool.validateEnumValue(text("Red"), List.of()));
    }
}
