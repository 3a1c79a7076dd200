/*
 * Key-store version of the file store panel; it keeps the inherited path and password form and
 * hands all validation to the configuration's checkConfig, whose exceptions reach the caller
 * unchanged.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.security.model.FileUserKeyStoreConfiguration;

public class FileUserKeyStoreConfigPanel extends FileStoreConfigPanel {

    private final FileUserKeyStoreConfiguration fileKeyStoreConfiguration;

    public FileUserKeyStoreConfigPanel(FileUserKeyStoreConfiguration fileUserKeyStoreConfiguration) {
        super(fileUserKeyStoreConfiguration);
        this.fileKeyStoreConfiguration = fileUserKeyStoreConfiguration;
    }

    @Override
    public void checkParameters() throws Exception {
        fileKeyStoreConfiguration.checkConfig();
    }
}
