package com.zennenia.tc.hwtab.upgrade.ui;

/**
 * FwUpgradeCommand: Don't do anything
 */
final class FwUpgradeCommandCancel extends FwUpgradeCommand {
    /**
     * Don't do anything
     */
    @Override
    public void execute() {
    }
}
