/*
 * Swing tab for listing, editing, copying and deleting access rules. A rule tree on the left
 * drives selection: picking an entry loads the full rule through loadDataItem into m_xCurrentItem,
 * and enableCurrentItemEditionImpl spreads it over the main, days and specials tabs. Any edit
 * raises the modified flag, which enables apply and discard and makes switching away ask to save.
 * Applying deduplicates special days, then applyImpl writes pending access points, pending
 * employees, the rule row and the escort group in that order, and the server gets asynchronous
 * notices. m_xApMask and m_xEmpSet hold pending changes only, and stay null until the user edits
 * them.
 */
package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.pay.MenuItemSelectPanel;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.rules.filter.FilterPanel;
import com.zennenia.tc.rules.filter.FilterPanelType;
import com.zennenia.tc.tools.editor.Notifier;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import javax.swing.tree.TreePath;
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
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.DbCommonRequests;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import java.util.Date;
import com.zennenia.tc.rules.PolicyCache;
import com.zennenia.tc.users.ActiveUser;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.rules.DayListChangeListener;
import com.zennenia.tc.rules.DayRuleChangeListener;
import com.zennenia.tc.rules.DaySelectionListener;
import com.zennenia.tc.rules.RuleSelectionListener;
import com.zennenia.tc.rules.clipboard.DaysClipboard;
import com.zennenia.tc.rules.clipboard.DaysClipboardListener;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.zennenia.tc.ui.Consts;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;
import com.zennenia.tc.Session;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.StoredEmpSet;
import com.zennenia.tc.rules.clipboard.SelectRulePasteModeDialog;
import com.zennenia.tc.rules.clipboard.TransferableRuleDataItem;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.VarDataSourceStatic;
import java.awt.Toolkit;
import java.util.Iterator;
import com.zennenia.tc.rules.clipboard.TransferableDayRule;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Tab component that holds the whole rule editor. Most handlers read or write m_xCurrentItem,
 * which is null whenever no single rule is open. The selection, filter, apply and discard paths
 * all reset the pending sets m_xApMask and m_xEmpSet so that stale edits never carry over to
 * another rule.
 */
public class RulesTab extends MainWindowTab {

	/**
	 * Embedded class. Holds info about one parking tariff (id + name).
	 */
	protected static class ParkingTariff {
		/**
		 * Database ID of the tariff row; the shared not-specified entry uses 0, and this value is
		 * what currentItemToDb stores as PARKING_TARIFF_ID.
		 */
		int id;
		String name;
		protected ParkingTariff(int iId, String sName) {
			this.id = iId;
			this.name = sName;
		}
		/**
		 * The combo box renders items through toString, so the tariff name is what the user sees
		 * in the list.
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
	 * Looked up once during class initialisation through Common.getStr, like the tooltip below.
	 */
	public static String ICON_TEXT = Common.getStr("RulesTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("RulesTab.Title");

	// Text commands for the popup menu:
	protected static final String RULE_COMMAND_COPY = "Copy";
	/**
	 * The constructor registers the keyboard actions with the literals "Copy" and "Paste" and
	 * compares against them, so these values must stay equal to those literals.
	 */
	protected static final String RULE_COMMAND_PASTE = "Paste";


	// Member Fields
	// =====================================================================

	// Overview panel:
	protected ToolButton m_xAddButton;
	protected ToolButton m_xDelButton;
	protected FilterPanel m_xFilterPanel;  // Show actual or expired rules only
	/**
	 * Source of AccessRuleOverview entries for the tree; getRule(id) maps a database ID back to
	 * the entry object that the tree can select, and it is cleared when the tab loses focus.
	 */
	protected RuleOverviewHolder m_xOverviewDataHolder;
	/**
	 * Multi-selection tree of rule folders and rules; its selection listener feeds
	 * onSelectionChange unless m_bSuppressSelectionChange is set.
	 */
	protected RuleTree m_xRuleTree;

	// Item info top panel: (all the details about this rule)
	protected JPanel m_xItemEditPanel;

	/**
	 * Holds the main, days and specials tabs; enableCurrentItemEditionImpl adds or removes the
	 * days and specials tabs depending on the rule type.
	 */
	protected JTabbedPane m_xTabs;

	// Right-side tab panel "Days":
	protected JScrollPane m_xDaysTab;
	/**
	 * True while m_xDaysTab is inside m_xTabs, so the tab is never added twice or removed when
	 * absent.
	 */
	protected boolean m_isDaysTabAttached=false;

	// Right-side tab panel section "Specials":
	protected JScrollPane m_xSpecTab;
	/**
	 * Same bookkeeping as the days flag, for the specials tab, which exists only for NORMAL rules.
	 */
	protected boolean m_isSpecTabAttached=false;
	/**
	 * Offers only NORMAL and MNGSTATE; EXTERNAL rules hide this combo and show
	 * m_xRuleExternalLabel in its place, and currentItemToDb uses that visibility to pick the
	 * stored type.
	 */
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
	/**
	 * Shows the employees bound to the rule in RULEBINDINGS; its notifier copies the chosen set
	 * into m_xEmpSet as a pending change.
	 */
	protected EmpsChoosePanel m_xEmpsNamePanel;
	// This panel is shown only for guest rules: ///////////////////////////////
	protected JPanel m_xAccessPointsPanel;
	/**
	 * Shows either the stored device list or the pending m_xApMask; red text marks an empty
	 * pending set.
	 */
	protected JLabel m_xAccessPointsField; // To show list of APs
	protected JButton m_xAccessPointsChaButton;
	/**
	 * Added to the panel only when the guest module is active; its value is stored only for rules
	 * with a power index below 15.
	 */
	protected JCheckBox m_xApplyingForGuestCheck;

	protected HelpButton m_xGuestQuestionButton;
	protected JCheckBox m_xOverrideWTCheck; // To override worktime

	// Days and special days selectors: //////////////////////////////////////////
	protected DayListEditor m_xDaysEditor;	// To integrate within "Days" tab panel
	protected DayListEditor m_xSpecDaysEditor; // Within "Specials" tab panel

	// Day edit fields:
	protected JPanel m_xDayPanel; // To enable/disable as a bundle (depending on rule type)
	/**
	 * Edits the single day selected in either list; its notifier marks the rule modified and
	 * refreshes that row in the list.
	 */
	protected DayRuleEditor m_xDayEditor;
	/**
	 * Raised while onDaySelectionChanged pushes a stored date into m_xDayDate, so the chooser's
	 * listener does not write it back or mark the rule modified.
	 */
	protected boolean m_isBlockDayDateListener=false;
	protected JDateChooser m_xDayDate; // To show date/time of currently edited day item
	protected DayRule m_xCurrentDay=null; // Currently edited day (binary) data
	/**
	 * -1 means no day row is selected; otherwise it indexes getDays() or getSpecDays(), chosen by
	 * m_bCurrentDayIsSpec.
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
	/**
	 * Selection indices of both extra-reader combos map to DEFAULT, GUESTREADER, REGISTRATOR and
	 * PRIMARYONLY as 0..3, matching the fill order in the constructor; currentItemToDb and
	 * enableCurrentItemEditionImpl both depend on that order.
	 */
	protected JComboBox<RuleDataItem.ExtReaderConf> m_xOutExtraCombo;
	protected JComboBox<RuleDataItem.ExtReaderConf> m_xInExtraCombo;
	/**
	 * Indices 0..3 map to NO_ACTION, NORMAL_UNLOCKED, NORMAL_LOCKED and LOCKED_UNLOCKED in fill
	 * order, read and written by index just like the extra-reader combos.
	 */
	protected JComboBox<RuleDataItem.DReadAction> m_xDReadActionCombo;
	protected JCheckBox m_xSpecExpTimeCollectCheck;
	/**
	 * Created only when the AccessRules_SideParam0Bool configuration value is non-empty, and that
	 * value becomes its label; every use re-checks the configuration before touching this field,
	 * because the field is null otherwise.
	 */
	protected JCheckBox m_xSideParam0Check;
	// Escort group:
	protected JCheckBox m_xOutEscortCheck;
	protected JCheckBox m_xInEscortCheck;
	protected JPanel m_xAffectedEscortGroupPanel;
	/**
	 * Members of the separate ESCORT_GROUP rule whose ID the current rule keeps as
	 * SpecEscortRuleId; enabled only while an escort direction is checked.
	 */
	protected EmpsChoosePanel m_xEscortGroupPanel;
	/**
	 * Parsed as an integer percentage on save and clamped to 1..100; text that does not parse is
	 * saved as 100.
	 */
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
	/**
	 * Test probability in percent, limited to 0..100 by a NumberFormatter.
	 */
	protected FormattedField m_xAlkoTestFieldB;
	protected JPanel m_xAlkoPanel2A;
	protected FormattedField m_xAlkoTestFieldA;
	protected JPanel m_xAlkoMaxConcPanel;
	/**
	 * Maximum concentration typed in the #.## mask and stored in hundredths, so 0.35 is kept as
	 * 35.
	 */
	protected FormattedField m_xAlkoMaxConcField;

	// Parking tariff: /////////////////////////////////////////////////////////
	protected JLabel m_xParkingTariffLabel;
	/**
	 * Holds the not-specified placeholder followed by every PARKING_TARIFFS row; visible only when
	 * parking is enabled.
	 */
	protected JComboBox<ParkingTariff> m_xParkingTariffCombo;

	// Conditional rule editor: ////////////////////////////////////////////////////
	protected JLabel m_xCondLabel;
	/**
	 * Edits the rule condition; its variables are supplied by refresh through setCondVars.
	 */
	protected DisplayCondPanel m_xCondEditor;

	// Buttons to apply or cancel modification:
	protected JButton m_xApplyButton;
	protected JButton m_xDiscardButton;


	// Variable Member Fields
	// ==============================================================================
	protected RuleDataItem m_xCurrentItem=null; // item, currently displayed in "info" panel
	/**
	 * Raised for the whole of enableCurrentItemEditionImpl; onRuleTypeChanged returns at once
	 * while it is set, so filling the type combo does not wipe the rule's days.
	 */
	protected boolean m_isBlockListeners=false; // This will prevent prohibited modifications
	/**
	 * null means untouched: apply writes no employee bindings and the panel keeps showing the
	 * stored ones.
	 */
	protected Set<Integer> m_xEmpSet=null;	 // Current values of affected employees
	/**
	 * null means the stored DEVRULEBINDINGS are kept on apply; a non-null mask is written by
	 * apMaskToDb and then cleared.
	 */
	protected ApMask m_xApMask=null; // Current values of affected access points (bitmask)
	/**
	 * Zone IDs last read for or written by the current rule; insertRuleImpl writes this set under
	 * the pasted rule's ID.
	 */
	protected Set<Integer> m_xWorkTimeZonesSet=null;
	// Attributes, common for all items:
	protected boolean m_bIsModified=false;  // Flag to indicate modified section
	/**
	 * Raised around tree selections made by the code itself, so the selection listener skips
	 * onSelectionChange and does not prompt or reload in the middle of another operation.
	 */
	protected boolean m_bSuppressSelectionChange=false;

	// Optional modules status:
	protected static final boolean m_bWrkTimeModule = ModuleManager.get().isModuleActivated(8);
	/**
	 * Read once at class load; gates whether the apply-for-guest check and its help button are
	 * added to the main tab.
	 */
	protected static final boolean m_bGuestModule = ModuleManager.get().isModuleActivated(12);


	// Service Methods
	// ========================================================================

	// Modify 'items modified' flag, enable or disable action buttons accordingly:
	protected void setModified(boolean bVal) {
		// Keeps m_bIsModified and the enabled state of apply and discard in step; callers pass
		// true on any edit and false after a save, a discard or a reload.
		m_bIsModified = bVal;
		m_xApplyButton.setEnabled(bVal);
		m_xDiscardButton.setEnabled(bVal);
	}

	/**
	 * Returns true when the caller may move away from the current rule. With unsaved edits it asks
	 * first: yes saves through applyRule() and blocks the move if saving fails, no reloads the
	 * item from the database and drops the pending employee and access point changes. Once the
	 * move is allowed the modified flag is cleared.
	 */
	protected boolean askToSaveModification() {
		if( m_xCurrentItem == null)
			return true; // Nothing to save, allow switching to other item
		if( m_bIsModified) {
			// If this rule has been modified, ask whether to save it:
			if( Common.askConfirm(this,
					Common.getStr("RulesTab.saveChanges"),
					Common.getStr("RulesTab.currentItemModified") ) ) {
				// A false result returns before setModified(false), so the flag and the user's
				// edits stay in place.
				if( !applyRule() ) return false; // Switch only when saved ok
			}
			else {
				// User has decided not to save modification (switching not prohibited):
				// Restore current item as it was from the database:
				m_xCurrentItem.updateFromDb();
				// Dropping the pending sets makes the panels and the next save use the stored
				// bindings again.
				m_xEmpSet = null; // Force data to reaccumulate ...
				m_xApMask = null;
				// The field goes back to the stored device list instead of the discarded pending
				// mask.
				updateAccessPointsFieldFromDb();
			}
			setModified(false);
		}
		return true;
	}

	// Optional rule argument, may be null:
	protected boolean askToSaveModification( AccessRuleOverview xSelection) {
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
				m_xEmpSet = null; // Force data to reaccumulate ...
				m_xApMask = null;
				updateAccessPointsFieldFromDb();
			}
			setModified(false);
		}
		return true;
	}

	
	/**
	 * Copies every editor control into m_xCurrentItem and writes the rule's ACCESSRULES row with
	 * one parameterised UPDATE, then notifies the server and the user log. On the way it rewrites
	 * zone bindings, may remove the employee bindings of an MNGSTATE rule, and may create the
	 * escort group rule first. It returns without writing when there is no current item or the
	 * server is not connected.
	 */
	protected void currentItemToDb() 
	{
		if (m_xCurrentItem == null) 
		{
			return;
		}
		if (!Server.get().isConnected()) 
		{
			Common.info(MainWindow.get(),Common.getStr("Common.noSphinxd"));
			return;
		}
		// Commits any day cell still being edited, so the day data written below includes it.
		m_xDayEditor.stopEditing();
		// Index 0 or an unexpected index leaves DEFAULT; for example, a selected index of 2 stores
		// REGISTRATOR.
		RuleDataItem.ExtReaderConf eExtReaderA=RuleDataItem.ExtReaderConf.DEFAULT;
		if (m_xOutExtraCombo.getSelectedIndex()==1)
			eExtReaderA=RuleDataItem.ExtReaderConf.GUESTREADER;
		if (m_xOutExtraCombo.getSelectedIndex()==2)
			eExtReaderA=RuleDataItem.ExtReaderConf.REGISTRATOR;
		if (m_xOutExtraCombo.getSelectedIndex()==3)
			eExtReaderA=RuleDataItem.ExtReaderConf.PRIMARYONLY;
		RuleDataItem.ExtReaderConf eExtReaderB=RuleDataItem.ExtReaderConf.DEFAULT;
		if (m_xInExtraCombo.getSelectedIndex()==1)
			eExtReaderB=RuleDataItem.ExtReaderConf.GUESTREADER;
		if (m_xInExtraCombo.getSelectedIndex()==2)
			eExtReaderB=RuleDataItem.ExtReaderConf.REGISTRATOR;
		if (m_xInExtraCombo.getSelectedIndex()==3)
			eExtReaderB=RuleDataItem.ExtReaderConf.PRIMARYONLY;
		// Same index-to-enum mapping for the action combo; index 0 and anything unexpected keep
		// NO_ACTION.
		RuleDataItem.DReadAction eDReadAction=RuleDataItem.DReadAction.NO_ACTION;
		if (m_xDReadActionCombo.getSelectedIndex()==1)
			eDReadAction=RuleDataItem.DReadAction.NORMAL_UNLOCKED;
		if (m_xDReadActionCombo.getSelectedIndex()==2)
			eDReadAction=RuleDataItem.DReadAction.NORMAL_LOCKED;
		if (m_xDReadActionCombo.getSelectedIndex()==3)
			eDReadAction=RuleDataItem.DReadAction.LOCKED_UNLOCKED;
//set main items
		if (m_xRuleTypeCombo.isVisible()) 
		{
			RuleDataItem.Type eSelectedRuleType=(RuleDataItem.Type)m_xRuleTypeCombo.getSelectedItem();
			m_xCurrentItem.setType(eSelectedRuleType);
//if type is MNGSTATE - clear the rule bindings of this rule
			if (RuleDataItem.Type.MNGSTATE.equals(eSelectedRuleType)) 
			{
				try 
				{
					DbCommonRequests.deleteByIdFromDb("RULEBINDINGS","RULE_ID",m_xCurrentItem.getId());
				} 
				catch (SQLException xSQLE) 
				{
					Common.logException(xSQLE);
				}
			}
		} 
		else if (m_xRuleExternalLabel.isVisible()) 
		{
			m_xCurrentItem.setType(RuleDataItem.Type.EXTERNAL);
		}
		m_xCurrentItem.setName(m_xNameField.getText());
		m_xCurrentItem.setDesc(m_xDescArea.getText());
		// Copies the chooser times into the Date objects returned by the item, so the item keeps
		// the same Date instances.
		m_xCurrentItem.getDate1().setTime(m_xDate1.getDate().getTime());
		m_xCurrentItem.getDate2().setTime(m_xDate2.getDate().getTime());
		m_xCurrentItem.setOverrideWT(m_xOverrideWTCheck.isSelected());
		// The guest flag survives only for power index below 15; otherwise false is stored
		// whatever the box shows.
		m_xCurrentItem.setApplyingForGuest(m_xApplyingForGuestCheck.isSelected()&&(m_xCurrentItem.getPowerIdx()<15));
		m_xCurrentItem.setStdWeek(m_xDaysEditor.isStdWeek());
		m_xCurrentItem.setSpecExtReaderA(eExtReaderA);
		m_xCurrentItem.setSpecExtReaderB(eExtReaderB);
		m_xCurrentItem.setSpecDReadAction(eDReadAction);
		m_xCurrentItem.setWorkTimeMode((RuleDataItem.WorkTimeMode)m_xWorkTimeCombo.getSelectedItem());
//work time zones
		HashSet<Integer> zones=new HashSet<Integer>();
		for (Integer i: m_xZonesItemsSelectLine.getSelectedIDs()) 
		{
			zones.add(i);
		}
		m_xWorkTimeZonesSet=zones;
		try 
		{
			DbCommonRequests.writeSetToDb("ZONERULEBINDINGS","RULE_ID",m_xCurrentItem.getId(),"ZONE_ID",zones);
		} 
		catch (SQLException xSQLE) 
		{
			Common.logException(xSQLE);
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb")+": "+xSQLE);
		}
//set special items
		m_xCurrentItem.setSpecOpReqA(m_xOutOpCheck.isSelected());
		m_xCurrentItem.setSpecOpReqB(m_xInOpCheck.isSelected());
//side param 0 - used only when set in Configuration
		String sideParam0Value=Configuration.get().getValue("AccessRules_SideParam0Bool");
		if ((sideParam0Value!=null)&&(sideParam0Value.length()<1)) 
		{
			sideParam0Value=null;
		}
		if (sideParam0Value!=null) 
		{
			m_xCurrentItem.setSideParam0(m_xSideParam0Check.isSelected());
		}
		m_xCurrentItem.setSpecTwoPassA(m_xOutTwoPassCheck.isSelected());
		m_xCurrentItem.setSpecTwoPassB(m_xInTwoPassCheck.isSelected());
		m_xCurrentItem.setSpecReqPinA(m_xOutReqPinCheck.isSelected());
		m_xCurrentItem.setSpecReqPinB(m_xInReqPinCheck.isSelected());
		m_xCurrentItem.setSpecEscortA(m_xOutEscortCheck.isSelected());
		m_xCurrentItem.setSpecEscortB(m_xInEscortCheck.isSelected());
		// Text that does not parse leaves 100, then the value is clamped, so "0" becomes 1, "250"
		// becomes 100 and "abc" stays 100.
		int escortProb=100;
		try 
		{
			escortProb=Integer.parseInt(m_xEscortProbField.getText());
		} 
		catch (Exception xE) 
		{
		}
		if (escortProb<1) 
		{
			escortProb=1;
		}
		if (escortProb>100) 
		{
			escortProb=100;
		}
		m_xCurrentItem.setSpecEscortProb(escortProb);
		m_xCurrentItem.setLprPolicyA((RuleDataItem.LprPolicy)m_xLprPolicyACombo.getSelectedItem());
		m_xCurrentItem.setLprPolicyB((RuleDataItem.LprPolicy)m_xLprPolicyBCombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceIA((RuleDataItem.FaceIPolicy)m_xOutFaceICombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceIB((RuleDataItem.FaceIPolicy)m_xInFaceICombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceVA((RuleDataItem.FaceVPolicy)m_xOutFaceVCombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceVB((RuleDataItem.FaceVPolicy)m_xInFaceVCombo.getSelectedItem());
		m_xCurrentItem.setSpecAlkoAllowDrugA(m_xAlkoPassWhenExcessCheckA.isSelected());
		m_xCurrentItem.setSpecAlkoAllowDrugB(m_xAlkoPassWhenExcessCheckB.isSelected());
		// The three alko values share one try block, so parsing stops at the first value that is
		// not a number and leaves that value and the later ones at 0. The max concentration is
		// kept in hundredths, so "0.35" times 100 rounds to 35.
		int iSpecAlkoTestA=0,iSpecAlkoTestB=0,iSpecAlkoMax=0;
		try 
		{
			iSpecAlkoTestA=Integer.parseInt(m_xAlkoTestFieldA.getText());
			iSpecAlkoTestB=Integer.parseInt(m_xAlkoTestFieldB.getText());
			iSpecAlkoMax=(int)Math.round(Double.parseDouble(m_xAlkoMaxConcField.getText())*100);
		} 
		catch (NumberFormatException xE) 
		{
		}
		m_xCurrentItem.setSpecAlkoProbA(iSpecAlkoTestA);
		m_xCurrentItem.setSpecAlkoProbB(iSpecAlkoTestB);
		m_xCurrentItem.setSpecAlkoMax(iSpecAlkoMax);
		// Stores the ID of the selected tariff; updateParkingTariffControlState keeps a selection
		// in place by falling back to the placeholder with ID 0.
		m_xCurrentItem.setParkingTariffId(((ParkingTariff)m_xParkingTariffCombo.getSelectedItem()).id);
		m_xCurrentItem.setSpecExpTimeCollect(m_xSpecExpTimeCollectCheck.isSelected());
		m_xCurrentItem.setRuleCondition(m_xCondEditor.getValue());
//modify rule in the db
		SqlConnection xSqlConnection=null;
		int iRuleId=m_xCurrentItem.getId();
		try 
		{
			xSqlConnection=SqlPool.alloc();
			// A rule that asks for an escort in either direction but has no escort group yet gets
			// one: a new ESCORT_GROUP row is inserted, its ID is written to SPEC_ESCORT_RULEID,
			// and the column is read back into the item. Later saves skip this block because the
			// ID is then non-zero.
			if ((m_xCurrentItem.getSpecEscortRuleId()==0)&&(m_xCurrentItem.getSpecEscortA()||m_xCurrentItem.getSpecEscortB())) 
			{
				String sQuery="INSERT INTO ACCESSRULES (RULETYPE,POWERIDX) VALUES ('ESCORT_GROUP',0)";
				xSqlConnection.update(sQuery);
				// Takes the auto-increment ID of the ESCORT_GROUP row inserted just before on the
				// same connection.
				int escortId=xSqlConnection.queryLastAutoId("ACCESSRULES");
				sQuery="UPDATE ACCESSRULES SET SPEC_ESCORT_RULEID="+escortId+" WHERE ID="+m_xCurrentItem.getId();
				xSqlConnection.update(sQuery);
				sQuery="SELECT SPEC_ESCORT_RULEID FROM ACCESSRULES WHERE ID ="+m_xCurrentItem.getId();
				ResultSet xSqlRes=xSqlConnection.query(sQuery);
				if ((xSqlRes!=null)&&xSqlRes.next()) 
				{
					m_xCurrentItem.setSpecEscortRuleId(xSqlRes.getInt("SPEC_ESCORT_RULEID"));
				}
			}
			// Enum names and flags are appended as literals, while name, description, day blobs
			// and condition strings use '?' placeholders bound in the order they are added to
			// xQueryParams; each '?' appended needs exactly one add at the same point, or every
			// later binding shifts.
			StringBuilder sb=new StringBuilder();
			sb.append("UPDATE ACCESSRULES SET RULETYPE='")
				.append(m_xCurrentItem.getType().name()).append("',NAME=?,DESCRIPTION=?");
			sb.append(",STARTDATE='").append(m_xCurrentItem.getDate1());
			sb.append("',ENDDATE='").append(m_xCurrentItem.getDate2());
			sb.append("',OVERRIDE_WT=").append(m_xCurrentItem.getOverrideWT()?"1":"0");
			sb.append(",GUEST=").append(m_xCurrentItem.getApplyingForGuest()?"1":"0");
			Vector<Object> xQueryParams=new Vector<Object>();
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getName()));
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getDesc()));
			sb.append(",STDWEEKMODE=").append(m_xCurrentItem.isStdWeek()?"1":"0");
//write current week.
			int i;
			Vector<DayRule> xDays=new Vector<DayRule>();
			xDays=m_xCurrentItem.getDays();
			sb.append(",NRULES=").append(xDays.size());
			// One RULEn column per ordinary day, numbered from 0, plus NRULES with the count; each
			// value is the day's binary data for the rule's type after removeIncorrectBreaks.
			for (i=0;i<xDays.size();i++) 
			{
				sb.append(",RULE").append(i).append("=?");
				xQueryParams.add(DayRule.removeIncorrectBreaks(xDays.get(i).getBinData(m_xCurrentItem.getType())));
			}
//write special days
			xDays=m_xCurrentItem.getSpecDays();
			sb.append(",NSPECRULES=").append(xDays.size());
			// Special days bind SPECRULEn and write SPECDATEn as a date literal, so three special
			// days fill SPECRULE0..2, SPECDATE0..2 and NSPECRULES=3.
			for (i=0;i<xDays.size();i++) 
			{
				sb.append(",SPECRULE").append(i).append("=?,SPECDATE").append(i)
						.append("='").append(Common.formatDate(xDays.get(i).getDate())).append("'");
				xQueryParams.add(DayRule.removeIncorrectBreaks(xDays.get(i).getBinData(m_xCurrentItem.getType())));
			}
			sb.append(",WTMODE='").append(m_xCurrentItem.getWorkTimeMode().name()).append("'");
			sb.append(",SPEC_OPREQA=").append((m_xCurrentItem.getSpecOpReqA()?1:0));
			sb.append(",SPEC_OPREQB=").append((m_xCurrentItem.getSpecOpReqB()?1:0));
			if ((sideParam0Value!=null)&&(sideParam0Value.length()<1)) 
			{
				sideParam0Value=null;
			}
			if (sideParam0Value!=null) 
			{
				sb.append(",SIDEPARAM0=").append(m_xCurrentItem.getSideParam0()?"1":"0");
			}
			sb.append(",SPEC_EXTREADERA='").append(m_xCurrentItem.getSpecExtReaderA().name()).append("'");
			sb.append(",SPEC_EXTREADERB='").append(m_xCurrentItem.getSpecExtReaderB().name()).append("'");
			sb.append(",SPEC_DREAD_ACTION='").append(m_xCurrentItem.getSpecDReadAction().name()).append("'");
			sb.append(",SPEC_DPASSA=").append((m_xCurrentItem.getSpecTwoPassA()?"1":"0"));
			sb.append(",SPEC_DPASSB=").append((m_xCurrentItem.getSpecTwoPassB()?"1":"0"));
			sb.append(",SPEC_REQPINA=").append((m_xCurrentItem.getSpecReqPinA()?"1":"0"));
			sb.append(",SPEC_REQPINB=").append((m_xCurrentItem.getSpecReqPinB()?"1":"0"));
			sb.append(",SPEC_ESCORTA=").append((m_xCurrentItem.getSpecEscortA()?"1":"0"));
			sb.append(",SPEC_ESCORTB=").append((m_xCurrentItem.getSpecEscortB()?"1":"0"));
			sb.append(",SPEC_ESCORT_RULEID=").append(m_xCurrentItem.getSpecEscortRuleId());
			sb.append(",SPEC_ESCORT_PROB=").append(m_xCurrentItem.getSpecEscortProb());
			// Payment items are written only when the feature is enabled; an unchecked box stores
			// 0, which enableCurrentItemEditionImpl reads back as unchecked because only IDs above
			// 0 check it.
			if (ModuleManager.get().isRulePayEnabled()) 
			{
				if (m_xSpecPayItemACheck.isSelected()) 
				{
					sb.append(",SPEC_PAYITEMA=").append(m_xSpecPayMenuItemSelectA.getMenuItemId());
				} 
				else 
				{
					sb.append(",SPEC_PAYITEMA=").append(0);
				}
				if (m_xSpecPayItemBCheck.isSelected()) 
				{
					sb.append(",SPEC_PAYITEMB=").append(m_xSpecPayMenuItemSelectB.getMenuItemId());
				} 
				else 
				{
					sb.append(",SPEC_PAYITEMB=").append(0);
				}
			}
			sb.append(",LPRPOLICY_A='").append(m_xCurrentItem.getLprPolicyA().name()).append("'");
			sb.append(",LPRPOLICY_B='").append(m_xCurrentItem.getLprPolicyB().name()).append("'");
			sb.append(",FACEI_A='").append(m_xCurrentItem.getSpecFaceIA().name()).append("'");
			sb.append(",FACEI_B='").append(m_xCurrentItem.getSpecFaceIB().name()).append("'");
			sb.append(",FACEV_A='").append(m_xCurrentItem.getSpecFaceVA().name()).append("'");
			sb.append(",FACEV_B='").append(m_xCurrentItem.getSpecFaceVB().name()).append("'");
			sb.append(",ALKO_ALLOWDRUNKA=").append(m_xCurrentItem.getSpecAlkoAllowDrugA()?"1":"0");
			sb.append(",ALKO_ALLOWDRUNKB=").append(m_xCurrentItem.getSpecAlkoAllowDrugB()?"1":"0");
			sb.append(",ALKO_PROBA=").append(m_xCurrentItem.getSpecAlkoProbA());
			sb.append(",ALKO_PROBB=").append(m_xCurrentItem.getSpecAlkoProbB());
			sb.append(",ALKO_THR=").append(m_xCurrentItem.getSpecAlkoMax());
			sb.append(",PARKING_TARIFF_ID=").append(m_xCurrentItem.getParkingTariffId());
			sb.append(",SPEC_EXPTIMECOLLECT=").append(m_xCurrentItem.getSpecExpTimeCollect()?"1":"0");
			// These three placeholders are bound from getCond(), not from the condition editor
			// value set above.
			sb.append(",COND_TYPE=?,COND_SEARCH_FOR=?,COND_SEARCH_WHERE=?");
			xQueryParams.add(m_xCurrentItem.getCond().getDisplayCondType().name());
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getCond().getCondSearchFor()));
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getCond().getCondSearchWhere()));
			sb.append(" WHERE ID=").append(iRuleId);
			// Runs the assembled UPDATE with the collected parameters as one statement for the
			// rule.
			xSqlConnection.update(sb.toString(),xQueryParams.toArray());
			// The condition editor's value goes where access rules are read from.
			if (m_xCurrentItem.getRuleCondition() != null)
				xSqlConnection.update("UPDATE ACCESSRULES SET COND_TYPE=?,CUSTOM_COND=? WHERE ID=?",
						m_xCurrentItem.getRuleCondition().type().name(),
						new ObjectMapper().writeValueAsString(m_xCurrentItem.getRuleCondition().customCondition()), iRuleId);
			// Tells the main window that database contents have changed.
			MainWindow.get().notifyNeedWriteDb();
			MainWindow.get().notifyNeedWriteDb();
		} 
		catch (Exception xE) 
		{
			// Any failure in the escort or UPDATE steps is shown, and the method returns before
			// the server notice and the user log entry.
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb")+": "+xE);
			return;
		} 
		finally 
		{
			// The pooled connection is returned on success and on failure alike.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
//notify the server about the changed rule
		try 
		{
			// Asynchronous notice with header 65, a count of 1 and the rule ID; any error while
			// building or sending it is ignored, as the database write has already happened.
			Message xMessage=new Message();
			xMessage.putAsyncHeader(65);
			xMessage.putInt(1);
			xMessage.putInt(iRuleId);
			Server.get().sendAsync(xMessage);
		} 
		catch (Exception xE) 
		{
		}
		// Records the change under the item's name in the user log once the write has gone
		// through.
		if (m_xCurrentItem!=null) 
		{
			UserLog.log(Common.getStr("UserLog.rules.cha",m_xCurrentItem.getName()));
		}
	}

	protected void enableCurrentItemEdition() 
	{
		// Fills the editor from m_xCurrentItem, passing false as the clone flag to the day list
		// editors.
		enableCurrentItemEditionImpl(false);
	}

    /**
     * Shared placeholder with ID 0; fillParkingTariffControl always puts it first, and it is
     * selected when the rule's tariff ID matches no loaded tariff.
     */
    protected static final ParkingTariff PARKING_TARIFF_NOT_SPECIFIED =
            new ParkingTariff(0, Common.getStr("RulesTab.Edit.specTab.ParkingTariff.NotSpecified"));

    /**
     * Pushes m_xCurrentItem into every control. m_isBlockListeners stays raised throughout, and
     * m_xCurrentItem is held in xTmp and set to null while most controls are filled, so handlers
     * that test it for null ignore the change events fired by these setters. Visibility and
     * editability follow the rule type and the power index, and bCloneDays is passed on to both
     * day list editors.
     */
    protected void enableCurrentItemEditionImpl(boolean bCloneDays) {
        if (m_xCurrentItem == null) {
            return;
        }
        m_isBlockListeners = true;
        RuleDataItem xTmp = m_xCurrentItem;
        m_xCurrentItem = null; // lock this before all other operation but keep content in temporary vaiable
        // The default rule, whose ID is the Globals value ID_DEFAULT_RULE, cannot change its type.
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
        // Type used for the layout decisions below; EXTERNAL whenever the combo is hidden.
        RuleDataItem.Type eRuleType = m_xRuleTypeCombo.isVisible() ? (RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem() : RuleDataItem.Type.EXTERNAL;
        // Power index below 15 shows both dates, the employee and access point panels according to
        // type, and the override and guest checks for NORMAL rules only. Otherwise only the first
        // date is shown, under a different label, and the employee panel appears only when
        // ForceWeakRulePersonalAccessPanel is non-zero.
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
            // The hidden end date is set to now, and currentItemToDb copies it into the item on
            // the next save.
            m_xDate2.setDate(new Date());
            m_xDate2.setEnabled(false);
            m_xAccessPersonalPanel.setVisible((Configuration.get().getValueInt("ForceWeakRulePersonalAccessPanel") != 0) && (RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.EXTERNAL.equals(eRuleType)));
            m_xAccessPointsPanel.setVisible(false);
            m_xOverrideWTCheck.setVisible(false);
            m_xOverrideWTCheck.setSelected(false);

            m_xApplyingForGuestCheck.setVisible(false);
            m_xApplyingForGuestCheck.setSelected(false);
            m_xGuestQuestionButton.setVisible(false);
        }
        // Names and descriptions are editable only for NORMAL and MNGSTATE rules; EXTERNAL rules
        // show them read-only.
        m_xNameField.setEditable(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType));
        m_xDescArea.setEditable(RuleDataItem.Type.NORMAL.equals(eRuleType) || RuleDataItem.Type.MNGSTATE.equals(eRuleType));
        // Null layout: the access point panel sits at y 335 under a visible employee panel, or
        // moves up to 275, where the employee panel would be.
        m_xAccessPointsPanel.setLocation(m_xAccessPointsPanel.getLocation().x, m_xAccessPersonalPanel.isVisible() ? 335 : 275);
        m_xDate1.setEnabled(!RuleDataItem.Type.EXTERNAL.equals(eRuleType));
        // Days tab exists for NORMAL and MNGSTATE, the specials tab only for NORMAL; addTab
        // appends, so a tab that is removed and added again ends up at the end of the pane.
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
        // Reverse of the index mapping in currentItemToDb; a value outside these four leaves the
        // previous selection in place.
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
        // Zone selection is offered only in ZONE mode; the combo's own listener keeps this in step
        // later.
        m_xZonesItemsSelectLine.setVisible((m_xWorkTimeCombo.getSelectedItem() == RuleDataItem.WorkTimeMode.ZONE));

        m_xOutOpCheck.setSelected(xTmp.getSpecOpReqA());
        m_xInOpCheck.setSelected(xTmp.getSpecOpReqB());

        String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
        if (sideParam0Value != null) {
            if (sideParam0Value.length() < 1) {
                sideParam0Value = null;
            }
        }
        // Only touched when the configured label made the constructor create the check.
        if (sideParam0Value != null) {
            m_xSideParam0Check.setSelected(xTmp.getSideParam0());
        }

        m_xOutTwoPassCheck.setSelected(xTmp.getSpecTwoPassA());
        m_xInTwoPassCheck.setSelected(xTmp.getSpecTwoPassB());

        m_xOutReqPinCheck.setSelected(xTmp.getSpecReqPinA());
        m_xInReqPinCheck.setSelected(xTmp.getSpecReqPinB());

        m_xOutEscortCheck.setSelected(xTmp.getSpecEscortA());
        m_xInEscortCheck.setSelected(xTmp.getSpecEscortB());
        // Written back as text; currentItemToDb parses and clamps it again on the next save.
        m_xEscortProbField.setText(Integer.toString(xTmp.getSpecEscortProb()));

        m_xCurrentItem = xTmp; // ok switch to use this data
        m_xDaysEditor.setData(m_xCurrentItem.getDays(), bCloneDays);
        m_xSpecDaysEditor.setData(m_xCurrentItem.getSpecDays(), bCloneDays);
        // No day is selected after loading, so the day card starts hidden.
        m_xDayPanel.setVisible(false);

        // Checks are set from IDs above 0, the same rule currentItemToDb uses when it writes 0 for
        // unchecked.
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
        // Stored hundredths are shown as a decimal, so 35 appears as 0.35.
        m_xAlkoMaxConcField.setText(Double.toString(m_xCurrentItem.getSpecAlkoMax() / 100.0));
        m_xSpecExpTimeCollectCheck.setSelected(m_xCurrentItem.getSpecExpTimeCollect());

        m_xCondEditor.setValue(m_xCurrentItem.getRuleCondition());

        // These helpers read m_xCurrentItem, so they must run after it has been restored above.
        updateAccessPointsFieldFromDb();
        updateEmpsIdPanelFromDb();
        updateEscortGroupPanel();
        updateAlkoControlsState();
        updateParkingTariffControlState();
        checkBoldAbilityInDaysEditor();
        loadWorkTimeZonesForSelectLine();
        // From here on, listener events count as user edits again.
        m_isBlockListeners = false;
    }

    /**
     * Re-filters the tree after the filter panel notifies. Pending edits must be saved or
     * discarded first, and the previously open rule is selected again if the holder still has it.
     * When filterRules reports a change, the personal data holder is reloaded and a global change
     * is fired.
     */
    protected void onApplyFilterClick() {
        if (!askToSaveModification()) {
            return;
        }

        // Pending sets belong to the rule that was open, so they are dropped before the tree
        // changes.
        m_xApMask = null;
        m_xEmpSet = null;

        int xSelectedRuleId = -1;
        if (m_xCurrentItem != null) {
            xSelectedRuleId = m_xCurrentItem.getId();
        }

        if (m_xRuleTree.filterRules()) {
            // finally, if something was changed we need to rebuild core data
            Database.getPersonalDataHolder().updateFromDb();
            Database.getPersonalDataHolder().fireGlobalChange();
        }
        setModified(false);
        // With no current item, the listener fired by setSelection skips the save prompt and loads
        // the rule fresh.
        m_xCurrentItem = null;
        updateControlsState();
        m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(xSelectedRuleId));
    }

    /**
     * Recomputes enablement from the tree selection. Add needs exactly one folder and no rule, or
     * exactly one rule and no folder, since onAddClick takes one power index from either. Delete
     * needs at least one selected rule while the open rule is not the default rule. The popup's
     * first item, copy, needs an open rule; the second, paste, needs canInsertRule.
     */
    protected void updateControlsState() {
        boolean bItemSelected = m_xCurrentItem != null;
        // The default rule, identified by the Globals value ID_DEFAULT_RULE, cannot be renamed,
        // and while it is open delete stays disabled.
        boolean bPreCreatedRuleSelected = bItemSelected && Globals.get().getInt("ID_DEFAULT_RULE") == m_xCurrentItem.getId();
        m_xAddButton.setEnabled((m_xRuleTree.getSelectedDirsCount() == 1) && (getSelectedRules().size() == 0) || (m_xRuleTree.getSelectedDirsCount() == 0) && (getSelectedRules().size() == 1));
        m_xDelButton.setEnabled(getSelectedRules().size() > 0 && !bPreCreatedRuleSelected);
        m_xNameField.setEnabled(!bPreCreatedRuleSelected);
        // Popup components are addressed by position, so RuleTreePopupMenu must keep copy first
        // and paste second.
        m_xRuleTree.getTree().getComponentPopupMenu().getComponent(0).setEnabled(bItemSelected);
        m_xRuleTree.getTree().getComponentPopupMenu().getComponent(1).setEnabled(canInsertRule());
        // The whole edit panel is hidden when no rule is open.
        m_xItemEditPanel.setVisible(bItemSelected);
        // Also reapplies the work-time display for the open rule; it returns early when none is
        // open.
        updateOverrideWTControls();
    }

    /**
     * Derives the alko checks and panels from the item's stored probabilities: a direction is on
     * when its probability is above 0. For example, ProbA 30 and ProbB 0 shows only the A panels
     * plus the max-concentration panel, which is visible when either direction is on.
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
        m_xAlkoMaxConcPanel.setVisible(isMaxConcVisible);
    }

    /**
     * Shows the tariff row only when parking is enabled, places it 35 pixels below the last
     * visible alko row, and selects the tariff whose ID matches the item.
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
        // Placement uses current bounds: below the max-concentration panel when any alko direction
        // is on, otherwise below the direction checks.
        if (m_xAlkoDirCheckA.isSelected() || m_xAlkoDirCheckB.isSelected()) {
            y = m_xAlkoMaxConcPanel.getBounds().y;
        } else {
            y = m_xAlkoDirCheckA.getBounds().y;
        }
        y += 35;

        m_xParkingTariffLabel.setBounds(10, y, 110, 20);
        m_xParkingTariffCombo.setBounds(115, y, 300, 20);

        // Cleared first, so the null test below can tell that no entry matched the stored ID.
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
  
  /**
   * Reloads every PARKING_TARIFFS row into the combo after the placeholder;
   * updateParkingTariffControlState can only match IDs loaded here. Called when the tab gains
   * focus. After a database error the combo keeps the placeholder and any rows read before the
   * failure.
   */
  protected void fillParkingTariffControl()
  {
    m_xParkingTariffCombo.removeAllItems();
    m_xParkingTariffCombo.addItem( PARKING_TARIFF_NOT_SPECIFIED );
    
    SqlConnection connection = SqlPool.alloc();
    
    try
    {
      // Tariff names are read as bytes and converted with Common.bytesToStr, the same way rule
      // names are written with strToBytes.
      ResultSet r = connection.query("SELECT * FROM PARKING_TARIFFS");
      while( r.next() )
        m_xParkingTariffCombo.addItem(
                new ParkingTariff( r.getInt("ID"), Common.bytesToStr(r.getBytes("NAME"))) );
    }
    catch( SQLException ex )
    {
      Common.logException( ex );
      Common.error( MainWindow.get(), Common.getStr("Common.errorAccessingDb") );
    }
    finally
    {
      SqlPool.release( connection );
      connection = null;
    }
  }
  
  /**
   * Handles a tree selection. Only the first selected entry counts, and only when it is a rule,
   * since a selected catalog leaves nothing to edit. If the user cannot leave the current rule
   * because saving failed, the tree is put back on that rule. Otherwise the new rule is loaded; a
   * null load means the row is gone, and the tree is refreshed.
   */
  protected void onSelectionChange( ArrayList<AccessRuleOverviewEntity> xSelections )
  {
    AccessRuleOverview xSelection;
    // A selected catalog leaves no rule to edit.
    if (xSelections.size() > 0 && xSelections.get(0) instanceof AccessRuleOverview) {
      xSelection = (AccessRuleOverview) xSelections.get(0);
    } else {
      xSelection = null;
    }

    if (!askToSaveModification( xSelection ))
    {
      m_bSuppressSelectionChange = true;
      // m_xCurrentItem is non-null here, because askToSaveModification refuses only when a rule is
      // open; the flag stops this reselection from re-entering the method.
      m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(m_xCurrentItem.getId()));
      m_bSuppressSelectionChange = false;
      return;
    }
    
    // Pending changes of the rule being left are dropped so that they cannot be written under the
    // new one.
    m_xApMask = null;
    m_xEmpSet = null;

    if( xSelection == null )
    {
      m_xCurrentItem = null;
    }
    else
    {
      m_xCurrentItem = loadDataItem(xSelection);
      // loadDataItem returns null for a missing entry or ID -1; refresh then rebuilds the tree
      // without re-entering this method.
      if( m_xCurrentItem == null )
      {
        Common.info( this, Common.getStr("RulesTab.SuspectChanges") );
        m_bSuppressSelectionChange = true;
        refresh();
        m_bSuppressSelectionChange = false;
      }
    }

    // Runs for null as well and returns at once in that case; updateControlsState then hides the
    // edit panel.
    enableCurrentItemEdition();
    setModified( false );
    updateControlsState();
  }
  
  /**
   * Creates an empty rule at the given power index after prompting for a name, binds it to every
   * device the user may see, notifies the server and selects it. Returns false when the server is
   * offline, pending edits were not saved, the prompt is cancelled, the name is not 1 to 50
   * characters long, or a database step fails.
   */
  protected boolean addRule( int iPower )
  {
    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return false;
    }

    if( !askToSaveModification() ) return false;

    String sPrompt = Common.getStr("RulesTab.newRuleName."+iPower);
    String sName = Common.askForString( MainWindow.get(), sPrompt );
    if( sName == null ) return false;
    
    // Checked again after the modal prompt has returned.
    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return false;
    }

    if( (sName.length() < 1) || (sName.length() > 50) )
    {
      Common.info( MainWindow.get(), Common.getStr("RulesTab.badRuleName") );
      return false;
    }

    SqlConnection xSqlConnection = null;
    
    try {
      xSqlConnection = SqlPool.alloc();
      Date xNow = new Date();
      String sDatetime = Common.formatDatetime(xNow);
      String sDate     = Common.formatDate(xNow);

      // The new row starts AVAILABLE with no day rules and both dates set to today; the name is
      // the only bound parameter.
      String sQuery =
              "INSERT INTO ACCESSRULES (NAME,POWERIDX,STATUS,CREATEDTIME,NRULES,NSPECRULES,STARTDATE,ENDDATE) VALUES (?, "
                 + iPower + ", 'AVAILABLE', '" + sDatetime + "', 0, 0, '" + sDate + "', '" + sDate + "' )";
      xSqlConnection.update(sQuery, new Object [] { Common.strToBytes(sName) });

      // Auto-increment ID of the row just inserted on this connection; it becomes the ID of the
      // new rule.
      int id = xSqlConnection.queryLastAutoId("ACCESSRULES");

      // Tree entry built locally, so expandFilter can widen the filter to include the new rule
      // before the tree reloads.
      AccessRuleOverview rule = new AccessRuleOverview();
      rule.setId(id);
      rule.setName(sName);
      rule.setPowerIdx(iPower);
      rule.setStartDate(xNow);
      rule.setEndDate(xNow);
      
      m_xRuleTree.expandFilter(rule);

      m_xRuleTree.filterRules();

      MainWindow.get().notifyNeedWriteDb();

      try
      {
        Set<Integer> devs = new HashSet<Integer>();
        ApMask xApMask = new ApMask();
        // Users with an access point restriction bind the new rule only to devices in their own
        // mask; everyone else starts from a mask with all bits set, so every DEVICES row of type
        // DEVICE gets bound.
        if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
        {
          xApMask = ActiveUser.getUser().getApMask();
        }
        else
        {
          xApMask.setAll();
        }
        ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE = 'DEVICE'");
        while (xSqlRes.next())
        {
          int iAp = xSqlRes.getInt("ID");
          if (xApMask.get(iAp))
            devs.add( iAp );
        }
        // One DEVRULEBINDINGS row per permitted device, each pairing that device with the new rule
        // ID.
        for (Integer xAp : devs) {
          xSqlConnection.update("INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xAp+","+id+")" );
        }

        try {
          // Asynchronous notice with header 63, a count of 1 and the new rule ID; errors while
          // sending are ignored.
          Message xMessage = new Message();
          xMessage.putAsyncHeader(63);
          xMessage.putInt(1);
          xMessage.putInt(id);
          Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {}

        // Selecting fires onSelectionChange, which loads the new rule into the editor.
        m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(id));
      } catch (Exception xE) {
        Common.logException(xE);
        m_xCurrentItem = null;
        updateControlsState();
        return false;
      }
    } catch (SQLException xE) {
      Common.logException(xE);
      xE.printStackTrace();
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return false;
    } finally {
      SqlPool.release( xSqlConnection );
      xSqlConnection = null;
    }

    // Logged only after every step above has succeeded.
    UserLog.log(Common.getStr("UserLog.rules.add", sName));
    return true;
  }
  
  /**
   * Marks each selected rule DELETED with a timestamp after one confirmation, skipping the default
   * rule. A rule that still has employee bindings needs its own confirmation, and declining ends
   * the loop, with rules handled earlier already deleted. Zone bindings and the rule's escort
   * group rows are removed outright. After each rule the tree is refiltered and a neighbouring
   * rule, or failing that the parent catalog, is selected.
   */
  protected void onDelClick()
  {
    if (getSelectedRules() == null) return;
    if (getSelectedRules().size() < 1) return;

    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return;
    }

    {
      if (!Common.askConfirm(this,
              Common.getStr("RulesTab.deleteAllSelected") + "?",
              Common.getStr("RulesTab.deleteTitle"))) return;
    }

    // Checked again after the modal confirmation has returned.
    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return;
    }

    SqlConnection xSqlConnection = null;
    int id = 0;
    try {
      xSqlConnection = SqlPool.alloc();

      // Unsaved edits of the open rule are dropped without a prompt.
      setModified( false );

      for (AccessRuleOverview rule : getSelectedRules()) {
        // The full item is loaded for the rule's escort group ID and its name in the user log.
        RuleDataItem xItem = loadDataItem(rule);

        id = xItem.getId();
        if (Globals.get().getInt("ID_DEFAULT_RULE") == id)
          continue;
        // count bindings attached to the rule
        int count = 0;
        // Counts employee bindings; a non-zero count triggers the extra confirmation below.
        ResultSet xSqlRes = xSqlConnection.query("SELECT COUNT(*) AS R FROM RULEBINDINGS WHERE RULE_ID=" + id);
        if (xSqlRes.next())
          count = xSqlRes.getInt("R");
        if (count != 0) {
          if (!Common.askConfirm(this,
                  Common.getStr("RulesTab.deleteNonEmpty"),
                  Common.getStr("RulesTab.deleteTitle"))) 
            return;
        }

        String sDatetime = Common.formatDatetime(new Date());
        // SPEC_ESCORT_RULEID is reset to 0 because the escort group rows are removed just below.
        String sQuery = "UPDATE ACCESSRULES SET STATUS='DELETED', SPEC_ESCORT_RULEID=0, DELETEDTIME='" + sDatetime + "' WHERE ID=" + id;
        xSqlConnection.update( sQuery );

        DbCommonRequests.deleteByIdFromDb("ZONERULEBINDINGS", "RULE_ID", id);

        // Only a row with RULETYPE ESCORT_GROUP is deleted, together with its member bindings.
        int escortRuleId = xItem.getSpecEscortRuleId();
        if( escortRuleId  > 0 )
        {
          sQuery = "DELETE FROM ACCESSRULES WHERE RULETYPE='ESCORT_GROUP' AND ID=" + escortRuleId;
          xSqlConnection.update( sQuery );
          sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID=" + escortRuleId;
          xSqlConnection.update( sQuery );
        }
        UserLog.log(Common.getStr("UserLog.rules.del", xItem.getName()));

        // The neighbour is looked up before refiltering, while the deleted rule is still held by
        // the overview holder.
        AccessRuleOverview ro = m_xOverviewDataHolder.getRule(id);
        AccessRuleOverview nro = m_xOverviewDataHolder.findNeighborRule(ro);
        // Refiltering changes the selection; suppression keeps onSelectionChange from prompting or
        // loading while the loop runs.
        m_bSuppressSelectionChange = true;
        m_xRuleTree.filterRules();
        m_bSuppressSelectionChange = false;
        // Selecting the neighbour goes through the listener and opens it in the editor.
        if (nro != null)
          m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(nro.getId()));
        else
        {
          int power;
          if (ro == null)
          {
            power = -1;
          }
          else
          {
            power = ro.getPowerIdx();
          }
          // The catalog that held the rule is selected instead.
          m_xRuleTree.setSelection(ro == null ? null : m_xOverviewDataHolder.getCatalog(ro.getParentId()));
        }
      }
      MainWindow.get().notifyNeedWriteDb();
      MainWindow.get().notifyNeedWriteDb();
    } catch (Exception e ) {
      Common.logException( e );	
      Common.error( MainWindow.get(), Common.getStr("Common.errorAccessingDb")  + ": " + e);
    } finally {
      SqlPool.release( xSqlConnection );
      xSqlConnection = null;
    }
  }
  
  protected void onApplyClick()
  {
    // The result of the save is not used here; a failed save keeps the modified flag and the
    // user's edits.
    applyRule();
  }
  
  /**
   * Saves the open rule and selects it again, then asks the server to recheck rule policies and
   * refreshes the local PolicyCache. The overview passed down is built from the item before the
   * controls are copied into it, so it carries the previously stored name and dates. Requires an
   * open rule.
   */
  protected boolean applyRule()
  {
    AccessRuleOverview rule = new AccessRuleOverview();
    rule.setId(m_xCurrentItem.getId());
    rule.setName(m_xCurrentItem.getName());
    rule.setPowerIdx(m_xCurrentItem.getPowerIdx());
    rule.setStartDate(m_xCurrentItem.getDate1());
    rule.setEndDate(m_xCurrentItem.getDate2());
    boolean r = applyRule(rule);

    // Sent whatever applyRule(rule) returned.
    try 
    {
      Message xMessage = new Message();
      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKRULEPOLICIES);
      Server.get().sendAsync(xMessage);
    } 
    catch (Message.EndOfBufferException xEOBE) 
    {
      Common.logException("applyRule() exception: ", xEOBE);
    }    

    PolicyCache.get().checkRules();

    return r;
  }
  
  /**
   * Removes special days that repeat an earlier date, saves through applyImpl, then selects xRule
   * in the tree and restores the day table selection by object identity, sorting the special days
   * first when they are the active list. Returns false only when applyImpl refuses to save.
   */
  protected boolean applyRule( AccessRuleOverview xRule )
  {
    // The scan ends at the first special day without a date. For a pair i<j with equal dates the
    // later index is marked, so dates A, B, A mark index 2 for removal.
    HashSet<Integer> xDoubletsIndexes = new HashSet<Integer>();
    for( int i = 0; i < m_xCurrentItem.getSpecDays().size(); i++ )
    {
      if( m_xCurrentItem.getSpecDays().get(i).getDate() == null )
        break;
      if( xDoubletsIndexes.contains( i ) )
        continue;
      for( int j = i+1 ; j < m_xCurrentItem.getSpecDays().size(); j++ )
      {
        if( m_xCurrentItem.getSpecDays().get(j).getDate() == null )
          break;
        if( xDoubletsIndexes.contains( j ) )
          break;
        // Reference comparison skips pairs that are the same object.
        if( m_xCurrentItem.getSpecDays().get(i) != m_xCurrentItem.getSpecDays().get(j) )
          if( m_xCurrentItem.getSpecDays().get(i).getDate().equals( m_xCurrentItem.getSpecDays().get(j).getDate() ) )
            xDoubletsIndexes.add( j );
      }
    }
    
    Vector<DayRule> xDoubletDays = new Vector<DayRule>();
    for( int iDoublet : xDoubletsIndexes )
    {
      xDoubletDays.add( m_xCurrentItem.getSpecDays().get( iDoublet ) );
    }
    
    // removeAll drops every element equal under DayRule.equals to a marked day, in place on the
    // item's list.
    m_xCurrentItem.getSpecDays().removeAll( xDoubletDays );

    // A refusal here returns before the tree or the day selection is touched.
    boolean bApply = applyImpl();
    
    if( !bApply )
      return false;
    
    AccessRuleOverview rule = null;
    if (xRule != null) 
    {
      rule = new AccessRuleOverview();
      rule.setId(xRule.getId());
      rule.setName(xRule.getName());
      rule.setPowerIdx(xRule.getPowerIdx());
      rule.setStartDate(xRule.getStartDate());
      rule.setEndDate(xRule.getEndDate());
    }
    
    // The selected day objects are captured before setRuleSelection, which refilters and reselects
    // the tree.
    DayListEditor xDayListEditor = !m_bCurrentDayIsSpec ? m_xDaysEditor : m_xSpecDaysEditor;
    int [] rows = xDayListEditor.getDaysTable().getSelectedRows();
    Vector<DayRule> xDays = !m_bCurrentDayIsSpec ? m_xCurrentItem.getDays() : m_xCurrentItem.getSpecDays();
    Vector<DayRule> xSelectedDayRules = new Vector<DayRule>();
    for( int i = 0; i < rows.length; i++ )
    { if( rows[i] < xDays.size() )
        xSelectedDayRules.add( xDays.get( rows[i] ) ); }

    setRuleSelection( rule );
    
    if( m_bCurrentDayIsSpec )
    {
      // Special days are sorted in DayRule's natural order, and the list is refilled in place so
      // the item keeps the same Vector.
      DayRule [] xDayRuleArr = new DayRule[ xDays.size() ];
      xDayRuleArr = xDays.toArray( xDayRuleArr );
      Arrays.sort( xDayRuleArr );
      xDays.clear();
      for( DayRule dr : xDayRuleArr ) xDays.add( dr );
    }
    
    // Rows whose DayRule object was selected before are selected again at their new positions.
    for( int i = 0; i < xDays.size(); i++ )
    {
      if( xSelectedDayRules.contains( xDays.get( i ) ) )
      {
        if( xDayListEditor.getDaysTable().getRowCount() > i )
          xDayListEditor.getDaysTable().setRowSelectionInterval( i, i );
      }
    }
    
    return true;
  }
  
  /**
   * Validates and writes the open rule. For power index below 15 the end date must not precede the
   * start date and the device set must be non-empty; a refusal shows a message and returns false
   * before anything is written. Then pending access points, the employee set, the rule row and the
   * escort group are saved in that order and the modified flag is cleared. Returns true when no
   * rule is open.
   */
  protected boolean applyImpl()
  {
    if (m_xCurrentItem == null) return true;

    if( m_xCurrentItem.getPowerIdx() < 15 )
    {
      if( m_xDate2.getDate().before( m_xDate1.getDate() ) )
      {
        Common.info( MainWindow.get(), Common.getStr("RulesTab.ApplyWarning.EndDate") );
        return false;
      }
    }
    
    if( m_xCurrentItem.getPowerIdx() < 15 )
    {
      // With no pending mask, canApplyApMask checks the stored bindings against the available
      // devices.
      if( !canApplyApMask( m_xApMask ) )
      {
        Common.info( this, Common.getStr("RulesTab.ApplyWarning.EmptySet.Ap") );
        return false;
      }      
      // apMaskToDb skips a null mask, so untouched bindings stay as they are; the field is then
      // reloaded from the database and the pending mask dropped.
      apMaskToDb();
      updateAccessPointsFieldFromDb();
      m_xApMask = null;
    }
    
    // Employees are saved for power index below 15, or for any rule when
    // ForceWeakRulePersonalAccessPanel is non-zero, matching when the employee panel is shown.
    if( ( m_xCurrentItem.getPowerIdx() < 15 ) || ( Configuration.get().getValueInt("ForceWeakRulePersonalAccessPanel") != 0 ) )
    {
      empSetToDb();
      m_xEmpSet = null;
    }
    
    // currentItemToDb runs first because it may create the escort group ID that escortSetToDb
    // writes under.
    currentItemToDb();    
    escortSetToDb();

    setModified(false);

    return true;
  }
  
  /**
   * Drops edits: the modified flag is cleared first so that no save prompt appears, then the tree
   * is refiltered and the rule selected again by ID. Pending employee and access point changes are
   * discarded, and previously selected day rows are selected again where they still exist.
   */
  protected void onDiscardClick()
  {
    if (m_xCurrentItem == null) return;
    setModified(false);
    int rows[];
    // The active list is remembered before the tree operations can change it.
    boolean curDayIsSpec = m_bCurrentDayIsSpec;
    if (curDayIsSpec) {
      rows = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
    } else {
      rows = m_xDaysEditor.getDaysTable().getSelectedRows();
    }
    int iRuleId = m_xCurrentItem.getId();
    m_xRuleTree.filterRules();
    m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(iRuleId));
    m_xEmpSet = null;
    m_xApMask = null;
    updateAccessPointsFieldFromDb();
    if( rows == null ) return;
    if (curDayIsSpec) {
      for (Integer rowIndex : rows) {
        // Only indices still inside the table are selected again.
        if (rowIndex < m_xSpecDaysEditor.getDaysTable().getRowCount()) {
          m_xSpecDaysEditor.getDaysTable().addRowSelectionInterval(rowIndex,rowIndex);
        }
      }
    } else {
      for (Integer rowIndex : rows) {
        if (rowIndex < m_xDaysEditor.getDaysTable().getRowCount()) {
          m_xDaysEditor.getDaysTable().addRowSelectionInterval(rowIndex,rowIndex);
        }
      }
    }
  }
  
  /**
   * Records which day row is being edited and fills the day card; -1 hides the card. Special days
   * also show a date chooser, filled while its listener is blocked so that loading is not taken as
   * an edit.
   */
  protected void onDaySelectionChanged( int iSelection, boolean isSpecDay )
  {
    if( m_xCurrentItem == null ) 
      return;
    
    m_iCurrentDayIndex = iSelection;
    m_bCurrentDayIsSpec = isSpecDay;
    
    if( iSelection == -1 )
    {
      m_xCurrentDay = null;
      m_xDayPanel.setVisible(false);
    }
    else
    {
      // The index comes straight from the list editor, so it must be a valid row of the chosen
      // list.
      m_xCurrentDay = isSpecDay ? 
              m_xCurrentItem.getSpecDays().get(iSelection) 
              : m_xCurrentItem.getDays().get(iSelection);
      m_xDayEditor.setDay( m_xCurrentDay );
      m_xDayPanel.setVisible(true);
      m_xDayDate.setVisible( isSpecDay );
      if( isSpecDay )
      {
        Date xDate = null;
        if( ( xDate = m_xCurrentDay.getDate() ) != null )
        {
          m_isBlockDayDateListener = true;
          m_xDayDate.setDate( xDate );
          m_isBlockDayDateListener = false;
        }
      }      
    }
  }
  
  /**
   * Tells the active list editor that the current row changed, so the row shows the edit; nothing
   * happens without a selected day.
   */
  protected void onDayChanged()
  {
    if (m_xCurrentItem == null)
      return;
    if ((m_iCurrentDayIndex != -1) && (m_xCurrentDay != null)) {
      if (m_bCurrentDayIsSpec)
        m_xSpecDaysEditor.fireItemChanged(m_iCurrentDayIndex);
      else
        m_xDaysEditor.fireItemChanged(m_iCurrentDayIndex);
    }
  }
  
  /**
   * Writes the chooser's date into the selected special day as a new Date object; ordinary days
   * carry no date.
   */
  protected void updateDayDateByChooserValue()
  {
    if (m_xCurrentItem == null)
      return;
    if( m_bCurrentDayIsSpec && (m_iCurrentDayIndex != -1) )
    {
      m_xCurrentItem.getSpecDays().get(m_iCurrentDayIndex).setDate(new Date(m_xDayDate.getDate().getTime()));
    }
  }
  
  /**
   * Marks the rule modified on any text insertion or removal and ignores attribute changes. It
   * also fires when enableCurrentItemEditionImpl sets the fields, which is why onSelectionChange
   * clears the flag right after filling the editor.
   */
  protected class TextFieldListener implements DocumentListener  {

    @Override
    public void insertUpdate( DocumentEvent e ) 
    { setModified( true ); }

    @Override
    public void removeUpdate( DocumentEvent e ) 
    { setModified( true ); }

    @Override
    public void changedUpdate( DocumentEvent e ) 
    {}
  }
    
    /**
     * Builds the layout: a toolbar with add, delete and the filter on top, the rule tree in the
     * centre, and an edit panel on the right with main, days and specials tabs above the apply and
     * discard buttons. Most panels use null layouts, so positions are absolute pixel values
     * accumulated in yy and y. It ends with updateControlsState, which hides the edit panel
     * because no rule is open.
     */
    public RulesTab() {
        setLayout(new BorderLayout());
        
        JPanel xTopPanel = new JPanel();
        xTopPanel.setPreferredSize(new Dimension(1000, 52));
        xTopPanel.setLayout(null);
        xTopPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
        add(xTopPanel, BorderLayout.NORTH);
        
        m_xAddButton = new ToolButton("add-item");
        xTopPanel.add(m_xAddButton);
        m_xAddButton.setBounds(10, 5, 40, 40);
        m_xAddButton.setToolTipText(Common.getStr("RulesTab.add"));
        m_xAddButton.setFocusPainted(false);
        m_xAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAddClick();
            }
        });
        
        m_xDelButton = new ToolButton("del-item");
        xTopPanel.add(m_xDelButton);
        m_xDelButton.setBounds(60, 5, 40, 40);
        m_xDelButton.setToolTipText(Common.getStr("RulesTab.del"));
        m_xDelButton.setFocusPainted(false);
        m_xDelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDelClick();
            }
        });
        
        JPanel xPanel1 = new JPanel();
        xPanel1.setLayout(new BorderLayout());
        xPanel1.setBorder(new EmptyBorder(10, 5, 5, 0));
        
        // Init filter holder
        m_xOverviewDataHolder = new RuleOverviewHolder();
        // The tree shows rules of power indices 12 through 15.
        m_xOverviewDataHolder.setShowPowerIdx(15, true);
        m_xOverviewDataHolder.setShowPowerIdx(14, true);
        m_xOverviewDataHolder.setShowPowerIdx(13, true);
        m_xOverviewDataHolder.setShowPowerIdx(12, true);
      
        m_xRuleTree = new RuleTree(m_xOverviewDataHolder, true, false, FilterPanelType.DATE_RANGE);
        m_xRuleTree.setMultipleSelection(true);
        // Popup items are reached by position in updateControlsState, component 0 being copy and 1
        // paste.
        m_xRuleTree.getTree().setComponentPopupMenu(new RuleTreePopupMenu());
        // Ctrl+C and Ctrl+V on the focused tree share one listener, told apart by their action
        // command strings.
        KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
        ActionListener l = new ActionListener() { 
            @Override
            public void actionPerformed(ActionEvent e){ 
                if (e.getActionCommand().compareTo("Copy") == 0) {
                    onRuleCopyClick(); 
                } else if (e.getActionCommand().compareTo("Paste") == 0) {
                    onRuleInsertClick();		  
                }
            }
        };
        m_xRuleTree.getTree().registerKeyboardAction(l, "Copy", copyKeyStroke, JComponent.WHEN_FOCUSED);
        m_xRuleTree.getTree().registerKeyboardAction(l, "Paste", pasteKeyStroke, JComponent.WHEN_FOCUSED);
        m_xRuleTree.addSelectionListener(new RuleSelectionListener() {
            @Override
            public void selectionChanged(ArrayList<AccessRuleOverviewEntity> xSelection) {
                // Selections made by the code itself raise the suppression flag so that they are
                // not handled twice.
                if (!m_bSuppressSelectionChange) {
                    onSelectionChange(xSelection);
                }
            }
        });
        // Clicks refresh button and popup enablement even when the selection stays the same.
        m_xRuleTree.getTree().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                updateControlsState();
            }
        });
        xPanel1.add(m_xRuleTree, BorderLayout.CENTER);
        m_xFilterPanel = m_xRuleTree.getFilterPanel();
        // The tree's filter panel is moved into the toolbar at x 115 with a null layout.
        m_xFilterPanel.setLayout(null);
        m_xFilterPanel.setLocation(115, 1);
        // The filter panel's notifier re-filters the tree through onApplyFilterClick.
        m_xFilterPanel.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                onApplyFilterClick();
            }
        });
        xTopPanel.add(m_xFilterPanel);
        
        JPanel xPanel2 = new JPanel();
        xPanel2.setLayout(new BorderLayout());
        xPanel2.setPreferredSize(new Dimension(540, 600));
        
        m_xItemEditPanel = new JPanel();
        m_xItemEditPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.Title")));
        m_xItemEditPanel.setLayout(new BorderLayout());
        xPanel2.add(m_xItemEditPanel, BorderLayout.CENTER);

        // Tabs
        m_xTabs = new JTabbedPane();
        m_xItemEditPanel.add(m_xTabs, BorderLayout.CENTER);
        
        JPanel xItemEditButtonPanel = new JPanel();
        xItemEditButtonPanel.setLayout(null);
        xItemEditButtonPanel.setPreferredSize(new Dimension(540, 50));
        m_xItemEditPanel.add(xItemEditButtonPanel, BorderLayout.SOUTH);
        
        // One listener instance shared by the name and description documents.
        final TextFieldListener xModificationListener = new TextFieldListener();
        
        // ==== MAIN TAB =============================================================
        
        JPanel xMainEditPanel = new JPanel();
        xMainEditPanel.setLayout(null);
        xMainEditPanel.setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.mainTab"), xMainEditPanel);
        
        int yy = 10;
        JLabel xTypeLabel = new JLabel(Common.getStr("RulesTab.Edit.type"));
        xTypeLabel.setBounds(10, yy, 140, 20);
        xTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xTypeLabel);
        
        // The combo's listener also fires on setSelectedItem calls from code, which is why
        // onRuleTypeChanged checks m_isBlockListeners.
        m_xRuleTypeCombo = new JComboBox<>();
        m_xRuleTypeCombo.addItem(RuleDataItem.Type.NORMAL);
        m_xRuleTypeCombo.addItem(RuleDataItem.Type.MNGSTATE);
        m_xRuleTypeCombo.setBounds(160, yy, 345, 20);
        xMainEditPanel.add(m_xRuleTypeCombo);
        m_xRuleTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRuleTypeChanged();
            }
        });
        
        // Occupies the same bounds as the type combo and is shown only for EXTERNAL rules.
        m_xRuleExternalLabel = new JLabel(RuleDataItem.Type.EXTERNAL.toString());
        m_xRuleExternalLabel.setBounds(160, yy, 345, 20);
        xMainEditPanel.add(m_xRuleExternalLabel);
        m_xRuleExternalLabel.setVisible(false);
        m_xRuleExternalLabel.setBorder(new LineBorder(Color.BLACK));
        m_xRuleExternalLabel.setText(RuleDataItem.Type.EXTERNAL.toString());
        
        JLabel xNameLabel = new JLabel(Common.getStr("RulesTab.Edit.name"));
        yy += 25;
        xNameLabel.setBounds(10, yy, 140, 20);
        xNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xNameLabel);
        
        m_xNameField = new RestrictedField(200);
        m_xNameField.setBounds(160, yy, 345, 20);
        m_xNameField.getDocument().addDocumentListener(xModificationListener);
        xMainEditPanel.add(m_xNameField);
        m_xNameField.setComponentPopupMenu(StdTextPopupMenu.get());
        
        JLabel xDescLabel = new JLabel(Common.getStr("RulesTab.Edit.desc"));
        yy += 25;
        xDescLabel.setBounds(10, yy, 140, 20);
        xDescLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xDescLabel);
        
        m_xDescArea = new RestrictedArea(0, 0, 500);
        m_xDescArea.getDocument().addDocumentListener(xModificationListener);
        m_xDescArea.setFont(xNameLabel.getFont());
        m_xDescArea.setComponentPopupMenu(StdTextPopupMenu.get());
        JScrollPane xDescScroll = new JScrollPane(m_xDescArea);
        xDescScroll.setBounds(160, yy, 345, 130);
        xMainEditPanel.add(xDescScroll);
        
        m_xDate1Label = new JLabel();
        // yy += 140 inside the call moves below the 130-pixel description area.
        m_xDate1Label.setBounds(0, yy += 140, 150, 20);
        m_xDate1Label.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(m_xDate1Label);
        
        m_xDate1 = SpnxDateChooser.create();
        m_xDate1.setBounds(160, yy, 150, 25);
        xMainEditPanel.add(m_xDate1);
        // A start date change marks the rule modified and passes the date to the days editor as
        // its first day; it also fires when the editor is filled.
        m_xDate1.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("date".equals(evt.getPropertyName())) {
                    setModified(true);
                    m_xDaysEditor.setFirstDay(new Date(m_xDate1.getDate().getTime()));
                }
            }
        });
        
        m_xDate2Label = new JLabel(Common.getStr("RulesTab.Edit.date2"));
        m_xDate2Label.setBounds(0, yy += 35, 150, 20);
        m_xDate2Label.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(m_xDate2Label);
        
        m_xDate2 = SpnxDateChooser.create();
        m_xDate2.setBounds(160, yy, 150, 25);
        xMainEditPanel.add(m_xDate2);
        // Same for the end date, passed to the days editor as its last day.
        m_xDate2.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("date".equals(evt.getPropertyName())) {
                    setModified(true);
                    m_xDaysEditor.setLastDay(new Date(m_xDate2.getDate().getTime()));
                }
            }
        });
        
        // Personal
        m_xAccessPersonalPanel = new JPanel();
        m_xAccessPersonalPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedPersonal")));
        xMainEditPanel.add(m_xAccessPersonalPanel);
        m_xAccessPersonalPanel.setLayout(null);
        m_xAccessPersonalPanel.setBounds(10, yy += 40, 500, 55);
        m_xAccessPersonalPanel.setOpaque(false);
        // A fixed y of 275 replaces the accumulated position; enableCurrentItemEditionImpl places
        // the access point panel relative to it.
        m_xAccessPersonalPanel.setLocation(m_xAccessPersonalPanel.getLocation().x, 275);
        
        m_xEmpsNamePanel = new EmpsChoosePanel(Common.getStr("RulesTab.affectedAccessPoints.edit"), 105);
        m_xAccessPersonalPanel.add(m_xEmpsNamePanel);
        m_xEmpsNamePanel.setBounds(20, 20, 460, 20);
        m_xEmpsNamePanel.setOpaque(false);
        // The panel's notifier stores the chosen employees as pending through
        // onAffectedPersonalClick.
        m_xEmpsNamePanel.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                onAffectedPersonalClick();
            }
        });
        
        // Aps
        m_xAccessPointsPanel = new JPanel();
        m_xAccessPointsPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedAccessPoints")));
        xMainEditPanel.add(m_xAccessPointsPanel);
        m_xAccessPointsPanel.setBounds(10, yy += 60, 500, 55);
        m_xAccessPointsPanel.setOpaque(false);
        m_xAccessPointsPanel.setLayout(null);
        
        m_xAccessPointsField = new JLabel();
        m_xAccessPointsField.setBorder(new LineBorder(Color.BLACK));
        m_xAccessPointsField.setOpaque(false);
        m_xAccessPointsPanel.add(m_xAccessPointsField);
        m_xAccessPointsField.setBounds(20, 20, 355, 20);
        
        m_xAccessPointsChaButton = new JButton(Common.getStr("RulesTab.affectedAccessPoints.edit"));
        m_xAccessPointsPanel.add(m_xAccessPointsChaButton);
        m_xAccessPointsChaButton.setBounds(375, 20, 105, 20);
        // Opens the device chooser; the result becomes the pending mask.
        m_xAccessPointsChaButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAffectedApClick();
            }
        });
        
        // For guest
        m_xApplyingForGuestCheck = new JCheckBox(Common.getStr("RulesTab.Edit.ApplyForGuest"));
        m_xApplyingForGuestCheck.setBounds(10, yy += 60, 460, 20);
        m_xApplyingForGuestCheck.setOpaque(false);
        // Without the guest module the check exists but is never added, so it stays off screen.
        if (m_bGuestModule) {
            xMainEditPanel.add(m_xApplyingForGuestCheck);
        }
        m_xApplyingForGuestCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        
        m_xGuestQuestionButton = new HelpButton(Common.getStr("RulesTab.Edit.ApplyForGuest.Help"));
        m_xGuestQuestionButton.setBounds(470, yy, 20, 20);
        if (m_bGuestModule) {
            xMainEditPanel.add(m_xGuestQuestionButton);
        }
        m_xGuestQuestionButton.setFocusPainted(false);
        
        // ==== DAYS TAB ===========================================================
        
        JPanel xDaysEditPanel = new JPanel();
        xDaysEditPanel.setLayout(null);
        xDaysEditPanel.setOpaque(false);
        m_xDaysTab = new JScrollPane(xDaysEditPanel);
        m_xDaysTab.getVerticalScrollBar().setUnitIncrement(10);
        m_xDaysTab.setBorder(BorderFactory.createEmptyBorder());
        m_xDaysTab.setOpaque(false);
        m_xDaysTab.getViewport().setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.daysTab"), m_xDaysTab);
        // The days tab starts attached; enableCurrentItemEditionImpl detaches it for types without
        // days.
        m_isDaysTabAttached = true;
        
        m_xOverrideWTCheck = new JCheckBox(Common.getStr("RulesTab.Edit.overrideWT"));
        // Created in all cases but added only with the work-time module, because
        // updateOverrideWTControls reads it either way.
        if (m_bWrkTimeModule) {
            xDaysEditPanel.add(m_xOverrideWTCheck);
        }
        m_xOverrideWTCheck.setBounds(10, 5, 435, 20);
        m_xOverrideWTCheck.setOpaque(false);
        // Toggling reapplies the work-time display to both day lists and the day editor before
        // marking modified.
        m_xOverrideWTCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateOverrideWTControls();
                setModified(true);
            }
        });
        
        JPanel xDaysPanel = new JPanel();
        xDaysPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.days")));
        xDaysPanel.setLayout(null);
        xDaysPanel.setOpaque(false);
        xDaysPanel.setBounds(10, 30, 315, 255);
        xDaysEditPanel.add(xDaysPanel);
        
        m_xDaysEditor = new DayListEditor(null, true, m_bWrkTimeModule, false, null);
        m_xDaysEditor.setBounds(10, 15, 295, 235);
        xDaysPanel.add(m_xDaysEditor);
        
        // DaysClipboard routes copy and paste on the ordinary table to copyDays and pasteDays with
        // false.
        new DaysClipboard(m_xDaysEditor.getDaysTable(), new DaysClipboardListener() {
            @Override
            public void onCopy() {
                copyDays(false);
            }
            @Override
            public void onPaste() {
                pasteDays(false);
            }
        });
        // Selecting an ordinary day quietly clears the specials selection, so only one list has a
        // selected day at a time.
        m_xDaysEditor.addSelectionListener(new DaySelectionListener() {
            @Override
            public void selectionChanged(int iSelection) {
                onDaySelectionChanged(iSelection, false);
                m_xSpecDaysEditor.clearSelectionQuietly();
            }
        });
        m_xDaysEditor.addChangeListener(new DayListChangeListener() {
            @Override
            public void onChanged() {
                setModified(true);
            }
        });
        
        JPanel xSpecDaysPanel = new JPanel();
        xSpecDaysPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.specDays")));
        xSpecDaysPanel.setLayout(null);
        xSpecDaysPanel.setOpaque(false);
        xSpecDaysPanel.setBounds(10, 290, 315, 250);
        xDaysEditPanel.add(xSpecDaysPanel);
        
        m_xSpecDaysEditor = new DayListEditor(null, false, m_bWrkTimeModule, true, null);
        m_xSpecDaysEditor.setBounds(10, 15, 295, 235);
        xSpecDaysPanel.add(m_xSpecDaysEditor);
        // Same clipboard wiring for the special days table, with true.
        new DaysClipboard(m_xSpecDaysEditor.getDaysTable(), new DaysClipboardListener() {
            @Override
            public void onCopy() {
                copyDays(true);
            }
            @Override
            public void onPaste() {
                pasteDays(true);
            }
        });
        
        m_xSpecDaysEditor.addSelectionListener(new DaySelectionListener() {
            @Override
            public void selectionChanged(int iSelection) {
                onDaySelectionChanged(iSelection, true);
                m_xDaysEditor.clearSelectionQuietly();
            }
        });
        // Editing special days can change whether today has a special day, which decides bold in
        // the ordinary list, so that is rechecked first.
        m_xSpecDaysEditor.addChangeListener(new DayListChangeListener() {
            @Override
            public void onChanged() {
                checkBoldAbilityInDaysEditor();
                setModified(true);
            }
        });
        
        m_xDayPanel = new JPanel();
        m_xDayPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.day")));
        m_xDayPanel.setLayout(null);
        m_xDayPanel.setOpaque(false);
        m_xDayPanel.setBounds(330, 30, 190, 510);
        xDaysEditPanel.add(m_xDayPanel);
        
        m_xDayDate = SpnxDateChooser.create();
        m_xDayDate.setBounds(10, 20, 172, 20);
        m_xDayPanel.add(m_xDayDate);
        // Ignored while onDaySelectionChanged loads a date; otherwise the date is written to the
        // day, the row refreshed and bold rechecked.
        m_xDayDate.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (m_isBlockDayDateListener) {
                    return;
                }
                
                if ("date".equals(evt.getPropertyName())) {
                    updateDayDateByChooserValue();
                    onDayChanged();
                    checkBoldAbilityInDaysEditor();
                    setModified(true);
                }
            }
        });
        
        m_xDayEditor = new DayRuleEditor();
        m_xDayEditor.setLocation(new Point(8, 45));
        m_xDayPanel.add(m_xDayEditor);
        // Each edit in the day card refreshes its row in the active list and marks the rule
        // modified.
        m_xDayEditor.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                onDayChanged();
                setModified(true);
            }
        });
        
        // Apply and discard
        m_xApplyButton = new JButton(Common.getStr("RulesTab.Edit.apply"));
        xItemEditButtonPanel.add(m_xApplyButton);
        m_xApplyButton.setBounds(10, 10, 140, 30);
        m_xApplyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApplyClick();
            }
        });
        
        m_xDiscardButton = new JButton(Common.getStr("RulesTab.Edit.discard"));
        xItemEditButtonPanel.add(m_xDiscardButton);
        m_xDiscardButton.setBounds(160, 10, 140, 30);
        m_xDiscardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDiscardClick();
            }
        });
        
        // ==== SPEC RULES TAB ========================================================
        
        JPanel xSpecRulesEditPanel = new JPanel();
        xSpecRulesEditPanel.setLayout(null);
        xSpecRulesEditPanel.setOpaque(false);
        m_xSpecTab = new JScrollPane(xSpecRulesEditPanel);
        m_xSpecTab.getVerticalScrollBar().setUnitIncrement(10);
        m_xSpecTab.setBorder(BorderFactory.createEmptyBorder());
        m_xSpecTab.setOpaque(false);
        m_xSpecTab.getViewport().setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.specTab"), m_xSpecTab);
        m_isSpecTabAttached = true;
        
        // Shared listener for controls whose only reaction is marking the rule modified.
        ActionListener xSetModActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                setModified(true);
            }
        };
        
        // =====WORK TIME MODE
        int y = 5;
        JLabel xSpecWorkTimeMode = new JLabel(Common.getStr("RulesTab.Edit.specTab.WorkTimeMode"));
        xSpecRulesEditPanel.add(xSpecWorkTimeMode);
        xSpecWorkTimeMode.setBounds(10, y, 430, 20);
        y += 20;
        
        // Zone selection is shown only while ZONE mode is selected.
        ActionListener xWTModeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_xZonesItemsSelectLine.setVisible(m_xWorkTimeCombo.getSelectedItem() == RuleDataItem.WorkTimeMode.ZONE);
            }
        };
        m_xWorkTimeCombo = new JComboBox<>();
        m_xWorkTimeCombo.addItem(RuleDataItem.WorkTimeMode.PERIM);
        m_xWorkTimeCombo.addItem(RuleDataItem.WorkTimeMode.ZONE);
        m_xWorkTimeCombo.setBounds(30, y, 385, 20);
        xSpecRulesEditPanel.add(m_xWorkTimeCombo);
        m_xWorkTimeCombo.setOpaque(false);
        m_xWorkTimeCombo.addActionListener(xSetModActionListener);
        m_xWorkTimeCombo.addActionListener(xWTModeListener);
        y += 20;
        
        // Loader that reloads the zone holder and fills the map with zone ID to name, returning
        // the number of entries.
        m_xZonesItemsSelectLine = new ItemsSelectLine(Common.getStr("ZonesChooserDialog.Title"), 
                new ItemsSelectLine.DataLoader() {
            @Override
            public int loadData(Map<Integer, String> xIDsNamesMap) {
                Database.getZoneDataHolder().updateFromDb();
                for (int i = 0; i < Database.getZoneDataHolder().getCount(); i++) {
                    xIDsNamesMap.put(Database.getZoneDataHolder().getItem(i).getId(),
                                     Database.getZoneDataHolder().getItem(i).getName());
                }
                return xIDsNamesMap.size();
            }
        }, false);
        xSpecRulesEditPanel.add(m_xZonesItemsSelectLine);
        m_xZonesItemsSelectLine.setBounds(30, y, 385, 20);
        m_xZonesItemsSelectLine.addListener(xSetModActionListener);
        // Any change reported by ParamEditDialog reloads the current rule's zone selection;
        // without an open rule the call returns early.
        ParamEditDialog.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                loadWorkTimeZonesForSelectLine();
            }
        });
        y += 30;
        
        // =====IN_OUT_OP
        JLabel xSpecOpTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Op"));
        xSpecRulesEditPanel.add(xSpecOpTitleLabel);
        xSpecOpTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInOpCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.In"));
        xSpecRulesEditPanel.add(m_xInOpCheck);
        m_xInOpCheck.setBounds(30, y, 210, 20);
        m_xInOpCheck.setOpaque(false);
        m_xInOpCheck.addActionListener(xSetModActionListener);
        
        m_xOutOpCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.Out"));
        xSpecRulesEditPanel.add(m_xOutOpCheck);
        m_xOutOpCheck.setBounds(245, y, 210, 20);
        m_xOutOpCheck.setOpaque(false);
        m_xOutOpCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // ==== TWO PASS
        JLabel xTwoPassTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.TwoPass"));
        xSpecRulesEditPanel.add(xTwoPassTitleLabel);
        xTwoPassTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInTwoPassCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.In"));
        xSpecRulesEditPanel.add(m_xInTwoPassCheck);
        m_xInTwoPassCheck.setBounds(30, y, 210, 20);
        m_xInTwoPassCheck.setOpaque(false);
        m_xInTwoPassCheck.addActionListener(xSetModActionListener);
        
        m_xOutTwoPassCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.Out"));
        xSpecRulesEditPanel.add(m_xOutTwoPassCheck);
        m_xOutTwoPassCheck.setBounds(245, y, 210, 20);
        m_xOutTwoPassCheck.setOpaque(false);
        m_xOutTwoPassCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // =====REQ PIN
        JLabel xReqPinTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ReqPin"));
        xSpecRulesEditPanel.add(xReqPinTitleLabel);
        xReqPinTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInReqPinCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.In"));
        xSpecRulesEditPanel.add(m_xInReqPinCheck);
        m_xInReqPinCheck.setBounds(30, y, 210, 20);
        m_xInReqPinCheck.setOpaque(false);
        m_xInReqPinCheck.addActionListener(xSetModActionListener);
        
        m_xOutReqPinCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.Out"));
        xSpecRulesEditPanel.add(m_xOutReqPinCheck);
        m_xOutReqPinCheck.setBounds(245, y, 210, 20);
        m_xOutReqPinCheck.setOpaque(false);
        m_xOutReqPinCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // ==============EXTRA READERS
        JLabel xSpecExtraInTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ExtraReaders.In"));
        xSpecRulesEditPanel.add(xSpecExtraInTitleLabel);
        xSpecExtraInTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInExtraCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInExtraCombo);
        m_xInExtraCombo.setOpaque(false);
        m_xInExtraCombo.setBounds(30, y, 400, 20);
        m_xInExtraCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.DEFAULT);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.GUESTREADER);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.REGISTRATOR);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.PRIMARYONLY);
        y += 30;
        
        JLabel xSpecExtraOutTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ExtraReaders.Out"));
        xSpecRulesEditPanel.add(xSpecExtraOutTitleLabel);
        xSpecExtraOutTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xOutExtraCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutExtraCombo);
        m_xOutExtraCombo.setOpaque(false);
        m_xOutExtraCombo.setBounds(30, y, 400, 20);
        m_xOutExtraCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.DEFAULT);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.GUESTREADER);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.REGISTRATOR);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.PRIMARYONLY);
        y += 30;
        
        // ==============DReadAction
        JLabel xSpecDReadActionTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.DReadAction"));
        xSpecRulesEditPanel.add(xSpecDReadActionTitleLabel);
        xSpecDReadActionTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xDReadActionCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xDReadActionCombo);
        m_xDReadActionCombo.setOpaque(false);
        m_xDReadActionCombo.setBounds(30, y, 400, 20);
        m_xDReadActionCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NO_ACTION);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NORMAL_UNLOCKED);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NORMAL_LOCKED);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.LOCKED_UNLOCKED);
        y += 30;

        // === SPEC_EXP_TIMECOLLECT
        m_xSpecExpTimeCollectCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ExpTimeCollect"));
        xSpecRulesEditPanel.add(m_xSpecExpTimeCollectCheck);
        m_xSpecExpTimeCollectCheck.setBounds(10, y, 430, 20);
        m_xSpecExpTimeCollectCheck.setOpaque(false);
        m_xSpecExpTimeCollectCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        y += 30;
        
        // ==== ESCORT
        JPanel xEscortPanel = new JPanel();xEscortPanel.setBounds(0, y, 525, 110);xEscortPanel.setLayout(null);xEscortPanel.setOpaque(false);
        xSpecRulesEditPanel.add(xEscortPanel);
        
        JLabel xEscortTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Escort"));
        xEscortPanel.add(xEscortTitleLabel);
        xEscortTitleLabel.setBounds(10, 0, 430, 20);
        
        m_xInEscortCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.In"));
        xEscortPanel.add(m_xInEscortCheck);
        m_xInEscortCheck.setBounds(30, 20, 210, 20);
        m_xInEscortCheck.setOpaque(false);
        // Either direction check enables the group panel; both must be off to disable it.
        m_xInEscortCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_xEscortGroupPanel.setEnabled(m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected());
                setModified(true);
            }
        });
        
        m_xOutEscortCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.Out"));
        xEscortPanel.add(m_xOutEscortCheck);
        m_xOutEscortCheck.setBounds(245, 20, 210, 20);
        m_xOutEscortCheck.setOpaque(false);
        m_xOutEscortCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_xEscortGroupPanel.setEnabled(m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected());
                setModified(true);
            }
        });
        
        // ==== ESCORT GROUP
        m_xAffectedEscortGroupPanel = new JPanel();
        m_xAffectedEscortGroupPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.Edit.specTab.Escort.EscortGroup")));
        xEscortPanel.add(m_xAffectedEscortGroupPanel);
        m_xAffectedEscortGroupPanel.setLayout(null);
        m_xAffectedEscortGroupPanel.setBounds(10, 45, 425, 55);
        m_xAffectedEscortGroupPanel.setOpaque(false);
        
        m_xEscortGroupPanel = new EmpsChoosePanel("...", 30);
        m_xAffectedEscortGroupPanel.add(m_xEscortGroupPanel);
        m_xEscortGroupPanel.setBounds(20, 20, 385, 20);
        m_xEscortGroupPanel.setOpaque(false);
        m_xEscortGroupPanel.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                setModified(true);
            }
        });
        // Skips the 110-pixel escort panel before the probability row.
        y += 105;
        
        JLabel escortProbLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Escort.Prob"));
        xSpecRulesEditPanel.add(escortProbLabel);
        escortProbLabel.setBounds(30, y, 250, 20);
        
        m_xEscortProbField = new JTextField();
        xSpecRulesEditPanel.add(m_xEscortProbField);
        m_xEscortProbField.setBounds(280, y, 50, 20);
        // Any text change in the probability field marks the rule modified; parsing happens only
        // on save.
        m_xEscortProbField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {}
            @Override
            public void insertUpdate(DocumentEvent e) {
                setModified(true);
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                setModified(true);
            }
        });
        
        JLabel escortProbPLabel = new JLabel("%");
        escortProbPLabel.setBounds(335, y, 20, 20);
        xSpecRulesEditPanel.add(escortProbPLabel);
        
        y += 30;
        
        // ==== SPEC_PAYITEM
        if (ModuleManager.get().isRulePayEnabled()) {
            m_xSpecPayItemBCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.B"));
            xSpecRulesEditPanel.add(m_xSpecPayItemBCheck);
            m_xSpecPayItemBCheck.setBounds(10, y, 430, 20);
            m_xSpecPayItemBCheck.setOpaque(false);
            m_xSpecPayItemBCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The selector is usable only while its check is on; an unchecked item is
                    // saved as 0.
                    m_xSpecPayMenuItemSelectB.setEnabled(m_xSpecPayItemBCheck.isSelected());
                    setModified(true);
                }
            });
            y += 30;
            m_xSpecPayMenuItemSelectB = new MenuItemSelectPanel();
            m_xSpecPayMenuItemSelectB.setBounds(30, y, 430, 20);
            xSpecRulesEditPanel.add(m_xSpecPayMenuItemSelectB);
            m_xSpecPayMenuItemSelectB.addNotifierListener(new Notifier.Callback() {
                @Override
                public void call() {
                    setModified(true);
                }
            });
            y += 30;

            m_xSpecPayItemACheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.A"));
            xSpecRulesEditPanel.add(m_xSpecPayItemACheck);
            m_xSpecPayItemACheck.setBounds(10, y, 430, 20);
            m_xSpecPayItemACheck.setOpaque(false);
            m_xSpecPayItemACheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_xSpecPayMenuItemSelectA.setEnabled(m_xSpecPayItemACheck.isSelected());
                    setModified(true);
                }
            });
            y += 30;
            m_xSpecPayMenuItemSelectA = new MenuItemSelectPanel();
            m_xSpecPayMenuItemSelectA.setBounds(30, y, 430, 20);
            xSpecRulesEditPanel.add(m_xSpecPayMenuItemSelectA);
            m_xSpecPayMenuItemSelectA.addNotifierListener(new Notifier.Callback() {
                @Override
                public void call() {
                    setModified(true);
                }
            });
            y += 30;
        }
        
        // ==== LPR POLICY
        JLabel xLprPolicyBLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.LprPolicyB"));
        xSpecRulesEditPanel.add(xLprPolicyBLabel);
        xLprPolicyBLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xLprPolicyBCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xLprPolicyBCombo);
        m_xLprPolicyBCombo.setOpaque(false);
        m_xLprPolicyBCombo.setBounds(30, y, 400, 20);
        m_xLprPolicyBCombo.addActionListener(xSetModActionListener);
        y += 30;
        
        JLabel xLprPolicyALabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.LprPolicyA"));
        xSpecRulesEditPanel.add(xLprPolicyALabel);
        xLprPolicyALabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xLprPolicyACombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xLprPolicyACombo);
        m_xLprPolicyACombo.setOpaque(false);
        m_xLprPolicyACombo.setBounds(30, y, 400, 20);
        m_xLprPolicyACombo.addActionListener(xSetModActionListener);
        y += 30;
        
        // Both LPR combos hold every enum value, so setSelectedItem finds any stored policy.
        for (RuleDataItem.LprPolicy x: RuleDataItem.LprPolicy.values()) {
            m_xLprPolicyACombo.addItem(x);
            m_xLprPolicyBCombo.addItem(x);
        }
        
        // ==== FACE RECOGNITION
        
        // ====IN_FACE
        JLabel xSpecFaceIBTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceIB"));
        xSpecRulesEditPanel.add(xSpecFaceIBTitleLabel);
        xSpecFaceIBTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xInFaceICombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInFaceICombo);
        m_xInFaceICombo.setOpaque(false);
        m_xInFaceICombo.setBounds(30, y, 400, 20);
        m_xInFaceICombo.addActionListener(xSetModActionListener);
        
        // The face combos hold the OFF/ON and OFF/SOFT/HARD values, so any stored policy can be
        // selected.
        m_xInFaceICombo.addItem(RuleDataItem.FaceIPolicy.OFF);
        m_xInFaceICombo.addItem(RuleDataItem.FaceIPolicy.ON);
        
        y += 30;
        
        JLabel xSpecFaceIATitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceIA"));
        xSpecRulesEditPanel.add(xSpecFaceIATitleLabel);
        xSpecFaceIATitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xOutFaceICombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutFaceICombo);
        m_xOutFaceICombo.setOpaque(false);
        m_xOutFaceICombo.setBounds(30, y, 400, 20);
        m_xOutFaceICombo.addActionListener(xSetModActionListener);
        
        m_xOutFaceICombo.addItem(RuleDataItem.FaceIPolicy.OFF);
        m_xOutFaceICombo.addItem(RuleDataItem.FaceIPolicy.ON);
        
        y += 30;
        
        // ==== IN_FACE_V
        JLabel xSpecFaceVBTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceVB"));
        xSpecRulesEditPanel.add(xSpecFaceVBTitleLabel);
        xSpecFaceVBTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xInFaceVCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInFaceVCombo);
        m_xInFaceVCombo.setOpaque(false);
        m_xInFaceVCombo.setBounds(30, y, 400, 20);
        m_xInFaceVCombo.addActionListener(xSetModActionListener);
        
        // fill
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.OFF);
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.SOFT);
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.HARD);
        
        y += 30;
        
        JLabel xSpecFaceVATitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceVA"));
        xSpecRulesEditPanel.add(xSpecFaceVATitleLabel);
        xSpecFaceVATitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        

        m_xOutFaceVCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutFaceVCombo);
        m_xOutFaceVCombo.setOpaque(false);
        m_xOutFaceVCombo.setBounds(30, y, 400, 20);
        m_xOutFaceVCombo.addActionListener(xSetModActionListener);
        
        // fill
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.OFF);
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.SOFT);
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.HARD);

        y += 30;
        
        // === SIDEPARAM0
        String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
        if (sideParam0Value != null && sideParam0Value.length() < 1) {
            sideParam0Value = null;
        }
        if (sideParam0Value != null) {
            m_xSideParam0Check = new JCheckBox(sideParam0Value);
            xSpecRulesEditPanel.add(m_xSideParam0Check);
            m_xSideParam0Check.setBounds(10, y, 430, 20);
            m_xSideParam0Check.setOpaque(false);
            m_xSideParam0Check.addActionListener(xSetModActionListener);
            y += 30;
        }
        
        // ==== COND
        m_xCondLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Cond"));
        xSpecRulesEditPanel.add(m_xCondLabel);
        m_xCondLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xCondEditor = new DisplayCondPanel();
        xSpecRulesEditPanel.add(m_xCondEditor);
        m_xCondEditor.setBounds(30, y, 400, 20);
        // Condition edits only mark the rule modified; the value is read in currentItemToDb.
        m_xCondEditor.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                setModified(true);
            }
        });
        y += 30;
        
        // ==== ALKO
        JLabel xAlkoTestTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.Title"));
        xSpecRulesEditPanel.add(xAlkoTestTitleLabel);
        
        m_xAlkoDirCheckB = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.DirB"));
        xSpecRulesEditPanel.add(m_xAlkoDirCheckB);
        m_xAlkoDirCheckB.setOpaque(false);
        m_xAlkoDirCheckB.addActionListener(xSetModActionListener);
        // Writes the probability straight into the item, 100 on check and 0 on uncheck, refreshes
        // the percentage field and re-lays out the alko and parking rows, so the item changes
        // before apply.
        m_xAlkoDirCheckB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_xAlkoDirCheckB.isSelected()) {
                    m_xCurrentItem.setSpecAlkoProbB(100);
                } else {
                    m_xCurrentItem.setSpecAlkoProbB(0);
                }
                
                m_xAlkoTestFieldB.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbB()));
                
                updateAlkoControlsState();
                
                updateParkingTariffControlState();
            }
        });
        
        m_xAlkoDirCheckA = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.DirA"));
        xSpecRulesEditPanel.add(m_xAlkoDirCheckA);
        m_xAlkoDirCheckA.setOpaque(false);
        m_xAlkoDirCheckA.addActionListener(xSetModActionListener);
        // Same handling for direction A as for B: sets the item's probability to 100 or 0 and
        // re-lays out the alko and parking rows.
        m_xAlkoDirCheckA.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_xAlkoDirCheckA.isSelected()) {
                    m_xCurrentItem.setSpecAlkoProbA(100);
                } else {
                    m_xCurrentItem.setSpecAlkoProbA(0);
                }
                
                m_xAlkoTestFieldA.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbA()));
                
                updateAlkoControlsState();
                updateParkingTariffControlState();
            }
        });
        
        m_xAlkoPanel1B = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel1B);
        m_xAlkoPanel1B.setOpaque(false);
        m_xAlkoPanel1B.setLayout(new BoxLayout(m_xAlkoPanel1B, BoxLayout.X_AXIS));
        m_xAlkoPanel1A = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel1A);
        m_xAlkoPanel1A.setOpaque(false);
        m_xAlkoPanel1A.setLayout(new BoxLayout(m_xAlkoPanel1A, BoxLayout.X_AXIS));
        
        m_xAlkoPassWhenExcessCheckB = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess"));
        m_xAlkoPanel1B.add(m_xAlkoPassWhenExcessCheckB);
        m_xAlkoPassWhenExcessCheckB.setOpaque(false);
        m_xAlkoPassWhenExcessCheckB.addActionListener(xSetModActionListener);
        m_xAlkoPassWhenExcessCheckB.setPreferredSize(new Dimension(210, 20));
        
        m_xAlkoPassWhenExcessCheckA = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess"));
        m_xAlkoPanel1A.add(m_xAlkoPassWhenExcessCheckA);
        m_xAlkoPassWhenExcessCheckA.setOpaque(false);
        m_xAlkoPassWhenExcessCheckA.addActionListener(xSetModActionListener);
        m_xAlkoPassWhenExcessCheckA.setPreferredSize(new Dimension(210, 20));
        
        m_xAlkoPanel2B = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel2B);
        m_xAlkoPanel2B.setOpaque(false);
        m_xAlkoPanel2B.setLayout(new BoxLayout(m_xAlkoPanel2B, BoxLayout.X_AXIS));
        m_xAlkoPanel2A = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel2A);
        m_xAlkoPanel2A.setOpaque(false);
        m_xAlkoPanel2A.setLayout(new BoxLayout(m_xAlkoPanel2A, BoxLayout.X_AXIS));
        
        JLabel xAlkoTestLabelB = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel"));
        m_xAlkoPanel2B.add(xAlkoTestLabelB);
        xAlkoTestLabelB.setPreferredSize(new Dimension(130, 20));
        
        JLabel xAlkoTestLabelA = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel"));
        m_xAlkoPanel2A.add(xAlkoTestLabelA);
        xAlkoTestLabelA.setPreferredSize(new Dimension(130, 20));
        
        NumberFormatter xNF = new NumberFormatter();
        xNF.setMinimum(0);
        xNF.setMaximum(100);
        // 0..100 field whose getOldValue reports the item's stored value for direction B as text.
        m_xAlkoTestFieldB = new FormattedField(xNF, null) {
            @Override
            public String getOldValue() throws UnsupportedOperationException {
                return Integer.toString(m_xCurrentItem.getSpecAlkoProbB());
            }   
        };
        m_xAlkoPanel2B.add(m_xAlkoTestFieldB);
        m_xAlkoTestFieldB.setPreferredSize(new Dimension(35, 20));
        m_xAlkoTestFieldB.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                setModified(true);
            }
        });
        
        // Same kind of field for direction A, sharing the 0..100 formatter.
        m_xAlkoTestFieldA = new FormattedField(xNF, null) {
            @Override
            public String getOldValue() throws UnsupportedOperationException {
                return Integer.toString(m_xCurrentItem.getSpecAlkoProbA());
            }   
        };
        m_xAlkoPanel2A.add(m_xAlkoTestFieldA);
        m_xAlkoTestFieldA.setPreferredSize(new Dimension(35, 20));
        m_xAlkoTestFieldA.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                setModified(true);
            }
        });
        
        JLabel xAlkoTestPerCentLabelB = new JLabel("%");
        m_xAlkoPanel2B.add(Box.createRigidArea(new Dimension(5, 0)));
        m_xAlkoPanel2B.add(xAlkoTestPerCentLabelB);
        xAlkoTestPerCentLabelB.setPreferredSize(new Dimension(20, 20));
        
        JLabel xAlkoTestPerCentLabelA = new JLabel("%");
        m_xAlkoPanel2A.add(Box.createRigidArea(new Dimension(5, 0)));
        m_xAlkoPanel2A.add(xAlkoTestPerCentLabelA);
        xAlkoTestPerCentLabelA.setPreferredSize(new Dimension(20, 20));
        
        try {
            // Fixed #.## mask with '0' as placeholder and "0.00" as the initial text.
            MaskFormatter xMF = new MaskFormatter("#.##");
            xMF.setPlaceholderCharacter('0');
            m_xAlkoMaxConcField = new FormattedField(xMF, "0.00") {
                @Override
                public String getOldValue() throws UnsupportedOperationException {
                    return Double.toString(m_xCurrentItem.getSpecAlkoMax()/100.0);
                }   
            };
        } catch (ParseException xPE) {
            Common.logException(xPE);
        }
        m_xAlkoMaxConcField.addNotifierListener(new Notifier.Callback() {
            @Override
            public void call() {
                setModified(true);
            }
        });
        m_xAlkoMaxConcPanel = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoMaxConcPanel);
        m_xAlkoMaxConcPanel.setOpaque(false);
        m_xAlkoMaxConcPanel.setLayout(new BoxLayout(m_xAlkoMaxConcPanel, BoxLayout.X_AXIS));
        
        JLabel xAlkoMaxConcLabel = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.MaxConcLabel"));
        xAlkoMaxConcLabel.setPreferredSize(new Dimension(200, 20));
        m_xAlkoMaxConcPanel.add(xAlkoMaxConcLabel);
        m_xAlkoMaxConcField.setPreferredSize(new Dimension(35, 20));
        m_xAlkoMaxConcPanel.add(m_xAlkoMaxConcField);
        m_xAlkoMaxConcPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        
        // The alko rows are positioned after all their components exist; each row advances y by 20
        // pixels.
        xAlkoTestTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xAlkoDirCheckB.setBounds(30, y, 210, 20);
        m_xAlkoDirCheckA.setBounds(245, y, 210, 20);
        y += 20;
        
        m_xAlkoPanel1B.setBounds(30, y, 195, 20);
        m_xAlkoPanel1A.setBounds(245, y, 195, 20);
        y += 20;
        
        m_xAlkoPanel2B.setBounds(35, y, 190, 20);
        m_xAlkoPanel2A.setBounds(250, y, 190, 20);
        y += 20;
        
        m_xAlkoMaxConcPanel.setBounds(35, y, 260, 20);
        y += 20;
        
        // ===== PARKING TARIFF
        m_xParkingTariffLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ParkingTariff"));
        
        m_xParkingTariffCombo = new JComboBox<>();
        // Only SELECTED events mark the rule modified; each change also fires a DESELECTED event
        // for the previous item.
        m_xParkingTariffCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
  
                if (e.getStateChange()==ItemEvent.DESELECTED)
                    return;
                
                setModified(true);
            }
        });
        
        xSpecRulesEditPanel.add(m_xParkingTariffLabel);
        xSpecRulesEditPanel.add(m_xParkingTariffCombo);

        // The preferred height follows the accumulated y, so the scroll pane can reach the last
        // rows.
        Dimension panelDim = new Dimension(350, y + 50);
        xSpecRulesEditPanel.setPreferredSize(panelDim);
        add(xPanel1, BorderLayout.CENTER);
        add(xPanel2, BorderLayout.EAST);
        updateControlsState();
    }


    /**
     * Тип правила изменён
     */
    private void onRuleTypeChanged() {
        // Changing the type wipes all ordinary and special days, since day data is written per
        // type through getBinData(type), resets both lists and the day card, then re-lays out the
        // editor and marks the rule modified. Ignored while the editor is being filled.
        if (m_isBlockListeners)
            return;
        if (m_xCurrentItem != null) {
            m_xCurrentItem.dropAllDays();
            m_xDaysEditor.setData(m_xCurrentItem.getDays(), false);
            m_xSpecDaysEditor.setData(m_xCurrentItem.getSpecDays(), false);
            // сбросим и карточку
            m_xDayPanel.setVisible(false);
            // The type is stored before the editor is refilled, because
            // enableCurrentItemEditionImpl sets the combo back to the item's type.
            m_xCurrentItem.setType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem());
        }

        enableCurrentItemEdition();
        updateControlsState();
        setModified(true);
    }

    /**
     * Turns off bold in the ordinary list when a special day falls on today, comparing with the
     * current date after Common.truncDate, and turns it on otherwise. In the first case the
     * ordinary selection is restored after updateEditor.
     */
    protected void checkBoldAbilityInDaysEditor() {
        final Date xDateNow = Common.truncDate(new Date());
        for (DayRule xDayRule : m_xCurrentItem.getSpecDays())
            if (xDayRule.getDate().equals(xDateNow)) {
                m_xDaysEditor.isBlockBold = true;
                int[] selectedRows = m_xDaysEditor.getDaysTable().getSelectedRows();
                m_xDaysEditor.updateEditor();
                restoreOrdinaryDaysSelection(selectedRows);
                return;
            }
        m_xDaysEditor.isBlockBold = false;
        m_xDaysEditor.updateEditor();
    }

    /**
     * Reads the rule's zone IDs from ZONERULEBINDINGS into m_xWorkTimeZonesSet and the select
     * line; on a database error it reports and leaves both unchanged.
     */
    protected void loadWorkTimeZonesForSelectLine() {
        if (m_xCurrentItem == null)
            return;
        Set<Integer> zonesIDs;
        try {
            zonesIDs = DbCommonRequests.readSetFromDb("ZONERULEBINDINGS", "RULE_ID", m_xCurrentItem.getId(), "ZONE_ID");
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")+ ": " + xSQLE);
            return;
        }
        m_xWorkTimeZonesSet = zonesIDs;
        int[] zonesIDsArr = new int[zonesIDs.size()];
        Iterator<Integer> zonesIDsIterator = zonesIDs.iterator();
        // Copies the set into an int array in iteration order for setSelectedIDs.
        for (int i = 0; i < zonesIDs.size(); i++)
            zonesIDsArr[i] = zonesIDsIterator.next();
        m_xZonesItemsSelectLine.setSelectedIDs(zonesIDsArr);
    }

    protected void restoreOrdinaryDaysSelection(int[] selectedRows) {
        for (int iSelectedRow : selectedRows)
            m_xDaysEditor.getDaysTable().addRowSelectionInterval(iSelectedRow, iSelectedRow);
    }

    /**
     * Получение панели вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    /**
     * Включение вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public void onFocusGet() {
        // Entering the tab reloads the tree and the tariff list, clears the modified flag and
        // restores the selection stored in the session as comma-separated IDs, so "4,9," selects
        // rules 4 and 9, with String.split dropping the trailing empty part.
        refresh();
        fillParkingTariffControl();
        setModified(false);
        // восстановим выделение
        String selection = Session.getParam("RulesTab.Selection");
        if ((selection != null) && (selection.length() > 0))
            try {
                ArrayList<AccessRuleOverviewEntity> rules = new ArrayList<AccessRuleOverviewEntity>();
                String[] selectionArr = selection.split(",");
                for (int idx = 0; idx < selectionArr.length; idx++)
                    rules.add(m_xOverviewDataHolder.getRule(Integer.parseInt(selectionArr[idx])));

                // setSelection fires the listener; several IDs select several rules, and only the
                // first is opened.
                m_xRuleTree.setSelection(rules);
            } catch (Exception e) {
                Common.logException(e);
            }
        loadWorkTimeZonesForSelectLine();
    }

    /**
     * выключение вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public void onFocusLost() {
        // Leaving the tab first offers to save; when saving fails it returns before storing the
        // selection or clearing the holder. Otherwise each selected rule ID is stored with a
        // trailing comma and the overview holder is cleared.
        if (!askToSaveModification())
            return;
        m_xApMask = null;
        m_xEmpSet = null;
        // запомним выделение в списке правил
        String sSessionSelection = null;
        ArrayList<AccessRuleOverview> selectedRules = getSelectedRules();
        StringBuilder sb = new StringBuilder();
        for (AccessRuleOverview rule : selectedRules) {
            int ruleId = -1;
            if (rule != null) {
                ruleId = rule.getId();
                sb.append(Integer.toString(ruleId));
                sb.append(",");
            }
        }
        sSessionSelection = sb.toString();
        if (sSessionSelection != null)
            Session.setParam("RulesTab.Selection", sSessionSelection);

        m_xOverviewDataHolder.clear();
    }

    /**
     * Обновление данных в на вкладке
     */
    protected void refresh() {
        // Falls back to the default filter when the current one is not valid, reloads the tree,
        // closes the open rule and gives the condition editor the employee, personal
        // side-parameter and static variables.
        if (!m_xFilterPanel.checkFilter()) {
            m_xFilterPanel.setDefaultFilter();
        }

        m_xRuleTree.filterRules();
        m_xCurrentItem = null;
        updateControlsState();
        Vector<CondVar> vars = BasicEmpInfo.getVars();
        vars.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
        vars.addAll(VarDataSourceStatic.getVars());
        m_xCondEditor.setCondVars(vars);
        setModified(false);
    }

    /**
     * Добавление правила
     */
    protected boolean onAddClick() {
        // определим энергию по выбранному правилу, если оно одно
        AccessRuleOverview xRule = null;
        // The power index comes from the single selected rule, or else from the selected power
        // folder; with neither, or with a folder value of 0 or less, nothing is added and false is
        // returned.
        ArrayList<AccessRuleOverview> selectedRules = getSelectedRules();
        if (selectedRules.size() == 1)
            xRule = selectedRules.get(0);

        if (xRule != null)
            return addRule(xRule.getPowerIdx());
        // иначе определим энергию из выбранной папки дерева правил
        int iPower = m_xRuleTree.getSelectedPowerDir();
        if (iPower > 0) {
            return addRule(iPower);
        }
        return false;
    }

    /**
     * Признак наличия несохранённых изменений (метод интерфейса MainWindowTab)
     */
    @Override
    public boolean isTabDataModified() {
        return m_bIsModified;
    }

    /**
     * Отмена внесённых изменений (метод интерфейса MainWindowTab)
     */
    @Override
    public void discardChanges() {
        onDiscardClick();
    }

    /**
     * Applies the work-time override to the item and to what the day editors show. Below power 15
     * it follows the override check combined with the module flag; from 15 up the module flag
     * alone decides. Only NORMAL rules show work time. Day rows selected before are selected again
     * afterwards.
     */
    protected void updateOverrideWTControls() {
        if (m_xCurrentItem == null)
            return;

        // Defaults the combo to NORMAL so that the type comparisons and casts below have a value.
        if (m_xRuleTypeCombo.getSelectedItem() == null)
            m_xRuleTypeCombo.setSelectedItem(RuleDataItem.Type.NORMAL);

        boolean bWorkTime = m_xOverrideWTCheck.isSelected() && m_bWrkTimeModule;
        boolean curDayIsSpec = m_bCurrentDayIsSpec;
        int[] rows;
        if (curDayIsSpec)
            rows = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
        else
            rows = m_xDaysEditor.getDaysTable().getSelectedRows();
        if (m_xCurrentItem.getPowerIdx() < 15) {
            // OverrideWT is written into the item itself here, not only into the controls.
            m_xCurrentItem.setOverrideWT(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDaysEditor.setShowWork(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xSpecDaysEditor.setShowWork(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDayEditor.setRuleType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem(), bWorkTime);
        } else {
            m_xCurrentItem.setOverrideWT(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDaysEditor.setShowWork(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xSpecDaysEditor.setShowWork(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDayEditor.setRuleType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem(), m_bWrkTimeModule);
        }
        if (rows == null)
            return;
        if (curDayIsSpec) {
            for (Integer i : rows)
                if (i < m_xSpecDaysEditor.getDaysTable().getRowCount())
                    m_xSpecDaysEditor.getDaysTable().addRowSelectionInterval(i, i);
        } else {
            for (Integer i : rows)
                if (i < m_xDaysEditor.getDaysTable().getRowCount())
                    m_xDaysEditor.getDaysTable().addRowSelectionInterval(i, i);
        }
    }

    /**
     * Shows the members of the escort group rule and enables the panel only while an escort
     * direction is checked.
     */
    protected void updateEscortGroupPanel() {
        if (m_xCurrentItem == null)
            return;
        final boolean canSetEscort = m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected();
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getSpecEscortRuleId()));
        Set<Integer> xSet;
        xSet = EmpSetTools.removeAllParents(xStoredEmpSet.load());
        m_xEscortGroupPanel.setSet(xSet);
        m_xEscortGroupPanel.setEnabled(canSetEscort);
    }

    /**
     * Reloads the rule's employee bindings from RULEBINDINGS into the panel, through
     * EmpSetTools.removeAllParents.
     */
    protected void updateEmpsIdPanelFromDb() {
        if (m_xCurrentItem == null)
            return;
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        Set<Integer> xSet;
        xSet = EmpSetTools.removeAllParents(xStoredEmpSet.load());
        m_xEmpsNamePanel.setSet(xSet);
    }

    protected void onAffectedPersonalClick() {
        // The panel's set becomes the pending employee set, written on apply by empSetToDb.
        m_xEmpSet = m_xEmpsNamePanel.getSet();
        setModified(true);
    }

    /**
     * Получение маски точек доступа из БД
     */
    protected ApMask getAccessPointMask() {
        // Loads the rule's DEVRULEBINDINGS into a mask and, for users with an access point
        // restriction, clears every bit outside the user's own mask, so stored {1,2,5} with a user
        // mask {2,5} gives {2,5}. SQL errors are logged and the partly loaded mask is returned;
        // null when no rule is open.
        if (m_xCurrentItem == null)
            return null;

        ApMask xMask = new ApMask();
        try {
            xMask.loadFromDb("DEVRULEBINDINGS", "RULE_ID", Integer.toString(m_xCurrentItem.getId()), "DEV_ID", true);
            if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
                int mask[] = xMask.toIntArray();
                for (int i = 0; i < mask.length; i++) {
                    ApMask apMask = ActiveUser.getUser().getApMask();
                    if (!apMask.get(mask[i]))
                        xMask.set(mask[i], false);
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
            e.printStackTrace();
        }
        return xMask;
    }

    /**
     * Shows the stored device list, with the text for no devices in black when the stored set is
     * empty.
     */
    protected void updateAccessPointsFieldFromDb() {
        if (m_xCurrentItem == null)
            return;

        ApMask x = getAccessPointMask();
        if (x == null) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText("???");
            return;
        }

        if (x.toIntArray().length == 0) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
        } else {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getApList(x, true));
        }
    }

    /**
     * Shows the pending mask; an empty set is shown in red, and applyImpl refuses such a set for
     * power index below 15.
     */
    protected void updateAccessPointsFieldByCurrentItem() {
        if (m_xCurrentItem == null)
            return;

        ApMask x = m_xApMask;
        if (x == null) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText("???");
            return;
        }

        if (x.toIntArray().length == 0) {
            m_xAccessPointsField.setForeground(Color.RED);
            m_xAccessPointsField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
        } else {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getApList(x, true));
        }
    }

    /**
     * Edits a copy of the pending mask, or of the stored mask when nothing is pending, so
     * cancelling the dialog changes neither; on confirm the result becomes the pending mask.
     */
    protected void onAffectedApClick() {
        if (m_xCurrentItem == null)
            return;
        //получить маску ТД только если m_xApMask равно null
        ApMask xApMask = null;
        if (m_xApMask == null)
            xApMask = getAccessPointMask();
        else
            xApMask = m_xApMask.clone();

        // вызов диалога редактирования списка ТД
        ApChooserFrame d = new ApChooserFrame(MainWindow.get(),
                Common.getStr("RulesTab.affectedAccessPoints.edit.Title"));
        d.setApMask(xApMask);
        d.setEnableApFilter(false);
        // The prefilter narrows the chooser to devices the user may see.
        d.setPrefilter(new UserRestrictionApPrefilter());
        if (d.execute()) {
            m_xApMask = d.getApMask().clone();
            updateAccessPointsFieldByCurrentItem();
            setModified(true);
        }
    }

    /**
     * Writes the pending mask to DEVRULEBINDINGS; errors are logged and the change notice is still
     * sent.
     */
    protected void apMaskToDb() {
        if (m_xCurrentItem == null)
            return;

        if (m_xApMask == null)
            return;
        try {
            m_xApMask.saveToDb("DEVRULEBINDINGS", "RULE_ID", m_xCurrentItem.getId(), "DEV_ID");
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
        }
        MainWindow.get().notifyNeedWriteDb();
        MainWindow.get().notifyNeedWriteDb();
    }

    /**
     * Saves the escort panel's set under the escort group rule; skipped when the rule has no
     * escort group yet or the panel has no set.
     */
    protected void escortSetToDb() {
        if (m_xCurrentItem == null)
            return;
        final int escortRuleId = m_xCurrentItem.getSpecEscortRuleId();
        if (escortRuleId == 0)
            return;
        Set<Integer> xSet = m_xEscortGroupPanel.getSet();
        if (xSet == null)
            return;
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(escortRuleId));
        xStoredEmpSet.save(xSet);
    }

    /**
     * Compares the pending employee set with RULEBINDINGS and, only when they differ, saves the
     * whole set, then syncs guest bindings and writes a user-log entry per added and per removed
     * employee. Stored {1,2} with pending {2,3} adds 3 and removes 1.
     */
    protected void empSetToDb() {
        if (m_xCurrentItem == null)
            return;
        if (m_xEmpSet == null)
            return;

        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        Set<Integer> set0 = xStoredEmpSet.load();
        ArrayList<Integer> empsToAdd = new ArrayList<Integer>();
        ArrayList<Integer> empsToDelete = new ArrayList<Integer>();
        for (Integer id0 : set0)
            if (!m_xEmpSet.contains(id0))
                empsToDelete.add(id0);

        for (Integer id : m_xEmpSet)
            if (!set0.contains(id))
                empsToAdd.add(id);

        if ((empsToAdd.size() < 1) && (empsToDelete.size() < 1))
            return;

        xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        xStoredEmpSet.save(m_xEmpSet);

        for (Integer id : empsToAdd) {
            GuestRuleBindings.get().syncEmp(id);
            UserLog.logEmp(id, Common.getStr("UserLog.rules.empAdded", m_xCurrentItem.getName()));
        }
        for (Integer id : empsToDelete) {
            GuestRuleBindings.get().syncEmp(id);
            UserLog.logEmp(id, Common.getStr("UserLog.rules.empDeleted", m_xCurrentItem.getName()));
        }
        MainWindow.get().notifyNeedWriteDb();
        MainWindow.get().notifyNeedWriteDb();
    }

    /**
     * After a paste, marks each selected row of the chosen list as changed, keeps it selected and
     * reloads the day card: one selected row opens it, several close it through -1. Marks the rule
     * modified.
     */
    protected void fireDayListEditorUpdated(boolean isSpec) {
        DayListEditor editor = isSpec ? m_xSpecDaysEditor : m_xDaysEditor;

        int[] selection = editor.getDaysTable().getSelectedRows();
        if ((selection == null) || (selection.length == 0))
            return;

        for (int i : selection)
            if (i < editor.getDaysTable().getRowCount()) {
                editor.fireItemChanged(i);
                editor.getDaysTable().addRowSelectionInterval(i, i);
            }

        int dayIndex = selection.length == 1 ? selection[0] : -1;
        if (isSpec)
            onDaySelectionChanged(dayIndex, true);
        else
            onDaySelectionChanged(dayIndex, false);
        setModified(true);
    }

    /**
     * Paste entry point. Pending masks are dropped without a save prompt. If the clipboard holds a
     * rule, a dialog, told whether a rule is open, chooses between pasting into a new rule or over
     * the open one, and insertRuleImpl runs; cancelling clears the modified flag.
     */
    protected void onRuleInsertClick() {
        m_xApMask = null;
        m_xEmpSet = null;
        updateControlsState();
        boolean clipboardContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
        if (clipboardContains) {
            SelectRulePasteModeDialog dialogPaste = new SelectRulePasteModeDialog(MainWindow.get(), m_xCurrentItem != null);
            if (dialogPaste.execute())
                insertRuleImpl(dialogPaste.isNewPasteMode());
            else
                setModified(false);
        }
    }

    /**
     * Pending edits are saved or discarded first, so the copied item matches what is stored.
     */
    protected void onRuleCopyClick() {
        if (!askToSaveModification())
            return;
        m_xApMask = null;
        m_xEmpSet = null;
        updateControlsState();
        copyRuleImpl();
    }

    /**
     * Puts a TransferableRuleDataItem for the open rule on the system clipboard, with the same
     * object registered as clipboard owner.
     */
    protected void copyRuleImpl() {
        if (m_xCurrentItem == null)
            return;
        TransferableRuleDataItem xTransferable = new TransferableRuleDataItem(m_xCurrentItem);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(xTransferable, xTransferable);
    }

  /**
   * Overwrites a target rule with the clipboard rule; the target is the open rule, or a freshly
   * added one when bCreateNewRule is set. The copy keeps the target's ID, name and power index;
   * dates, employees and devices carry over only for matching power indices; zone bindings are
   * rewritten; escort members are copied into the target's own escort group, created if missing,
   * or the target's group is deleted when the source has none. Finally the editor is refilled with
   * cloned days and the rule is saved.
   */
  protected void insertRuleImpl(boolean bCreateNewRule)
  {
    if(!canInsertRule()) return;
    RuleDataItem xPrevItem = m_xCurrentItem;
    try
    {
      boolean bContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
      if(!bContains) return;

      if(bCreateNewRule)
      {
        // Adding a rule selects it, so m_xCurrentItem is the new rule afterwards.
        if(!onAddClick()) return;
        xPrevItem = m_xCurrentItem; // This must be new !
      }

      RuleDataItem xItem = (RuleDataItem)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        getTransferData(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);

      // Works on a copy, so the clipboard item itself is left unchanged.
      m_xCurrentItem = xItem.makeCopy();
      if(m_xCurrentItem == null) return;
      if(xPrevItem == null) return;

      // iUsualRuleId holds the clipboard rule's power index and iSpecRuleId the target's; the
      // escort pair holds their escort group IDs.
      int iUsualRuleId = m_xCurrentItem.getPowerIdx();
      int iSpecRuleId = xPrevItem.getPowerIdx();
      int iUsualEscortRuleId = m_xCurrentItem.getSpecEscortRuleId();
      int iSpecEscortRuleId = xPrevItem.getSpecEscortRuleId();

      // The copy takes over the target's identity, so the later save updates the target row.
      m_xCurrentItem.setId(xPrevItem.getId());
      m_xCurrentItem.setName(xPrevItem.getName());
      m_xCurrentItem.setPowerIdx(xPrevItem.getPowerIdx());

      // Dates come from the target when exactly one side is 15, so pasting a 15 rule onto a 12
      // rule keeps the 12 rule's dates; otherwise the clipboard dates stay.
      if((iUsualRuleId == 15 && iSpecRuleId < 15)
       || (iUsualRuleId < 15 && iSpecRuleId == 15))
      {
        m_xCurrentItem.setDate1(xPrevItem.getDate1());
        m_xCurrentItem.setDate2(xPrevItem.getDate2());
      }
      // Employees transfer when the target is below 15 and the source is below 15 or exactly 15;
      // they become the pending set written on save.
      if((iUsualRuleId < 15 && iSpecRuleId < 15)
       || iUsualRuleId == 15 && iSpecRuleId < 15)
      {
        m_xEmpSet = TransferableRuleDataItem.get().getTransferEmpSet();
      }
      // Devices transfer only when both sides are below 15; a missing device set becomes an empty
      // mask.
      if((iUsualRuleId < 15) &&
         (iSpecRuleId < 15))
      {
        Set<Integer> xApSet = TransferableRuleDataItem.get().getTransferDevSet();
        if(xApSet == null) xApSet = new HashSet<Integer>();
        ApMask x = new ApMask();
        for(Integer i : xApSet)
          x.set(i.intValue());
        m_xApMask = x;
      }
      //Set Zone Accesses
      try
      {
        // Writes the zone set currently held by the tab under the target rule's ID.
        if(m_xWorkTimeZonesSet != null)
        {
          DbCommonRequests.writeSetToDb("ZONERULEBINDINGS","RULE_ID",m_xCurrentItem.getId(),"ZONE_ID",(HashSet<Integer>)m_xWorkTimeZonesSet);
        }
      }
      catch(SQLException xSQLE)
      {
        Common.logException(xSQLE);
        Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xSQLE);
        return;
      }

      // Escort Rules data

      if(iUsualEscortRuleId != 0)
      {
        // The target has no escort group yet, so one is created and its ID stored in the item.
        if(iSpecEscortRuleId == 0) // Create new Spec. Escort rule
        {
          SqlConnection xSqlConnection = null;
          try
          {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "INSERT INTO ACCESSRULES (RULETYPE,POWERIDX) VALUES ('ESCORT_GROUP',0)";
            xSqlConnection.update(sQuery);
            m_xCurrentItem.setSpecEscortRuleId(xSqlConnection.queryLastAutoId("ACCESSRULES"));
          }
          catch(Exception xE) { xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return; }
          finally { SqlPool.release(xSqlConnection); xSqlConnection = null; }
        }
        else
        {
          m_xCurrentItem.setSpecEscortRuleId(iSpecEscortRuleId);
        }

        // Copy all the employees from usual Escort to Spec. Escort

        StoredEmpSet xStoredEmpSet1 = new StoredEmpSet();
        xStoredEmpSet1.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(iUsualEscortRuleId));
        Set<Integer> xEscortSet = xStoredEmpSet1.load();
        StoredEmpSet xStoredEmpSet2 = new StoredEmpSet();
        xStoredEmpSet2.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(m_xCurrentItem.getSpecEscortRuleId()));
        xStoredEmpSet2.save(xEscortSet);
      }
      else
      if(iSpecEscortRuleId != 0) // Delete all Spec. Escort data
      {
        SqlConnection xSqlConnection = null;
        try
        {
          xSqlConnection = SqlPool.alloc();
          String sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID="+iSpecEscortRuleId;
          xSqlConnection.update(sQuery);
          sQuery = "DELETE FROM ACCESSRULES WHERE ID="+iSpecEscortRuleId;
          xSqlConnection.update(sQuery);
        }
        catch(Exception xE) { xE.printStackTrace();
          Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xE);
          return; }
        finally { SqlPool.release(xSqlConnection); xSqlConnection = null; }
      }
    }
    catch(UnsupportedFlavorException xFE) {  Common.logException(xFE); return; }
    catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); return; }

    // Refills the controls from the pasted item with cloned day lists, then saves, which also
    // writes the pending employees and devices set above.
    enableCurrentItemEditionImpl(true);
    applyRule();

  }

  /**
   * True when the clipboard holds a rule and there is a target: an open rule or a selected power
   * folder of index 0 or more.
   */
  protected boolean canInsertRule()
  {
    boolean bContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
    return (m_xCurrentItem != null || m_xRuleTree.getSelectedPowerDir() >= 0) && bContains;
  }

  /**
   * True when at least one ID in the set, or in the stored bindings when the set is null, is an
   * AVAILABLE PERSONAL row of TYPE 'EMP'; one query per ID, stopping at the first match. Errors
   * give false.
   */
  protected boolean canApplyEmpSet(Set<Integer> xEmpSet)
  {
    Set<Integer> xSet =null;
    if(xEmpSet == null)
    {
      StoredEmpSet xStoredEmpSet = new StoredEmpSet();
      xStoredEmpSet.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(m_xCurrentItem.getId()));
      xSet = xStoredEmpSet.load();
    }
    else xSet = xEmpSet;

    Iterator iter = xSet.iterator();
    SqlConnection xSqlConnection = null;
    try
    {
      xSqlConnection = SqlPool.alloc();
      while (iter.hasNext())
      {
        String sQuery = "SELECT COUNT(*) AS R FROM PERSONAL WHERE ID=" + (Integer)iter.next()
        + " AND STATUS='AVAILABLE' AND TYPE='EMP'";
        ResultSet xRes = xSqlConnection.query(sQuery);
        if (xRes != null)
          if (xRes.next())
            if (xRes.getInt("R") > 0)
              return true;
      }
      return false;
    }
    catch(Exception xE) { Common.logException(xE);xE.printStackTrace(); return false; }
    finally { SqlPool.release(xSqlConnection);xSqlConnection = null; }
  }


  /**
   * With null, checks the stored bindings restricted to available devices; otherwise counts the
   * set bits. A pending mask with no bits fails, and applyImpl then refuses to save.
   */
  protected boolean canApplyApMask(ApMask xMask)
  {
    if(xMask == null)
    {
      ApMask x = new ApMask();
      try
      {
        x.setAllAvailable(true);
        x.andWith(getAccessPointMask());
        // Now the mask contains the list of only available devices
      }
      catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
      return x.getCount()> 0;
    }
    else return xMask.getCount()>0;
  }

  /** Changes selection of the rule tree, so that the specified rule becomes visible */
  public void setRuleSelection(AccessRuleOverview rule)
  {
    if(rule == null)return;
    // The entry is looked up again by ID after refiltering, since the tree holds freshly loaded
    // entry objects.
    m_xRuleTree.expandFilter(rule);
    m_xRuleTree.filterRules();
    m_xRuleTree.setSelection(m_xOverviewDataHolder.getRule(rule.getId()));
  }

  /** Selects the given rules in the tree, widening the filter so that they are shown */
  public void setRuleSelection(List<AccessRuleOverview> rules)
  {
    if(rules == null || rules.isEmpty())return;
    // Each rule is looked up again by ID after refiltering, as in the single-rule overload.
    m_xRuleTree.expandFilter(rules);
    m_xRuleTree.filterRules();
    ArrayList<AccessRuleOverviewEntity> xSelection = new ArrayList<AccessRuleOverviewEntity>();
    for(AccessRuleOverview rule : rules)
      xSelection.add(m_xOverviewDataHolder.getRule(rule.getId()));
    m_xRuleTree.setSelection(xSelection);
  }

  /** The rules selected in the tree (selected catalogs are not counted); empty when none */
  protected ArrayList<AccessRuleOverview> getSelectedRules()
  {
    ArrayList<AccessRuleOverview> xRules = new ArrayList<AccessRuleOverview>();
    TreePath[] xPaths = m_xRuleTree.getTree().getSelectionPaths();
    // No selection returns the empty list, never null.
    if(xPaths == null) return xRules;
    for(TreePath xPath : xPaths)
      if(xPath.getLastPathComponent() instanceof AccessRuleOverview)
        xRules.add((AccessRuleOverview) xPath.getLastPathComponent());
    return xRules;
  }

  /** Loads the full rule of a tree entry from the database; null for an entry without id */
  protected static RuleDataItem loadDataItem(AccessRuleOverview xRule)
  {
    if(xRule == null || xRule.getId() == -1) return null;
    RuleDataItem xItem = new RuleDataItem();
    xItem.setId(xRule.getId());
    // updateFromDb fills the item from the row that has this ID.
    xItem.updateFromDb();
    return xItem;
  }

//***********************************************************************************************

  protected class RuleTreePopupMenu extends JPopupMenu
  {
    /**
     * Copy must stay first and paste second, since updateControlsState enables them by position;
     * the Ctrl+C and Ctrl+V bindings registered in the constructor lead to the same handlers.
     */
    protected RuleTreePopupMenu()
    {
      JMenuItem menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent xEvent)
        {
          onRuleCopyClick();
        }
      });
      add(menuItem);

      menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent xEvent)
        {
          onRuleInsertClick();
        }
      });
      menuItem.setArmed(true);
      add(menuItem);
    }
  }

//***********************************************************************************************

  protected void copyDays(boolean isSpec)
  {
    // Copies the selected rows of the chosen list, in table order, to the system clipboard as a
    // TransferableDayRule.
    if(m_xCurrentItem == null) return;
    
    Vector<DayRule> temp = new Vector<DayRule>();
    JTable table = isSpec ? m_xSpecDaysEditor.getDaysTable() : m_xDaysEditor.getDaysTable();
    int[] rowsSelected = table.getSelectedRows();
    for (int i=0; i<rowsSelected.length;i++)
       temp.add( isSpec ? 
               m_xCurrentItem.getSpecDays().get(rowsSelected[i])
               : m_xCurrentItem.getDays().get(rowsSelected[i]));
    TransferableDayRule x = new TransferableDayRule(temp);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(x,x);
  }
  
  protected void pasteDays(boolean isSpec)
  {
    // Without an open rule there is no day list to paste into.
    if(m_xCurrentItem == null) return;
    
    if (isSpec)
      pasteSpecDaysImpl();
    else
      pasteDaysImpl();
  }

  /**
   * Pastes clipboard day rules over the selected ordinary rows as copies, repeating the clipboard
   * block across the selection. Two copied days onto five selected rows fill rows one and two and
   * rows three and four with both days, then row five with the first; three copied days onto two
   * rows use only the first two.
   */
  protected void pasteDaysImpl()
  {
    Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    int numRowsForPaste = m_xDaysEditor.getDaysTable().getSelectedRowCount();

    int[] rowsSelected = m_xDaysEditor.getDaysTable().getSelectedRows();
    try
    {
       if (xClipboard.getContents(this) == null)
        return;
       Vector<DayRule> temp = (Vector<DayRule>)xClipboard.getContents(this).getTransferData(TransferableDayRule.vectorDayRule);
       if(temp == null)
        return;

       int numRowsInVector = temp.size();
       if(numRowsInVector == 0 || numRowsForPaste == 0)
        return;

       if(numRowsInVector <= numRowsForPaste)
       {
        // The selection is an exact multiple of the copied block, so the block repeats whole, e.g.
        // two days onto four rows.
        if(numRowsForPaste%numRowsInVector == 0)
        {
         for(int j = 0; j < numRowsForPaste; j+=numRowsInVector)
         {
          for(int i = 0; i < numRowsInVector; i++)
           m_xCurrentItem.getDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
         }
        }
        else
        {
         // Five rows and two copied days give four rows of whole blocks; the loop below fills the
         // rest from the start of the block.
         int numRowsWithoutModulo = numRowsForPaste - (numRowsForPaste%numRowsInVector); //round the number

         for(int j=0; j < numRowsWithoutModulo; j+=numRowsInVector)
         {
          for(int i =0; i < numRowsInVector; i++)
           m_xCurrentItem.getDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
         }
         int j =numRowsWithoutModulo;
         int i=0;
         while(j<numRowsForPaste)
         {
          m_xCurrentItem.getDays().set(rowsSelected[j],temp.get(i).makeCopy());
          j++;
          i++;
         }
        }
       }
       else
       {
        // More copied days than selected rows: only the first numRowsForPaste days are used.
        for(int i = 0; i < numRowsForPaste; i++)
         m_xCurrentItem.getDays().set(rowsSelected[i],temp.get(i).makeCopy());
       }

     }
     catch(UnsupportedFlavorException e){ Common.logException(e); return; }
     catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
    fireDayListEditorUpdated(false);
  }
  /**
   * Same tiling as pasteDaysImpl, but a pasted day without a date keeps the date of the special
   * day it replaces, so ordinary days pasted onto special rows do not leave them undated.
   */
  protected void pasteSpecDaysImpl()
  {
    Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    int numRowsForPaste = m_xSpecDaysEditor.getDaysTable().getSelectedRowCount();
    
    int[] rowsSelected = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
    try
    {
       if (xClipboard.getContents(this) == null)
        return;

       Vector<DayRule> temp = (Vector<DayRule>)xClipboard.getContents(this).getTransferData(TransferableDayRule.vectorDayRule);
       if(temp == null)
        return;
       
       int numRowsInVector = temp.size();
       if(numRowsInVector == 0 || numRowsForPaste == 0)
        return;
       
       if(numRowsInVector <= numRowsForPaste)
       {
        if(numRowsForPaste%numRowsInVector == 0)
        {
         for(int j = 0; j < numRowsForPaste; j+=numRowsInVector)
         {
          for(int i = 0; i < numRowsInVector; i++)
          {
           // The replaced row's date is read before the set call overwrites the row.
           Date dateInVector = temp.get(i).getDate();
           Date tempDate = m_xCurrentItem.getSpecDays().get(rowsSelected[i+j]).getDate();
           m_xCurrentItem.getSpecDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
           if(dateInVector == null)
            m_xCurrentItem.getSpecDays().get(rowsSelected[i+j]).setDate(tempDate);
          }
         }
        }
        else
        {
         int numRowsWithoutModulo = numRowsForPaste - (numRowsForPaste%numRowsInVector); //round the number

         for(int j=0; j < numRowsWithoutModulo; j+=numRowsInVector)
         {
          for(int i =0; i < numRowsInVector; i++)
          {
           Date dateInVector = temp.get(i).getDate();
           Date tempDate = m_xCurrentItem.getSpecDays().get(rowsSelected[i+j]).getDate();
           m_xCurrentItem.getSpecDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
           if(dateInVector == null)
            m_xCurrentItem.getSpecDays().get(rowsSelected[i+j]).setDate(tempDate);
          }
         }

         int j =numRowsWithoutModulo;
         int i=0;
         while(j<numRowsForPaste)
         {
          Date dateInVector = temp.get(i).getDate();
          Date tempDate = m_xCurrentItem.getSpecDays().get(rowsSelected[j]).getDate();
          m_xCurrentItem.getSpecDays().set(rowsSelected[j],temp.get(i).makeCopy());
          if(dateInVector == null)
           m_xCurrentItem.getSpecDays().get(rowsSelected[j]).setDate(tempDate);
          j++;
          i++;
         }
        }
       }
       else
       {
        // More copied days than selected rows: only the first numRowsForPaste days are pasted,
        // each keeping the replaced row's date when it has none.
        for(int i = 0; i < numRowsForPaste; i++)
        {
         Date dateInVector = temp.get(i).getDate();
         Date tempDate = m_xCurrentItem.getSpecDays().get(rowsSelected[i]).getDate();

         m_xCurrentItem.getSpecDays().set(rowsSelected[i],temp.get(i).makeCopy());
         if(dateInVector == null)
         {
          m_xCurrentItem.getSpecDays().get(rowsSelected[i]).setDate(tempDate);
         }
        }
       }

    }
    catch(UnsupportedFlavorException e){ Common.logException(e); return; }
    catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
    // Refreshes the special rows and the day card, and marks the rule modified.
    fireDayListEditorUpdated(true);
  }
}
