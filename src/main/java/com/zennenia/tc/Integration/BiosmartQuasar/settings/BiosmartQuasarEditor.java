/*
 * Settings page for the Biosmart Quasar integration: a checkbox turns it on or off and shows or
 * hides a panel whose button generates face templates for chosen employees. setDataImplementation
 * reads the BS_QUASAR_ENABLED parameter into the checkbox, and getData writes it back as 1 or 0 in
 * a new holder named "Biosmart Quasar". One shared instance is built when the class loads and is
 * returned by getInstance. onDeviceRewriteButtonClicked sends an asynchronous server message once
 * the user confirms.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.OsType;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.param.biometrics.GenFaceTemplatesDialog;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.HelpButton;

import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BiosmartQuasarEditor extends BiometricIntegrationDataEditor {

    /**
     * Built eagerly in the static block, so the private constructor runs once and every
     * getInstance caller shares the same Swing panel.
     */
    private static final BiosmartQuasarEditor INSTANCE;

    static {
        INSTANCE = new BiosmartQuasarEditor();
    }

    public static BiosmartQuasarEditor getInstance() {
        return INSTANCE;
    }

    public static final String BS_QUASAR_ENABLED = "BS_QUASAR_ENABLED";

    private final JCheckBox bSQuasarEnabledCheck;
    private final JPanel bSQuasarMainSettingsPanel;

    private BiosmartQuasarEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Used by the checkbox: it refreshes panel visibility first, then tells listeners the data
        // changed.
        final ActionListener actionListener = e -> {
            updateControlsState();
            notifyNotifierListeners();
        };


        this.bSQuasarEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartQuasar.Enable"));
        add(bSQuasarEnabledCheck);
        this.bSQuasarEnabledCheck.addActionListener(actionListener);

        add(Box.createVerticalStrut(20));

        {
            this.bSQuasarMainSettingsPanel = new JPanel();
            this.bSQuasarMainSettingsPanel.setLayout(new BoxLayout(this.bSQuasarMainSettingsPanel, BoxLayout.Y_AXIS));
            add(this.bSQuasarMainSettingsPanel);

            {
                JPanel bSQuasarGenerateTemplatesPanel = new JPanel();
                bSQuasarGenerateTemplatesPanel.setLayout(new BoxLayout(bSQuasarGenerateTemplatesPanel, BoxLayout.X_AXIS));
                bSQuasarGenerateTemplatesPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

                JButton bSQuasarGenerateTemplatesButton = new JButton(Common.getStr("BiometricsEditTab.BioSmartQuasar.GenerateTemplates"));
                // The button works only on Windows and stays disabled on other systems.
                bSQuasarGenerateTemplatesButton.setEnabled(Common.getOsType() == OsType.WINDOWS);
                bSQuasarGenerateTemplatesPanel.add(bSQuasarGenerateTemplatesButton);

                bSQuasarGenerateTemplatesButton.addActionListener(actionEvent -> generateFaceTemplates());

                HelpButton bSQuasarGenerateTemplatesHelp = new HelpButton(Common.getStr("BiometricsEditTab.BioSmartQuasar.GenerateTemplates.Help"));
                bSQuasarGenerateTemplatesPanel.add(bSQuasarGenerateTemplatesHelp);

                this.bSQuasarMainSettingsPanel.add(bSQuasarGenerateTemplatesPanel);
            }

            this.bSQuasarMainSettingsPanel.add(Box.createVerticalStrut(20));
        }
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        // Kept on the inherited field; getData does not read it and builds a new holder instead.
        this.data = data;

        // Only an int value of exactly 1 ticks the checkbox; 0 or any other number leaves it
        // cleared.
        this.bSQuasarEnabledCheck.setSelected(data.getParamByName(BS_QUASAR_ENABLED).getIntValue() == 1);

        updateControlsState();
    }

    @Override
    public BiometricIntegrationDataHolder getData() {
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());

        {
            // Written as 1 or 0 to match the == 1 test in setDataImplementation.
            data.addParam(new BioParam<>(BS_QUASAR_ENABLED, bSQuasarEnabledCheck.isSelected() ? 1 : 0));
        }

        return data;
    }


    @Override
    public String getName() {
        return "Biosmart Quasar";
    }

    private void updateControlsState() {
        // The panel is hidden rather than disabled, so an unchecked integration shows only the
        // checkbox.
        this.bSQuasarMainSettingsPanel.setVisible(this.bSQuasarEnabledCheck.isSelected());
    }

    private void generateFaceTemplates() {
        // Expects the panel to sit inside a JDialog; any other window ancestor makes this cast
        // throw ClassCastException.
        PersonalChooserFrame2 chooser = new PersonalChooserFrame2((JDialog) SwingUtilities.getWindowAncestor(this));
        // Entries that aren't employees always stay listed; employees stay only when a photo is
        // available.
        chooser.setPrefilter((item) -> {
            if (!item.isEmp()) {
                return true;
            }

            return item.isPhotoAvailable();
        });
        if (!chooser.execute()) {
            return;
        }

        // The chooser's set is copied into a HashSet, and EmpSetTools.removeAllDeps works on this
        // copy before it goes to GenFaceTemplatesDialog.
        Set<Integer> emps = new HashSet<>(chooser.getSet());
        EmpSetTools.removeAllDeps(emps);

        GenFaceTemplatesDialog.execute((JDialog) SwingUtilities.getWindowAncestor(this), emps);
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.BioSmartQuasar.RewriteConfirm"))) {
            return;
        }

        // A failure while filling the message is only logged, and the user sees no dialog.
        try {
            Message message = new Message();
            message.putAsyncHeader(347);
            message.putInt(2); // command ID
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }
}
