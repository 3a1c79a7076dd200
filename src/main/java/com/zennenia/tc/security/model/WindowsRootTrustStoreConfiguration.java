/*
 * Trust store configuration fixed to TrustStoreType.WINDOWS_ROOT; it holds no parameters of its
 * own.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;

public class WindowsRootTrustStoreConfiguration extends TrustStoreConfiguration {
    protected WindowsRootTrustStoreConfiguration() {
        super(TrustStoreType.WINDOWS_ROOT);
    }
}
