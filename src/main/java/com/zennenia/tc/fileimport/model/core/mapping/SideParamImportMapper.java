/*
 * Converts one cell into a SideParamValueEntity whose value is a string normalized by the side
 * parameter's type. Dates, times and date-times are first checked by ImportValidationTool and
 * become empty strings when invalid. Booleans collapse to "1" or "0". Department and employee
 * references are resolved to ids through SideParamImportCache. All other types keep the
 * formatter's text.
 */
package com.zennenia.tc.fileimport.model.core.mapping;

import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;
import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;
import com.zennenia.tc.sideparam.SideParamType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

public class SideParamImportMapper {
    private final SideParamImportCache sideParamImportCache;

    public SideParamImportMapper(SideParamImportCache sideParamImportCache) {
        this.sideParamImportCache = Objects.requireNonNull(sideParamImportCache);
    }

    public SideParamValueEntity mapCellToEntity(SideParamType.TableId tableId, int objId, SideParamType sideParamType, Cell cell) {
        return new SideParamValueEntity(
                tableId.getId(),
                objId,
                sideParamType.getParamIdx(),
                getValue(sideParamType, cell)
        );
    }

    private String getValue(SideParamType sideParamType, Cell cell) {
        return switch (sideParamType.getType()) {
            case BOOL -> getBoolValue(cell);
            case DATE -> ImportValidationTool.validateDateValue(cell) ? getDateValue(cell) : "";
            case TIME_HHMM -> ImportValidationTool.validateTimeValue(cell) ? getTimeValue(cell) : "";
            case DATETIME -> ImportValidationTool.validateDateTimeValue(cell) ? getDateTimeValue(cell) : "";
            case REF_TO_DEP -> getRefToDepValue(cell);
            case REF_TO_EMP -> getRefToEmpValue(cell);
            default -> DataFormatterTool.getFormatterCellValue(cell);
        };
    }

    /**
     * Matches the lowercased text against yes, да, 1, true and y. Anything else, including empty
     * text or unknown words, yields "0": "YES" gives "1" and "maybe" gives "0". No validation runs
     * first.
     */
    private String getBoolValue(Cell cell) {
        String cellValue = DataFormatterTool.getFormatterCellValue(cell);
        String lowerStr = cellValue.toLowerCase();

        return (lowerStr.equals("yes") || lowerStr.equals("да") || lowerStr.equals("1") ||
                lowerStr.equals("true") || lowerStr.equals("y"))
                ? "1"
                : "0";
    }

    /**
     * Converts the date through the JVM default time zone to a year-month-day ISO string. A null
     * date from the formatter gives an empty string.
     */
    private String getDateValue(Cell cell) {
        Date date = DataFormatterTool.getDateFromCell(cell);
        if (date == null) {
            return "";
        }
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Date-formatted cells use the cell's own date value, formatted in the default zone. Other
     * cells are parsed by getDateTimeFromCell, and a null result gives an empty string. Both paths
     * produce the pattern yyyy-MM-dd HH:mm:ss.
     */
    private String getDateTimeValue(Cell cell) {
        if (DataFormatterTool.isDateFormat(cell)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(cell.getDateCellValue());
        }
        LocalDateTime dt = DataFormatterTool.getDateTimeFromCell(cell);
        if (dt == null) {
            return "";
        }
        return dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Date-formatted cells are reformatted as HH:mm. Text cells are parsed strictly and returned
     * unchanged, so "9:05" stays "9:05", while "25:00" fails the non-lenient hour check and yields
     * an empty string.
     */
    private String getTimeValue(Cell cell) {
        if (DataFormatterTool.isDateFormat(cell)) {
            Date date = cell.getDateCellValue();
            return new SimpleDateFormat("HH:mm").format(date);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            simpleDateFormat.setLenient(false);
            try {
                String cellValue = DataFormatterTool.getFormatterCellValue(cell);
                simpleDateFormat.parse(cellValue);
                // Rejects short forms the parser still accepts: "9:5" parses, but at three
                // characters it is turned into an empty string.
                if (cellValue.length() < 4) {
                    throw new ParseException(cellValue, cellValue.length());
                }
                return cellValue;
            } catch (ParseException e) {
                return "";
            }
        }
    }

    /**
     * An id of -1 from the cache counts as unresolved and is stored as an empty string. Any other
     * id is stored as its decimal text.
     */
    private String getRefToDepValue(Cell cell) {
        int id = sideParamImportCache.getDepIdByName(DataFormatterTool.getFormatterCellValue(cell));
        return ImportValidationTool.validateRefDep(id)
                ? String.valueOf(id)
                : "";
    }

    /**
     * Employee ids follow the same -1 rule as department ids.
     */
    private String getRefToEmpValue(Cell cell) {
        int id = sideParamImportCache.getEmpIdByName(DataFormatterTool.getFormatterCellValue(cell));
        return ImportValidationTool.validateRefEmp(id)
                ? String.valueOf(id)
                : "";
    }

}
