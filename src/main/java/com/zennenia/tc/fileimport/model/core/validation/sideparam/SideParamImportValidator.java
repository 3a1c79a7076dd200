package com.zennenia.tc.fileimport.model.core.validation.sideparam;

import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;
import com.zennenia.tc.fileimport.model.core.importrules.SideParamImportRule;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;
import com.zennenia.tc.sideparam.SideParamType;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Валидация бокового параметра во время импорта
 */
public abstract class SideParamImportValidator {

    /**
     * Index of the column that labels the row in error messages: state number for cars, name for
     * guests.
     */
    private final int rowColumnIndex;
    private final SideParamImportCache sideParamImportCache;

    /**
     * @param rowColumnIndex       Указываем колонку по которой будет идти идентификация самой записи.
     *                             для автомобилей - гос. номер, для гостей - ФИО
     * @param sideParamImportCache Кеш для проверки значений справочников (департамента, сотрудника)
     */
    protected SideParamImportValidator(int rowColumnIndex, SideParamImportCache sideParamImportCache) {
        this.rowColumnIndex = rowColumnIndex;
        this.sideParamImportCache = Objects.requireNonNull(sideParamImportCache);
    }

    /**
     * Валидация записи во время импорта
     *
     * @return <code>false</code> Если есть ошибки
     */
    public boolean validate(List<Cell> row, SideParamType sideParamType, SideParamImportRule importRule) {

        var rowCell = row.get(rowColumnIndex);

        // Берем значение из колонки
        var paramCell = row.get(importRule.columnIndex());

        if (!ImportValidationTool.validateEmptyValue(paramCell)) {

            // Значение пусто, для дополнительных колонок это ошибка - пустое значение
            onValidationEmptyValueError(DataFormatterTool.getFormatterCellValue(rowCell),
                    importRule.sideParamName());
            return false;
        }

        // After a type check passes, control falls through to the final return true.
        switch (sideParamType.getType()) {
            // Non-empty already holds, so any string is accepted.
            case STRING -> {
                // Для типа строки не проверяем, из-за заполненности в параметре это значение должно быть заполнено
                return true;
            }
            case BOOL -> {

                // Логическое значение, проверяем на пустоту и значение должно быть true/false
                if (!ImportValidationTool.validateBooleanValue(paramCell)) {

                    // Значение не является логическим
                    onValidationBooleanValueError(DataFormatterTool.getFormatterCellValue(rowCell),
                            DataFormatterTool.getFormatterCellValue(paramCell), importRule.sideParamName());

                    return false;
                }
            }
            case ENUM -> {

                // Для значения типа ENUM - значение должно содержаться в списке, в противном случае - ошибка
                if (!ImportValidationTool.validateEnumValue(paramCell, sideParamType.getParams())) {

                    // Ошибка - значение не содержится в списке
                    onValidationEnumValueError(DataFormatterTool.getFormatterCellValue(rowCell),
                            DataFormatterTool.getFormatterCellValue(paramCell), importRule.sideParamName());
                    return false;
                }
            }
            // Only the row label is passed to the date hook; the bad value itself is not.
            case DATE -> {

                // Значение это дата, проверяем на корректность заполнения даты
                if (!ImportValidationTool.validateDateValue(paramCell)) {

                    // Ошибка валидации. Значение не является датой
                    onValidationDateValueError(DataFormatterTool.getFormatterCellValue(rowCell));

                    return false;
                }
            }
            case DATETIME -> {

                // Значение это дата со временем, проверяем на корректность заполнения даты
                if (!ImportValidationTool.validateDateTimeValue(paramCell)) {

                    // Ошибка валидации. Значение не является датой
                    onValidationDateTimeValueError(DataFormatterTool.getFormatterCellValue(paramCell),
                            DataFormatterTool.getFormatterCellValue(rowCell));

                    return false;
                }
            }
            case TIME_HHMM -> {
                if (!ImportValidationTool.validateTimeValue(paramCell)) {

                    // Ошибка валидации. Значение не является времени
                    onValidationTimeValueError(DataFormatterTool.getFormatterCellValue(paramCell),
                            DataFormatterTool.getFormatterCellValue(rowCell));

                    return false;
                }
            }
            // The department name is resolved to an id through the cache, then the id is checked.
            // An unknown name therefore fails here.
            case REF_TO_DEP -> {

                // Для поля по умолчанию, проверяем наличие такого департамента, предварительно получив его IDENTIFIER
                var depId = sideParamImportCache.getDepIdByName(DataFormatterTool.getFormatterCellValue(paramCell));

                if (!ImportValidationTool.validateRefDep(depId)) {

                    // Такой департамент не найден в системе
                    onValidationRefToDepError(DataFormatterTool.getFormatterCellValue(paramCell),
                            DataFormatterTool.getFormatterCellValue(rowCell));

                    return false;
                }
            }
            case REF_TO_EMP -> {

                // Для поля по умолчанию, проверяем наличие такого сотрудника, предварительно получив его IDENTIFIER
                var empId = sideParamImportCache.getEmpIdByName(DataFormatterTool.getFormatterCellValue(paramCell));

                if (!ImportValidationTool.validateRefEmp(empId)) {

                    // Такой сотрудник не найден в системе
                    onValidationRefToEmpError(DataFormatterTool.getFormatterCellValue(rowCell),
                            DataFormatterTool.getFormatterCellValue(paramCell),
                            importRule.sideParamName());

                    return false;
                }
            }
            // Types without a case are always rejected, and no hook is called, so nothing is
            // logged.
            default -> {
                return false;
            }
        }

        // Значение прошло валидацию
        return true;
    }

    protected abstract void onValidationEmptyValueError(String rowValue, String sideParamName);

    protected abstract void onValidationBooleanValueError(String rowValue, String paramValue, String sideParamName);

    protected abstract void onValidationEnumValueError(String rowValue, String paramValue, String sideParamName);

    protected abstract void onValidationDateValueError(String rowValue);

    protected abstract void onValidationDateTimeValueError(String paramValue, String rowValue);

    protected abstract void onValidationTimeValueError(String paramValue, String rowValue);

    protected abstract void onValidationRefToDepError(String paramValue, String rowValue);

    protected abstract void onValidationRefToEmpError(String rowValue, String paramValue, String sideParamName);
}
