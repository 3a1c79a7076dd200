/*
 * Opens the mode settings window for one device port. The constructor attaches the presenter's
 * view before pack, so the window is sized to it, starts the asynchronous load, and then centers
 * and shows the dialog; execute is the only entry point.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.hwtab.confedit.settings.model.SettingsService;

import javax.swing.JFrame;

public final class SettingsDialog extends TCDialog {

    private SettingsDialog(final JFrame parentFrame, final SettingsService service, final int deviceId, final int portId) {
        super(parentFrame, Common.getStr("MK100.SettingsDialog.Title"));
        new SettingsPresenter(this, service, deviceId, portId).loadData();
        pack();
        setResizable(false);
        center();
        setVisible(true);
    }

    public static void execute(final JFrame parentFrame, final SettingsService service, final int deviceId, final int portId) {
        new SettingsDialog(parentFrame, service, deviceId, portId);
    }
}
