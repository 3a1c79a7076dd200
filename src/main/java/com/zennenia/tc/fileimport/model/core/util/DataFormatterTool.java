package com.zennenia.tc.fileimport.model.core.util;

import com.zennenia.tc.tools.DateUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.jspecify.annotations.Nullable;

/**
 * Reads spreadsheet cells of the file import as text or dates. A missing cell reads as "" (text)
 * or null (dates).
 */
@UtilityClass
public class DataFormatterTool {

    /**
     * Text forms accepted for a date-time cell that is not date-formatted.
     */
    private static final List<DateTimeFormatter> dateTimeFormats = List.of(
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT));

    /**
     * The cell as the spreadsheet shows it (number and date formats applied), trimmed.
     */
    public static String getFormatterCellValue(@Nullable Cell cell) {
        if (cell == null) {
            return "";
        }
        // A new DataFormatter is made on each call, and text is rendered with the JVM default
        // locale.
        return new DataFormatter().formatCellValue(cell).trim();
    }

    /**
     * True for a numeric cell with a date or time format.
     */
    public static boolean isDateFormat(@Nullable Cell cell) {
        // The type check comes first, so isCellDateFormatted only sees numeric cells and text
        // cells are left for text parsing.
        return cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell);
    }

    /**
     * A date-formatted cell gives its value; text is parsed with DateUtils.strToDate.
     */
    public static @Nullable Date getDateFromCell(@Nullable Cell cell) {
        if (cell == null) {
            return null;
        }
        if (isDateFormat(cell)) {
            return cell.getDateCellValue();
        }
        // A numeric cell without a date format reaches here as its displayed number text.
        return DateUtils.strToDate(getFormatterCellValue(cell));
    }

    public static java.sql.@Nullable Date getDateSqlFromCell(@Nullable Cell cell) {
        Date date = getDateFromCell(cell);
        // The millisecond value is wrapped unchanged, so any time of day in the cell is carried
        // along.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * A date-formatted cell gives its value; text must hold a date and a time (dd.MM.yyyy HH:mm[:ss]
     * or yyyy-MM-dd HH:mm[:ss]), else null.
     */
    public static @Nullable LocalDateTime getDateTimeFromCell(@Nullable Cell cell) {
        if (cell == null) {
            return null;
        }
        if (isDateFormat(cell)) {
            // Uses the JVM default zone; another zone here would shift the wall-clock time read
            // from date cells.
            return cell.getDateCellValue().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        String value = getFormatterCellValue(cell);
        // Forms are tried in order and the first that parses wins. STRICT rejects "31.02.2024
        // 10:00" instead of adjusting it, and a date alone such as "01.02.2024" matches no form,
        // so both give null.
        for (DateTimeFormatter format : dateTimeFormats) {
            try {
                return LocalDateTime.parse(value, format);
            } catch (DateTimeParseException e) {
                // next form
            }
        }
        return null;
    }
}
