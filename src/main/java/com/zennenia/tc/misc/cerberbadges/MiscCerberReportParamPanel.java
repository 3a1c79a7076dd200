/*
 * Collects the parameters of a badge report in a Swing panel: a period (from the base class), a
 * department, either all badges or one picked badge, and a badge type. The constructor builds
 * every control at fixed coordinates and wires the listeners that keep the radio buttons, the
 * selection button and the badge label in step. The getters turn the current control state into
 * report parameters. The department combo is filled from the personal-table side parameter found
 * by its localized name.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FlexComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class MiscCerberReportParamPanel extends ReportParamPanel {

    private FlexComboBox depCombo;
    private FlexComboBox badgeTypeCombo;
    private JRadioButton badgeAllRadioButton;
    private JRadioButton badgeOneRadioButton;
    private JLabel badgeName;
    private JButton selectBadgeButton;
    /**
     * Id of the picked badge; -1 means all badges are wanted, or "one badge" is chosen but nothing
     * has been picked yet.
     */
    private int badgeId = -1;

    public MiscCerberReportParamPanel() {
        // With no layout manager, every child is placed by setBounds and the panel's own size is
        // set explicitly at the end of the constructor.
        setLayout(null);

        int y = 0;
        createPeriodPanel(y);
        // The running y coordinate moves below the period panel plus a 15 px gap, so later rows do
        // not overlap it.
        y += periodPanel.getHeight() + 5;
        y += 10;

        JLabel depLabel = new JLabel(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Department"));
        depCombo = new FlexComboBox();
        // A result of -1 means no side parameter has that name; the combo then stays empty and
        // getDepartment returns null.
        final int ownerDepIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.CerberBadges.SideParams.Department"));
        if (ownerDepIdx > -1) {
            setEnumParam(depCombo, "", ownerDepIdx);
            if (depCombo.getItemCount() > 0) {
                depCombo.setSelectedIndex(0);
            }
        }
        depLabel.setBounds(10, y, 150, 20);
        depCombo.setBounds(170, y, 150, 20);
        add(depLabel);
        add(depCombo);

        y += 30;
        JLabel badgeLabel = new JLabel(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Badge"));
        badgeAllRadioButton = new JRadioButton(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.SelectAll"));
        badgeOneRadioButton = new JRadioButton(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.SelectBadge"));
        badgeName = new JLabel();
        badgeName.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        selectBadgeButton = new JButton(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Selection"));
        badgeLabel.setBounds(10, y, 150, 20);
        badgeAllRadioButton.setBounds(20, y + 25, 100, 20);
        badgeOneRadioButton.setBounds(20, y + 50, 140, 20);
        badgeName.setBounds(170, y + 50, 150, 20);
        selectBadgeButton.setBounds(320, y + 50, 100, 20);
        add(badgeLabel);
        add(badgeAllRadioButton);
        add(badgeOneRadioButton);
        add(badgeName);
        add(selectBadgeButton);
        // The panel starts in "all badges" mode, so the selection button stays disabled until the
        // second radio button is chosen.
        badgeAllRadioButton.setSelected(true);
        badgeOneRadioButton.setSelected(false);
        selectBadgeButton.setEnabled(false);

        selectBadgeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                int r = BadgeSelectionDialog.execute(MainWindow.get(), Common.getStr("Misc.CerberBadges.CerberReportParamPanel.BadgeSelection.Title"));
                // A result of -1 leaves the earlier badgeId in place; otherwise the name shown
                // comes from the personal data holder, or "???" if the id is not found there.
                if (r > -1) {
                    badgeId = r;
                    Database.get();
                    PersonalDataItem item = Database.getPersonalDataHolder().getById(badgeId);
                    if (item != null) {
                        badgeName.setText(item.getName());
                    } else {
                        badgeName.setText("???");
                    }
                }
                // The label reads "not selected" only if no badge has ever been picked since this
                // mode was entered.
                if (badgeId == -1) {
                    badgeName.setText(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.NotSelected"));
                }
            }
        });

        // The radio buttons are not in a ButtonGroup, so each listener sets both buttons itself to
        // keep exactly one selected, and it also resets badgeId.
        badgeAllRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                badgeAllRadioButton.setSelected(true);
                badgeOneRadioButton.setSelected(false);
                selectBadgeButton.setEnabled(false);

                badgeId = -1;
                badgeName.setText("");
            }
        });

        badgeOneRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                badgeAllRadioButton.setSelected(false);
                badgeOneRadioButton.setSelected(true);
                selectBadgeButton.setEnabled(true);

                badgeId = -1;
                badgeName.setText(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.NotSelected"));
            }
        });

        // Skips the two radio rows (25 and 50 px below the badge label) plus spacing before the
        // badge-type row.
        y += 80;
        JLabel badgeTypeLabel = new JLabel(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.BadgeType"));
        badgeTypeCombo = new FlexComboBox();
        badgeTypeCombo.addItem(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.All"));
        badgeTypeCombo.addItem(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Disposable"));
        badgeTypeCombo.addItem(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Constant"));
        badgeTypeCombo.setSelectedIndex(0);
        badgeTypeLabel.setBounds(10, y, 150, 20);
        badgeTypeCombo.setBounds(170, y, 150, 20);
        add(badgeTypeLabel);
        add(badgeTypeCombo);

        y += 20;
        // The width of 420 matches the right edge of the selection button (320 + 100).
        setSize(420, y + 10);
    }

    public String getDepartment() {
        // The result is either the localized "All" entry, a department value, or null when the
        // combo is empty.
        return (String) depCombo.getSelectedItem();
    }

    public int getBadgeId() {
        return badgeId;
    }

    /**
     * Maps the selected text back to a code by comparing it with the same localized strings used
     * to fill the combo: All gives 0, Disposable 1, Constant 2, and anything else -1.
     */
    public int getBadgeType() {
        String str = (String) badgeTypeCombo.getSelectedItem();
        if (str.equals(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.All"))) {
            return 0;
        }
        if (str.equals(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Disposable"))) {
            return 1;
        }
        if (str.equals(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.Constant"))) {
            return 2;
        }
        return -1;
    }

    /**
     * Refills the combo only when the side parameter exists and has values: first "All", then each
     * value. The entry equal to value is selected, or "All" if none matches. The constructor
     * passes "", so "All" ends up selected unless some value is empty.
     */
    private void setEnumParam(FlexComboBox combo, String value, int paramIdx) {
        boolean bIncorrectValue = true;
        SideParamType paramType = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, paramIdx);
        if (paramType != null && paramType.getParams().size() > 0) {
            combo.removeAllItems();
            combo.addItem(Common.getStr("Misc.CerberBadges.CerberReportParamPanel.All"));
            for (String s : paramType.getParams()) {
                combo.addItem(s);
                if (s.equals(value)) {
                    bIncorrectValue = false;
                }
            }
            if (bIncorrectValue) {
                combo.setSelectedIndex(0);
            } else {
                combo.setSelectedItem(value);
            }
        }
    }

}
