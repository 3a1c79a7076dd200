/*
 * Builds a GuestApplPeopleEntity from one spreadsheet row for a fixed application id, following a
 * GuestImportRule and resolving document types through a GuestImportCache. The name is always
 * read. Birth date, document number, note and email are read only when they are included and
 * non-empty. Otherwise the date falls back to null and the others fall back to empty strings.
 * Every row gets type NORMAL and employee id 0.
 */
package com.zennenia.tc.fileimport.model.core.mapping;

import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.fileimport.model.core.cache.GuestImportCache;
import com.zennenia.tc.fileimport.model.core.entities.GuestApplPeopleEntity;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;

import java.sql.Date;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

public class GuestImportMapper {
    private final GuestImportRule importRule;
    private final GuestImportCache importCache;
    private final int applId;

    public GuestImportMapper(GuestImportRule importRule, GuestImportCache importCache, int applId) {
        this.importRule = Objects.requireNonNull(importRule);
        this.importCache = Objects.requireNonNull(importCache);
        this.applId = applId;
    }

    /**
     * All six column indexes are used on the row before any include flag is checked, so each one
     * must be a valid index into the row.
     */
    public GuestApplPeopleEntity mapRowToEntity(List<Cell> row) {
        Cell nameCell = row.get(importRule.nameColumn().index());
        Cell birthDateCell = row.get(importRule.birthColumn().index());
        Cell docTypeCell = row.get(importRule.docTypeColumn().index());
        Cell docNumberCell = row.get(importRule.docNumberColumn().index());
        Cell commentCell = row.get(importRule.noteColumn().index());
        Cell emailCell = row.get(importRule.emailColumn().index());
        String type = "NORMAL";
        int empId = 0;
        String name = DataFormatterTool.getFormatterCellValue(nameCell);
        // The date comes from getDateSqlFromCell. A missing or excluded birth date stays null
        // rather than an empty string.
        Date birthDate = importRule.isBirthInclude() && ImportValidationTool.validateEmptyValue(birthDateCell)
                ? DataFormatterTool.getDateSqlFromCell(birthDateCell)
                : null;
        // The document type is looked up by its local name only when isDocTypeInclude is true. An
        // excluded or unmatched name gives docType "".
        Document document = importRule.isDocTypeInclude()
                ? importCache.getDocumentByLocalName(DataFormatterTool.getFormatterCellValue(docTypeCell))
                : null;
        // The stored value is the Document's getName, not the cell text. Unlike the other optional
        // fields, the document type cell is not checked with validateEmptyValue, so its formatted
        // text reaches the cache even when the cell is blank.
        String docType = document == null ? "" : document.getName();

        String docNumber = importRule.isDocNumberInclude() && ImportValidationTool.validateEmptyValue(docNumberCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.docNumberColumn().index()))
                : "";

        String comment = importRule.isNoteInclude() && ImportValidationTool.validateEmptyValue(commentCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.noteColumn().index()))
                : "";

        String email = importRule.isEmailInclude() && ImportValidationTool.validateEmptyValue(emailCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.emailColumn().index()))
                : "";

        // docType fills two consecutive constructor parameters, so both carry the same resolved
        // name.
        return new GuestApplPeopleEntity(
                applId,
                type,
                empId,
                name,
                birthDate,
                docType,
                docType,
                docNumber,
                comment,
                email
        );
    }

}
