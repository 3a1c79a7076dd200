/*
 * Models one payment account: a balance of a given account type that belongs to a personal data
 * item (objId). Creating and deleting rows run in a SyncTransaction together with their audit
 * record. Balance changes are sent to the server as GATE_PAYTRANS_REQUEST messages. An id of -1
 * marks an account that is not stored, and several operations return early on it.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@Getter
public class Account
{
	/**
	 * Operation codes sent to the server. SET carries a new balance, and ADD carries a signed
	 * amount, which is negative for withdrawals.
	 */
	private static final int OPERATION_TYPE_SET = 0;
	private static final int OPERATION_TYPE_ADD = 1;

	private int id = -1;
	/**
	 * Only typeId and objId have setters. The value changes only through the row constructor,
	 * updateValueFromDb or a successful executePayTrans.
	 */
	@Setter
	private int typeId = -1;
	@Setter
	private int objId = -1;
	private double value = 0;

	/**
	 * Accounts with id -1 are skipped. A null value in the map fails when it is unboxed to double.
	 */
	public static void setValues(@NonNull AuditPoint auditPoint, Map<Account, Double> accounts, PayOpType opType)
	{
		for (Account account : accounts.keySet())
		{
			if (account.id == -1) continue;
			executePayTransSetValueForAccount(auditPoint, account, accounts.get(account), opType.name());
		}
	}

	/**
	 * Unlike executePayTrans, this ignores the server's reply. It writes the audit record whenever
	 * the server is connected, never refreshes account.value, and sends no bill rows, only the -1
	 * terminator.
	 */
	private static void executePayTransSetValueForAccount(
			@NonNull AuditPoint auditPoint, Account account, double newValue, String opType)
	{
		if (!Server.get().isConnected()) return;
		Message request = new Message();
		try
		{
			request.putRequestHeader(ServerProtocol.GATE_PAYTRANS_REQUEST);
			request.putInt(account.id);
			request.putInt(OPERATION_TYPE_SET); // вид операции SET = установка значения
			request.putStr(Double.toString(newValue));
			request.putStr(opType); // вид транзакции
			request.putInt(ActiveUser.getId());
			request.putInt(-1); // нет данных чека
		}
		catch (Exception xE)
		{
			Common.fatalErrorNoOwner(xE.toString());
		}
		ServerRequestor.request(request, 1000);
		try
		{
			saveUpdateAudit(auditPoint, account, newValue);
		}
		catch (SQLException e)
		{
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}

	public Account()
	{

	}

	public Account(ResultSet row)
			throws SQLException
	{
		id = row.getInt("ID");
		typeId = row.getInt("TYPEID");
		objId = row.getInt("OBJID");
		value = Double.valueOf(row.getString("CURVALUE"));
	}

	public void insertNew()
			throws SQLException
	{
		insertNew(null);
	}

	public void insertNew(@Nullable AuditPoint auditPoint)
			throws SQLException
	{
		try (SyncTransaction transaction = new SyncTransaction())
		{
			String query = String.format((Locale) null, "INSERT INTO PAYACCS (TYPEID,OBJID,CURVALUE) VALUES (%d,%d,%f)",
										 new Object[]{
					Integer.valueOf(typeId),
					Integer.valueOf(objId),
					Double.valueOf(value)});
			transaction.update(query);
			// The id is assigned before the audit and the commit, so if either throws, the object
			// still holds the new id.
			id = transaction.compute(connection -> connection.queryLastAutoId("PAYACCS"));
			if (auditPoint != null) saveAddAudit(transaction, auditPoint);
			transaction.commit();
		}
	}

	public void delete(@NonNull AuditPoint auditPoint)
			throws SQLException
	{
		if (id == -1) return;
		try (SyncTransaction transaction = new SyncTransaction())
		{
			String query = String.format((Locale) null, "DELETE FROM PAYACCS WHERE ID=%d", new Object[]{Integer.valueOf(this.id)});
			transaction.update(query);
			// Cleared before saveDeleteAudit, which relies only on objId and typeId, and both are
			// still set.
			id = -1;
			saveDeleteAudit(transaction, auditPoint);
			transaction.commit();
		}
	}

	public void setValue(double newValue, PayOpType opType)
	{
		setValue(null, newValue, opType);
	}

	public void setValue(@Nullable AuditPoint auditPoint, double newValue, PayOpType opType)
	{
		if (id == -1) return;
		executePayTrans(auditPoint, OPERATION_TYPE_SET, newValue, opType.name(), ActiveUser.getId(), null);
	}

	public void withdraw(PayLogDetails bill)
	{
		if (id == -1) return;
		if (bill == null) return;
		// A bill is charged as an ADD of its negated total, so a 12.5 bill sends -12.5. No audit
		// record is written.
		executePayTrans(null, OPERATION_TYPE_ADD, -bill.getTotal(), "MENU_PAY", ActiveUser.getId(), bill);
	}

	public int hashCode()
	{
		return id;
	}

	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		if (!(obj instanceof Account)) return false;
		Account objImpl = (Account) obj;
		return id == objImpl.id;
	}

	/**
	 * Lets the balance go negative down to the type's credit. With a value of 50 and a credit of
	 * 20, amounts up to 70 pass and 70.01 fails. An unknown type gives no credit. The check uses
	 * the cached value, not a fresh read.
	 */
	public boolean canBeWithdraw(double amount)
	{
		AccType accType = Database.getAccTypesDataHolder().getItemById(typeId);
		double credit = accType == null ? 0.0 : accType.getCredit();
		return amount <= value + credit;
	}

	public String getTypeName()
	{
		AccType accType = Database.getAccTypesDataHolder().getItemById(typeId);
		// An unknown type yields a placeholder such as ??? (id=5) instead of null.
		return accType == null ? String.format("??? (id=%d)", typeId) : accType.getName();
	}

	public void updateValueFromDb()
			throws SQLException
	{
		// Refreshes only the balance. The typeId and objId fields are not re-read.
		if (id == -1) return;
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale) null, "SELECT CURVALUE FROM PAYACCS WHERE ID=%d", new Object[]{Integer.valueOf(this.id)});
			ResultSet sqlRes = xSqlConnection.query(query);
			sqlRes.next();
			value = Double.valueOf(sqlRes.getString("CURVALUE"));
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * Sends the operation to the server. Only when the server replies with code 0 does it write
	 * the optional audit record and re-read CURVALUE, so value shows the stored result rather than
	 * one computed locally. When the server is disconnected, gives no reply or returns any other
	 * code, nothing is audited and value is left as it was.
	 */
	public void executePayTrans(@Nullable AuditPoint auditPoint, int operation, double transValue, String opType, int userId, PayLogDetails details)
			//операция, значение, вид транзакции, детальный лог
	{
		if (!Server.get().isConnected())
		{
			return;
		}
		Message request = new Message();
		try
		{
			request.putRequestHeader(ServerProtocol.GATE_PAYTRANS_REQUEST);
			request.putInt(id);
			request.putInt(operation); // вид операции
			request.putStr(Double.toString(transValue));
			request.putStr(opType); // вид транзакции
			request.putInt(userId);
			// Each bill row is sent as item id, cost and count. The list always ends with -1,
			// which is also the only trailer when there is no bill.
			if (details != null)
			{
				for (int i = 0; i < details.getCount(); i++)
				{
					PayLogDetails.Row row = details.getRow(i);
					request.putInt(row.itemId);
					request.putStr(Double.toString(row.costValue));
					request.putStr(Double.toString(row.countValue));
				}
			}
			request.putInt(-1);
		}
		catch (Exception xE)
		{
			Common.fatalErrorNoOwner(xE.toString());
		}
		Message reply = ServerRequestor.request(request, 1000);

		if (reply == null)
		{
			return;
		}
		int resultCode = -1;
		try
		{
			// The first int of the reply is the result code. It stays -1 if it cannot be read, and
			// that counts as failure below.
			resultCode = reply.extractInt();
		}
		catch (Exception xE)
		{
			Common.fatalErrorNoOwner(xE.toString());
		}

		if (resultCode != 0)
		{
			return;
		}
		if (auditPoint != null)
		{
			try
			{
				// transValue is what gets audited as the new balance; for SET it is the balance
				// sent to the server.
				saveUpdateAudit(auditPoint, this, transValue);
			}
			catch (SQLException e)
			{
				Common.logException(e);
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			}
		}
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale) null, "SELECT CURVALUE FROM PAYACCS WHERE ID=%d", new Object[]{Integer.valueOf(id)});
			ResultSet sqlRes = xSqlConnection.query(query);
			sqlRes.next();
			value = Double.valueOf(sqlRes.getString("CURVALUE"));
		}
		catch (Exception xE)
		{
			Common.fatalErrorNoOwner(xE.toString());
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * Records the type name and the starting balance in the same transaction as the insert. The
	 * owner and the type must be in the cached holders, because their fields are read without null
	 * checks.
	 */
	private void saveAddAudit(SyncTransaction transaction, @NonNull AuditPoint ap)
			throws SQLException
	{
		PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
		AccType accType = Database.getAccTypesDataHolder().getItemById(typeId);
		AuditObject firstObject = AuditObject.of(item);
		AuditObject secondObject = AuditObject.of(accType);
		AuditDescription description = AuditDescription.of(AuditAction.EMP_PAY_ACCOUNT_ADD, accType.getName(), item.name);
		AuditValuesMap newValues = new AuditValuesMap();
		newValues.add(AuditField.PAY_ACCOUNT_TYPE, accType.getName());
		newValues.add(AuditField.PAY_ACCOUNT_BALANCE, value);

		AuditLog auditLog = AuditLog.builder(ap, description)
				.newValues(newValues)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();
		transaction.audit(auditLog);
	}

	/**
	 * Static and given the account explicitly, so both setValues and executePayTrans use it. The
	 * record goes straight to AuditService rather than through a transaction.
	 */
	private static void saveUpdateAudit(@NonNull AuditPoint ap, Account account, double newValue)
			throws SQLException
	{
		PersonalDataItem item = Database.getPersonalDataHolder().getById(account.objId);
		AccType accType = Database.getAccTypesDataHolder().getItemById(account.typeId);
		AuditObject firstObject = AuditObject.of(item);
		AuditObject secondObject = AuditObject.of(accType);
		AuditDescription description = AuditDescription.of(AuditAction.EMP_PAY_ACCOUNT_BALANCE_UPDATE, accType.getName(), item.name, String.valueOf(newValue));
		AuditValuesMap newValues = new AuditValuesMap();
		newValues.add(AuditField.PAY_ACCOUNT_BALANCE, newValue);

		AuditLog auditLog = AuditLog.builder(ap, description)
				.newValues(newValues)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();
		AuditService.staticLog(auditLog);
	}

	/**
	 * Written in the delete's transaction, so it is committed together with the row removal.
	 */
	private void saveDeleteAudit(SyncTransaction transaction, @NonNull AuditPoint ap)
			throws SQLException
	{
		PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
		AccType accType = Database.getAccTypesDataHolder().getItemById(typeId);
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
}
