/*
 * Decides whether one spreadsheet row of vehicle data may be imported, and reports problems
 * through the import listener. The state-number cell is looked up in the import cache first, so a
 * vehicle already in the application drops the row without any message. An empty state number is
 * logged and also drops the row. Model, color and note are checked only when the import rule
 * includes them, and an empty one is logged while the row still passes.
 */
package com.zennenia.tc.fileimport.model.core.validation;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.cache.AutoImportCache;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Валидация для импорта автомобилей
 */
public class AutoImportValidator {

    private final AutoImportRule importRule;
    private final ImportListener importListener;
    private final AutoImportCache importCache;

    /**
     * Each dependency is required, so a null argument makes Objects.requireNonNull throw
     * NullPointerException here rather than during validation.
     */
    public AutoImportValidator(AutoImportRule importRule, ImportListener importListener, AutoImportCache importCache) {
        this.importRule = Objects.requireNonNull(importRule);
        this.importListener = Objects.requireNonNull(importListener);
        this.importCache = Objects.requireNonNull(importCache);
    }

    /**
     * Cells for model, color and note are fetched before their include flags are checked, so each
     * configured index must fall inside the row list or List.get throws.
     */
    public boolean validate(List<Cell> row) {

        // Номер автомобиля
        var stateNumberCell = row.get(importRule.stateNumberColumn().index());

        // Проверка, если такой объект уже есть в системе - не импортируем
        if (importCache.containsStateNumberInApplication(DataFormatterTool.getFormatterCellValue(stateNumberCell)))
            return false;

        if (!ImportValidationTool.validateEmptyValue(stateNumberCell)) {
            importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.Column.StateNumberIsNotFilled"));
            return false;
        }

        // Модель
        var modelCell = row.get(importRule.modelColumn().index());

        // An unfilled included column is only logged, naming the vehicle by its state number and
        // the column title, and the row is still accepted.
        if (importRule.isModelInclude()) {
            if (!ImportValidationTool.validateEmptyValue(modelCell)) {

                // Ошибка - поле не заполнено
                importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(stateNumberCell), importRule.modelColumn().title()));
            }
        }

        // Цвет
        var colorCell = row.get(importRule.colorColumn().index());

        if (importRule.isColorInclude()) {

            if (!ImportValidationTool.validateEmptyValue(colorCell)) {

                // Ошибка - поле не заполнено
                importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(stateNumberCell), importRule.colorColumn().title()));
            }
        }

        // Заметка
        var noteCell = row.get(importRule.noteColumn().index());

        if (importRule.isNoteInclude()) {

            if (!ImportValidationTool.validateEmptyValue(noteCell)) {

                // Ошибка - поле не заполнено
                importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(stateNumberCell), importRule.noteColumn().title()));
            }
        }

        // This also returns true when optional-column errors were logged above; only a duplicate
        // or a missing state number yields false.
        return true;
    }
}
