/*
 * Holds four revocation-check flags as "1"/"0" strings in a map. loadConfiguration fills the map
 * from stored parameters and saveConfiguration writes it back; setters only change the map until
 * it is saved. formatParamName returns each name with an "OCSPConfiguration." prefix.
 */
package com.zennenia.tc.security.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Store type agnostic configuration of the revocation check behavior.
 */
public class OCSPConfiguration extends AbstractStoreConfiguration {

    private static final String REVOCATION_CHECK_ENABLED    = "CertificateRevocationCheckEnabled";
    private static final String CRL_CHECK_ENABLED           = "CRLCheckEnabled";
    private static final String OCSP_ENABLED                = "OCSPEnabled";
    private static final String CHECK_SERVER_ONLY           = "CheckServerCertOnly";

    private final Map<String, String> paramMap = new HashMap<>();

    public OCSPConfiguration() {
    }

    public boolean isRevocationCheckEnabled() {
        // True only if the master flag is set and at least one method is on. For example, with the
        // flag at 1, CRL at 0 and OCSP at 0 the result is false. With nothing stored, the flag
        // defaults to false, so the result is false.
        return getBoolValue(REVOCATION_CHECK_ENABLED, false) && (isCRLCheckEnabled() || isOCSPEnabled());
    }

    public boolean isCRLCheckEnabled() {
        // Unlike the other flags, CRL checking defaults to on when no value is stored.
        return getBoolValue(CRL_CHECK_ENABLED, true);
    }

    public boolean isOCSPEnabled() {
        return getBoolValue(OCSP_ENABLED, false);
    }

    public boolean isCheckServerCertOnly() {
        return getBoolValue(CHECK_SERVER_ONLY, false);
    }

    public void setRevocationCheckEnabled(boolean isEnabled) {
        setBoolValue(REVOCATION_CHECK_ENABLED, isEnabled);
    }

    public void setCRLCheckEnabled(boolean isEnabled) {
        setBoolValue(CRL_CHECK_ENABLED, isEnabled);
    }

    public void setOCSPEnabled(boolean isEnabled) {
        setBoolValue(OCSP_ENABLED, isEnabled);
    }

    public void setCheckServerCertOnly(boolean isEnabled) {
        setBoolValue(CHECK_SERVER_ONLY, isEnabled);
    }

    public void loadConfiguration() {
        // Cleared first so values from an earlier load or unsaved setter calls do not survive a
        // reload.
        paramMap.clear();
        paramMap.putAll(getParameters(Arrays.asList(
                REVOCATION_CHECK_ENABLED,
                CRL_CHECK_ENABLED,
                OCSP_ENABLED,
                CHECK_SERVER_ONLY
        )));
    }

    public void saveConfiguration() {
        saveParameters(paramMap);
    }

    private boolean getBoolValue(String parameter, boolean defaultValue) {
        try {
            // A missing or non-numeric value makes parseInt throw, and the default is returned.
            // Any positive integer counts as true: "2" is true, "0" and "-1" are false, and "true"
            // falls back to the default.
            return Integer.parseInt(paramMap.get(parameter)) > 0;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void setBoolValue(String parameter, boolean value) {
        // Booleans are stored as "1" or "0", the form getBoolValue parses back.
        paramMap.put(parameter, String.valueOf(value ? 1 : 0));
    }

    @Override
    protected String formatParamName(String paramName) {
        return "OCSPConfiguration." + paramName;
    }
}
