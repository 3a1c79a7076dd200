package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.pay.MenuItemSelectPanel;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.rules.DateRangeFilterPanel;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DisplayCondPanel;
import com.zennenia.tc.tools.FormattedField;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.ItemsSelectLine;
import com.zennenia.tc.ui.ToolButton;
import com.toedter.calendar.JDateChooser;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RulesTab extends MainWindowTab {

	/**
	 * Embedded class. Holds info about one parking tariff (id + name).
	 */
	protected static class ParkingTariff {
		/**
		 * Tariff ids are held here while the combo shows only the name, through toString().
		 */
		int id;
		String name;
		protected ParkingTariff(int iId, String sName) {
			this.id = iId;
			this.name = sName;
		}
		/**
		 * The parking tariff combo box renders items with toString(), so this text is what the
		 * user sees.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}


	// Constants
	// =====================================================================
	public static String ICON_NAME = "icon-tab-rule.png";
	/**
	 * Resolved during class loading, so the localized strings must be available before this class
	 * is first used.
	 */
	public static String ICON_TEXT = Common.getStr("RulesTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("RulesTab.Title");

	// Text commands for the popup menu:
	protected static final String RULE_COMMAND_COPY = "Copy";
	protected static final String RULE_COMMAND_PASTE = "Paste";


	// Member Fields
	// =====================================================================

	// Overview panel:
	protected ToolButton m_xAddButton;
	protected ToolButton m_xDelButton;
	protected DateRangeFilterPanel m_xFilterPanel;  // Show actual or expired rules only
	protected RuleOverviewHolder m_xOverviewDataHolder;
	protected RuleTree m_xRuleTree;

	// Item info top panel: (all the details about this rule)
	protected JPanel m_xItemEditPanel;

	protected JTabbedPane m_xTabs;

	// Right-side tab panel "Days":
	protected JScrollPane m_xDaysTab;
	/**
	 * Tracks whether the panel is currently added to m_xTabs, so it is not added twice or removed
	 * when absent.
	 */
	protected boolean m_isDaysTabAttached=false;

	// Right-side tab panel section "Specials":
	protected JScrollPane m_xSpecTab;
	/**
	 * Same role as m_isDaysTabAttached, for the "Specials" panel.
	 */
	protected boolean m_isSpecTabAttached=false;
	protected JComboBox<RuleDataItem.Type> m_xRuleTypeCombo;
	protected JLabel m_xRuleExternalLabel; // To show whether this is external rule (LPR etc.)
	protected RestrictedField m_xNameField;
	protected RestrictedArea m_xDescArea;
	protected JLabel m_xDate1Label;	 // 'Effective from' or 'Expires after'
	protected JDateChooser m_xDate1;
	protected JLabel m_xDate2Label;	 // 'Expires before' (optional)
	protected JDateChooser m_xDate2;
	// This panel is seen for non-guest rules only: ////////////////////////////
	protected JPanel m_xAccessPersonalPanel;
	protected EmpsChoosePanel m_xEmpsNamePanel;
	// This panel is shown only for guest rules: ///////////////////////////////
	protected JPanel m_xAccessPointsPanel;
	protected JLabel m_xAccessPointsField; // To show list of APs
	protected JButton m_xAccessPointsChaButton;
	protected JCheckBox m_xApplyingForGuestCheck;

	protected HelpButton m_xGuestQuestionButton;
	protected JCheckBox m_xOverrideWTCheck; // To override worktime

	// Days and special days selectors: //////////////////////////////////////////
	protected DayListEditor m_xDaysEditor;	// To integrate within "Days" tab panel
	protected DayListEditor m_xSpecDaysEditor; // Within "Specials" tab panel

	// Day edit fields:
	protected JPanel m_xDayPanel; // To enable/disable as a bundle (depending on rule type)
	protected DayRuleEditor m_xDayEditor;
	/**
	 * Set while the day date chooser is updated in code, so its listener does not treat that
	 * change as a user edit.
	 */
	protected boolean m_isBlockDayDateListener=false;
	protected JDateChooser m_xDayDate; // To show date/time of currently edited day item
	protected DayRule m_xCurrentDay=null; // Currently edited day (binary) data
	/**
	 * The index alone is ambiguous: with m_bCurrentDayIsSpec it says whether it points into the
	 * "Days" list or the "Specials" list. -1 means no day item is selected.
	 */
	protected int m_iCurrentDayIndex=-1; // (this source plus index form unique identifier)
	protected boolean m_bCurrentDayIsSpec=false; // The day index is either in the "Days" or "Specials" list

	// Other rule parameters: ///////////////////////////////////////////////////
	protected JComboBox<RuleDataItem.WorkTimeMode> m_xWorkTimeCombo;
	protected ItemsSelectLine m_xZonesItemsSelectLine; // To select worktime zones
	// Readers group
	protected JCheckBox m_xOutOpCheck;
	protected JCheckBox m_xInOpCheck;
	protected JCheckBox m_xOutTwoPassCheck;
	protected JCheckBox m_xInTwoPassCheck;
	protected JCheckBox m_xOutReqPinCheck; // PIN request
	protected JCheckBox m_xInReqPinCheck;
	protected JComboBox<RuleDataItem.ExtReaderConf> m_xOutExtraCombo;
	protected JComboBox<RuleDataItem.ExtReaderConf> m_xInExtraCombo;
	protected JComboBox<RuleDataItem.DReadAction> m_xDReadActionCombo;
	protected JCheckBox m_xSpecExpTimeCollectCheck;
	protected JCheckBox m_xSideParam0Check;
	// Escort group:
	protected JCheckBox m_xOutEscortCheck;
	protected JCheckBox m_xInEscortCheck;
	protected JPanel m_xAffectedEscortGroupPanel;
	protected EmpsChoosePanel m_xEscortGroupPanel;
	protected JTextField m_xEscortProbField;
	// Special payments items:
	protected JCheckBox m_xSpecPayItemACheck;
	protected JCheckBox m_xSpecPayItemBCheck;
	protected MenuItemSelectPanel m_xSpecPayMenuItemSelectA;
	protected MenuItemSelectPanel m_xSpecPayMenuItemSelectB;
	// LPR policies combo boxes:
	protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyACombo;
	protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyBCombo;
	// FaceI:
	protected JComboBox<RuleDataItem.FaceIPolicy>m_xInFaceICombo;
	protected JComboBox<RuleDataItem.FaceIPolicy>m_xOutFaceICombo;
	// FaceV:
	protected JComboBox<RuleDataItem.FaceVPolicy>m_xInFaceVCombo;
	protected JComboBox<RuleDataItem.FaceVPolicy>m_xOutFaceVCombo;
	// Alko attributes for DIRECTION A and B: /////////////////////////////////////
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

	// Parking tariff: /////////////////////////////////////////////////////////
	protected JLabel m_xParkingTariffLabel;
	protected JComboBox<ParkingTariff> m_xParkingTariffCombo;

	// Conditional rule editor: ////////////////////////////////////////////////////
	protected JLabel m_xCondLabel;
	protected DisplayCondPanel m_xCondEditor;

	// Buttons to apply or cancel modification:
	protected JButton m_xApplyButton;
	protected JButton m_xDiscardButton;


	// Variable Member Fields
	// ==============================================================================
	protected RuleDataItem m_xCurrentItem=null; // item, currently displayed in "info" panel
	/**
	 * While true, listeners ignore changes made while filling the fields, so loading a rule does
	 * not mark it modified.
	 */
	protected boolean m_isBlockListeners=false; // This will prevent prohibited modifications
	/**
	 * null means not collected yet; it is rebuilt on demand from the current item.
	 */
	protected Set<Integer> m_xEmpSet=null;	 // Current values of affected employees
	/**
	 * null means not collected yet, like m_xEmpSet.
	 */
	protected ApMask m_xApMask=null; // Current values of affected access points (bitmask)
	protected Set<Integer> m_xWorkTimeZonesSet=null;
	// Attributes, common for all items:
	protected boolean m_bIsModified=false;  // Flag to indicate modified section
	/**
	 * Used to keep a selection change made in code from starting the save prompt again.
	 */
	protected boolean m_bSuppressSelectionChange=false;

	// Optional modules status:
	protected static final boolean m_bWrkTimeModule = ModuleManager.get().isModuleActivated(8);
	protected static final boolean m_bGuestModule = ModuleManager.get().isModuleActivated(12);


	// Service Methods
	// ========================================================================

	// Modify 'items modified' flag, enable or disable action buttons accordingly:
	protected void setModified(boolean bVal) {
		// Apply and Discard are enabled exactly when there are unsaved edits; keep this flag and
		// the buttons in step by always calling this method rather than assigning the field.
		m_bIsModified = bVal;
		m_xApplyButton.setEnabled(bVal);
		m_xDiscardButton.setEnabled(bVal);
	}

	/**
	 * Returns true when the caller may move away from the current rule. With no current item, or
	 * nothing modified, it never prompts. Otherwise the user chooses to save or drop the edits,
	 * and false is returned only when saving was chosen and applyRule() failed, so the edited data
	 * stays on screen.
	 */
	protected boolean askToSaveModification() {
		if( m_xCurrentItem == null)
			return true; // Nothing to save, allow switching to other item
		if( m_bIsModified) {
			// If this rule has been modified, ask whether to save it:
			if( Common.askConfirm(this,
					Common.getStr("RulesTab.saveChanges"),
					Common.getStr("RulesTab.currentItemModified") ) ) {
				// On a failed save the modified flag is left set, so Apply and Discard stay
				// enabled and the user can retry.
				if( !applyRule() ) return false; // Switch only when saved ok
			}
			else {
				// User has decided not to save modification (switching not prohibited):
				// Restore current item as it was from the database:
				m_xCurrentItem.updateFromDb();
				// The cached employee set and access point mask are cleared so they are rebuilt
				// from the restored item; leaving them would carry the discarded edits into the
				// next save.
				m_xEmpSet = null; // Force data to reaccumulate ...
				m_xApMask = null;
				// Must run after the mask is cleared, so the access points label shows the
				// database values again.
				updateAccessPointsFieldFromDb();
			}
			// Reached after both a successful save and a discard, so the buttons are disabled in
			// either case.
			setModified(false);
		}
		return true;
	}

	// Optional rule argument, may be null:
	protected boolean askToSaveModification( RuleOverview xSelection) {
		if( m_xCurrentItem == null)
			return true; // Nothing to save, allow switching to other item
		if( m_bIsModified) {
			// If this rule has been modified, ask whether to save it:
			if( Common.askConfirm(this,
					Common.getStr("RulesTab.saveChanges"),
					Common.getStr("RulesTab.currentItemModified") ) ) {
				if( !applyRule(xSelection) ) return false; // Switch only when saved ok
			}
			else {
				// User has decided not to save modification (switching not prohibited):
				// Restore current item as it was from the database:
				if( m_xCurrentItem != null )
					m_xCurrentItem.updateFromDb();
				// As in the version without arguments, the cached sets are dropped so they
				// reaccumulate from the restored item.
				m_xEmpSet = null; // Force data to reaccumulate ...
				m_xApMask = null;
				updateAccessPointsFieldFromDb();
			}
			setModified(false);
		}
		return true;
	}

}
