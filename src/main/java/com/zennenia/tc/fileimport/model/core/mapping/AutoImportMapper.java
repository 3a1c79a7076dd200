/*
 * Turns one spreadsheet row into a GuestApplCarEntity for a fixed application id, using the
 * columns chosen in an AutoImportRule. The state number text is always taken. Model, color and
 * note are each read only when their include flag is set and
 * ImportValidationTool.validateEmptyValue reports that the cell has content; otherwise each
 * becomes an empty string.
 */
package com.zennenia.tc.fileimport.model.core.mapping;

import com.zennenia.tc.fileimport.model.core.entities.GuestApplCarEntity;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.util.DataFormatterTool;
import com.zennenia.tc.fileimport.model.core.util.ImportValidationTool;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

public class AutoImportMapper {
    private final AutoImportRule importRule;
    private final int applId;

    public AutoImportMapper(AutoImportRule importRule, int applId) {
        this.importRule = Objects.requireNonNull(importRule);
        this.applId = applId;
    }

    /**
     * All four cells are fetched before any flag is checked, so every configured column index must
     * lie inside the row, even for excluded fields, or List.get throws.
     */
    public GuestApplCarEntity mapRowToEntity(List<Cell> row) {
        Cell stateNumberCell = row.get(importRule.stateNumberColumn().index());
        Cell modelCell = row.get(importRule.modelColumn().index());
        Cell colorCell = row.get(importRule.colorColumn().index());
        Cell noteCell = row.get(importRule.noteColumn().index());
        // Taken regardless of isStateNumberInclude and without an emptiness check.
        String lpNumber = DataFormatterTool.getFormatterCellValue(stateNumberCell);
        String model = importRule.isModelInclude() && ImportValidationTool.validateEmptyValue(modelCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.modelColumn().index()))
                : "";
        String color = importRule.isColorInclude() && ImportValidationTool.validateEmptyValue(colorCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.colorColumn().index()))
                : "";
        String comment = importRule.isNoteInclude() && ImportValidationTool.validateEmptyValue(noteCell)
                ? DataFormatterTool.getFormatterCellValue(row.get(importRule.noteColumn().index()))
                : "";
        return new GuestApplCarEntity(
                applId,
                lpNumber,
                model,
                color,
                comment
        );
    }
}
