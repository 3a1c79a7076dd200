/*
 * Picks which side-param cells of one row to import. For each configured side-param rule it
 * resolves the param by name in the given table through SideParamTypesHolder. The validator then
 * accepts or rejects the row for that param. The mapper turns each accepted cell into a
 * SideParamValueEntity tied to objId.
 */
package com.zennenia.tc.fileimport.model.core.filtering;

import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;
import com.zennenia.tc.fileimport.model.core.importrules.SideParamImportRule;
import com.zennenia.tc.fileimport.model.core.mapping.SideParamImportMapper;
import com.zennenia.tc.fileimport.model.core.validation.sideparam.SideParamImportValidator;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;

public class SideParamImportFilter {
    private final List<SideParamImportRule> sideParams;
    private final SideParamImportValidator sideParamImportValidator;
    private final SideParamImportMapper importMapper;
    private final SideParamTypesHolder sideParamTypesHolder;

    public SideParamImportFilter(List<SideParamImportRule> sideParams,
                                 SideParamImportValidator importValidation,
                                 SideParamImportMapper  sideParamImportMapper,
                                 SideParamTypesHolder sideParamTypesHolder) {
        this.sideParams = Objects.requireNonNull(sideParams);
        this.sideParamImportValidator = Objects.requireNonNull(importValidation);
        this.importMapper = Objects.requireNonNull(sideParamImportMapper);
        this.sideParamTypesHolder = Objects.requireNonNull(sideParamTypesHolder);
    }

    /**
     * Returns entities in the order of the configured rules, skipping rejected ones; with no rules
     * the list is empty.
     */
    public List<SideParamValueEntity> importFilter(List<Cell> row, int objId, SideParamType.TableId tableId) {
        List<SideParamValueEntity> filteredSideParams = new ArrayList<>();

        for (SideParamImportRule importRule : sideParams) {
            int paramIdx = sideParamTypesHolder.getParamIdxByName(tableId, importRule.sideParamName());
            SideParamType sideParamType = sideParamTypesHolder.getParamByIdx(tableId, paramIdx);
            if (sideParamImportValidator.validate(row, sideParamType, importRule)) {
                // row.get treats the rule's columnIndex as a position in the row list, so it must
                // be below the list's size.
                filteredSideParams.add(importMapper.mapCellToEntity(tableId, objId, sideParamType, row.get(importRule.columnIndex())));
            }
        }

        return filteredSideParams;
    }
}
