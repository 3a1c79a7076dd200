/*
 * Pairs a side parameter name with a column index.
 */
package com.zennenia.tc.fileimport.model.core.importrules;

public record SideParamImportRule(String sideParamName, int columnIndex) {
}
