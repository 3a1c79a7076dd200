/*
 * Builds a single shared settings panel of deviation options for the universal work-time report
 * and moves its values between the widgets and per-profile integer parameters in ParamsHolder.
 * loadParamsFromDb fills the widgets from a profile and storeSettingsToDb writes them back, each
 * checkbox as 1 or 0 and each minute field as a non-negative integer. updateSettings applies the
 * rules linking the checkboxes, reading state from EmptyRowsSettingsPanel and
 * GeneralParamsSettingsPanel. It runs after every load and on every click of a deviation or
 * absence checkbox. All widgets are placed at absolute coordinates, so the whole layout comes from
 * the constructor's running y offset.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class DeviationSettingsPanel extends SettingsPanel {

    /**
     * Created lazily by get(). The constructor is private, so get() is the only way to reach the
     * panel and every caller shares one set of widgets.
     */
    private static DeviationSettingsPanel instance = null;

    /**
     * Minutes for the profile key workuniversal.deviationminspanm. storeSettingsToDb asks
     * intValidator whether the text is acceptable before parsing it.
     */
    private JTextField deviationMinSpanField;
    private IntValueTextFieldValidator intValidator;

    /**
     * Same as deviationMinSpanField but for workuniversal.absenceminspanm, checked by
     * intAbsenceValidator.
     */
    private JTextField absenceMinSpanField;
    private IntValueTextFieldValidator intAbsenceValidator;

	/**
	 * Four numbered deviation types, each with an R and a P box. R boxes sit in the left column
	 * and P boxes in the right, and each maps to the profile key workuniversal.devNr or
	 * workuniversal.devNp.
	 */
	private JCheckBox dev1RCheck;
    private JCheckBox dev1PCheck;
    private JCheckBox dev2RCheck;
    private JCheckBox dev2PCheck;
    private JCheckBox dev3RCheck;
    private JCheckBox dev3PCheck;
    private JCheckBox dev4RCheck;
    private JCheckBox dev4PCheck;
    /**
     * When selected, updateSettings checks and locks 2R, 4R, 1P and 3P.
     */
    private JCheckBox devAbsenceCheck;
    /**
     * Disabled and cleared by updateSettings unless free mode is on and empty rows are off.
     */
    private JCheckBox inOutIfDeviationCheck;
    /**
     * Forced selected whenever updateSettings disables it: outside free mode, with empty rows on,
     * or when none of the eight deviation types is chosen.
     */
    private JCheckBox withoutDeviationsRowsCheck;

    /**
     * Shared by the eight numbered deviation checkboxes and the absence checkbox. Only the eight
     * numbered flags are copied into ParamsHolder before listeners are notified. updateSettings
     * runs first, so the copied flags include the types it forces.
     */
    private ActionListener deviationsListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            updateSettings();
            ParamsHolder.get().setDev1RSelected(dev1RCheck.isSelected());
            ParamsHolder.get().setDev1PSelected(dev1PCheck.isSelected());
            ParamsHolder.get().setDev2RSelected(dev2RCheck.isSelected());
            ParamsHolder.get().setDev2PSelected(dev2PCheck.isSelected());
            ParamsHolder.get().setDev3RSelected(dev3RCheck.isSelected());
            ParamsHolder.get().setDev3PSelected(dev3PCheck.isSelected());
            ParamsHolder.get().setDev4RSelected(dev4RCheck.isSelected());
            ParamsHolder.get().setDev4PSelected(dev4PCheck.isSelected());
            ParamsHolder.get().deviationsSettingsChanged();
        }
    };

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeviationSettingsPanel get() {
        if (instance == null) {
            instance = new DeviationSettingsPanel();
        }
        return instance;
    }

    private DeviationSettingsPanel() {
        super();
        
        // Null layout, so every child is positioned by setBounds and the panel's size comes only
        // from setPreferredSize at the end.
        setLayout(null);

        // Running vertical offset that each row advances as it is placed. For example, the four
        // checkbox rows land at y = 20, 45, 70 and 95.
        int y = 0;

        final int deviationLabelWidth = 360;
        final int deviationLabelHeight = 20;

        setBorder(new TitledBorder(Common.getStr("report.universalWorkTime.DeviationsSettings")));

        dev1RCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.1r"));
        dev1RCheck.setBounds(5, y += 20, deviationLabelWidth, deviationLabelHeight);
        add(dev1RCheck);
        dev1RCheck.addActionListener(deviationsListener);

        dev1PCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.1p"));
        // The P box shares the row of its R partner, because y is not advanced here. It starts at
        // 5 + 360 + 10 = 375, just right of the left column.
        dev1PCheck.setBounds(5 + deviationLabelWidth + 10, y, deviationLabelWidth, deviationLabelHeight);
        add(dev1PCheck);
        dev1PCheck.addActionListener(deviationsListener);

        dev2RCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.2r"));
        dev2RCheck.setBounds(5, y += 25, deviationLabelWidth, deviationLabelHeight);
        add(dev2RCheck);
        dev2RCheck.addActionListener(deviationsListener);

        dev2PCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.2p"));
        dev2PCheck.setBounds(5 + deviationLabelWidth + 10, y, deviationLabelWidth, deviationLabelHeight);
        add(dev2PCheck);
        dev2PCheck.addActionListener(deviationsListener);

        dev3RCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.3r"));
        dev3RCheck.setBounds(5, y += 25, deviationLabelWidth, deviationLabelHeight);
        add(dev3RCheck);
        dev3RCheck.addActionListener(deviationsListener);

        dev3PCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.3p"));
        dev3PCheck.setBounds(5 + deviationLabelWidth + 10, y, deviationLabelWidth, deviationLabelHeight);
        add(dev3PCheck);
        dev3PCheck.addActionListener(deviationsListener);
        
        dev4RCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.4r"));
        dev4RCheck.setBounds(5, y += 25, deviationLabelWidth, deviationLabelHeight);
        add(dev4RCheck);
        dev4RCheck.addActionListener(deviationsListener);

        dev4PCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.4p"));
        dev4PCheck.setBounds(5 + deviationLabelWidth + 10, y, deviationLabelWidth, deviationLabelHeight);
        add(dev4PCheck);
        dev4PCheck.addActionListener(deviationsListener);

        final int deviationMinSpanFieldWidth = 30;
        final int deviationMinSpanFieldHeight = 20;

        JPanel xDevMinSpanPanel = new JPanel();
        // Sub-panel with its own null layout that holds the label, the field and the unit label at
        // fixed offsets. It starts at y = 95 + 25 = 120.
        xDevMinSpanPanel.setBounds(5, y += 25, 400, 30);
        xDevMinSpanPanel.setLayout(null);
        add(xDevMinSpanPanel);

        JLabel xDeviationMinSpanLabel = new JLabel(Common.getStr("report.universalWorkTime.IgnoreInterval"));
        xDeviationMinSpanLabel.setBounds(5, 5, 310, 20);
        xDevMinSpanPanel.add(xDeviationMinSpanLabel);

        deviationMinSpanField = new RestrictedField(10);
        deviationMinSpanField.setBounds(310, 5, deviationMinSpanFieldWidth, deviationMinSpanFieldHeight);
        xDevMinSpanPanel.add(deviationMinSpanField);

        intValidator = new IntValueTextFieldValidator();
        // The binding made here is what storeSettingsToDb later consults through validate().
        intValidator.bindTo(deviationMinSpanField);

        JLabel xMinutesLabel = new JLabel(Common.getStr("report.universalWorkTime.IgnoreIntervalFin"));
        xMinutesLabel.setBounds(345, 5, 50, 20);
        xDevMinSpanPanel.add(xMinutesLabel);

        JPanel xAbsenceMinSpanPanel = new JPanel();
        // getHeight() already returns 30 because setBounds ran above, so this row sits at 120 + 30
        // + 5 = 155.
        xAbsenceMinSpanPanel.setBounds(5, y += xDevMinSpanPanel.getHeight() + 5, 400, 30);
        xAbsenceMinSpanPanel.setLayout(null);
        add(xAbsenceMinSpanPanel);

        JLabel xAbsenceMinSpanLabel = new JLabel(Common.getStr("report.universalWorkTime.IgnoreIntervalAbsence"));
        xAbsenceMinSpanLabel.setBounds(5, 5, 310, 20);
        xAbsenceMinSpanPanel.add(xAbsenceMinSpanLabel);

        absenceMinSpanField = new RestrictedField(10);
        absenceMinSpanField.setBounds(310, 5, deviationMinSpanFieldWidth, deviationMinSpanFieldHeight);
        xAbsenceMinSpanPanel.add(absenceMinSpanField);

        intAbsenceValidator = new IntValueTextFieldValidator();
        intAbsenceValidator.bindTo(absenceMinSpanField);

        JLabel xMinutesAbsenceLabel = new JLabel(Common.getStr("report.universalWorkTime.IgnoreIntervalFin"));
        xMinutesAbsenceLabel.setBounds(345, 5, 50, 20);
        xAbsenceMinSpanPanel.add(xMinutesAbsenceLabel);

        devAbsenceCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.Absence"));
        // Continues the offset to 155 + 30 + 5 = 190. This box shares deviationsListener, so
        // toggling it reruns updateSettings and republishes the eight flags.
        devAbsenceCheck.setBounds(5, y += xAbsenceMinSpanPanel.getHeight() + 5, deviationLabelWidth, deviationLabelHeight);
        add(devAbsenceCheck);
        devAbsenceCheck.addActionListener(deviationsListener);

        inOutIfDeviationCheck = new JCheckBox(Common.getStr("report.universalWorkTime.DataIfDeviation"));
        // The step reuses the absence sub-panel's height, giving y = 225. The 900 width gives the
        // label more room than the 360-wide deviation boxes.
        inOutIfDeviationCheck.setBounds(5, y += xAbsenceMinSpanPanel.getHeight() + 5, 900, deviationLabelHeight);
        add(inOutIfDeviationCheck);

        withoutDeviationsRowsCheck = new JCheckBox(Common.getStr("report.universalWorkTime.WithoutDeviationsRowsEnabled"));
        // inOutIfDeviationCheck is 20 high, so this row lands at 225 + 25 = 250.
        withoutDeviationsRowsCheck.setBounds(5, y += inOutIfDeviationCheck.getHeight() + 5, 900, deviationLabelHeight);
        add(withoutDeviationsRowsCheck);

        // The preferred height is the last row's offset plus 35, which with the offsets above
        // comes to 285.
        setPreferredSize(new Dimension(10, y + 35));
    }

    @Override
    public void storeSettingsToDb(int iProfileId) {
        // If the validator rejects the text, nothing is written: the field shows "0" but the
        // profile keeps its earlier value for this key. Accepted text is trimmed, parsed and
        // raised to at least 0, so a negative number such as -5 is stored and shown as 0.
        if (intValidator.validate()) {
            Integer minSpamM = Integer.parseInt(deviationMinSpanField.getText().trim());
            minSpamM = minSpamM >= 0 ? minSpamM : 0;
            deviationMinSpanField.setText(String.valueOf(minSpamM));
            ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.deviationminspanm", minSpamM);
        } else {
            deviationMinSpanField.setText("0");
        }

        // Same rule for the absence span, under its own key.
        if (intAbsenceValidator.validate()) {
            Integer minAbsenceSpamM = Integer.parseInt(absenceMinSpanField.getText().trim());
            minAbsenceSpamM = minAbsenceSpamM >= 0 ? minAbsenceSpamM : 0;
            absenceMinSpanField.setText(String.valueOf(minAbsenceSpamM));
            ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.absenceminspanm", minAbsenceSpamM);
        } else {
            absenceMinSpanField.setText("0");
        }

        // Each checkbox is stored as 1 when selected and 0 otherwise, matching loadParamsFromDb,
        // which treats only 1 as selected.
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev1r", dev1RCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev1p", dev1PCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev2r", dev2RCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev2p", dev2PCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev3r", dev3RCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev3p", dev3PCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev4r", dev4RCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dev4p", dev4PCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.devAbsence", devAbsenceCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.dataifdeviation", inOutIfDeviationCheck.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.withoutdeviationrows", withoutDeviationsRowsCheck.isSelected() ? 1 : 0);
    }

    @Override
    public void loadParamsFromDb(int iProfileId) {
        deviationMinSpanField.setText(Integer.toString(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.deviationminspanm")));
        absenceMinSpanField.setText(Integer.toString(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.absenceminspanm")));
        // Any stored value other than 1, including a missing one read back as another number,
        // leaves the box unselected.
        dev1RCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev1r") == 1);
        dev1PCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev1p") == 1);
        dev2RCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev2r") == 1);
        dev2PCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev2p") == 1);
        dev3RCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev3r") == 1);
        dev3PCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev3p") == 1);
        dev4RCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev4r") == 1);
        dev4PCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dev4p") == 1);
        devAbsenceCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.devAbsence") == 1);
        inOutIfDeviationCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.dataifdeviation") == 1);
        withoutDeviationsRowsCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.withoutdeviationrows") == 1);

        // Reapplies the linking rules, because stored flags may conflict with the current
        // free-mode or empty-rows state or with the absence lock. The setSelected calls inside
        // fire no action events, so deviationsListener is not re-entered.
        updateSettings();
    }

    public void updateSettings() {
        boolean isEmptyRows = EmptyRowsSettingsPanel.get().isEmptyRows();
        // When GeneralParamsSettingsPanel.get(null) returns null, free mode is assumed on, so only
        // the empty-rows flag can restrict the two row checkboxes.
        boolean isFreeMode = GeneralParamsSettingsPanel.get(null) != null ? GeneralParamsSettingsPanel.get(null).isFreeMode() : true;

        // Both row options stay editable only in free mode without empty rows. Otherwise
        // inOutIfDeviationCheck is cleared and withoutDeviationsRowsCheck is forced on.
        inOutIfDeviationCheck.setEnabled(isFreeMode && !isEmptyRows);
        if (!isFreeMode || isEmptyRows) {
            inOutIfDeviationCheck.setSelected(false);
        }

        withoutDeviationsRowsCheck.setEnabled(isFreeMode && !isEmptyRows);
        if (!isFreeMode || isEmptyRows) {
            withoutDeviationsRowsCheck.setSelected(true);
        }

        // Absence implies four of the types: 2R, 4R, 1P and 3P are checked and locked. Unchecking
        // absence unlocks them but leaves them checked.
        if (devAbsenceCheck.isSelected()) {
            dev2RCheck.setEnabled(false);
            dev4RCheck.setEnabled(false);
            dev1PCheck.setEnabled(false);
            dev3PCheck.setEnabled(false);
            dev2RCheck.setSelected(true);
            dev4RCheck.setSelected(true);
            dev1PCheck.setSelected(true);
            dev3PCheck.setSelected(true);
        } else {
            dev2RCheck.setEnabled(true);
            dev4RCheck.setEnabled(true);
            dev1PCheck.setEnabled(true);
            dev3PCheck.setEnabled(true);
        }

        // isEnabled here mirrors the free-mode and empty-rows test made just above. When that test
        // disabled the box it was also selected, so nothing more is needed.
        if (!withoutDeviationsRowsCheck.isEnabled()) {
            return;
        }

        // With at least one of the eight types chosen, the box keeps the enabled state set above
        // and the user controls it.
        if (dev1RCheck.isSelected() || dev1PCheck.isSelected() ||
            dev2RCheck.isSelected() || dev2PCheck.isSelected() ||
            dev3RCheck.isSelected() || dev3PCheck.isSelected() ||
            dev4RCheck.isSelected() || dev4PCheck.isSelected()) {
            return;
        }

        // Example: in free mode with empty rows off and all eight types unchecked, the box is
        // first enabled above and then locked on here. Checking dev1R later reruns this method,
        // which re-enables it and returns early, leaving it selected.
        withoutDeviationsRowsCheck.setEnabled(false);
        withoutDeviationsRowsCheck.setSelected(true);
    }
}
