/*
 * Marker interface for AutoImportRule and GuestImportRule; it declares no methods.
 */
package com.zennenia.tc.fileimport.model.core.importrules;

public interface ImportRule {

}
