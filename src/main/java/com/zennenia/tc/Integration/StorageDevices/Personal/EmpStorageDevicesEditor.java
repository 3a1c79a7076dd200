/*
 * Loads and saves the storage devices (KeyGuard key racks and ECOS devices) linked to one
 * employee, shown as a device table on the left and per-device settings panels on the right.
 * dbToPanelImpl switches to multi mode for any selection other than a single employee, and
 * otherwise loads that employee into the table and every settings panel. panelToDb picks a save
 * path by isMultiMode. The multi path only adds ECOS assignments. The single path first removes
 * devices marked for removal, then adds or syncs each device in settingsPanels, and writes an
 * audit entry for each change inside the same transaction. Both paths then let each settings panel
 * save itself.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardDeviceOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardTabPanel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EcosEquipmentListRepo;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

public class EmpStorageDevicesEditor extends AbstractLazyEditor implements EmpStorageDevicesEditorContext {

	/**
	 * Set by setMultiMode and cleared by dbToPanel; panelToDb uses it to choose the save path.
	 */
	private boolean isMultiMode = false; // true unless exactly one employee is selected

	private final AssociatedStorageDevicesTablePanel associatedStorageDevicesTablePanel;
	private final AssociatedStorageDevicesTableButtonsPanel associatedStorageDevicesTableButtonsPanel;

	/**
	 * One settings panel per listed device; load and both save paths iterate this map, and the
	 * multi-mode save casts every key to EcosDeviceOverviewData.
	 */
	@Getter
	private final Map<StorageDeviceOverviewData, StorageDevicesUserSettingsPanel> settingsPanels;
	
	@Getter
	private final JPanel settingsContainer;

	/**
	 * Stays -1 until dbToPanel has run for an employee.
	 */
	@Getter
	private int empIdFromLastUpdate = -1;

	/**
	 * While true, notifyParentListener drops change notifications.
	 */
	private boolean suppressMod = false;
	
	/**
	 * Entries are "empId_deviceId" for each ECOS device newly assigned by the latest save, e.g.
	 * employee 12 and device 7 give "12_7"; each save clears the set first.
	 */
	@Getter
	private final Set<String> insertedSchedulesForEmpDevs = new HashSet<>();

	/**
	 * For auditing.
	 */
	@Getter
	@NonNull private final AuditPoint auditPoint;

	private final EcosEquipmentRepo ecosEquipmentRepo = RepositoryProvider.getInstance().getRepository(EcosEquipmentRepo.class);
	private final EcosStorageDeviceRepo ecosStorageDeviceRepo = RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class);
	private final EcosEquipmentListRepo ecosEquipmentListRepo = RepositoryProvider.getInstance().getRepository(EcosEquipmentListRepo.class);


	/**
	 * Builds a two-column layout: buttons and table fill a fixed quarter-width west column, and
	 * the titled settings container sits in the east column.
	 */
	public EmpStorageDevicesEditor(@NonNull AuditPoint auditPoint){
		this.auditPoint = Objects.requireNonNull(auditPoint);
		associatedStorageDevicesTablePanel = new AssociatedStorageDevicesTablePanel(this);
		associatedStorageDevicesTableButtonsPanel = new AssociatedStorageDevicesTableButtonsPanel(this);

		settingsPanels = new HashMap<>();
		settingsContainer = new JPanel();
		settingsContainer.setLayout(new BorderLayout());

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// The width is locked to a quarter of the parent, e.g. a parent 800 wide gives 200; before
		// the panel is added to a parent it reports 0x0.
		var westPanel = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				var parent = this.getParent();
				if (parent == null)
					return new Dimension(0,0);
				
				return new Dimension((int)(0.25*parent.getWidth()), parent.getHeight());
			}
			
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
			
			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};
		
		westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
		westPanel.add(associatedStorageDevicesTableButtonsPanel);
		westPanel.add(associatedStorageDevicesTablePanel);
		// The glue pushes the buttons and table to the top of the column.
		westPanel.add(Box.createVerticalGlue());

		add(westPanel);

		add(Box.createHorizontalStrut(15));

		var eastPanel = new JPanel();

		eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
		eastPanel.add(Box.createVerticalStrut(15));
		eastPanel.add(settingsContainer);

		// The glue takes up any spare width between the west column and the east panel.
		add(Box.createHorizontalGlue());
		add(eastPanel);

		settingsContainer.setBorder(BorderFactory.createTitledBorder(Common.getStr("StorageDevices.Personal.settingsContainer.Title")));


	}

    /**
     * Checks if keyguard support is enabled.
     * 
     * @return true, if keyguard is enabled
     */
	public static boolean isFunctionKeyGuardEnabled(){
		// Both the global KEYGUARD_ENABLED value must be above zero and ModuleManager must report
		// KeyGuard enabled.
		return Globals.get().getInt("KEYGUARD_ENABLED") > 0 && ModuleManager.get().isKeyGuardEnabled();
	}
	
	
	/**
     * Checks if ECOS support is enabled.
     * 
     * @return true, if ECOS is enabled
     */
	public static boolean isFunctionEcosEnabled(){
		// Same double check as for KeyGuard, using ECOS_ENABLED and the ECOS module flag.
		return Globals.get().getInt("ECOS_ENABLED") > 0  && ModuleManager.get().isEcosEnabled();
	}

	@Override
	protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
		// Any multiple selection, the root, or a single department node counts as multi mode; only
		// the remaining case reads currentItems[0] as the one selected employee.
		if (selectionKind.isMultSelection() || selectionKind.isRootPresent() ||
				selectionKind.isSingleEmpDep() || selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep())
		{
			setMultiMode();
		}
		else // Employee selected only 
		{
			dbToPanel(currentItems[0].id);
		}
	}

	// single mode handling
	public void dbToPanel(int empId){
		// The mode and employee id are set before the table loads, so panels asking the context
		// see single mode.
		isMultiMode = false;
		empIdFromLastUpdate = empId;

		associatedStorageDevicesTablePanel.dbToPanel(empId);

		// Each settings panel reloads its own values for its device id and this employee.
		for(var entry : settingsPanels.entrySet()){
			var sdod = entry.getKey();
			var sdusp = entry.getValue();
			sdusp.dbToPanel(sdod.getId(), empId);
		}

	}

	private void setMultiMode(){
		// Data is cleared before the flag is set, so the editor holds no single-employee state in
		// multi mode.
		clear();
		isMultiMode = true;
	}

	public void clear(){
		// Only the map is emptied; settingsContainer keeps whatever components it currently holds.
		settingsPanels.clear();

		associatedStorageDevicesTablePanel.clearData();
	}

	/**
	 * Multi-mode save for one employee: it assigns each ECOS device in settingsPanels that the
	 * employee lacks, in one transaction, and never removes assignments.
	 */
	private void panelToDbMultiMode(int empId){
		insertedSchedulesForEmpDevs.clear();

		// nothing to save when no devices are listed in multi mode
		if(isMultiMode && associatedStorageDevicesTablePanel.getStorageDeviceOverviewList().isEmpty()){
			return;
		}

		// saving accesses
		var sdsInDb = ecosStorageDeviceRepo.findAssignedToEmp(empId);
		PersonalDataItem personalDataItem = Database.getPersonalDataHolder().getById(empId);
		try (var transaction = new SyncTransaction()) {
			for(var entry : settingsPanels.entrySet()){
				var sdod = (EcosDeviceOverviewData) entry.getKey();

				// Only missing assignments are inserted and audited, so saving again does not add
				// duplicates.
				if(!sdsInDb.contains(sdod)) {
					transaction.execute(connection -> ecosStorageDeviceRepo.assignToEmpById(connection, empId, sdod.getId()));

					insertedSchedulesForEmpDevs.add(empId + "_" + sdod.getId());
					saveLog(transaction, AuditAction.EMP_STORAGE_ADD, sdod, personalDataItem, getAuditValuesMapForScheduleValue(entry));
				}
			}

			transaction.commit();
		}catch (SQLException e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}

		// Settings panels save after and outside the assignment transaction.
		for(var entry: settingsPanels.entrySet()){
			var sdod = entry.getKey();
			var sdusp = entry.getValue();
			sdusp.panelToDb(sdod.getId(), empId);
		}
	}

	/**
	 * Single-mode save runs in phases: a removal transaction, an add/sync transaction, then a save
	 * for each settings panel, a table reload and a KeyGuard server notice.
	 */
	private void panelToDbSingleMode(int empId){
		insertedSchedulesForEmpDevs.clear();

		// saving accesses
		var sdsInDb = associatedStorageDevicesTablePanel.getSdsInDb();
		var sdsToRemove = associatedStorageDevicesTablePanel.getSdsToRemove();
		PersonalDataItem personalDataItem = Database.getPersonalDataHolder().getById(empId);

		try (var transaction = new SyncTransaction()) {
			for (StorageDeviceOverviewData sdod: sdsToRemove) {
				// The texts are deleted before the accounts because their subqueries read the text
				// ids from the account rows; in the other order those rows would be gone and the
				// texts would stay.
				if (sdod instanceof KeyGuardDeviceOverviewData) {
					String kaQuery = "DELETE FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID = ? AND PERSONAL_ID = ?";
					String removeAccountTextsQuery = "DELETE FROM KR_KG_TEXTS WHERE ID IN (SELECT NAME_TEXT_ID FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID = ? AND PERSONAL_ID = ?) OR ID IN (SELECT PHONE_TEXT_ID FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID = ? AND PERSONAL_ID = ?)";

					transaction.update(removeAccountTextsQuery, sdod.getId(), empId, sdod.getId(), empId);
					transaction.update(kaQuery, sdod.getId(), empId);
				} else if (sdod instanceof EcosDeviceOverviewData) {
					// For ECOS, the device assignment is revoked along with the employee's
					// equipment and equipment lists on that device.
					transaction.execute(connection -> ecosStorageDeviceRepo.revokeFromEmpById(connection, empId, sdod.getId()));
					transaction.execute(connection -> ecosEquipmentRepo.revokeFromEmpByDeviceId(connection, sdod.getId(), empId));
					transaction.execute(connection -> ecosEquipmentListRepo.revokeFromEmpByDeviceId(connection, sdod.getId(), empId));
				}

				// One remove entry is audited per removed device, whatever its type.
				saveLog(transaction, AuditAction.EMP_STORAGE_REMOVE, sdod, personalDataItem);
			}

			transaction.commit();
		}catch (SQLException e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}

		try (var transaction = new SyncTransaction()) {
			for(var entry : settingsPanels.entrySet()){
				var sdod = entry.getKey();

				PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);


				if (sdod instanceof KeyGuardDeviceOverviewData) {
					Integer textsNameId = null,
							textsPhoneId = null;

					// Number and name are cut to 31 characters, e.g. a 40-character name keeps its
					// first 31.
					String empNumber = emp.number.length() > 31 ? emp.number.substring(0,31) : emp.number;
					String empName = emp.name.length() > 31 ? emp.name.substring(0,31) : emp.name;

					// For a newly added key rack, two text rows are created, and each id is read
					// right after its own insert so the last auto id matches it.
					if (!sdsInDb.contains(sdod)) {
						transaction.update("INSERT INTO KR_KG_TEXTS (TEXT, KEYRACK_ID) VALUES (?, ?)", empName, sdod.getId());
						textsNameId = transaction.compute(connection -> connection.queryLastAutoId("KR_KG_TEXTS"));

						transaction.update("INSERT INTO KR_KG_TEXTS (TEXT, KEYRACK_ID) VALUES (?, ?)", empNumber, sdod.getId());
						textsPhoneId = transaction.compute(connection -> connection.queryLastAutoId("KR_KG_TEXTS"));
					} else {
						ResultSet rs;

						// For an existing key rack, the text ids are taken from any one of the
						// employee's account rows there.
						rs = transaction.compute(connection -> connection.query("SELECT NAME_TEXT_ID, PHONE_TEXT_ID FROM KR_KG_KEY_ACCOUNTS WHERE PERSONAL_ID="+empId+" AND KEYRACK_ID = "+sdod.getId()+" LIMIT 1"));
						if (rs.next()) {
							textsNameId = rs.getInt("NAME_TEXT_ID");
							textsPhoneId = rs.getInt("PHONE_TEXT_ID");
						}

						// With no account row found, the texts and card count for this rack are
						// left unchanged.
						if (textsNameId == null || textsPhoneId == null)
							continue;

						// only the texts are updated
						transaction.update("UPDATE KR_KG_TEXTS SET TEXT=? WHERE ID=?", empName, textsNameId);
						transaction.update("UPDATE KR_KG_TEXTS SET TEXT=? WHERE ID=?", empNumber, textsPhoneId);
					}

					Integer kgKeysCount = null,
							empKeysCount = null;

					ResultSet rs;

					// Card accounts on this rack are compared with the employee's personal keys to
					// bring the count of accounts in line.
					rs = transaction.compute(connection -> connection.query("SELECT COUNT(*) AS R FROM KR_KG_KEY_ACCOUNTS WHERE TYPE = 'CARD' AND PERSONAL_ID = "+empId+" AND KEYRACK_ID = "+sdod.getId()));
					if (rs.next())
						kgKeysCount = rs.getInt("R");

					rs = transaction.compute(connection -> connection.query("SELECT COUNT(*) AS R FROM PERSONAL_KEYS WHERE EMP_ID = "+empId));
					if (rs.next())
						empKeysCount = rs.getInt("R");

					if (kgKeysCount != null && empKeysCount != null) {
						// the employee's own code key counts as one more key
						rs = transaction.compute(connection -> connection.query("SELECT CODEKEY FROM PERSONAL WHERE ID="+empId));
						if (rs.next()) {
							// A non-null CODEKEY adds one to the required count.
							if (rs.getBytes("CODEKEY") != null)
								empKeysCount++;
						}

						// Missing accounts are inserted and each is audited, e.g. 1 account and 3
						// keys insert 2 rows with 2 add entries.
						for (int i = kgKeysCount; i < empKeysCount; i++) {
							transaction.update("INSERT INTO KR_KG_KEY_ACCOUNTS (PERSONAL_ID, KEYRACK_ID, NAME_TEXT_ID, PHONE_TEXT_ID, TYPE) VALUES ("+empId+","+sdod.getId()+","+textsNameId+","+textsPhoneId+",'CARD')");
							saveLog(transaction, AuditAction.EMP_STORAGE_ADD, sdod, personalDataItem);
						}

						// Surplus accounts are deleted in one statement with one audit entry, e.g.
						// 4 accounts and 2 keys delete 2 rows.
						if (kgKeysCount.intValue() > empKeysCount.intValue()){
							transaction.update("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE TYPE = 'CARD' AND PERSONAL_ID = "+empId+" AND KEYRACK_ID = "+sdod.getId()+" LIMIT "+(kgKeysCount.intValue() - empKeysCount.intValue()));
							saveLog(transaction, AuditAction.EMP_STORAGE_REMOVE, sdod, personalDataItem);
						}
					}
				}
				else if (sdod instanceof EcosDeviceOverviewData && !sdsInDb.contains(sdod)) {
			 		transaction.execute(connection -> ecosStorageDeviceRepo.assignToEmpById(connection, empId, sdod.getId()));

					insertedSchedulesForEmpDevs.add(empId + "_" + sdod.getId());
			 		saveLog(transaction, AuditAction.EMP_STORAGE_ADD, sdod, personalDataItem, getAuditValuesMapForScheduleValue(entry));
				}
			}

			transaction.commit();
		}catch (SQLException e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}

		for(var entry: settingsPanels.entrySet()){
			var sdod = entry.getKey();
			var sdusp = entry.getValue();
			sdusp.panelToDb(sdod.getId(), empId);
		}

		// The reload brings the table's database and removal sets up to date after the save.
		associatedStorageDevicesTablePanel.dbToPanel(empId);
		KeyGuardTabPanel.notifyServerDbUpdated();
	}

	/**
	 * The employee id is passed to whichever path isMultiMode selects.
	 */
	public void panelToDb(int empId){
		if(isMultiMode){
			panelToDbMultiMode(empId);
		}
		else{
			panelToDbSingleMode(empId);
		}
	}

	// context for the associated panels
	@Override
	public boolean isSuppressMod() {
		return suppressMod;
	}

	@Override
	public boolean isMultiMode() {
		return isMultiMode;
	}

	@Override
	public AssociatedStorageDevicesTablePanel getAssociatedTablePanel(){
		return associatedStorageDevicesTablePanel;
	}

	@Override
	public void notifyParentListener() {
		if(suppressMod)
			return;

		notifyNotifierListeners();
	}

	@Override
	public void setSuppressMod(boolean suppressMod){
		this.suppressMod = suppressMod;
	}


	/**
	 * Saves audit log.
	 *
	 * @param transaction opened transaction
	 * @param auditAction due action
	 * @param storageDeviceOverviewData storage device
	 * @param personalDataItem person
	 */
	private void saveLog(SyncTransaction transaction, AuditAction auditAction, StorageDeviceOverviewData  storageDeviceOverviewData, PersonalDataItem personalDataItem) throws SQLException {
		// Writes the same log with no new values.
		saveLog(transaction, auditAction, storageDeviceOverviewData, personalDataItem, null);
	}

	/**
	 * Saves audit log with new values.
	 *
	 * @param transaction opened transaction
	 * @param auditAction due action
	 * @param storageDeviceOverviewData storage device
	 * @param personalDataItem person
	 * @param newValues new values to add to the log
	 */
	private void saveLog(SyncTransaction transaction, AuditAction auditAction, StorageDeviceOverviewData  storageDeviceOverviewData, PersonalDataItem personalDataItem, AuditValuesMap newValues) throws SQLException {
		// The employee is the first object and the device the second; the description uses the
		// device type, vendor, name and the employee's name, and objLink points to the employee.
		// The log goes through the given transaction, so it commits or fails with the change it
		// records.
		AuditObject firstObject   = AuditObject.of(personalDataItem);
		AuditObject secondObject  = AuditObject.of(storageDeviceOverviewData);
		AuditDescription description = AuditDescription.of(auditAction, storageDeviceOverviewData.getDeviceType().toString(), storageDeviceOverviewData.getVendor().toString(), storageDeviceOverviewData.getName(), personalDataItem.name);
		AuditLog auditLog = AuditLog.builder(auditPoint, description)
				.newValues(newValues)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(personalDataItem.id)
				.build();

		transaction.audit(auditLog);
	}

	/**
	 * Returns the ECOS access schedule name for the audit log. The value is cast to
	 * EcosUserSettingsPanel, so callers pass only ECOS entries. When more than one device is
	 * selected in the table and this device is among them, the base settings panel's schedule is
	 * used instead of the device's own.
	 */
	private AuditValuesMap getAuditValuesMapForScheduleValue(Map.Entry<StorageDeviceOverviewData, StorageDevicesUserSettingsPanel> entry) {

		StorageDeviceOverviewData sdod = entry.getKey();

		AuditValuesMap auditValuesMap = new AuditValuesMap();

		EcosUserSettingsPanel settingsPanel = (EcosUserSettingsPanel) entry.getValue();
		String scheduleName = settingsPanel.getSelectedScheduleName();

		if (associatedStorageDevicesTablePanel.getSelectedStorageDevices().size() > 1 &&
				associatedStorageDevicesTablePanel.getSelectedStorageDevices().stream().anyMatch(device -> device.getId() == sdod.getId())) {
			scheduleName = associatedStorageDevicesTablePanel.getBaseSettingsPanel().getSelectedScheduleName();
		}

		auditValuesMap.add(AuditField.STORAGE_ECOS_ACCESS_SCHEDULE, scheduleName);

		return auditValuesMap;
	}

	@Override
	protected boolean canEditGlobalPersonalDataItem() {
		// Always returns true.
		return true;
	}
}
