/*
 * Pairs each vehicle field with an include flag and a source column, plus side-parameter rules.
 * AutoImportMapper reads every column index but checks only the model, color and note flags.
 */
package com.zennenia.tc.fileimport.model.core.importrules;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;

import java.util.List;

public record AutoImportRule(boolean isStateNumberInclude,
                             TableColumn stateNumberColumn,
                             boolean isModelInclude,
                             TableColumn modelColumn,
                             boolean isColorInclude,
                             TableColumn colorColumn,
                             boolean isNoteInclude,
                             TableColumn noteColumn,
                             List<SideParamImportRule> sideParams) implements ImportRule {

}
