/*
 * Stateless checks run on spreadsheet cells before import, most of them built on
 * DataFormatterTool's text or date detection. Each returns true when the cell or id is usable. For
 * example, validateEmptyValue is true only for a present, non-blank cell whose formatted text is
 * non-empty.
 */
package com.zennenia.tc.fileimport.model.core.util;

import com.zennenia.tc.tools.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.jspecify.annotations.Nullable;

@UtilityClass
public class ImportValidationTool {

    /**
     * Accepted spellings of both truth values. validateBooleanValue matches lowercased text
     * against this set, while SideParamImportMapper counts only yes, да, 1, true and y as true.
     */
    private static final Set<String> boolValues = Set.of("yes", "no", "да", "нет", "1", "0", "true", "false", "y", "n");

    public static boolean validateEmptyValue(@Nullable Cell cell) {

        return cell != null && cell.getCellType() != CellType.BLANK && !DataFormatterTool.getFormatterCellValue(cell).isEmpty();
    }

    public static boolean validateBooleanValue(Cell cell) {
        String str = DataFormatterTool.getFormatterCellValue(cell).toLowerCase();
        return cell.getCellType() == CellType.BOOLEAN || boolValues.contains(str);
    }

    /**
     * An empty option list always fails. Matching is exact and case-sensitive on the formatted
     * text.
     */
    public static boolean validateEnumValue(Cell cell, List<String> params) {
        return !params.isEmpty() && params.contains(DataFormatterTool.getFormatterCellValue(cell));
    }

    /**
     * Applies the same strict HH:mm check as SideParamImportMapper.getTimeValue, so a cell that
     * passes here converts there without falling back to empty.
     */
    public static boolean validateTimeValue(Cell cell) {
        if (DataFormatterTool.isDateFormat(cell)) {
            return true;
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            simpleDateFormat.setLenient(false);
            try {
                String cellValue = DataFormatterTool.getFormatterCellValue(cell);
                simpleDateFormat.parse(cellValue);
                if (cellValue.length() < 4) {
                    throw new ParseException(cellValue, cellValue.length());
                }
                return true;
            } catch (ParseException e) {
                return false;
            }
        }
    }

    public static boolean validateDateValue(Cell cell) {
        return DataFormatterTool.isDateFormat(cell) || DateUtils.strToDate(DataFormatterTool.getFormatterCellValue(cell)) != null;
    }

    /**
     * The value -1 marks an unresolved reference. Every other id passes, including 0 and other
     * negatives.
     */
    public static boolean validateRefDep(int id) {
        return id != -1;
    }

    public static boolean validateRefEmp(int id) {
        return id != -1;
    }

    public static boolean validateDateTimeValue(Cell cell) {
        return DataFormatterTool.isDateFormat(cell) || DataFormatterTool.getDateTimeFromCell(cell) != null;

    }
}
