/*
 * Reports failures from the shared side-parameter validation as guest-import error messages
 * through the import listener. The base class identifies the row by the cell at the index handed
 * up by the constructor, which here is the guest's name column. It calls one of these hooks when
 * the parameter cell is empty or does not match its declared type. Each hook just builds a
 * localized message from its arguments and logs it; rejecting the value is left to the base
 * class's false result.
 */
package com.zennenia.tc.fileimport.model.core.validation.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;

import java.util.Objects;

/**
 * Класс для валидации бокового параметра во время импорта гостей
 */
public class SideParamGuestValidator extends SideParamImportValidator {

    private final ImportListener importListener;

    /**
     * The name-column index becomes the base class's row identifier, so every hook receives the
     * guest's name.
     */
    public SideParamGuestValidator(int nameColumnIndex, ImportListener importListener,
                                   SideParamImportCache sideParamImportCache) {
        super(nameColumnIndex, sideParamImportCache);
        this.importListener = Objects.requireNonNull(importListener);
    }

    /**
     * Fired for an empty parameter cell, which is checked before the type dispatch, so no
     * type-specific hook follows for the same cell.
     */
    @Override
    protected void onValidationEmptyValueError(String rowValue, String sideParamName) {

        // Пустое значение
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.ValueNotFilled",
                rowValue, sideParamName));
    }

    @Override
    protected void onValidationBooleanValueError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - значение не является логическим
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.NotCorrectBoolValue",
                rowValue, paramValue, sideParamName));
    }

    @Override
    protected void onValidationEnumValueError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - значение не содержится в списке
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.NotContainsInList",
                rowValue, paramValue, sideParamName));
    }

    @Override
    protected void onValidationDateValueError(String rowValue) {

        // Выбрасываем ошибку - значение не является датой
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.NotCorrectedDateFormat",
                rowValue));
    }

    /**
     * Receives the cell value first and the guest name second, the opposite of the boolean, enum
     * and employee hooks, and forwards them to Common.getStr in that order.
     */
    @Override
    protected void onValidationDateTimeValueError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - значение не является датой
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.NotCorrectedDateTimeFormat",
                paramValue, rowValue));
    }

    @Override
    protected void onValidationTimeValueError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - значение не является временем
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.TimeIsNotCorrect",
                paramValue, rowValue));
    }

    @Override
    protected void onValidationRefToDepError(String paramValue, String rowValue) {

        // Выбрасываем ошибку - указанный департамент не существует в системе
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.DepLinkIsNotExist",
                paramValue, rowValue));
    }

    /**
     * Called when the cache returns no employee id for the cell text; the guest name, the value
     * and the parameter name are forwarded in that order.
     */
    @Override
    protected void onValidationRefToEmpError(String rowValue, String paramValue, String sideParamName) {

        // Выбрасываем ошибку - указанный сотрудник не существует в системе
        importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.SideParam.EmpLinkIsNotExist",
                rowValue, paramValue, sideParamName));
    }
}
