/*
 * Decides whether one spreadsheet row describing a guest may be imported, and logs each problem
 * through the import listener. A duplicate check runs first on raw, unvalidated cell values: the
 * name, the birth date when included and filled, the document type translated by the cache from
 * its local name to the system name, and the document number when included (otherwise an empty
 * string). A match in the application drops the row silently. A name and a document type known to
 * the cache are both required, and a failure on either stops validation. Birth date, its format,
 * document number, email and note only log errors, and the row still passes.
 */
package com.zennenia.tc.fileimport.model.core.validation;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.cache.GuestImportCache;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Валидатор для гостей во время импорта для файла импорта
 */
public class GuestImportValidator {

    /**
     * Provides each column's index, title and include flag; the name, birth, document type and
     * document number cells are read regardless of their flags.
     */
    private final GuestImportRule importRule;
    private final GuestImportCache importCache;
    private final ImportListener importListener;

    /**
     * Every dependency must be non-null; otherwise Objects.requireNonNull throws
     * NullPointerException.
     */
    public GuestImportValidator(GuestImportRule importRule, GuestImportCache importCache, ImportListener importListener) {
        this.importRule = Objects.requireNonNull(importRule);
        this.importCache = Objects.requireNonNull(importCache);
        this.importListener = Objects.requireNonNull(importListener);
    }

    /**
     * Валидация строки для импорта
     *
     * @return <code>false</code> Если есть ошибки или нельзя импортировать строку
     */
    public boolean validate(List<Cell> row) {

        // ФИО
        var nameCell = row.get(importRule.nameColumn().index());
        // Дата рождения
        var birthCell = row.get(importRule.birthColumn().index());
        // Тип документа
        var docTypeCell = row.get(importRule.docTypeColumn().index());
        // Номер документа
        var docNumberCell = row.get(importRule.docNumberColumn().index());

        // Если такой человек с документом уже есть в приложении - не импортировать
        if (importCache.containsPersonInPeopleApplication(
                new GuestImportCache.PersonInApplication(
                        DataFormatterTool.getFormatterCellValue(nameCell),
                        importRule.isBirthInclude()
                                && ImportValidationTool.validateEmptyValue(birthCell) ?
                                DataFormatterTool.getDateSqlFromCell(birthCell) : null,
                        // Переводим наименование документа в системное
                        importCache.getDocumentNameByLocalName(DataFormatterTool.getFormatterCellValue(docTypeCell)),
                        importRule.isDocNumberInclude() ?
                                DataFormatterTool.getFormatterCellValue(docNumberCell) : ""
                )
        )) return false;

        // Проверяем на заполненность ФИО
        if (!ImportValidationTool.validateEmptyValue(nameCell)) {

            // Ошибка валидации
            // - ФИО - обязательное поле
            importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.NameIsNotFilled"));
            // A missing name ends validation, because every later message uses the name to
            // identify the row.
            return false;
        }

        // Проверка типа документа
        if (!ImportValidationTool.validateEmptyValue(docTypeCell)) {

            // Ошибка - поле пустое, выбрасываем ошибку, пропускаем запись во время импорта
            importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.DocTypeNotFilled",
                    DataFormatterTool.getFormatterCellValue(nameCell)));
            return false; // продолжать дальше смысла нет
        } else {

            // Поле заполнено, проверяем содержание в перечне
            if (!importCache.containsDocumentByLocalName(DataFormatterTool.getFormatterCellValue(docTypeCell))) {

                // Такого документа нет в классификаторе - ошибка
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.DocTypeNotContainsInList",
                        DataFormatterTool.getFormatterCellValue(nameCell),
                        DataFormatterTool.getFormatterCellValue(docTypeCell)));
                // Unlike the optional fields, an unknown document type rejects the row; the
                // message carries both the guest name and the typed value.
                return false;
            }
        }

        // Дата рождения
        if (importRule.isBirthInclude()) {
            // An empty birth date is only logged and does not reject the row.
            if (!ImportValidationTool.validateEmptyValue(birthCell)) {

                // Дата рождения не заполнена - ошибка
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(nameCell), importRule.birthColumn().title()));
            }
        }

        // The format is checked only for a filled cell, so an empty birth date produces one
        // message, not two; a bad format is logged but the row still passes.
        if (importRule.isBirthInclude() && ImportValidationTool.validateEmptyValue(birthCell)) {

            // Валидация формата поля
            if (!ImportValidationTool.validateDateValue(birthCell)) {

                // Не корректный формат данных
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.NotCorrectedDateFormat",
                        DataFormatterTool.getFormatterCellValue(nameCell)));
            }
        }

        // Номер документа
        if (importRule.isDocNumberInclude()) {

            // An empty document number is logged but does not reject the row, even though it also
            // fed the duplicate check above.
            if (!ImportValidationTool.validateEmptyValue(docNumberCell)) {

                // Номер документа не заполнен - ошибка
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(nameCell), importRule.docNumberColumn().title()));
            }
        }

        // Email
        var emailCell = row.get(importRule.emailColumn().index());
        // Email and note follow the same rule: they are checked only when included, and an empty
        // cell is logged without rejecting the row.
        if (importRule.isEmailInclude()) {

            if (!ImportValidationTool.validateEmptyValue(emailCell)) {
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(nameCell), importRule.emailColumn().title()));
            }
        }

        // Заметка
        var noteCell = row.get(importRule.noteColumn().index());
        if (importRule.isNoteInclude()) {

            if (!ImportValidationTool.validateEmptyValue(noteCell)) {
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.Validation.Column.ValueNotFilled",
                        DataFormatterTool.getFormatterCellValue(nameCell), importRule.noteColumn().title()));
            }
        }

        // This is reached whenever the name and document type passed, regardless of how many
        // optional-field errors were logged.
        return true;
    }
}
