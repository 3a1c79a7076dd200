/*
 * Names an import run and says whether it imports AUTO or GUESTS rows.
 */
package com.zennenia.tc.fileimport.model.core.config;

public interface ImportConfig {
    String importName();

    ImportTypeEnum currentImportType();

    enum ImportTypeEnum {
        AUTO, GUESTS
    }
}
