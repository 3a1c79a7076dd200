/*
 * Gives typed read and write access to the key/value settings kept in "security.cfg", through the
 * base class's getValue/setValue and getBoolValue/setBoolValue. Enum settings are stored under
 * their constant name and parsed back with valueOf. When a stored name is missing or unrecognised,
 * the getter falls back to a fixed default (NOT_USED for the key store, PEM for the CRL format).
 * Boolean flags default to false when unset, except the database proxy flag, which defaults to
 * true.
 */
package com.zennenia.tc.adminui.config;

import com.zennenia.tc.security.model.CRLFileFormat;
import com.zennenia.tc.security.ui.UserKeyStoreType;

public class ServerSecurityConfiguration extends AbstractServerConfiguration {

    public static final String KEY_STORE_TYPE_PARAM = "KeyStore.Type";
    public static final String MUTUAL_AUTH_ENABLED = "MutualAuth.Enabled";
    public static final String CRL_ENABLED = "CRL.Enabled";
    public static final String CRL_FILE_FORMAT = "CRL.FileFormat";
    public static final String CRL_FILE_PATH = "CRL.FilePath";
    public static final String DB_PROXY_ENABLED = "DBProxy.Enabled";
    public static final String MUTUAL_AUTH_REST_ENABLED = "REST.Mutualauth.Enabled";

    @Override
    public String getConfigFileName() {
        return "security.cfg";
    }

    public UserKeyStoreType getKeyStoreType() {
        // Stays NOT_USED unless the stored text is exactly a constant name. valueOf throws on both
        // null and unknown names, and the catch covers both cases.
        UserKeyStoreType result = UserKeyStoreType.NOT_USED;
        try {
            String keyStoreCode = getValue(KEY_STORE_TYPE_PARAM);
            result = UserKeyStoreType.valueOf(keyStoreCode);
        } catch (Exception ignore) {
            // do nothing
        }
        return result;
    }

    public boolean isTlsAllowed() {
        // Any configured key store type allows TLS. An unparsable value also reads as NOT_USED, so
        // it disables TLS too.
        return getKeyStoreType() != UserKeyStoreType.NOT_USED;
    }

    public void setUserKeyStoreType(UserKeyStoreType keyStoreType) {
        setValue(KEY_STORE_TYPE_PARAM, keyStoreType.name());
    }

    public boolean isMutualAuthEnabled() {
        return getBoolValue(MUTUAL_AUTH_ENABLED, false);
    }

    public void setMutualAuthEnabled(boolean isEnabled) {
        setBoolValue(MUTUAL_AUTH_ENABLED, isEnabled);
    }

    public void setCRLEnabled(boolean isEnabled) {
        setBoolValue(CRL_ENABLED, isEnabled);
    }

    public boolean isCRLEnabled() {
        return getBoolValue(CRL_ENABLED, false);
    }

    public CRLFileFormat getCRLFileFormat() {
        // PEM is returned whenever the stored format is absent or is not a CRLFileFormat constant
        // name.
        CRLFileFormat result = CRLFileFormat.PEM;
        try {
            result = CRLFileFormat.valueOf(getValue(CRL_FILE_FORMAT));
        } catch (Exception ignore) {
            // do nothing
        }
        return result;
    }

    public void setCRLFileFormat(CRLFileFormat fileFormat) {
        setValue(CRL_FILE_FORMAT, fileFormat.name());
    }

    public String getCRLFilePath() {
        return getValue(CRL_FILE_PATH);
    }

    public void setCRLFilePath(String filePath) {
        setValue(CRL_FILE_PATH, filePath);
    }

    public boolean isDatabaseProxyEnabled() {
        // Unlike the other flags, this one counts as enabled when the key has never been written.
        return getBoolValue(DB_PROXY_ENABLED, true);
    }

    public void setDatabaseProxyEnabled(boolean isEnabled) {
        setBoolValue(DB_PROXY_ENABLED, isEnabled);
    }

    public boolean isMutualAuthRestEnabled() {
        return getBoolValue(MUTUAL_AUTH_REST_ENABLED, false);
    }

    public void setMutualAuthRestEnabled(boolean isEnabled) {
        setBoolValue(MUTUAL_AUTH_REST_ENABLED, isEnabled);
    }

    @Override
    public ServerSecurityConfiguration clone() {
        // Narrows the return type so callers get a ServerSecurityConfiguration without casting.
        return (ServerSecurityConfiguration) super.clone();
    }
}
