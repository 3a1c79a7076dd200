/*
 * Adds a single rewrite button to the biometric integration list. It is enabled only when an
 * integration is selected and that integration is not the Vzor editor's. A click compares the
 * selected holder's name with each listed vendor editor singleton's name, and calls
 * onDeviceRewriteButtonClicked on the first that matches. A name matching none of them does
 * nothing. The selection arrives through onSelectionChanged and is kept in a field that the click
 * handler reads.
 */
package com.zennenia.tc.param.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Anviz.settings.AnvizEditor;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.Integration.Biosmart.settings.BiosmartEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.BiosmartPalmJetEditor;
import com.zennenia.tc.Integration.BiosmartQuasar.settings.BiosmartQuasarEditor;
import com.zennenia.tc.Integration.EyeLock.settings.EyeLockEditor;
import com.zennenia.tc.Integration.HikVisionTerminal.HikVisionTerminalEditor;
import com.zennenia.tc.Integration.Suprema.SupremaEditor;
import com.zennenia.tc.Integration.Vzor.settings.VzorEditor;
import com.zennenia.tc.Integration.zkteco.ZkTecoEditor;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JList;

public class BiometricIntegrationListButtons extends SwingDataListEditorButtons<BiometricIntegrationDataHolder> {


    private final ToolButton rewriteButton = new ToolButton("badges-edit");

    /**
     * Latest value passed to onSelectionChanged; null until one arrives or when nothing is
     * selected.
     */
    private BiometricIntegrationDataHolder selection = null;


    public BiometricIntegrationListButtons(JList<BiometricIntegrationDataHolder> list) {

        super(list);
        setLayout(new GridBagLayout());

        rewriteButton.setToolTipText(Common.getStr("BiometricsEditTab.Device.Rewrite"));
        rewriteButton.setPreferredSize(new Dimension(40, 40));
        rewriteButton.addActionListener(e -> onRewriteClicked());
        // Starts disabled because no selection has been reported yet.
        rewriteButton.setEnabled(false);

        add(rewriteButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void onSelectionChanged(BiometricIntegrationDataHolder selection) {
        this.selection = selection;
        // Example: a null selection, or one whose name equals the Vzor editor's name, disables the
        // button. Any other selection enables it.
        rewriteButton.setEnabled(selection != null && !VzorEditor.getInstance().getName().equals(selection.getName()));
    }

    private void onRewriteClicked() {

        // Repeats the enabled-state rule for a null selection, in case the handler runs anyway.
        if (selection == null) {
            return;
        }


        // Dispatch is by name equality against each singleton, in this order. The Vzor editor is
        // absent from the chain, matching the button being disabled for it.
        if (selection.getName().equals(AnvizEditor.getInstance().getName())) {
            AnvizEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(BiosmartEditor.getInstance().getName())) {
            BiosmartEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(BiosmartQuasarEditor.getInstance().getName())) {
            BiosmartQuasarEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(EyeLockEditor.getInstance().getName())) {
            EyeLockEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(HikVisionTerminalEditor.getInstance().getName())) {
            HikVisionTerminalEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(ZkTecoEditor.getInstance().getName())) {
            ZkTecoEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(SupremaEditor.getInstance().getName())) {
            SupremaEditor.getInstance().onDeviceRewriteButtonClicked();

        } else if (selection.getName().equals(BiosmartPalmJetEditor.getInstance().getName())) {
            BiosmartPalmJetEditor.getInstance().onDeviceRewriteButtonClicked();
        }

    }

}
