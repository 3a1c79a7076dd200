/*
 * Adds a settings tab that turns a feature on or off and picks a smart-card reader name. The names
 * are read from the SLSTools native library, which is loaded from the application root. cfgToPanel
 * fills the controls from Configuration and panelToCfg writes them back. Any user change shows a
 * notice that changes apply at the next start and informs the change listeners.
 */
package com.zennenia.tc.misc.sls;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.FilterableComboBox;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import team.sls.project.SLSTools;

public class SlsEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("misc.sls.ParamEditTab.Title");

    private final JCheckBox enableCheck;
    private final FilterableComboBox readerCombo;
    private final JLabel restartToTakeEffectLabel;

    /**
     * Initializes tab
     */
    public SlsEditTab() {

        // create tab controls
        setLayout(null);

        int y = 5;

        enableCheck = new JCheckBox(Common.getStr("misc.sls.ParamEditTab.Enable"));
        enableCheck.setBounds(10, y, 500, 20);
        enableCheck.addActionListener(e -> {
            fireChanges();
        });
        add(enableCheck);
        y += 25;

        JLabel readerLabel = new JLabel(Common.getStr("misc.sls.ParamEditTab.Reader"));
        readerLabel.setBounds(30, y, 150, 20);
        add(readerLabel);

        readerCombo = new FilterableComboBox();
        // The combo starts where the label ends, at x = 30 + 150 = 180, and is 500 - 30 - 150 =
        // 320 wide, so its right edge is at 500.
        readerCombo.setBounds(
            readerLabel.getX() + readerLabel.getWidth(),
            y,
            500 - 30 - readerLabel.getWidth(),
            20
        );
        readerCombo.addActionListener(
            e -> {
                fireChanges();
            }
        );
        add(readerCombo);
        y += 30;

        restartToTakeEffectLabel = new JLabel(Common.getStr("misc.sls.ParamEditTab.ChangesWillApplyWithNextStart"));
        restartToTakeEffectLabel.setBounds(10, y, 500, 20);
        add(restartToTakeEffectLabel);

        // load SLSTools component
        readerCombo.addItem("");

        // Any exception while loading the library or listing readers is logged, and the combo then
        // holds only the empty entry.
        try {
            SLSTools.load(new File(Common.getRootPath() + "/SLSTools.dll").getAbsolutePath());

            String[] pcscReaders = SLSTools.enumReaders();
            for (String s : pcscReaders) {
                readerCombo.addItem(s);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Fires changes event and shows label which warns user that changes will apply next time application starts.
     */
    private void fireChanges() {
        restartToTakeEffectLabel.setVisible(true);
        notifyChangeListeners();
    }

    /**
     * Retrieves data from configuration and displays it in controls
     */
    @Override
    public void cfgToPanel() {
        // The flag is stored as an int: 1 checks the box and any other value leaves it unchecked.
        enableCheck.setSelected(Configuration.get().getValueInt("Misc.Sls.Activated") == 1);
        readerCombo.setSelectedItem(Configuration.get().getValue("Misc.Sls.ReaderName"));
        // The notice is hidden after the selection is set, so a change event raised while filling
        // the controls does not leave it visible.
        restartToTakeEffectLabel.setVisible(false);
    }

    /**
     * Retrieves data from controls and puts in configuration
     */
    @Override
    public void panelToCfg() {
        Configuration.get().setValueInt("Misc.Sls.Activated", (enableCheck.isSelected() ? 1 : 0));

        Object obj = readerCombo.getSelectedItem();
        // A null selection is saved as an empty string.
        String readerName = (obj == null) ? "" : obj.toString();
        Configuration.get().setValue("Misc.Sls.ReaderName", readerName);
    }

    /**
     * Validates controls
     *
     * @return - true if all controls contain valid data, false otherwise
     */
    @Override
    public boolean validateData() {
        // No checks are made, so the tab always reports valid data.
        return true;
    }
}
