/*
 * Pairs six guest fields with an include flag and a source column, plus side-parameter rules.
 * GuestImportMapper reads every column index from each row, always imports the name, and checks
 * only the birth, document type, document number, email and note flags.
 */
package com.zennenia.tc.fileimport.model.core.importrules;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;

import java.util.List;

public record GuestImportRule(boolean isNameInclude,
                              TableColumn nameColumn,
                              boolean isBirthInclude,
                              TableColumn birthColumn,
                              boolean isDocTypeInclude,
                              TableColumn docTypeColumn,
                              boolean isDocNumberInclude,
                              TableColumn docNumberColumn,
                              boolean isEmailInclude,
                              TableColumn emailColumn,
                              boolean isNoteInclude,
                              TableColumn noteColumn,
                              List<SideParamImportRule> sideParams) implements ImportRule {

}
