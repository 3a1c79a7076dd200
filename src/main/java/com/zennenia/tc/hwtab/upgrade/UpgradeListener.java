package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;

/**
 * Callback contract for an upgrade: per-device progress updates, the final result, or an
 * exception.
 */
public interface UpgradeListener {
    void onProgress(UpgradeProgress progress);
    void onComplete(UpgradeResult result);
    void onError(Exception exception);
}
