/*
 * Unchecked exception with a message looked up by a fixed code through getStr, and no cause.
 */
package com.zennenia.tc.hwtab.upgrade.exception;

import static com.zennenia.tc.Common.getStr;

public final class UpgradeServiceServerException extends RuntimeException {

    private static final String CODE = "UpgradeService.UpgradeServiceServerException";

    public UpgradeServiceServerException() {
        super(getStr(CODE));
    }
}
