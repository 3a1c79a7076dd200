package com.zennenia.tc.hwtab.upgrade.ui;

/**
 * Base class for upgrade command pattern implementation.
 */
public abstract class FwUpgradeCommand {
    /**
     * Runs the chosen action; subclasses decide what, if anything, happens.
     */
    public abstract void execute();
}
