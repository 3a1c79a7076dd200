/*
 * User key store configuration fixed to UserKeyStoreType.WINDOWS_MY, with no file or password
 * parameters.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.UserKeyStoreType;

public class WindowsUserKeyStoreConfiguration extends UserKeyStoreConfiguration {

    public WindowsUserKeyStoreConfiguration() {
        super(UserKeyStoreType.WINDOWS_MY);
    }
}
