package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.pay.MenuItemSelectPanel;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DisplayCondPanel;
import com.zennenia.tc.tools.FormattedField;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.ItemsSelectLine;
import com.zennenia.tc.ui.ToolButton;
import com.toedter.calendar.JDateChooser;
import java.util.Date;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RulesTab extends MainWindowTab {

    protected ToolButton m_xAddButton;
    protected ToolButton m_xDelButton;

    protected RuleOverviewHolder m_xOverviewDataHolder;
    protected RuleTree m_xRuleTree;

    protected JPanel m_xItemEditPanel;
    protected JTabbedPane m_xTabs;

    protected JScrollPane m_xDaysTab;
    protected boolean m_isDaysTabAttached = false;

    protected JScrollPane m_xSpecTab;
    protected boolean m_isSpecTabAttached = false;

    protected JComboBox<RuleDataItem.Type> m_xRuleTypeCombo;
    protected JLabel m_xRuleExternalLabel;
    protected RestrictedField m_xNameField;
    protected RestrictedArea m_xDescArea;
    protected JLabel m_xDate1Label;
    protected JDateChooser m_xDate1;
    protected JLabel m_xDate2Label;
    protected JDateChooser m_xDate2;

    protected JPanel m_xAccessPersonalPanel;
    protected JPanel m_xAccessPointsPanel;
    protected JCheckBox m_xApplyingForGuestCheck;
    protected HelpButton m_xGuestQuestionButton;

    protected JCheckBox m_xOverrideWTCheck;

    protected DayListEditor m_xDaysEditor;
    protected DayListEditor m_xSpecDaysEditor;
    protected JPanel m_xDayPanel;

    protected JComboBox<RuleDataItem.WorkTimeMode> m_xWorkTimeCombo;

    protected ItemsSelectLine m_xZonesItemsSelectLine;

    protected JCheckBox m_xOutOpCheck;
    protected JCheckBox m_xInOpCheck;

    protected JCheckBox m_xOutTwoPassCheck;
    protected JCheckBox m_xInTwoPassCheck;

    protected JCheckBox m_xOutReqPinCheck;
    protected JCheckBox m_xInReqPinCheck;

    protected JComboBox<RuleDataItem.ExtReaderConf> m_xOutExtraCombo;
    protected JComboBox<RuleDataItem.ExtReaderConf> m_xInExtraCombo;

    protected JComboBox<RuleDataItem.DReadAction> m_xDReadActionCombo;

    protected JCheckBox m_xSpecExpTimeCollectCheck;

    protected JCheckBox m_xSideParam0Check;

    protected JCheckBox m_xOutEscortCheck;
    protected JCheckBox m_xInEscortCheck;
    protected JTextField m_xEscortProbField;
    protected JCheckBox m_xSpecPayItemACheck;
    protected JCheckBox m_xSpecPayItemBCheck;
    protected MenuItemSelectPanel m_xSpecPayMenuItemSelectA;
    protected MenuItemSelectPanel m_xSpecPayMenuItemSelectB;

    protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyACombo;
    protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyBCombo;

    protected JComboBox<RuleDataItem.FaceIPolicy> m_xInFaceICombo;
    protected JComboBox<RuleDataItem.FaceIPolicy> m_xOutFaceICombo;
    protected JComboBox<RuleDataItem.FaceVPolicy> m_xInFaceVCombo;
    protected JComboBox<RuleDataItem.FaceVPolicy> m_xOutFaceVCombo;

    protected JCheckBox m_xAlkoDirCheckB;
    protected JCheckBox m_xAlkoDirCheckA;
    protected JPanel m_xAlkoPanel1B;
    protected JCheckBox m_xAlkoPassWhenExcessCheckB;
    protected JPanel m_xAlkoPanel1A;
    protected JCheckBox m_xAlkoPassWhenExcessCheckA;
    protected JPanel m_xAlkoPanel2B;
    protected FormattedField m_xAlkoTestFieldB;
    protected JPanel m_xAlkoPanel2A;
    protected FormattedField m_xAlkoTestFieldA;

    protected JPanel m_xAlkoMaxConcPanel;
    protected FormattedField m_xAlkoMaxConcField;

    protected static class ParkingTariff {
        int id;
        String name;

        protected ParkingTariff(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Id 0 marks a rule without a parking tariff; it is also the fallback when the stored id
     * matches no combo entry.
     */
    protected static final ParkingTariff PARKING_TARIFF_NOT_SPECIFIED =
            new ParkingTariff(0, Common.getStr("RulesTab.Edit.specTab.ParkingTariff.NotSpecified"));

    protected JLabel m_xParkingTariffLabel;
    protected JComboBox<ParkingTariff> m_xParkingTariffCombo;

    protected DisplayCondPanel m_xCondEditor;

    /**
     * Null means no rule is selected or the editor is being filled; listeners check this before
     * writing back to the item.
     */
    protected RuleDataItem m_xCurrentItem = null;
    protected boolean m_isBlockListeners = false;

    protected Set<Integer> m_xEmpSet = null;

    protected ApMask m_xApMask = null;

    protected void enableCurrentItemEditionImpl(boolean bCloneDays) {
        if (m_xCurrentItem == null) {
            return;
        }
        m_isBlockListeners = true;
        RuleDataItem xTmp = m_xCurrentItem;
        // Clearing m_xCurrentItem before touching any control means listeners fired by the setters
        // below see no current item and cannot write half-loaded values back into it. It is
        // restored only after all plain fields are filled.
        m_xCurrentItem = null; // lock this before all other operation but keep content in temporary vaiable
        m_xRuleTypeCombo.setEnabled(Globals.get().getInt("ID_DEFAULT_RULE") != xTmp.getId());
        if (RuleDataItem.Type.EXTERNAL.equals(xTmp.getType())) {
            m_xRuleTypeCombo.setVisible(false);
            m_xRuleExternalLabel.setVisible(true);
        } else {
            m_xRuleTypeCombo.setVisible(true);
            m_xRuleTypeCombo.setSelectedItem(xTmp.getType());
            m_xRuleExternalLabel.setVisible(false);
        }
        m_xNameField.setText(xTmp.getName());
        m_xDescArea.setText(xTmp.getDesc());
        m_xDate1.setDate(xTmp.getDate1());
        // The effective type comes from the combo, not the item, except for EXTERNAL rules where
        // the combo is hidden and never set. All visibility decisions below depend on this value.
        RuleDataItem.Type eRuleType = m_xRuleTypeCombo.isVisible() ? (RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem() : RuleDataItem.Type.EXTERNAL;
        // A power index below 15 gives a rule with a date range (date2 shown); 15 and above hides
        // date2 and shows only date1, with access points, override and guest options hidden.
        if (xTmp.getPowerIdx() < 15) {
            m_xDate1Label.setText(Common.getStr("RulesTab.Edit.date1s"));
            m_xDate2Label.setVisible(true);
            m_xDate2.setVisible(true);
            m_xDate2.setDate(xTmp.getDate2());
            m_xDate2.setEnabled(!RuleDataItem.Type.EXTERNAL.equals(eRuleType));
            m_xAccessPersonalPanel.setVisible(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.EXTERNAL.equals(eRuleType));
            m_xAccessPointsPanel.setVisible(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType));
            m_xOverrideWTCheck.setVisible(RuleDataItem.Type.NORMAL.equals(eRuleType));
            m_xOverrideWTCheck.setSelected(RuleDataItem.Type.NORMAL.equals(eRuleType) ? xTmp.getOverrideWT() : false);

            m_xApplyingForGuestCheck.setVisible(RuleDataItem.Type.NORMAL.equals(eRuleType));
            m_xApplyingForGuestCheck.setSelected(RuleDataItem.Type.NORMAL.equals(eRuleType) ? xTmp.getApplyingForGuest() : false);
            m_xGuestQuestionButton.setVisible(RuleDataItem.Type.NORMAL.equals(eRuleType));

        } else {
            m_xDate1Label.setText(Common.getStr("RulesTab.Edit.date1w"));
            m_xDate2Label.setVisible(false);
            m_xDate2.setVisible(false);
            // Date2 is hidden here but still gets a non-null value, the current date.
            m_xDate2.setDate(new Date());
            m_xDate2.setEnabled(false);
            // On this branch the personal access panel appears only if the configuration flag is
            // non-zero and the type is NORMAL or EXTERNAL.
            m_xAccessPersonalPanel.setVisible((Configuration.get().getValueInt("ForceWeakRulePersonalAccessPanel") != 0) && (RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.EXTERNAL.equals(eRuleType)));
            m_xAccessPointsPanel.setVisible(false);
            m_xOverrideWTCheck.setVisible(false);
            m_xOverrideWTCheck.setSelected(false);

            m_xApplyingForGuestCheck.setVisible(false);
            m_xApplyingForGuestCheck.setSelected(false);
            m_xGuestQuestionButton.setVisible(false);
        }
        m_xNameField.setEditable(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType));
        m_xDescArea.setEditable(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType));
        // The access points panel moves down to y=335 when the personal panel is visible above it,
        // otherwise it sits at y=275, so the two never overlap.
        m_xAccessPointsPanel.setLocation(m_xAccessPointsPanel.getLocation().x, m_xAccessPersonalPanel.isVisible() ? 335 : 275);
        m_xDate1.setEnabled(!RuleDataItem.Type.EXTERNAL.equals(eRuleType));
        // Tabs are added or removed only when their attached flag disagrees, so repeated calls
        // never add a tab twice or remove one that is absent. Days tab: NORMAL and MNGSTATE;
        // special tab: NORMAL only.
        if (RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType)) {
            if (!m_isDaysTabAttached) {
                m_xTabs.addTab(Common.getStr("RulesTab.Edit.daysTab"), m_xDaysTab);
                m_isDaysTabAttached = true;
            }
        } else {
            if (m_isDaysTabAttached) {
                m_xTabs.remove(m_xDaysTab);
                m_isDaysTabAttached = false;
            }
        }
        if (RuleDataItem.Type.NORMAL.equals(eRuleType)) {
            if (!m_isSpecTabAttached) {
                m_xTabs.addTab(Common.getStr("RulesTab.Edit.specTab"), m_xSpecTab);
                m_isSpecTabAttached = true;
            }
        } else {
            if (m_isSpecTabAttached) {
                m_xTabs.remove(m_xSpecTab);
                m_isSpecTabAttached = false;
            }
        }
        m_xDaysEditor.setStdWeek(xTmp.isStdWeek());
        // Combo indices follow the order DEFAULT, GUESTREADER, REGISTRATOR, PRIMARYONLY; a value
        // outside these four leaves the previous selection in place. The same holds for the other
        // direction and the read action combo below.
        if (xTmp.getSpecExtReaderA() == RuleDataItem.ExtReaderConf.DEFAULT) {
            m_xOutExtraCombo.setSelectedIndex(0);
        } else if (xTmp.getSpecExtReaderA() == RuleDataItem.ExtReaderConf.GUESTREADER) {
            m_xOutExtraCombo.setSelectedIndex(1);
        } else if (xTmp.getSpecExtReaderA() == RuleDataItem.ExtReaderConf.REGISTRATOR) {
            m_xOutExtraCombo.setSelectedIndex(2);
        } else if (xTmp.getSpecExtReaderA() == RuleDataItem.ExtReaderConf.PRIMARYONLY) {
            m_xOutExtraCombo.setSelectedIndex(3);
        }

        if (xTmp.getSpecExtReaderB() == RuleDataItem.ExtReaderConf.DEFAULT) {
            m_xInExtraCombo.setSelectedIndex(0);
        } else if (xTmp.getSpecExtReaderB() == RuleDataItem.ExtReaderConf.GUESTREADER) {
            m_xInExtraCombo.setSelectedIndex(1);
        } else if (xTmp.getSpecExtReaderB() == RuleDataItem.ExtReaderConf.REGISTRATOR) {
            m_xInExtraCombo.setSelectedIndex(2);
        } else if (xTmp.getSpecExtReaderB() == RuleDataItem.ExtReaderConf.PRIMARYONLY) {
            m_xInExtraCombo.setSelectedIndex(3);
        }
        if (xTmp.getSpecDReadAction() == RuleDataItem.DReadAction.NO_ACTION) {
            m_xDReadActionCombo.setSelectedIndex(0);
        } else if (xTmp.getSpecDReadAction() == RuleDataItem.DReadAction.NORMAL_UNLOCKED) {
            m_xDReadActionCombo.setSelectedIndex(1);
        } else if (xTmp.getSpecDReadAction() == RuleDataItem.DReadAction.NORMAL_LOCKED) {
            m_xDReadActionCombo.setSelectedIndex(2);
        } else if (xTmp.getSpecDReadAction() == RuleDataItem.DReadAction.LOCKED_UNLOCKED) {
            m_xDReadActionCombo.setSelectedIndex(3);
        }

        m_xWorkTimeCombo.setSelectedItem(xTmp.getWorkTimeMode());
        // The zone selector is shown only for ZONE work time mode, read back from the combo after
        // selection.
        m_xZonesItemsSelectLine.setVisible((m_xWorkTimeCombo.getSelectedItem() == RuleDataItem.WorkTimeMode.ZONE));

        m_xOutOpCheck.setSelected(xTmp.getSpecOpReqA());
        m_xInOpCheck.setSelected(xTmp.getSpecOpReqB());

        // An empty configuration value is treated the same as a missing one; the side parameter
        // checkbox is loaded only when the value is non-empty.
        String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
        if (sideParam0Value != null) {
            if (sideParam0Value.length() < 1) {
                sideParam0Value = null;
            }
        }
        if (sideParam0Value != null) {
            m_xSideParam0Check.setSelected(xTmp.getSideParam0());
        }

        m_xOutTwoPassCheck.setSelected(xTmp.getSpecTwoPassA());
        m_xInTwoPassCheck.setSelected(xTmp.getSpecTwoPassB());

        m_xOutReqPinCheck.setSelected(xTmp.getSpecReqPinA());
        m_xInReqPinCheck.setSelected(xTmp.getSpecReqPinB());

        m_xOutEscortCheck.setSelected(xTmp.getSpecEscortA());
        m_xInEscortCheck.setSelected(xTmp.getSpecEscortB());
        m_xEscortProbField.setText(Integer.toString(xTmp.getSpecEscortProb()));

        // From here on the item is live again, so the remaining setters (day editors, pay, LPR,
        // face, alcohol, condition) may be seen by listeners as edits to this item;
        // m_isBlockListeners stays true until the end to suppress that.
        m_xCurrentItem = xTmp; // ok switch to use this data
        m_xDaysEditor.setData(m_xCurrentItem.getDays(), bCloneDays);
        m_xSpecDaysEditor.setData(m_xCurrentItem.getSpecDays(), bCloneDays);
        m_xDayPanel.setVisible(false);

        // Pay menu items are loaded only when the rule pay module is enabled; a stored id of 0 or
        // less means unchecked.
        if (ModuleManager.get().isRulePayEnabled()) {
            m_xSpecPayMenuItemSelectB.setMenuItemId(m_xCurrentItem.getSpecPayItemB());
            m_xSpecPayItemBCheck.setSelected(m_xCurrentItem.getSpecPayItemB() > 0);
            m_xSpecPayMenuItemSelectA.setMenuItemId(m_xCurrentItem.getSpecPayItemA());
            m_xSpecPayItemACheck.setSelected(m_xCurrentItem.getSpecPayItemA() > 0);
        }

        m_xLprPolicyACombo.setSelectedItem(m_xCurrentItem.getLprPolicyA());
        m_xLprPolicyBCombo.setSelectedItem(m_xCurrentItem.getLprPolicyB());

        m_xOutFaceICombo.setSelectedItem(m_xCurrentItem.getSpecFaceIA());
        m_xInFaceICombo.setSelectedItem(m_xCurrentItem.getSpecFaceIB());
        m_xOutFaceVCombo.setSelectedItem(m_xCurrentItem.getSpecFaceVA());
        m_xInFaceVCombo.setSelectedItem(m_xCurrentItem.getSpecFaceVB());

        m_xAlkoPassWhenExcessCheckB.setSelected(m_xCurrentItem.getSpecAlkoAllowDrugB());
        m_xAlkoPassWhenExcessCheckA.setSelected(m_xCurrentItem.getSpecAlkoAllowDrugA());
        m_xAlkoTestFieldB.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbB()));
        m_xAlkoTestFieldA.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbA()));
        // Maximum concentration is stored in hundredths, so a stored 25 is shown as 0.25.
        m_xAlkoMaxConcField.setText(Double.toString(m_xCurrentItem.getSpecAlkoMax() / 100.0));
        m_xSpecExpTimeCollectCheck.setSelected(m_xCurrentItem.getSpecExpTimeCollect());

        m_xCondEditor.setValue(m_xCurrentItem.getCond());

        updateAccessPointsFieldFromDb();
        updateEmpsIdPanelFromDb();
        updateEscortGroupPanel();
        updateAlkoControlsState();
        updateParkingTariffControlState();
        checkBoldAbilityInDaysEditor();
        loadWorkTimeZonesForSelectLine();
        // Listeners are unblocked only after every control and dependent panel reflects the item;
        // an early return or exception before this point leaves them blocked.
        m_isBlockListeners = false;
    }

    /**
     * Any unsaved edit must be saved or discarded first; cancelling the prompt aborts the filter.
     * Cached access point mask and employee set are dropped so they are reloaded for the new
     * filter.
     */
    protected void onApplyFilterClick() {
        if (!askToSaveModification()) {
            return;
        }

        m_xApMask = null;
        m_xEmpSet = null;

        int xSelectedRuleId = -1;
        if (m_xCurrentItem != null) {
            xSelectedRuleId = m_xCurrentItem.getId();
        }

        // Personal data is reloaded and broadcast only when the filter actually changed something.
        if (m_xRuleTree.filterRules()) {
            // finally, if something was changed we need to rebuild core data
            Database.getPersonalDataHolder().updateFromDb();
            Database.getPersonalDataHolder().fireGlobalChange();
        }
        setModified(false);
        m_xCurrentItem = null;
        updateControlsState();
        // The previously selected rule is looked up again by id, since the tree was rebuilt; -1 is
        // used when nothing was selected.
        m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(xSelectedRuleId));
    }

    /**
     * Enables buttons and editors from the current tree selection and item. The default rule,
     * identified by ID_DEFAULT_RULE, cannot be deleted or renamed.
     */
    protected void updateControlsState() {
        boolean bItemSelected = m_xCurrentItem != null;
        boolean bPreCreatedRuleSelected = bItemSelected && Globals.get().getInt("ID_DEFAULT_RULE") == m_xCurrentItem.getId();
        // Adding is allowed with exactly one folder and no rules selected, or exactly one rule and
        // no folders.
        m_xAddButton.setEnabled((m_xRuleTree.getSelectedDirsCount() == 1) && (m_xRuleTree.getSelection().size() == 0) || (m_xRuleTree.getSelectedDirsCount() == 0) && (m_xRuleTree.getSelection().size() == 1));
        m_xDelButton.setEnabled(m_xRuleTree.getSelection().size() > 0 && !bPreCreatedRuleSelected);
        m_xNameField.setEnabled(!bPreCreatedRuleSelected);
        // Popup menu entry 0 needs a selected item; entry 1 follows canInsertRule().
        m_xRuleTree.getTree().getComponentPopupMenu().getComponent(0).setEnabled(bItemSelected);
        m_xRuleTree.getTree().getComponentPopupMenu().getComponent(1).setEnabled(canInsertRule());
        m_xItemEditPanel.setVisible(bItemSelected);
        updateOverrideWTControls();
    }

    /**
     * Requires a non-null current item. A direction is checked when its test probability is above
     * zero, and its detail panels follow that check.
     */
    protected void updateAlkoControlsState() {
        m_xAlkoDirCheckB.setSelected(m_xCurrentItem.getSpecAlkoProbB() > 0);
        m_xAlkoDirCheckA.setSelected(m_xCurrentItem.getSpecAlkoProbA() > 0);
        m_xAlkoPanel1B.setVisible(m_xAlkoDirCheckB.isSelected());
        m_xAlkoPanel2B.setVisible(m_xAlkoDirCheckB.isSelected());
        m_xAlkoPanel1A.setVisible(m_xAlkoDirCheckA.isSelected());
        m_xAlkoPanel2A.setVisible(m_xAlkoDirCheckA.isSelected());

        boolean isMaxConcVisible = false;
        try {
            if (m_xCurrentItem.getSpecAlkoProbB() > 0)
                isMaxConcVisible = true;
        } catch (NumberFormatException e) {
        }
        try {
            if (m_xCurrentItem.getSpecAlkoProbA() > 0)
                isMaxConcVisible = true;
        } catch (NumberFormatException e) {
        }
        // The shared maximum concentration panel is shown when either direction has a probability
        // above zero.
        m_xAlkoMaxConcPanel.setVisible(isMaxConcVisible);
    }

    /**
     * Requires a non-null current item. The tariff row is placed 35 pixels below the concentration
     * panel when any alcohol direction is checked, otherwise below the direction A checkbox, so
     * updateAlkoControlsState must run first.
     */
    protected void updateParkingTariffControlState() {
        if (!ModuleManager.get().isParkingEnabled()) {
            m_xParkingTariffLabel.setVisible(false);
            m_xParkingTariffCombo.setVisible(false);
            return;
        }
        m_xParkingTariffLabel.setVisible(true);
        m_xParkingTariffCombo.setVisible(true);
        int y = 0;
        if (m_xAlkoDirCheckA.isSelected() || m_xAlkoDirCheckB.isSelected()) {
            y = m_xAlkoMaxConcPanel.getBounds().y;
        } else {
            y = m_xAlkoDirCheckA.getBounds().y;
        }
        y += 35;

        m_xParkingTariffLabel.setBounds(10, y, 110, 20);
        m_xParkingTariffCombo.setBounds(115, y, 300, 20);

        // Selection is reset first so that a tariff id missing from the combo falls back to the
        // "not specified" entry rather than keeping the previous rule's tariff.
        m_xParkingTariffCombo.setSelectedItem(null);
        for (int i = 0; i < m_xParkingTariffCombo.getItemCount(); i++) {
            ParkingTariff tariff = m_xParkingTariffCombo.getItemAt(i);
            if (tariff.id == m_xCurrentItem.getParkingTariffId()) {
                m_xParkingTariffCombo.setSelectedItem(tariff);
                break;
            }
        }
        if (m_xParkingTariffCombo.getSelectedItem() == null) {
            m_xParkingTariffCombo.setSelectedItem(PARKING_TARIFF_NOT_SPECIFIED);
        }
    }

}
