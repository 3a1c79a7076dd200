/*
 * Turns each failure found by the shared side-parameter validation into a vehicle-import error
 * message for the import listener. The base class identifies the row by the cell at the index
 * passed up by the constructor, which here is the state-number column. It checks the parameter
 * cell against its declared type and calls one of these hooks when a check fails. Each hook only
 * formats a localized message and logs it; the false result that skips the value comes from the
 * base class.
 */
package com.zennenia.tc.fileimport.model.core.validation.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;

import java.util.Objects;

/**
 * Класс для валидации бокового параметра во время импорта автомобилей
 */
public class SideParamAutoValidator extends SideParamImportValidator {

    private final ImportListener importListener;

    /**
     * The base class uses the state-number index to name the offending row in every hook call.
     */
    public SideParamAutoValidator(int stateNumberColumnIndex,
                                  ImportListener importListener,
                                  SideParamImportCache sideParamImportCache) {
        super(stateNumberColumnIndex, sideParamImportCache);
        this.importListener = Objects.requireNonNull(importListener);
    }

    /**
     * The state number and the parameter name are passed to Common.getStr in the order they
     * arrive.
     */
    @Override
    protected void onValidationEmptyValueError(String rowValue, String sideParamName) {

        // Пустое значение
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.ValueNotFilled",
                rowValue, sideParamName));
    }

    @Override
    protected void onValidationBooleanValueError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - значение не является логическим
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.NotCorrectBoolValue",
                rowValue, paramValue, sideParamName));
    }

    @Override
    protected void onValidationEnumValueError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - значение не содержится в списке
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.NotContainsInList",
                rowValue, paramValue, sideParamName));
    }

    /**
     * Only the state number is reported, because the rejected date value is not passed to this
     * hook.
     */
    @Override
    protected void onValidationDateValueError(String rowValue) {

        // Выбрасываем ошибку - значение не является датой
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.NotCorrectedDataFormat",
                rowValue));
    }

    /**
     * The base class passes the cell's own value first and the state number second, the reverse of
     * the boolean, enum and employee hooks, and the same order reaches Common.getStr.
     */
    @Override
    protected void onValidationDateTimeValueError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - значение не является датой
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.Column.NotCorrectedDateTimeFormat",
                paramValue, rowValue));
    }

    @Override
    protected void onValidationTimeValueError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - значение не является временем
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.TimeIsNotCorrect",
                paramValue, rowValue));
    }

    /**
     * Called when the cache finds no department for the cell text; the arguments arrive as the
     * parameter value, then the state number.
     */
    @Override
    protected void onValidationRefToDepError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - указанный департамент не существует в системе
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.DepLinkIsNotExist",
                paramValue, rowValue));
    }

    @Override
    protected void onValidationRefToEmpError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - указанный сотрудник не существует в системе
        importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.SideParam.EmpLinkIsNotExist",
                rowValue, paramValue, sideParamName));
    }
}
