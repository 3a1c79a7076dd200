/*
 * Settings tab for three global parameters: two durations edited in seconds (an identity time
 * limit and an unblock time limit) and a key used as the authorization error code. cfgToPanel
 * copies the stored values from Globals into the editors, and panelToCfg writes them back. Every
 * edit in any of the three editors notifies the tab's change listeners.
 */
package com.zennenia.tc.misc.azbank;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.personaltab.KeyEditor;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import javax.swing.JLabel;

public class MiscAzbankParamEditTab extends ParamEditTab {

    /**
     * Tab title, looked up from the resource strings once when the class loads.
     */
    public static String NAME = Common.getStr("Misc.AzBank.ParamTab.Title");

    private final TimeField idTimeField;
    private final TimeField unblockTimeField;
    private final KeyEditor errorCodeKeyEditor;

    public MiscAzbankParamEditTab() {
        // Absolute layout: each label and editor below is placed at fixed pixel bounds.
        setLayout( null );
        setSize(460, 160);

        JLabel idTimeLabel = new JLabel(Common.getStr("Misc.AzBank.ParamTab.MaxIdentityTime"));
        idTimeLabel.setBounds(10, 10, 450, 20);
        add(idTimeLabel);


        idTimeField = new TimeField();
        idTimeField.setBounds(30, 35, 200, 20);
        // Each editor forwards its edits to the tab's change listeners, so anyone listening to the
        // tab hears of every edit as it happens.
        idTimeField.addEntityListener(e -> notifyChangeListeners());
        add(idTimeField);


        JLabel unblockTimeLabel1 = new JLabel(Common.getStr("Misc.AzBank.ParamTab.MaxUnblockTime.1"));
        unblockTimeLabel1.setBounds(10, 65, 450, 20);
        add(unblockTimeLabel1);

        JLabel unblockTimeLabel2 = new JLabel(Common.getStr("Misc.AzBank.ParamTab.MaxUnblockTime.2"));
        unblockTimeLabel2.setBounds(10, 85, 450, 20);
        add(unblockTimeLabel2);


        unblockTimeField = new TimeField();
        unblockTimeField.setBounds(30, 110, 200, 20);
        unblockTimeField.addEntityListener(e -> notifyChangeListeners());
        add(unblockTimeField);

        JLabel errorLabel = new JLabel(Common.getStr("Misc.AzBank.ParamTab.AuthorizationErrorCode"));
        errorLabel.setBounds(10, 140, 450, 20);
        add(errorLabel);

        errorCodeKeyEditor = new KeyEditor();
        errorCodeKeyEditor.setBounds(30, 165, 200, 20);
        errorCodeKeyEditor.addChangeListener(e -> notifyChangeListeners());
        add(errorCodeKeyEditor);
    }

    @Override
    public void cfgToPanel() {
        idTimeField.setSeconds(Globals.get().getInt("MISC_AZBANK_MAXIDTIME"));
        unblockTimeField.setSeconds(Globals.get().getInt("MISC_AZBANK_MAXUNLOCKTIME"));
        // The key is kept in Globals as text (panelToCfg writes it as hex) and is converted back
        // to key form before it is loaded into the editor.
        errorCodeKeyEditor.set(Common.strToKey(Globals.get().getString("MISC_AZBANK_FAILEDAUTHKEY")), null);
    }

    @Override
    public void panelToCfg() {
        // All three values are read before anything is written, so an incomplete entry in any
        // editor leaves every stored setting unchanged. The exception shows its own errors, and
        // the method then returns.
        final int maxIdTime, maxUnlockTime;
        final String failedAuthKey;
        try {
            maxIdTime = idTimeField.getSeconds();
            maxUnlockTime = unblockTimeField.getSeconds();
            failedAuthKey = Common.bytesToHexString(errorCodeKeyEditor.getAsBytes());
        }
        catch (IncompleteEntityException incompleteEntityException) {
            incompleteEntityException.showErrors();
            return;
        }

        Globals.get().setInt("MISC_AZBANK_MAXIDTIME", maxIdTime);
        Globals.get().setInt("MISC_AZBANK_MAXUNLOCKTIME", maxUnlockTime);
        Globals.get().setString("MISC_AZBANK_FAILEDAUTHKEY", failedAuthKey);
    }

    @Override
    public boolean validateData() {
        // Always reports success; incomplete input is caught in panelToCfg instead.
        return true;
    }
}
