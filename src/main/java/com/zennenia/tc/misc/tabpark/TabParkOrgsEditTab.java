/*
 * Provides the settings tab for parking organisations: each organisation has a name, a tab name
 * and one restriction entry per zone. OrgsData.get().orgsZonesMap is the shared in-memory store.
 * The left table lists its keys; picking an organisation shows its name fields and the zone table,
 * and picking a zone shows that zone's restriction controls. Text and radio edits only mark the
 * tab as modified, and Apply copies the controls into the selected Org and ParkZone. panelToCfg
 * then writes the map to SQL, syncs side parameters named after organisations, and notifies the
 * server. cfgToPanel reloads everything from SQL.
 */
package com.zennenia.tc.misc.tabpark;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.misc.tabpark.OrgsData.Org;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesManager;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class TabParkOrgsEditTab extends ParamEditTab {
	/**
	 * Title of this tab, read from the localized string table.
	 */
	public static String NAME =
			Common.getStr("misc.TabParkOrgsEditTab.Title");

	/**
	 * Feeds the organisation table from orgsZonesMap. Row i is the i-th key in the map's key-set
	 * iteration order, and onOrgsTableSelectionChanged maps rows back to organisations in the same
	 * way.
	 */
	private class OrgsDataModel extends AbstractTableModel {
		@Override
		public int getRowCount()
		{
			return OrgsData.get().orgsZonesMap.size();
		}

		@Override
		public int getColumnCount()
		{
			// Only the column with model index 1, added by OrgsColumnModel, is shown, so the other
			// column indices are never displayed.
			return 100;
		}

		@Override
		public String getColumnName(int iColumn)
		{
			return "";
		}

		@Override
		public boolean isCellEditable(int iRowIndex, int iColumnIndex)
		{
			return false;
		}

		@Override
		public Object getValueAt(int iRowIndex, int iColumnIndex)
		{
			// Column 1 returns the Org object itself, and the renderer displays its string form.
			// The key set is copied to an array on every call so that a row index can pick a key.
			// A row past the end yields an empty string.
			if (iColumnIndex == 1) {
				if (iRowIndex < OrgsData.get().orgsZonesMap.size()) {
					OrgsData.Org xOrgsArr[] = new OrgsData.Org[OrgsData.get().orgsZonesMap.size()];
					xOrgsArr = OrgsData.get().orgsZonesMap.keySet().toArray(xOrgsArr);
					return xOrgsArr[iRowIndex];
				} else {
					return "";
				}
			} else {
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int iRowIndex, int iColumnIndex)
		{
		}
	}

	/**
	 * Declares the single visible column, whose model index 1 matches the column that
	 * OrgsDataModel.getValueAt answers.
	 */
	private class OrgsColumnModel extends DefaultTableColumnModel {
		public OrgsColumnModel()
		{
			TableColumn xColumn = null;

			xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
					new DefaultCellEditor(new TextFieldWithContextMenu()));
			xColumn.setHeaderValue(Common.getStr("misc.TabParkOrgsEditTab.Org"));
			xColumn.setPreferredWidth(2000);
			addColumn(xColumn);
		}
	}

	/**
	 * The constant names are stored in the TYPE column by panelToCfg and parsed back with valueOf
	 * in cfgToPanel. Renaming a constant would therefore break the loading of rows that are
	 * already stored.
	 */
	public enum RestrictionType {
		NONE, COMMON, SEPARATED;

		@Override
		public String toString()
		{
			// Display text comes from a localized key built from the constant name, for example
			// "...RestrType.COMMON". The constructor uses the same keys for the radio button
			// labels.
			return Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType." + this.name());
		}
	};

	/**
	 * Restriction settings of one organisation for one zone, matching one row of
	 * MISC_TABPARK_ORGZONES. A new instance starts with type NONE and all limits at 0.
	 */
	public static class ParkZone {
		public int orgID;
		public int zoneID;
		public String name;
		/**
		 * Selects which limits apply: restrCommon for COMMON, and restrSepGuest and restrSepOwn
		 * for SEPARATED. The controls offer no limits for NONE.
		 */
		public RestrictionType restrictionType;
		public int restrCommon;
		public int restrSepGuest;
		public int restrSepOwn;

		@Override
		public String toString()
		{
			return name;
		}

		public ParkZone(int iZoneID, String sName)
		{
			orgID = 0;
			zoneID = iZoneID;
			name = sName;
			restrictionType = RestrictionType.NONE;
			restrCommon = 0;
			restrSepGuest = 0;
			restrSepOwn = 0;
		}

		public ParkZone()
		{
			orgID = 0;
			zoneID = 0;
			name = "";
			restrictionType = RestrictionType.NONE;
			restrCommon = 0;
			restrSepGuest = 0;
			restrSepOwn = 0;
		}
	}

	/**
	 * Feeds the zone table straight from the zone data holder, so row i is holder item i.
	 * onZonesTableSelectionChanged uses that same index to find the Zone.
	 */
	private class ZonesDataModel extends AbstractTableModel {
		@Override
		public int getRowCount()
		{
			return Database.getZoneDataHolder().getCount();
		}

		@Override
		public int getColumnCount()
		{
			return 100;
		}

		@Override
		public String getColumnName(int iColumn)
		{
			return "";
		}

		@Override
		public boolean isCellEditable(int iRowIndex, int iColumnIndex)
		{
			return false;
		}

		@Override
		public Object getValueAt(int iRowIndex, int iColumnIndex)
		{
			// Only column 1 returns data, and rows at or past the holder count yield null.
			if (iColumnIndex == 1 && iRowIndex < Database.getZoneDataHolder().getCount()) {
				return Database.getZoneDataHolder().getItem(iRowIndex);
			} else {
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int iRowIndex, int iColumnIndex)
		{
		}
	}

	/**
	 * Declares the single zone column, with model index 1 to match ZonesDataModel.
	 */
	private class ZonesColumnModel extends DefaultTableColumnModel {
		public ZonesColumnModel()
		{
			TableColumn xColumn = null;

			xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
					new DefaultCellEditor(new TextFieldWithContextMenu()));
			xColumn.setHeaderValue(Common.getStr("ZonesParamTab.Zone"));
			xColumn.setPreferredWidth(2000);
			addColumn(xColumn);
		}
	}

	private OrgsDataModel orgsDataModel;
	private OrgsColumnModel orgsColumnModel;
	private JTable orgsTable;
	private ZonesDataModel zonesDataModel;
	private ZonesColumnModel zonesColumnModel;
	private JTable zonesTable;

	/**
	 * Organisations removed since the last save, kept with their zone lists. panelToCfg deletes
	 * their rows from SQL and then clears the map, and cfgToPanel also clears it.
	 */
	private LinkedHashMap<OrgsData.Org, ArrayList<ParkZone>> deletedOrgsZonesMap =
			new LinkedHashMap<OrgsData.Org, ArrayList<ParkZone>>();

	/**
	 * The organisation whose fields are shown. While it is null, the edit panels are hidden and
	 * the remove button is disabled.
	 */
	private OrgsData.Org selectedOrg = null;
	/**
	 * Row of selectedOrg in the organisation table, or -1 for none. askToSaveModifications uses it
	 * to restore the previous selection.
	 */
	private int iSelectedOrgIndex = -1;
	/**
	 * Snapshot of the zones that existed when the tab was built. It is the template for the zone
	 * list of a new organisation and the source of names in getZoneNameByID.
	 */
	private ArrayList<ParkZone> baseParkZonesList = new ArrayList<ParkZone>();
	private ParkZone selectedParkZone = null;
	/**
	 * True while controls are filled from code. The listeners check it so that filling fields does
	 * not count as a user edit.
	 */
	private boolean isUpdateIgnore = false;
	/**
	 * Set by any user edit and cleared by Apply, Cancel and remove. It makes
	 * askToSaveModifications ask before the selection changes.
	 */
	private boolean isModified = false;

	private JButton addOrgButton;
	private JButton removeOrgButton;
	private JPanel editOrgPanel;
	private JTextField orgNameField;
	private JTextField orgTabNameField;
	private JPanel editOrgZonesAndZoneParamsPanel;
	private JPanel editOrgZonePanel;
	private JRadioButton restrNoneButton;
	private JRadioButton restrCommonButton;
	private JTextField restrCommonField;
	private IntValueTextFieldValidator restrCommonValidator;
	private JRadioButton restrSeparateButton;
	private JTextField restrSeparateGuestField;
	private IntValueTextFieldValidator restrSeparateGuestValidator;
	private JTextField restrSeparateOwnField;
	private IntValueTextFieldValidator restrSeparateOwnValidator;

	private JButton applyButton;
	private JButton cancelButton;

	/**
	 * Marks the tab modified on every text insert or removal made by the user. Programmatic
	 * setText calls are skipped because isUpdateIgnore is set around them.
	 */
	private DocumentListener panelDL = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			if (!isUpdateIgnore) {
				onParamsChanged();
			}
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			if (!isUpdateIgnore) {
				onParamsChanged();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent arg0)
		{
			// Plain text components do not fire these events.
		}
	};

	/**
	 * Radio button clicks also call updateControlsState, so that the fields of the chosen
	 * restriction type become editable at once.
	 */
	private ActionListener panelAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!isUpdateIgnore) {
				onParamsChanged();
				updateControlsState();
			}
		}
	};

	public TabParkOrgsEditTab()
	{
		JPanel xButtonPanel;
		JScrollPane orgsScroll;
		JPanel topPanel;
		JPanel xOrgsPanel;
		JPanel xOrgNamesEditorPanel;
		JLabel xOrgNameLabel;
		JLabel xOrgTabNameLabel;
		JLabel xRestrLabel;
		JPanel xOrgZonesPanel;
		JScrollPane zonesScroll;
		JLabel xRestrTypeLabel;
		JLabel xRestrCommonLabel;
		JLabel xRestrSeparateGuestLabel;
		JLabel xRestrSeparateOwnLabel;
		ButtonGroup xBG;
		int y;

		// The panels below use null layouts with fixed bounds, and y steps down by fixed amounts
		// for each row of controls.
		setLayout(new BorderLayout(5, 0));

		xButtonPanel = new JPanel(null);
		add(xButtonPanel, BorderLayout.SOUTH);
		xButtonPanel.setPreferredSize(new Dimension(10, 50));
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setEnabled(false);
		applyButton.setBounds(10, 10, 150, 30);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onApplyClicked();
			}
		});
		cancelButton = new JButton(Common.getStr("Common.discard"));
		cancelButton.setEnabled(false);
		cancelButton.setBounds(170, 10, 150, 30);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCancelClicked();
			}
		});
		xButtonPanel.add(applyButton);
		xButtonPanel.add(cancelButton);

		topPanel = new JPanel(null);
		topPanel.setPreferredSize(new Dimension(10, 50));
		add(topPanel, BorderLayout.NORTH);
		addOrgButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
		addOrgButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				onAddOrgClicked();
			}
		});
		addOrgButton.setBounds(5, 5, 40, 40);
		removeOrgButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
		removeOrgButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				onRemoveOrgClicked();
			}
		});
		removeOrgButton.setBounds(55, 5, 40, 40);
		topPanel.add(addOrgButton);
		topPanel.add(removeOrgButton);

		xOrgsPanel = new JPanel(new BorderLayout());
		xOrgsPanel.setPreferredSize(new Dimension(300, 10));
		add(xOrgsPanel, BorderLayout.WEST);
		orgsDataModel = new OrgsDataModel();
		orgsColumnModel = new OrgsColumnModel();
		// The table is created with both models so that only the single declared column appears,
		// even though the data model reports 100 columns.
		orgsTable = new JTable(orgsDataModel, orgsColumnModel);
		orgsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		orgsTable.getSelectionModel().addListSelectionListener(orgsTableSelectionListener);
		orgsScroll = new JScrollPane(orgsTable);
		xOrgsPanel.add(orgsScroll, BorderLayout.CENTER);

		editOrgPanel = new JPanel(new BorderLayout());
		editOrgPanel.setPreferredSize(new Dimension(10, 10));
		add(editOrgPanel, BorderLayout.CENTER);
		xOrgNamesEditorPanel = new JPanel(null);
		xOrgNamesEditorPanel.setPreferredSize(new Dimension(10, 80));
		editOrgPanel.add(xOrgNamesEditorPanel, BorderLayout.NORTH);
		y = 0;
		xOrgNameLabel = new JLabel(Common.getStr("Common.Name"));
		xOrgNameLabel.setBounds(5, y, 120, 20);
		orgNameField = new TextFieldWithContextMenu();
		orgNameField.setBounds(125, y, 250, 20);
		orgNameField.getDocument().addDocumentListener(panelDL);
		xOrgTabNameLabel = new JLabel(Common.getStr("misc.TabParkOrgsEditTab.TabName"));
		y += 25;
		xOrgTabNameLabel.setBounds(5, y, 120, 20);
		orgTabNameField = new TextFieldWithContextMenu();
		orgTabNameField.setBounds(125, y, 250, 20);
		orgTabNameField.getDocument().addDocumentListener(panelDL);
		xOrgNamesEditorPanel.add(xOrgNameLabel);
		xOrgNamesEditorPanel.add(orgNameField);
		xOrgNamesEditorPanel.add(xOrgTabNameLabel);
		xOrgNamesEditorPanel.add(orgTabNameField);
		xRestrLabel = new JLabel(Common.getStr("misc.TabParkOrgsEditTab.Restriction"));
		y += 30;
		xRestrLabel.setBounds(5, y, 300, 20);
		xOrgNamesEditorPanel.add(xRestrLabel);

		editOrgZonesAndZoneParamsPanel = new JPanel(new BorderLayout());
		editOrgPanel.add(editOrgZonesAndZoneParamsPanel, BorderLayout.CENTER);
		xOrgZonesPanel = new JPanel(new BorderLayout());
		xOrgZonesPanel.setPreferredSize(new Dimension(180, 10));
		editOrgZonesAndZoneParamsPanel.add(xOrgZonesPanel, BorderLayout.WEST);
		zonesDataModel = new ZonesDataModel();
		zonesColumnModel = new ZonesColumnModel();
		zonesTable = new JTable(zonesDataModel, zonesColumnModel);
		zonesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// isUpdateIgnore is held for the whole handler, so filling the restriction controls does
		// not trigger onParamsChanged through the listeners.
		zonesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event)
			{
				isUpdateIgnore = true;
				onZonesTableSelectionChanged();
				isUpdateIgnore = false;
			}
		});
		zonesScroll = new JScrollPane(zonesTable);
		xOrgZonesPanel.add(zonesScroll, BorderLayout.CENTER);
		editOrgZonePanel = new JPanel(null);
		editOrgZonesAndZoneParamsPanel.add(editOrgZonePanel, BorderLayout.CENTER);
		xRestrTypeLabel = new JLabel(
				"<html>" + Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType") + "</html>");
		y = 0;
		xRestrTypeLabel.setBounds(5, 0, 250, 50);
		editOrgZonePanel.add(xRestrTypeLabel);
		restrNoneButton = new JRadioButton(Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.NONE"));
		restrNoneButton.addActionListener(panelAL);
		y += 55;
		restrNoneButton.setBounds(5, y, 250, 20);
		restrCommonButton = new JRadioButton(Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.COMMON"));
		restrCommonButton.addActionListener(panelAL);
		y += 25;
		restrCommonButton.setBounds(5, y, 250, 20);
		xRestrCommonLabel =
				new JLabel(Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.Common.AllCars"));
		y += 25;
		xRestrCommonLabel.setBounds(5, y, 150, 20);
		restrCommonField = new TextFieldWithContextMenu();
		restrCommonField.getDocument().addDocumentListener(panelDL);
		restrCommonField.setBounds(155, y, 100, 20);
		restrCommonValidator = new IntValueTextFieldValidator();

		restrSeparateButton =
				new JRadioButton(Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.SEPARATED"));
		restrSeparateButton.addActionListener(panelAL);
		y += 25;
		restrSeparateButton.setBounds(5, y, 250, 20);
		xRestrSeparateGuestLabel = new JLabel(
				Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.Separated.Guest"));
		y += 25;
		xRestrSeparateGuestLabel.setBounds(5, y, 150, 20);
		restrSeparateGuestField = new TextFieldWithContextMenu();
		restrSeparateGuestField.getDocument().addDocumentListener(panelDL);
		restrSeparateGuestField.setBounds(155, y, 100, 20);
		restrSeparateGuestValidator = new IntValueTextFieldValidator();
		xRestrSeparateOwnLabel =
				new JLabel(Common.getStr("misc.TabParkOrgsEditTab.Restriction.RestrType.Separated.Own"));
		y += 25;
		xRestrSeparateOwnLabel.setBounds(5, y, 150, 20);
		restrSeparateOwnField = new TextFieldWithContextMenu();
		restrSeparateOwnField.getDocument().addDocumentListener(panelDL);
		restrSeparateOwnField.setBounds(155, y, 100, 20);
		restrSeparateOwnValidator = new IntValueTextFieldValidator();

		editOrgZonePanel.add(restrNoneButton);
		editOrgZonePanel.add(restrCommonButton);
		editOrgZonePanel.add(xRestrCommonLabel);
		editOrgZonePanel.add(restrCommonField);
		editOrgZonePanel.add(restrSeparateButton);
		editOrgZonePanel.add(xRestrSeparateGuestLabel);
		editOrgZonePanel.add(restrSeparateGuestField);
		editOrgZonePanel.add(xRestrSeparateOwnLabel);
		editOrgZonePanel.add(restrSeparateOwnField);
		xBG = new ButtonGroup();
		xBG.add(restrNoneButton);
		xBG.add(restrCommonButton);
		xBG.add(restrSeparateButton);
		// Builds the zone template once, skipping null holder items. Zones added later are missing
		// from it until the tab is built again.
		for (int i = 0; i < Database.getZoneDataHolder().getCount(); i++) {
			Zone z = Database.getZoneDataHolder().getItem(i);
			if (z != null) {
				baseParkZonesList.add(new ParkZone(z.id, z.name));
			}
		}
		updateControlsState();
	}

	/**
	 * Saves in three stages. First the removed organisations and their zone rows are deleted. Next
	 * every organisation flagged isModified has its zone rows rewritten and its own row inserted
	 * or updated. Last, resolveSideParams runs and the server is sent an async update message. An
	 * SQLException is logged and skips the remaining SQL, but the side parameter sync and the
	 * notification still run.
	 */
	@Override
	public void panelToCfg()
	{
		SqlConnection xSqlConnection;
		Message async;

		xSqlConnection = SqlPool.alloc();
		try {
			String sQuery;
			StringBuilder xOrgsIDsList = new StringBuilder();

			// Builds a comma-separated id list; for example, ids 3 and 7 give "3,7", which goes
			// into both IN clauses.
			for (OrgsData.Org org : deletedOrgsZonesMap.keySet()) {
				if (!xOrgsIDsList.toString().isEmpty()) {
					xOrgsIDsList.append(",");
				}
				xOrgsIDsList.append(org.id);
			}
			// The deleted map is cleared only after both DELETE statements return, so a failure
			// keeps the entries for the next save.
			if (!xOrgsIDsList.toString().isEmpty()) {
				sQuery = "DELETE FROM MISC_TABPARK_ORGS WHERE ID IN (" + xOrgsIDsList.toString() +
						")";
				xSqlConnection.update(sQuery);
				sQuery = "DELETE FROM MISC_TABPARK_ORGZONES WHERE ORG_ID IN (" + xOrgsIDsList.toString() +
						")";
				xSqlConnection.update(sQuery);
				deletedOrgsZonesMap.clear();
			}

			// Unmodified organisations are skipped. A modified one loses all its zone rows first,
			// so the loop further down can insert its current list without creating duplicates.
			for (OrgsData.Org org : OrgsData.get().orgsZonesMap.keySet()) {
				if (!org.isModified) {
					continue;
				}
				sQuery = "DELETE FROM MISC_TABPARK_ORGZONES WHERE ORG_ID=" + org.id;
				xSqlConnection.update(sQuery);
				// A new organisation is inserted and its id is replaced with the generated key
				// before the zone loop runs. This makes its zone rows reference the real id rather
				// than 0.
				if (org.isNewlyCreated) {
					sQuery = "INSERT INTO MISC_TABPARK_ORGS (NAME,TABNAME) VALUES (?,?)";
					xSqlConnection.update(sQuery, org.name, org.tabName);
					org.isModified = false;
					org.isNewlyCreated = false;
					org.id = xSqlConnection.queryLastAutoId("MISC_TABPARK_ORGS");
				} else {
					sQuery = "UPDATE MISC_TABPARK_ORGS SET NAME=?,TABNAME=? WHERE ID=" + org.id;
					xSqlConnection.update(sQuery, org.name, org.tabName);
				}
				for (ParkZone z : OrgsData.get().orgsZonesMap.get(org)) {
					if (z == null) {
						continue;
					}
					// Writes one row per non-null ParkZone, storing the restriction type by
					// constant name along with all three limits, whatever the type is.
					sQuery = "INSERT INTO MISC_TABPARK_ORGZONES (ORG_ID,ZONE_ID,TYPE,COMMON_VALUE,"
							+ "SEPARATED_GUEST_VALUE,SEPARATED_OWN_VALUE) VALUES (" + org.id + "," +
							z.zoneID + ",'" +
							z.restrictionType.name() + "'," + z.restrCommon + "," +
							z.restrSepGuest + "," + z.restrSepOwn + ")";
					xSqlConnection.update(sQuery);
				}
			}
		} catch (SQLException xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// Runs after the connection has been released. It opens no SQL connection of its own here
		// and works through SideParamTypesManager.
		resolveSideParams();

		try {
			async = new Message();
			async.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCTABPARK_UPDATED);
			Server.get().sendAsync(async);
		} catch (Message.EndOfBufferException ex) {
			Common.logException(ex);
		}
	}

	/**
	 * Adds a row for the given zone to every organisation, setting only ORG_ID and ZONE_ID. It
	 * does nothing when the global MISC_TABPARK_ENABLE is 0 or less, or when no connection is
	 * available.
	 */
	public static void pushNewZoneToSql(int iZoneID)
	{
		SqlConnection xSqlConnection = null;
		ArrayList<Org> xOrgsList;
		String sQuery;

		if (Globals.get().getInt("MISC_TABPARK_ENABLE") <= 0) {
			return;
		}

		try {
			xSqlConnection = SqlPool.alloc();
			if (xSqlConnection == null) {
				return;
			}
			// All organisations are read into a list first, so the result set has been fully read
			// before the inserts run on the same connection.
			xOrgsList = new ArrayList<Org>();
			ResultSet result =
					xSqlConnection.query("SELECT * FROM MISC_TABPARK_ORGS ORDER BY NAME,ID");
			while (result.next()) {
				Org org = new Org(result.getInt("ID"), result.getString("NAME"), result.getString("TABNAME"));
				xOrgsList.add(org);
			}

			for (Org org : xOrgsList) {
				sQuery = "INSERT INTO MISC_TABPARK_ORGZONES (ORG_ID,ZONE_ID"
						+ ") VALUES (" + org.id + "," + iZoneID + ")";
				xSqlConnection.update(sQuery);
			}

		} catch (SQLException xE) {
			Common.logException(xE);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Removes the rows of the given zone for all organisations, under the same enable and
	 * connection checks as pushNewZoneToSql.
	 */
	public static void deleteZoneFromSql(int iZoneID)
	{
		SqlConnection xSqlConnection = null;
		String sQuery;

		if (Globals.get().getInt("MISC_TABPARK_ENABLE") <= 0) {
			return;
		}

		try {
			xSqlConnection = SqlPool.alloc();
			if (xSqlConnection == null) {
				return;
			}
			sQuery = "DELETE FROM MISC_TABPARK_ORGZONES WHERE ZONE_ID=" + iZoneID;
			xSqlConnection.update(sQuery);
		} catch (SQLException xE) {
			Common.logException(xE);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Reloads OrgsData and then attaches each stored zone row to the organisation with the
	 * matching id. Both tables are refreshed afterwards. isUpdateIgnore stays set for the whole
	 * load, so refreshing the tables does not mark the tab as modified.
	 */
	@Override
	public void cfgToPanel()
	{
		isUpdateIgnore = true;
		SqlConnection xSqlConnection;

		xSqlConnection = SqlPool.alloc();
		try {
			OrgsData.get().reload();
			deletedOrgsZonesMap.clear();
			// The inner join skips rows whose zone no longer exists in ZONES. Ordering by ORG_ID
			// and then zone name keeps each organisation's list sorted by zone name.
			ResultSet result = xSqlConnection.query(
					"SELECT ORG_ID,ZONE_ID,TYPE,COMMON_VALUE,SEPARATED_GUEST_VALUE,SEPARATED_OWN_VALUE"
							+ " FROM MISC_TABPARK_ORGZONES "
							+ "INNER JOIN ZONES ON MISC_TABPARK_ORGZONES.ZONE_ID=ZONES.ID" +
							" ORDER BY MISC_TABPARK_ORGZONES.ORG_ID,ZONES.NAME");
			while (result.next()) {
				ParkZone parkZone = new ParkZone();
				parkZone.orgID = result.getInt("ORG_ID");
				parkZone.zoneID = result.getInt("ZONE_ID");
				// The name comes from baseParkZonesList, so it is null for a zone created after
				// this tab was built.
				parkZone.name = getZoneNameByID(parkZone.zoneID);
				// TYPE must hold NONE, COMMON or SEPARATED; valueOf throws
				// IllegalArgumentException for any other text.
				parkZone.restrictionType = RestrictionType.valueOf(result.getString("TYPE"));
				parkZone.restrCommon = result.getInt("COMMON_VALUE");
				parkZone.restrSepGuest = result.getInt("SEPARATED_GUEST_VALUE");
				parkZone.restrSepOwn = result.getInt("SEPARATED_OWN_VALUE");

				// Linear search of the map keys by id, because the map is keyed by Org objects and
				// not by ids.
				Org xCurrentOrg = null;
				for (Org org : OrgsData.get().orgsZonesMap.keySet()) {
					if (org.id == parkZone.orgID) {
						xCurrentOrg = org;
						break;
					}
				}

				OrgsData.get().orgsZonesMap.get(xCurrentOrg).add(parkZone);
			}

			orgsDataModel.fireTableDataChanged();
			zonesDataModel.fireTableDataChanged();
		} catch (SQLException xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		isUpdateIgnore = false;
	}

	/**
	 * Always accepts. Malformed numbers are turned into 0 in onApplyClicked instead of being
	 * rejected.
	 */
	@Override
	public boolean validateData()
	{
		return true;
	}

	/**
	 * Enables Apply and Cancel and records the unsaved edit for askToSaveModifications.
	 */
	private void onParamsChanged()
	{
		applyButton.setEnabled(true);
		cancelButton.setEnabled(true);
		isModified = true;
	}

	/**
	 * Copies the controls into the in-memory objects only; SQL is written later by panelToCfg. The
	 * organisation is flagged isModified so that the next save rewrites it.
	 */
	private void onApplyClicked()
	{
		isModified = false;

		if (selectedOrg != null) {
			selectedOrg.isModified = true;
			selectedOrg.name = orgNameField.getText();
			selectedOrg.tabName = orgTabNameField.getText();
			if (selectedParkZone != null) {
				// The radio group picks the type, and with no COMMON or SEPARATED button selected
				// the type falls back to NONE.
				selectedParkZone.restrictionType = restrCommonButton.isSelected() ?
						RestrictionType.COMMON :
						restrSeparateButton.isSelected() ? RestrictionType.SEPARATED : RestrictionType.NONE;
				// Each limit is parsed only when its validator accepts the field; otherwise 0 is
				// stored. All three limits are written whatever type is chosen.
				selectedParkZone.restrCommon =
						restrCommonValidator.validate() ? Integer.parseInt(restrCommonField.getText()) : 0;
				selectedParkZone.restrSepGuest = restrSeparateGuestValidator.validate() ?
						Integer.parseInt(restrSeparateGuestField.getText()) :
						0;
				selectedParkZone.restrSepOwn = restrSeparateOwnValidator.validate() ?
						Integer.parseInt(restrSeparateOwnField.getText()) :
						0;
			}
			orgsDataModel.fireTableDataChanged();
		}

		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);

		notifyChangeListeners();
	}

	/**
	 * Drops unsaved edits by reloading the controls from the selected organisation. isModified is
	 * cleared first, so the reload does not ask about saving again.
	 */
	private void onCancelClicked()
	{
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);
		isModified = false;

		onOrgsTableSelectionChanged();
	}

	/**
	 * Returns false when the user refuses to drop unsaved edits, and true otherwise; after a
	 * confirmed drop it returns true.
	 */
	private boolean askToSaveModifications()
	{
		if (isModified) {
			if (!Common.askConfirm(this, Common.getStr("Common.askToDropModifications.Text"))) {
				// The listener is detached while the previous row is reselected. Otherwise the
				// reselection would call back into onOrgsTableSelectionChanged and ask the user
				// again.
				orgsTable.getSelectionModel().removeListSelectionListener(orgsTableSelectionListener);
				if (iSelectedOrgIndex != -1) {
					orgsTable.getSelectionModel().setSelectionInterval(iSelectedOrgIndex, iSelectedOrgIndex);
				} else {
					orgsTable.clearSelection();
				}
				orgsTable.getSelectionModel().addListSelectionListener(orgsTableSelectionListener);
				return false;
			} else {
				// Discards the edits and reloads the current selection before the caller goes on.
				onCancelClicked();
			}
		}

		return true;
	}

	ListSelectionListener orgsTableSelectionListener = new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent event)
		{
			isUpdateIgnore = true;
			onOrgsTableSelectionChanged();
			isUpdateIgnore = false;
		}
	};

	/**
	 * Maps the selected row to an organisation in the same way OrgsDataModel does, and fills the
	 * name fields. The zone selection is reset, so the zone restriction panel stays hidden until a
	 * zone is picked.
	 */
	private void onOrgsTableSelectionChanged()
	{
		if (!askToSaveModifications()) {
			return;
		}

		iSelectedOrgIndex = orgsTable.getSelectedRow();
		selectedOrg = null;
		if (iSelectedOrgIndex != -1) {
			OrgsData.Org xOrgsArr[] = new OrgsData.Org[OrgsData.get().orgsZonesMap.size()];
			xOrgsArr = OrgsData.get().orgsZonesMap.keySet().toArray(xOrgsArr);
			selectedOrg = xOrgsArr[iSelectedOrgIndex];
		}

		if (selectedOrg != null) {
			isUpdateIgnore = true;
			orgNameField.setText(selectedOrg.name);
			orgTabNameField.setText(selectedOrg.tabName);
			// Refreshes the zone table, because it shows the same zones for each organisation
			// while its restriction data belongs to the newly selected one.
			zonesDataModel.fireTableDataChanged();
			isUpdateIgnore = false;
		}
		selectedParkZone = null;
		updateControlsState();
	}

	/**
	 * Shows or hides the panels depending on what is selected. The checked radio button decides
	 * which limit fields can be edited and which validators are bound to them: COMMON unlocks the
	 * common field, and SEPARATED unlocks the guest and own fields.
	 */
	private void updateControlsState()
	{
		if (removeOrgButton != null) {
			removeOrgButton.setEnabled(selectedOrg != null);
		}

		if (editOrgPanel != null) {
			editOrgPanel.setVisible(selectedOrg != null);
		}

		if (editOrgZonesAndZoneParamsPanel != null) {
			editOrgZonesAndZoneParamsPanel.setVisible(selectedOrg != null);
		}

		if (selectedOrg != null) {
			editOrgZonePanel.setVisible(selectedParkZone != null);
			if (selectedParkZone != null) {
				if (restrCommonButton.isSelected()) {
					restrCommonField.setEditable(true);
					restrCommonValidator.bindTo(restrCommonField);
					restrSeparateGuestField.setEditable(false);
					restrSeparateOwnField.setEditable(false);
					restrSeparateGuestValidator.unbind();
					restrSeparateOwnValidator.unbind();
				} else if (restrSeparateButton.isSelected()) {
					restrCommonField.setEditable(false);
					restrCommonValidator.unbind();
					restrSeparateGuestField.setEditable(true);
					restrSeparateGuestValidator.bindTo(restrSeparateGuestField);
					restrSeparateOwnField.setEditable(true);
					restrSeparateOwnValidator.bindTo(restrSeparateOwnField);
				} else {
					restrCommonField.setEditable(false);
					restrSeparateGuestField.setEditable(false);
					restrSeparateOwnField.setEditable(false);
					restrCommonValidator.unbind();
					restrSeparateGuestValidator.unbind();
					restrSeparateOwnValidator.unbind();
				}
			}
		}
	}

	/**
	 * Appends an organisation with id 0 and flags it as new and modified. Its name is the
	 * localized "Org" text plus the next count; with 3 organisations the suffix is 4.
	 */
	private void onAddOrgClicked()
	{
		if (!askToSaveModifications()) {
			return;
		}

		Org xOrg = new Org(0, Common.getStr("misc.TabParkOrgsEditTab.Org") + " " +
				(OrgsData.get().orgsZonesMap.size() + 1), "");
		xOrg.isNewlyCreated = true;
		xOrg.isModified = true;
		// Each organisation gets its own ParkZone copies, so editing one organisation's zone
		// settings cannot change another's.
		ArrayList<ParkZone> xPzListTemp = new ArrayList<ParkZone>();
		for (ParkZone pz : baseParkZonesList) {
			xPzListTemp.add(new ParkZone(pz.zoneID, pz.name));
		}
		OrgsData.get().orgsZonesMap.put(xOrg, xPzListTemp);

		orgsDataModel.fireTableDataChanged();
		// Selecting the last row assumes the new key is iterated last in orgsZonesMap. The
		// selection change then loads the new organisation through the table listener.
		orgsTable.setRowSelectionInterval(OrgsData.get().orgsZonesMap.size() - 1,
				OrgsData.get().orgsZonesMap.size() - 1);

		notifyChangeListeners();
	}

	/**
	 * Moves the selected organisation into deletedOrgsZonesMap so that panelToCfg removes it from
	 * SQL, and discards pending edits without asking.
	 */
	private void onRemoveOrgClicked()
	{
		if (selectedOrg != null) {
			deletedOrgsZonesMap.put(selectedOrg, OrgsData.get().orgsZonesMap.get(selectedOrg));
			OrgsData.get().orgsZonesMap.remove(selectedOrg);
			selectedOrg = null;
			iSelectedOrgIndex = -1;
			applyButton.setEnabled(false);
			cancelButton.setEnabled(false);
			isModified = false;

			orgsDataModel.fireTableDataChanged();

			notifyChangeListeners();
		}
	}

	/**
	 * Returns the first matching name from the construction-time snapshot, or null when the id is
	 * not in it.
	 */
	private String getZoneNameByID(int iZoneID)
	{
		for (ParkZone pz : baseParkZonesList) {
			if (pz.zoneID == iZoneID) {
				return pz.name;
			}
		}
		return null;
	}

	/**
	 * Resets the restriction controls and then loads the selected zone's settings for selectedOrg.
	 * If the organisation has no entry for that zone, an entry of type NONE is appended and the
	 * tab is marked modified. onParamsChanged is called directly so that it takes effect even
	 * though isUpdateIgnore is set.
	 */
	private void onZonesTableSelectionChanged()
	{
		selectedParkZone = null;
		restrNoneButton.setSelected(true);
		restrCommonField.setText("");
		restrSeparateGuestField.setText("");
		restrSeparateOwnField.setText("");
		restrCommonField.setEditable(false);
		restrSeparateGuestField.setEditable(false);
		restrSeparateOwnField.setEditable(false);

		if (selectedOrg == null) {
			return;
		}

		// The row index is used as the zone data holder index, as in ZonesDataModel.
		int iCurrentZoneIndex = zonesTable.getSelectedRow();
		if (iCurrentZoneIndex != -1) {
			Zone xSelectedZone = Database.getZoneDataHolder().getItem(iCurrentZoneIndex);
			if (xSelectedZone != null) {
				selectedParkZone = OrgsData.get().getParkZone(selectedOrg, xSelectedZone.id);
				if (selectedParkZone == null) {
					selectedParkZone = new ParkZone(xSelectedZone.id, xSelectedZone.name);
					OrgsData.get().orgsZonesMap.get(selectedOrg).add(selectedParkZone);
					onParamsChanged();
				}
			}
		}

		// Only COMMON and SEPARATED fill fields. For NONE, the reset above leaves NONE selected
		// and the fields empty.
		if (selectedParkZone != null) {
			if (selectedParkZone.restrictionType.equals(RestrictionType.COMMON)) {
				restrCommonButton.setSelected(true);
				restrCommonField.setText(String.valueOf(selectedParkZone.restrCommon));
				restrCommonField.setEditable(true);
				restrSeparateGuestField.setEditable(false);
				restrSeparateOwnField.setEditable(false);
			} else if (selectedParkZone.restrictionType.equals(RestrictionType.SEPARATED)) {
				restrSeparateButton.setSelected(true);
				restrSeparateGuestField.setText(String.valueOf(selectedParkZone.restrSepGuest));
				restrSeparateOwnField.setText(String.valueOf(selectedParkZone.restrSepOwn));
				restrCommonField.setEditable(false);
				restrSeparateGuestField.setEditable(true);
				restrSeparateOwnField.setEditable(true);
			}
		}
		updateControlsState();
	}

	/**
	 * Keeps side parameters named after organisations in step with the current organisation names,
	 * across four side parameter tables. A matching parameter is forced to ENUM type, and its
	 * items are rebuilt whenever they differ from the names. Each rebuild saves that manager to
	 * SQL and sends a check message to the server.
	 */
	private void resolveSideParams()
	{
		boolean isServerNotifyNeeded = false;

		ArrayList<SideParamTypesManager> xSPTMs = new ArrayList<SideParamTypesManager>();
		xSPTMs.add(new SideParamTypesManager(SideParamType.TableId.PERSONAL));
		xSPTMs.add(new SideParamTypesManager(SideParamType.TableId.DEVICE));
		xSPTMs.add(new SideParamTypesManager(SideParamType.TableId.GUEST_APPL));
		xSPTMs.add(new SideParamTypesManager(SideParamType.TableId.GUEST_BINDING));

		for (SideParamTypesManager xSPTM : xSPTMs) {
			xSPTM.reload();
			for (SideParamType xSPT : xSPTM.getSideParams()) {

				// Rebuilt for each side parameter because the matching loop removes names from it.
				ArrayList<String> orgsNames = new ArrayList<String>();
				for (Org org : OrgsData.get().orgsZonesMap.keySet()) {
					orgsNames.add(org.name);
				}
				// Matches a trimmed name equal to the localized "Org" text, or equal to it with
				// one extra trailing character; any other parameter is skipped.
				if (!Common.getStr("misc.TabParkOrgsEditTab.Org").equals(xSPT.getName().trim()) &&
						!Common.getStr("misc.TabParkOrgsEditTab.Org")
								.equals(xSPT.getName().trim().substring(0, xSPT.getName().trim().length() - 1))) {
					continue;
				}
				// The items must match the organisation names one for one. For organisations A and
				// B, items [A] leave B unmatched, items [A, B, C] fail on C, and either case
				// triggers a rebuild.
				if (xSPT.getType().equals(SideParamType.Type.ENUM)) {
					for (String sItemName : xSPT.getParams()) {
						if (sItemName == null) {
							isServerNotifyNeeded = true;
							modifyEnumSideParamByOrgs(xSPT);
							break;
						}
						if (!orgsNames.contains(sItemName)) {
							isServerNotifyNeeded = true;
							modifyEnumSideParamByOrgs(xSPT);
							break;
						} else {
							// Removes one occurrence, so that duplicate items need duplicate
							// organisation names.
							orgsNames.remove(sItemName);
						}
					}
					if (!isServerNotifyNeeded) {
						if (orgsNames.isEmpty()) {
							continue;
						} else {
							isServerNotifyNeeded = true;
							modifyEnumSideParamByOrgs(xSPT);
						}
					}
				} else {
					// A matching parameter that is not ENUM is converted and filled with the
					// organisation names.
					xSPT.setType(SideParamType.Type.ENUM);
					isServerNotifyNeeded = true;
					modifyEnumSideParamByOrgs(xSPT);
				}

				// The flag is reset for each parameter, so each changed parameter causes its own
				// save and server message.
				if (isServerNotifyNeeded) {
					isServerNotifyNeeded = false;
					xSPTM.saveToSql();
					try {
						Message async = new Message();
						async.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKSIDEPARAMS);
						Server.get().sendAsync(async);
					} catch (Message.EndOfBufferException ex) {
						Common.logException(ex);
					}
				}
			}

		}
	}

	/**
	 * Replaces the enum items with all organisation names, sorted in natural String order with
	 * duplicates kept.
	 */
	private void modifyEnumSideParamByOrgs(SideParamType xSPT)
	{
		ArrayList<String> items = new ArrayList<String>();
		for (Org org : OrgsData.get().orgsZonesMap.keySet()) {
			items.add(org.name);
		}

		String[] names = new String[items.size()];
		names = items.toArray(names);
		Arrays.sort(names);

		items.clear();
		for (String sName : names) {
			items.add(sName);
		}

		xSPT.setParams(items);
	}
}
