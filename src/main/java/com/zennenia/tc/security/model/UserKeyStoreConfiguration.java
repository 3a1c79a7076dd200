/*
 * Base for user key store configurations, passing the name "UserKeyStoreConfiguration" and the
 * store type to the enumeration-based parent.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.UserKeyStoreType;

public abstract class UserKeyStoreConfiguration extends EnumerationBasedStoreConfiguration<UserKeyStoreType> {
    protected UserKeyStoreConfiguration(UserKeyStoreType userKeyStoreType) {
        super("UserKeyStoreConfiguration", userKeyStoreType);
    }
}
