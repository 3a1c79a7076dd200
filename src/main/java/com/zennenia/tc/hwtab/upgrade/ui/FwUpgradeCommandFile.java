/*
 * Command that, when executed, opens the code-update dialog for a given set of device ids, owned
 * by the given window.
 */
package com.zennenia.tc.hwtab.upgrade.ui;

import com.zennenia.tc.unit1.ui.UpdateCodeOperationDialog;

import java.awt.Window;
import java.util.Set;

/**
 * FwUpgradeCommand: Upgrade from file
 */
final class FwUpgradeCommandFile extends FwUpgradeCommand {
    private final Window owner;
    private final Set<Integer> devices;

    FwUpgradeCommandFile(final Window owner, final Set<Integer> devices) {
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public void execute() {
        // The dialog takes a primitive int array, so the boxed ids are unboxed in the set's
        // iteration order.
        int[] devicesArray = devices.stream().mapToInt(i -> i).toArray();
        UpdateCodeOperationDialog.execute(owner, devicesArray);
    }
}
