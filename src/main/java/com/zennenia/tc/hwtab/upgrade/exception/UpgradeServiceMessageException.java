/*
 * Unchecked exception with a message looked up by a fixed code through getStr; it wraps a cause.
 */
package com.zennenia.tc.hwtab.upgrade.exception;

import static com.zennenia.tc.Common.getStr;

public final class UpgradeServiceMessageException extends RuntimeException {

    private static final String CODE = "UpgradeService.UpgradeServiceMessageException";

    public UpgradeServiceMessageException(Throwable cause) {
        super(getStr(CODE), cause);
    }
}
