package com.zennenia.tc.security.ui;

/**
 * Available files permissions check options
 */
public enum FilePermissionsCheckStrategy {
    /**
     * Don't check any file permissions, allow to select any file
     */
    NOT_CHECK,
    /**
     * Provided file must be readable by Linux system user "sphinx"
     */
    READABLE_BY_SERVER;
}
