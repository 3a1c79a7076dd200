/*
 * Backs the Swing table of an employee account editor and writes its changes to the PAYACCS table.
 * setSingle fills one row per account that an employee has. setMult fills one row per account
 * type, and each row then carries an add or remove mark or a new value for a whole set of
 * employees. Cell edits, addRow, delRow and onMod raise the isModified flag that apply checks in
 * single mode. apply either reconciles one employee's accounts row by row, or in multi mode hands
 * the work to a background thread that processes employees in packages of PACKAGE_SIZE, with
 * batched SQL, audit records and progress updates.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.LazyLoader;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.ui.progresstracker.ProgressController;
import com.zennenia.tc.ui.progresstracker.ProgressTracker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.NonNull;

class EmpAccEditorDataModel extends AbstractTableModel{

	/**
	 * Number of employee ids handled per package; 12001 ids give ((12001-1)/5000)+1 = 3 packages
	 * holding 5000, 5000 and 2001 ids.
	 */
	private static final int PACKAGE_SIZE = 5000;

	/**
	 * Localized suffixes that multi mode appends to the type name in column 1 to show a row's
	 * pending add, remove or value change.
	 */
	private String addedPostfix = Common.getStr("EmpAccEditor.addedPostfix");
	private String removedPostfix = Common.getStr("EmpAccEditor.removedPostfix");
	private String setPostfix = Common.getStr("EmpAccEditor.setPostfix");
	
	/**
	 * Действие над счетом при мультиредактировании.
	 */
	public enum  MultAction{
		/** Счет в исходном состоянии или ему установлено значение*/
		NO_ACTION, 
		/** Счет нужно добавить*/
		ADD,
		/** Счет нужно удалить*/ 
		REMOVE
	}

	/**
	 * Строка таблицы редактирования счета. Для однозначной идентификации используется поле accTypeId.
	 */
	public static class Row{
		public int accTypeId = -1;
		public String accTypeName = "";
		
		/** Значение счета. Если null - счет для данного сотрудника отсутствует.
		 */
		public Double value = null; //a value of this row
		
		/** Было ли изменено значение для данной строки 
		 */
		public boolean valueChanged = false;
		
		/** Id счета, -1 - если счета нет.
		 */
		public int accId = -1;
		
		/** Состояние строки при мультиредактировании 
		 */
		public MultAction multAction = null;
	}

	/**
	 * Editor used as parent for confirmation dialogs and told through notifyNotifierListeners
	 * after each accepted cell edit.
	 */
	private EmpAccEditor owner;

	
	/**
	 * Данные в таблице.
	 */
	private Vector<Row> data = new Vector<Row>();

	/**
	 * true если мульти-редактирование, false если редактирование одного работника 
	 */
	private boolean multMode;

	public EmpAccEditorDataModel(EmpAccEditor owner){
		this.owner = owner;
	}
	
	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 108;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only column 2, the value, is editable; in multi mode only rows marked NO_ACTION or ADD
		// accept edits, so a row marked REMOVE stays read-only.
		if(column == 2){
			if(multMode){
				if(row >= 0 && row < data.size()){
					Row r = data.get(row);
					return (r.multAction == MultAction.NO_ACTION || r.multAction == MultAction.ADD);
				}
				else
					return false;
			}
			else
				return true;
		}
		else
			return false;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Column 1 shows the type name and column 2 the value as text, or "" when the account is
		// absent; every other column and any out-of-range row give null.
		if(row >= 0 && row < data.size()){
			Row r = data.get(row);
			if(column == 1){
				if(multMode){
					// ADD is checked first, then REMOVE, then a changed value, so an added row
					// with an edited value still shows only the added suffix.
					if(r.multAction == MultAction.ADD)
						return r.accTypeName + " " + addedPostfix;
					else if (r.multAction == MultAction.REMOVE)
						return r.accTypeName + " " + removedPostfix;
					else if (r.valueChanged)
						return r.accTypeName + " " + setPostfix;
					else
						return r.accTypeName;
				}
				else
					return r.accTypeName;
			}
			else if(column == 2){
				return (r.value == null)?"":Double.toString(r.value);
			}
			else
				return null;
		}
		else return null;
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		if(row >= 0 && row < data.size()){
			Row r = data.get(row);
			if(column == 2){
				Double newValue = null;
				try{
					// Text that does not parse as a double, or a null aValue, leaves newValue
					// null; single mode then ignores the edit, while multi mode treats it as
					// clearing the value.
					newValue = Double.valueOf(aValue.toString().trim());
				}catch (Exception e){
					
				}
				
				if(multMode){
					// Any difference between old and new, including clearing a value to null,
					// needs the user's confirmation because it applies to every selected employee.
					if(r.value == null && newValue != null || 
					r.value != null && newValue == null ||
					r.value != null && newValue != null && !r.value.equals(newValue)){
						if(Common.askConfirm(owner, Common.getStr("EmpAccEditor.setValueMultWarning"))){
							r.value = newValue;
							r.valueChanged = true;
							fireTableRowsUpdated(row, row);
							owner.notifyNotifierListeners();
							isModified = true;
						}
					}
				}
				else{
					// Single mode ignores unparsable or empty input and an unchanged value, so the
					// row keeps its old value.
					if(newValue != null)
						if(!newValue.equals(r.value)){
							r.value = newValue;
							r.valueChanged = true;
							fireTableRowsUpdated(row, row);
							owner.notifyNotifierListeners();
							isModified = true;
						}
				}
			}
		}
	}

	/**
	 * Перегенерация таблицы.
	 */
	public void fireGlobalUpdate(){
		fireTableDataChanged();
	}
	
	public Row getRow(int idx){
		return data.get(idx);
	}
	
	/**
	 * Добавляет строку.
	 * @param r
	 */
	public void addRow(Row r){
		// The new row is always appended, so the insert event covers only the last index.
		data.add(r);
		int idx = data.size()-1;
		isModified = true;
		fireTableRowsInserted(idx, idx);
	}
	
	/**
	 * Удалить строку.
	 * @param idx
	 */
	public void delRow(int idx){
		// The row is removed before the event fires, so listeners see the shortened list; later
		// rows shift down by one index.
		data.remove(idx);
		isModified = true;
		fireTableRowsDeleted(idx, idx);
	}
	
	/**
	 * Load to table everything about employee. Previous content will be distroyed.
	 * @param empId
	 */
	public void setSingle(int empId){
		// Clearing isModified here means that loading never counts as a change.
		isModified = false;
		multMode = false;
		AccountSet as = new AccountSet();
		as.loadForEmp(empId);
		
		data.clear();
		
		for(int i = 0; i < as.getCount(); i++){
			Account a = as.getItem(i);
			Row row = new Row();
			row.accTypeId = a.getTypeId();
			row.accTypeName = Database.getAccTypesDataHolder().getNameById(a.getTypeId());
			row.value = a.getValue();
			row.valueChanged = false;
			row.accId = a.getId();
			// multAction stays null in single mode; the code reads it only when multMode is true.
			row.multAction = null;
			data.add(row);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Load to table everything that can be applied to a whole employee(s) set. Previous content will be distroyed.
	 */
	public void setMult(){
		isModified = false;
		multMode = true;
		
		AccTypesDataHolder tdh = Database.getAccTypesDataHolder();
		
		data.clear();
		
		for(int i = 0; i < tdh.getCount(); i++){
			AccType at = tdh.getItem(i);
			
			Row row = new Row();
			
			row.accTypeId = at.getId();
			row.accTypeName = at.getName();
			// No value and accId -1, because a multi-mode row describes an action over many
			// employees rather than one existing account.
			row.value = null;
			row.valueChanged = false;
			row.accId = -1;
			row.multAction = MultAction.NO_ACTION;
			
			data.add(row);
		}
		fireTableDataChanged();
	}

	/**
	 * Применяет изменения счетов. В режиме мульти-редактирования выполняется в фоне с отображением прогресса,
	 * иначе применяется к первому сотруднику из списка. Если изменений нет - закрывает progressTracker.
	 * @param applyAuditPoint - аудит пойнт для аудита.
	 * @param empIds - id сотрудников.
	 * @param progressTracker - индикатор прогресса.
	 * @throws SQLException 
	 */
	public void apply(@NonNull AuditPoint applyAuditPoint, List<Integer> empIds, ProgressTracker progressTracker) throws SQLException {
		if (multMode) {
			// In multi mode value edits and add/remove marks are checked here, while single mode
			// relies on isModified.
			if (data.stream().noneMatch(r -> r.valueChanged || r.multAction != MultAction.NO_ACTION)) {
				// Disposing the tracker when there is nothing to apply keeps the caller's progress
				// window from staying open.
				progressTracker.dispose();
				return;
			}
		} else {
			if (!isModified) {
				progressTracker.dispose();
				return;
			}
		}

		if (multMode) {
			ProgressController progressController = progressTracker.addTrack(Common.getStr("EmpAccEditor.applyingChanges"));
			// The work runs on an I/O executor thread; SQL errors there are logged and shown in a
			// dialog instead of reaching the caller.
			ExecutorProvider.ioBound().execute(() -> {
				try {
					applyMult(applyAuditPoint, empIds, progressTracker, progressController);
				} catch (SQLException e) {
					Common.logException(e);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				}
			});
			// The tracker is shown after the task is submitted, so it is visible while the
			// background thread runs.
			progressTracker.setVisible(true);
		} else {
			// Single mode applies the changes only to the first id in empIds.
			apply(applyAuditPoint, empIds.get(0));
		}

		// Reset right after scheduling, so in multi mode the flag is already false before the
		// background work finishes.
		isModified = false;
	}

	private void applyMult(@NonNull AuditPoint applyAuditPoint, List<Integer> empIds, ProgressTracker progressTracker, ProgressController progressController) throws SQLException {
		// Keeps only rows that carry a mark or an edited value; every package shares this same
		// list.
		var tempData = data.stream().filter(row -> row.multAction != MultAction.NO_ACTION || row.valueChanged).toList();

		int countPackage = ((empIds.size() -1) / PACKAGE_SIZE) + 1;
		progressController.onProgress(1);
		for (int i = 0; i < countPackage; i++) {
			// Each package is a subList view of empIds; the last one ends at empIds.size().
			List<Integer> packageIds = empIds.subList(i * PACKAGE_SIZE, Math.min((i + 1) * PACKAGE_SIZE, empIds.size()));
			applyMultPackage(applyAuditPoint, packageIds, progressController, i, countPackage, tempData);
		}

		progressController.onProgress(100);
		progressController.onComplete();
		progressTracker.dispose();
	}

	private void applyMultPackage(@NonNull AuditPoint applyAuditPoint, List<Integer> empIds, ProgressController progressController
			, int packageNumber, int countPackage, List<Row> tempData)
			throws SQLException {
		List<Account> addAccounts = new ArrayList<>();
		List<Account> removeAccounts = new ArrayList<>();
		Map<Account, Double> valueChangedAccounts = new HashMap<>();
		Map<Integer, AccountSet> accountSets = loadAccountSets(empIds);
		// Each package gets an equal slice of 0–100 and reports quarter steps within it; package 1
		// of 4 gives (1/4 + 0.25/4)*100 = 31.25, cast to 31.
		progressController.onProgress((int)(((float)packageNumber/countPackage + 0.25/countPackage) * 100));
		for (Integer id : empIds) {
			for (Row row : tempData) {
				// Employees without any account are absent from the map, so their lookup yields
				// null.
				Account account = accountSets.containsKey(id)? accountSets.get(id).findByType(row.accTypeId): null;
				// ADD creates an account only where that type is missing, REMOVE deletes only an
				// existing account, and a value edit touches only existing accounts.
				if (row.multAction == MultAction.ADD) {
					if (account == null) {
						account = new Account();
						account.setTypeId(row.accTypeId);
						account.setObjId(id);
						addAccounts.add(account);
					}
				} else if (row.multAction == MultAction.REMOVE) {
					if(account != null)
						removeAccounts.add(account);
				} else if(row.value != null && row.valueChanged){
					// NO_ACTION
					if(account != null && account.getValue() != row.value)
						valueChangedAccounts.put(account, row.value);
				}
			}
		}
		progressController.onProgress((int)(((float)packageNumber/countPackage + 0.5/countPackage) * 100));

		// Inserts, deletes and value updates run as separate calls, each in its own transaction.
		saveAccounts(applyAuditPoint, addAccounts);
		deleteAccounts(applyAuditPoint, removeAccounts);
		Account.setValues(applyAuditPoint, valueChangedAccounts, PayOpType.MANUAL_SET);
		progressController.onProgress((int)(((float)packageNumber/countPackage + 0.75/countPackage) * 100));

		// The accounts are reloaded so that the freshly inserted ones carry their database ids
		// before their values are set.
		accountSets = loadAccountSets(empIds);
		valueChangedAccounts.clear();
		for (Integer id : empIds) {
			for (Row row : tempData) {
				if (row.multAction == MultAction.ADD) {
					// The first pass inserted any missing account of this type, so the reload is
					// expected to find one for every employee.
					Account account = accountSets.get(id).findByType(row.accTypeId);
					// An added row with no value gets 0.0, written into the shared Row, so later
					// packages also see 0.0.
					if (row.value == null) {
						row.value = 0.0;
					}
					if (account.getValue() != row.value) {
						valueChangedAccounts.put(account, row.value);
					}
				}
			}
		}
		Account.setValues(applyAuditPoint, valueChangedAccounts, PayOpType.MANUAL_SET);
		progressController.onProgress((int)(((float)packageNumber/countPackage + 1.0/countPackage) * 100));
	}

	private Map<Integer, AccountSet> loadAccountSets(List<Integer> empIds) throws SQLException {
		Map<Integer, AccountSet> result = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		// Builds one IN list from the package's ids; ids 3 and 7 give "... OBJID IN (3,7)".
		sb.append("SELECT * FROM PAYACCS WHERE OBJID IN (");
		for (Integer empId : empIds) {
			sb.append(empId);
			sb.append(",");
		}
		sb.delete(sb.length() - 1, sb.length()); // delete last ","
		sb.append(")");

		ResultSet sqlRes = SqlConnection.staticQuery(sb.toString());
		while (sqlRes.next()) {
			Account tmpAcc = new Account(sqlRes);
			// Groups the result rows by owner id into one AccountSet per employee.
			if (result.containsKey(tmpAcc.getObjId()))
				result.get(tmpAcc.getObjId()).addAccount(tmpAcc);
			else{
				AccountSet accSet = new AccountSet();
				accSet.addAccount(tmpAcc);
				result.put(tmpAcc.getObjId(), accSet);
			}
		}
		return result;
	}

	private void saveAccounts(@NonNull AuditPoint applyAuditPoint, List<Account> accounts) throws SQLException {
		if (accounts.isEmpty())
			return;

		StringBuilder sb = new StringBuilder();
		// One multi-row INSERT covers every new account of the package.
		sb.append("INSERT INTO PAYACCS (TYPEID, OBJID, CURVALUE) VALUES ");
		for (Account acc : accounts) {
			// A null locale applies no localization, so %f always writes a dot as the decimal
			// separator.
			sb.append( String.format((Locale) null, "(%d, %d, %f)", acc.getTypeId(), acc.getObjId(), acc.getValue()));
			sb.append(", ");
		}
		// Drops the trailing ", " left after the last tuple.
		sb.delete(sb.length() - 2, sb.length());

		// The INSERT and one add-audit entry per account are committed together in one
		// transaction.
		try (SyncTransaction transaction = new SyncTransaction()) {
			transaction.update(sb.toString());
			for (Account acc : accounts) {
				saveAddAudit(transaction, applyAuditPoint, acc);
			}
			transaction.commit();
		}
	}

	private void deleteAccounts(@NonNull AuditPoint ap, List<Account> accounts) throws SQLException {
		if (accounts.isEmpty())
			return;

		// Accounts with id -1 have no database row, so they are left out of the DELETE.
		accounts = accounts.stream().filter(account -> account.getId() != -1).toList();

		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM PAYACCS WHERE ID IN (");
		for (Account acc : accounts) {
			sb.append(acc.getId());
			sb.append(",");
		}
		sb.delete(sb.length() - 1, sb.length()); // delete last ","
		sb.append(")");

		try (SyncTransaction transaction = new SyncTransaction()) {
			transaction.update(sb.toString());
			for (Account acc : accounts) {
				saveDeleteAudit(transaction, ap, acc);
			}
			transaction.commit();
		}
	}

	/**
	 * Records the employee and the account type as audited objects, and the type name and starting
	 * balance as new values, linked to the employee id.
	 */
	private void saveAddAudit(SyncTransaction transaction, @NonNull AuditPoint ap, Account account) throws SQLException {
		PersonalDataItem item = Database.getPersonalDataHolder().getById(account.getObjId());
		AccType accType = Database.getAccTypesDataHolder().getItemById(account.getTypeId());

		AuditObject firstObject = AuditObject.of(item);
		AuditObject secondObject = AuditObject.of(accType);

		AuditDescription description = AuditDescription.of(AuditAction.EMP_PAY_ACCOUNT_ADD, accType.getName(), item.name);

		AuditValuesMap newValues = new AuditValuesMap();
		newValues.add(AuditField.PAY_ACCOUNT_TYPE, accType.getName());
		newValues.add(AuditField.PAY_ACCOUNT_BALANCE, account.getValue());

		AuditLog auditLog = AuditLog.builder(ap, description)
				.newValues(newValues)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();

		transaction.audit(auditLog);
	}

	/**
	 * Builds the same kind of record as saveAddAudit, but with the remove action and without
	 * values.
	 */
	private void saveDeleteAudit(SyncTransaction transaction, @NonNull AuditPoint ap, Account account) throws SQLException {
		PersonalDataItem item = Database.getPersonalDataHolder().getById(account.getObjId());
		AccType accType = Database.getAccTypesDataHolder().getItemById(account.getTypeId());

		AuditObject firstObject = AuditObject.of(item);
		AuditObject secondObject = AuditObject.of(accType);

		AuditDescription description = AuditDescription.of(AuditAction.EMP_PAY_ACCOUNT_REMOVE, accType.getName(), item.name);

		AuditLog auditLog = AuditLog.builder(ap, description)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();

		transaction.audit(auditLog);
	}

	/** Применяет изменения счетов одного сотрудника: добавляет отсутствующие счета, меняет значения
	 * и удаляет счета, которых нет в таблице.
	 * @param ap - аудит пойнт для аудита.
	 * @param empId - id сотрудника.
	 * @throws SQLException 
	 */
	public void apply(@NonNull AuditPoint ap, int empId) throws SQLException {

		// The employee's accounts are loaded on the first get() and reused afterwards; a load
		// failure reports a fatal error and yields null.
		LazyLoader<AccountSet> accountSet = new LazyLoader<>(() -> {
			try {
				AccountSet data = new AccountSet();
				data.loadForEmp(empId);
				return data;
			} catch (Exception e) {
				Common.logException(e);
				Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				return null;
			}
		});

		for(Row row : data){
			// Every table row ends with an account of its type: a missing account is inserted and
			// then given the row's value, or 0.0 if the row has none.
			Account account = accountSet.get().findByType(row.accTypeId);
			if(account == null){
				// add new account
				Account newAccount = new Account();
				newAccount.setTypeId(row.accTypeId);
				newAccount.setObjId(empId);
				newAccount.insertNew(ap);
				if(row.value == null)
					row.value = 0.0;
				if(newAccount.getValue() != row.value){
					newAccount.setValue(ap, row.value, PayOpType.MANUAL_SET);
				}
			} else if(account.getValue() != row.value && row.valueChanged) {
				// change value
				account.setValue(ap, row.value, PayOpType.MANUAL_SET);
			}
			
			// what remains in the set is to be deleted
			if(account != null)
				accountSet.get().remove(account);
		}
		
		// delete accounts
		for(int i = 0 ; i < accountSet.get().getCount(); i++){
			// Accounts left in the set had no matching row, for example rows removed with delRow,
			// so they are deleted.
			Account account = accountSet.get().getItem(i);
			account.delete(ap);
		}
	}
	
	/**
	 * Set by addRow, delRow, cell edits and onMod, and cleared by setSingle, setMult and apply;
	 * apply reads it only in single mode.
	 */
	private boolean isModified;
	
	/**
	 * Marks the model as modified. Call it after a successful change other than editing a table cell value.
	 */
	public void onMod(){
		isModified = true;
	}
}
