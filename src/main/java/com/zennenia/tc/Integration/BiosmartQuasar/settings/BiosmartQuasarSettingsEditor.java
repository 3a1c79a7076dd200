/*
 * Standalone panel holding only the template-generation button and its help button. It carries no
 * data, so setDataImplementation ignores its argument and getData returns null. Clicking the
 * button, which is enabled only on Windows, opens an employee chooser and passes the chosen set to
 * GenFaceTemplatesDialog.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.param.biometrics.GenFaceTemplatesDialog;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BiosmartQuasarSettingsEditor extends SwingPanelDataEditor<Void> {
    public BiosmartQuasarSettingsEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        {
            JPanel bSQuasarGenerateTemplatesPanel = new JPanel();
            bSQuasarGenerateTemplatesPanel.setLayout(new BoxLayout(bSQuasarGenerateTemplatesPanel, BoxLayout.X_AXIS));
            // LEFT_ALIGNMENT keeps this row flush left inside the vertical BoxLayout.
            bSQuasarGenerateTemplatesPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

            JButton bSQuasarGenerateTemplatesButton = new JButton(Common.getStr("BiometricsEditTab.BioSmartQuasar.GenerateTemplates"));
            bSQuasarGenerateTemplatesButton.setEnabled(Common.getOsType() == OsType.WINDOWS);
            bSQuasarGenerateTemplatesPanel.add(bSQuasarGenerateTemplatesButton);

            bSQuasarGenerateTemplatesButton.addActionListener(actionEvent -> generateFaceTemplates());

            HelpButton bSQuasarGenerateTemplatesHelp = new HelpButton(Common.getStr("BiometricsEditTab.BioSmartQuasar.GenerateTemplates.Help"));
            bSQuasarGenerateTemplatesPanel.add(bSQuasarGenerateTemplatesHelp);

            add(bSQuasarGenerateTemplatesPanel);
        }

        add(Box.createVerticalStrut(20));
    }

    @Override
    public void setDataImplementation(Void data) {
        // no-op
    }

    @Override
    public Void getData() {
        return null;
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

        // The chooser's set is copied into a HashSet, so EmpSetTools.removeAllDeps works on the
        // copy rather than on the chooser's set.
        Set<Integer> emps = new HashSet<>(chooser.getSet());
        EmpSetTools.removeAllDeps(emps);

        GenFaceTemplatesDialog.execute((JDialog) SwingUtilities.getWindowAncestor(this), emps);
    }
}
