/*
 * Base for trust store configurations, passing the name "TrustStoreConfiguration" and the store
 * type to the enumeration-based parent.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;

public abstract class TrustStoreConfiguration extends EnumerationBasedStoreConfiguration<TrustStoreType> {
    protected TrustStoreConfiguration(TrustStoreType trustStoreType) {
        super("TrustStoreConfiguration", trustStoreType);
    }
}
