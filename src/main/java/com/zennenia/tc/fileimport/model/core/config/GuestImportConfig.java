/*
 * Holds the import type, import name and applId for one import run.
 */
package com.zennenia.tc.fileimport.model.core.config;

public record GuestImportConfig(ImportConfig.ImportTypeEnum currentImportType, String importName, int applId) implements ImportConfig {
}
