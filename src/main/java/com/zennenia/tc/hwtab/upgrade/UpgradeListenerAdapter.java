/*
 * No-op implementation of every UpgradeListener callback, so a subclass overrides only the ones it
 * needs. It is abstract, so it cannot be instantiated directly even though it has no abstract
 * method.
 */
package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;

public abstract class UpgradeListenerAdapter implements UpgradeListener {
    @Override
    public void onProgress(UpgradeProgress progress) {
    }
    @Override
    public void onComplete(UpgradeResult result) {
    }
    @Override
    public void onError(Exception exception) {
    }
}
