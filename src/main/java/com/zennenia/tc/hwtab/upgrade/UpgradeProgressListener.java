/*
 * Single-method callback for an UpgradeProgress, usable as a lambda target.
 */
package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;

@FunctionalInterface
public interface UpgradeProgressListener {
    void call(UpgradeProgress progress);
}
