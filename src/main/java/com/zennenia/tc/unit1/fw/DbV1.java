/*
 * Builds a device's key table and rule table from the database and writes both into the device's
 * external memory in one call. execute first reads the access point count and sector 0 from the
 * scan result, which give it the start sector and length of the key file and the rule file. It
 * then gathers the employees bound to every access point and drops any whose key is zero or has an
 * unsupported format. It picks one rule per employee, trims both tables to fit, and assigns rule
 * slots from 2 upward. It sorts the keys, lays everything out in UnitMemory regions and writes
 * them to the device. Every problem is logged to the progress dialog and keeps the dialog open
 * after completion.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DbV1 {

	/**
	 * One employee bound for the key file. refCount counts the access points that bind this
	 * employee, and ruleIndex is the rule file slot, or 1 when there is no rule.
	 */
	static class DbEmpRecordV1 implements Comparable<DbEmpRecordV1> {
		public int empId;
		public int ruleId;
		public PersonalDataItem personalDataItem;
		public int refCount;
		public int ruleIndex;

		@Override
		public int compareTo(DbEmpRecordV1 xMate) {
			byte[] key1 = personalDataItem.keys.get(0).key;
			byte[] key2 = xMate.personalDataItem.keys.get(0).key;

			for (int i = 0; i < 8; i++)
				if ((key1[i] & 0xFF) < (key2[i] & 0xFF))
					return -1;
				else if ((key1[i] & 0xFF) > (key2[i] & 0xFF))
					return 1;

			return 0;
		}

		/**
		 * Fills one 4-byte key slot: key bytes 1 to 3 go to iAddr..iAddr+2 and ruleIndex goes to
		 * iAddr+3. A key whose first byte is not 24 gets three zero bytes, but execute removes
		 * such keys before this is called.
		 */
		public void writeToMemory(UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException {
			byte[] key = personalDataItem.keys.get(0).key;

			if (key[0] == 24) {
				xMemory.setByte(iAddr + 0, key[1] & 0xFF); // address = Key[0]
				xMemory.setByte(iAddr + 1, key[2] & 0xFF); // address = Key[1]
				xMemory.setByte(iAddr + 2, key[3] & 0xFF); // address = Key[2]
			} else {
				xMemory.setByte(iAddr + 0, 0); // address = Key[0]
				xMemory.setByte(iAddr + 1, 0); // address = Key[1]
				xMemory.setByte(iAddr + 2, 0); // address = Key[2]
			}

			xMemory.setByte(iAddr + 3, ruleIndex); // address = Rule
		}
	}

	/**
	 * One distinct rule that at least one employee is bound to. Several employees that share a
	 * rule share this record, and ruleIndex is its slot, starting at 2.
	 */
	static class DbRuleRecord {
		public int ruleId;
		public AccessRule accessRule;
		public int ruleIndex;
	}

	/**
	 * Writes the key and rule files of the device built from the database.
	 */
	public static void execute(
			Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult
			, int iDevice // first access point
			, int iHaspId
			, ProgressDialog xProgressDialog
			, double dProgressMin
			, double dProgressMax
			, Map<Integer, AccessRule> xRuleDataHolder
	) {
		// Number of consecutive device ids, from iDevice up to iDevice+iNetIdCount-1, that the
		// queries below treat as this device's access points.
		int iNetIdCount = ConfScannerDialog.extractVarValueFromResult(xConfScanResult, iDevice, DevVar.FE_VAR_NETIDCOUNT);
		UnitMemory xMemHead = ConfScannerDialog.extractSector0FromResult(xConfScanResult, iDevice);
		UnitMemoryFile xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_KEYS);
		int iKeyFileDescOffset = xMemoryFile.getDescOffset();
		// In the file descriptor, the int at 0 is the start sector and the int at 4 is the length
		// in sectors.
		int iKeyFileStartSector = xMemoryFile.getInt(0);
		int iKeyFileLen = xMemoryFile.getInt(4);
		// Key slots are 4 bytes and sectors are 512 bytes, so each sector holds 128 keys. For
		// example, a length of 3 sectors gives 384 keys.
		int iKeyTotalMax = 128 * iKeyFileLen;

		xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_RULES);
		int iRuleFileDescOffset = xMemoryFile.getDescOffset();
		int iRuleFileStartSector = xMemoryFile.getInt(0);
		int iRuleFileLen = xMemoryFile.getInt(4);
		// Rule slots are 128 bytes, so a 512-byte sector holds 4 of them. A length of 1 sector
		// gives 4 slots, and two of those are reserved.
		int iRuleTotalMax = 4 * iRuleFileLen;

		// Keyed by employee id, so an employee bound to several access points becomes a single
		// record whose refCount grows.
		Hashtable<Integer, DbEmpRecordV1> xDbEmp = new Hashtable<>();
		boolean[] bControlsPerimeter = new boolean[4];
		SqlConnection xSqlConnection = null;

		try {
			// The finally block releases the connection on every path, including the early return
			// on error.
			xSqlConnection = SqlPool.alloc();

			for (int iAccessPoint = 0; iAccessPoint < iNetIdCount; iAccessPoint++) {
				String sQuery = "SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID=" + (iDevice + iAccessPoint);
				ResultSet xSqlRes = xSqlConnection.query(sQuery);

				while (xSqlRes.next()) {
					int iEmpId = xSqlRes.getInt("EMP_ID");
					PersonalDataItem xItem = Database.getPersonalDataHolder().getById(iEmpId);

					// Ids missing from the personal data holder and entries that are not employees
					// are skipped without a log line.
					if ((xItem == null) || !xItem.isEmp())
						continue;
					DbEmpRecordV1 xRecord = xDbEmp.get(iEmpId);

					if (xRecord == null) {
						xRecord = new DbEmpRecordV1();
						xRecord.empId = iEmpId;
						xRecord.ruleId = -1;
						xRecord.ruleIndex = 1;
						xRecord.personalDataItem = xItem;
						xRecord.refCount = 0;
						xDbEmp.put(iEmpId, xRecord);
					}
					xRecord.refCount++;
				}

				sQuery = "SELECT CONTROLSPERIMETER FROM DEVICES WHERE ID=" + Integer.toString(iDevice + iAccessPoint);
				xSqlRes = xSqlConnection.query(sQuery);

				// A missing row or a read failure only logs the error and counts as false; the
				// loop goes on to the next access point.
				try {
					xSqlRes.next();
					bControlsPerimeter[iAccessPoint] = xSqlRes.getBoolean("CONTROLSPERIMETER");
				} catch (Exception xE) {
					Common.logException(xE);
					bControlsPerimeter[iAccessPoint] = false;
				}
			}
		} catch (Exception xE) {
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// An employee bound to only some of the access points is only warned about. The record is
		// kept, so the key is still written to the device with all the others.
		for (DbEmpRecordV1 xRecord : xDbEmp.values())
			if (xRecord.refCount != iNetIdCount) {
				xProgressDialog
						.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.extraDevAccessGranted"),
								xRecord.personalDataItem.name));
				xProgressDialog.setCloseAfterCompletion(false);
			}

		// An explicit iterator lets records be removed during the traversal.
		for (Iterator<DbEmpRecordV1> xDbEmpValuesIterator = xDbEmp.values().iterator(); xDbEmpValuesIterator
				.hasNext();) {
			DbEmpRecordV1 xRecord = xDbEmpValuesIterator.next();
			byte[] key = xRecord.personalDataItem.keys.get(0).key;

			// Employees with an all-zero key are dropped without a log line.
			if (Common.isKeyZero(key)) {
				xDbEmpValuesIterator.remove();
				continue;
			}

			// Only keys whose first byte is 24 can be written by writeToMemory, so any other
			// format is logged and dropped.
			if (key[0] != 24) {
				xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.unknownKeyFormat"),
						xRecord.personalDataItem.name));
				xProgressDialog.setCloseAfterCompletion(false);
				xDbEmpValuesIterator.remove();
			}
		}

		// Over capacity, records are removed in Hashtable iteration order until the table fits.
		// That order is unspecified, so which employees are dropped does not follow names or ids.
		if (xDbEmp.size() > iKeyTotalMax) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.needMoreKeySpace"));
			xProgressDialog.setCloseAfterCompletion(false);
			while (xDbEmp.size() > iKeyTotalMax) {
				Iterator<DbEmpRecordV1> xExtraIterator = xDbEmp.values().iterator();
				xExtraIterator.next();
				xExtraIterator.remove();
			}
		}

		Hashtable<Integer, DbRuleRecord> xDbRule = new Hashtable<>();

		try {
			xSqlConnection = SqlPool.alloc();

			for (DbEmpRecordV1 xRecord : xDbEmp.values()) {
				String sQuery = "SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=" + xRecord.empId;
				ResultSet xSqlRes = xSqlConnection.query(sQuery);

				while (xSqlRes.next()) {
					int iRuleId = xSqlRes.getInt("RULE_ID");
					AccessRule xRule = xRuleDataHolder.get(iRuleId);

					if (xRule == null)
						continue;
					// Rules with a power index below 15 are skipped with a warning and never reach
					// the device.
					if (xRule.getPowerIdx() < 15) {
						xProgressDialog.addLogLine(String
								.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.strongRuleIgnored"),
										xRecord.personalDataItem.name));
						xProgressDialog.setCloseAfterCompletion(false);
						continue;
					}
					// Only the first accepted rule for an employee is used; any later binding is
					// warned about and ignored.
					if (xRecord.ruleId != -1) {
						xProgressDialog.addLogLine(String
								.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.secondRuleIgnored"),
										xRecord.personalDataItem.name));
						xProgressDialog.setCloseAfterCompletion(false);
						continue;
					}

					xRecord.ruleId = iRuleId;
					DbRuleRecord xRuleRecord = xDbRule.get(iRuleId);

					if (xRuleRecord == null) {
						xRuleRecord = new DbRuleRecord();
						xRuleRecord.accessRule = xRule;
						xDbRule.put(iRuleId, xRuleRecord);
					}
				}
			}

		} catch (Exception xE) {
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// The two reserved slots count against capacity. Math.max keeps the bound at 2 or more, so
		// a rule file of zero length makes the loop empty the table and stop instead of running
		// forever.
		if (xDbRule.size() + 2 > Math.max(iRuleTotalMax, 2)) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.needMoreRuleSpace"));
			xProgressDialog.setCloseAfterCompletion(false);
			while (xDbRule.size() + 2 > Math.max(iRuleTotalMax, 2)) {
				Iterator<DbRuleRecord> xExtraIterator = xDbRule.values().iterator();
				xExtraIterator.next();
				xExtraIterator.remove();
			}
		}

		// slots 0 and 1 of the rule file are reserved
		DbRuleRecord[] xDbRuleArray = new DbRuleRecord[2 + xDbRule.size()];
		// Slots 0 and 1 stay null and are never written; the write loop below starts at 2.
		xDbRuleArray[0] = null;
		xDbRuleArray[1] = null;
		int idx = 2;
		for (DbRuleRecord xRuleRecord : xDbRule.values()) {
			if (idx >= xDbRuleArray.length)
				Common.fatalError(xProgressDialog, "idx>=xDbRuleArray.length");
			xRuleRecord.ruleIndex = idx;
			xDbRuleArray[idx++] = xRuleRecord;
		}

		// Employees without a rule, or whose rule was dropped for lack of space, get slot 1.
		for (DbEmpRecordV1 xRecord : xDbEmp.values()) {
			DbRuleRecord xRuleRecord = xDbRule.get(xRecord.ruleId);

			if (xRuleRecord == null)
				xRecord.ruleIndex = 1;
			else
				xRecord.ruleIndex = xRuleRecord.ruleIndex;
		}

		DbEmpRecordV1[] xDbKeyArray = new DbEmpRecordV1[xDbEmp.size()];
		idx = 0;
		for (DbEmpRecordV1 xRecord : xDbEmp.values()) {
			if (idx >= xDbKeyArray.length)
				Common.fatalError(xProgressDialog, "idx>=xDbKeyArray.length");
			xDbKeyArray[idx++] = xRecord;
		}
		// Sorts the key slots in ascending unsigned key order using DbEmpRecordV1.compareTo.
		Arrays.sort(xDbKeyArray);

		// Only the sectors actually used are covered. For example, 130 keys need ceil(130/128) = 2
		// sectors, and 3 rules plus 2 reserved slots need ceil(5/4) = 2 sectors.
		int iKeySectorsUsed = (int) Math.ceil(xDbEmp.size() / 128.0);
		int iRuleSectorsUsed = (int) Math.ceil((2 + xDbRule.size()) / 4.0);

		// fill memory region(s) with db records
		UnitMemory xMemory = null;

		try {
			// The first region is the 4-byte used-slot count at offset 9 of the key file
			// descriptor.
			xMemory = new UnitMemory(iKeyFileDescOffset + 9, 4);
			xMemory.setInt(iKeyFileDescOffset + 9, xDbEmp.size()); // load the actual used slot count

			xMemory.addRegion(iRuleFileDescOffset + 9, 4);
			// The rule count stored here includes the two reserved slots.
			xMemory.setInt(iRuleFileDescOffset + 9, xDbRule.size() + 2); // load the actual used slot count

			xMemory.addRegion(512 * iKeyFileStartSector
					, 512 * iKeySectorsUsed);

			for (idx = 0; idx < xDbKeyArray.length; idx++) {
				DbEmpRecordV1 xRecord = xDbKeyArray[idx];

				// Key slot idx sits at 512*start sector + 4*idx, written in sorted order.
				xRecord.writeToMemory(xMemory, 512 * iKeyFileStartSector
						+ 4 * idx);
			}

			xMemory.addRegion(512 * iRuleFileStartSector
					, 512 * iRuleSectorsUsed);

			for (idx = 2; idx < xDbRuleArray.length; idx++) {
				DbRuleRecord xRuleRecord = xDbRuleArray[idx];
				// Rule slot idx sits at 512*start sector + 128*idx. For example, start sector 10
				// and idx 2 give 5120 + 256 = 5376.
				writeRuleV1ToMemory(xProgressDialog, xRuleRecord, xMemory,
						512 * iRuleFileStartSector
								+ 128 * idx);
			}

		} catch (Exception xE) {
			Common.logException(xE);
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.sysFormatError"));
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}

		// Only the device write is timed; for example, 2,500,000,000 ns is logged as 2.5 seconds.
		long lTime = System.nanoTime();
		int r = xMemory.writeToDevice(iDevice, true, xProgressDialog, dProgressMin, dProgressMax);

		if (r != UnitMemory.EXTMEM_OK) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.WriteFailed") + " " + r + " ("
					+ UnitMemory.extMemResultCodeToStr(r) + ")");
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		lTime = System.nanoTime() - lTime;
		double dTime = lTime / 1000000000.;
		xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.Ok"), dTime));
		return;
	}

	/**
	 * Writes one 128-byte rule slot. The header holds the year in bytes 0-1, the 1-based month in
	 * byte 2, the day in byte 3, the day count in byte 4, 0xFF in byte 5 and zeros in bytes 6-15.
	 * Each of up to seven days then takes 16 bytes at 16+16*i: out ranges at +0 and +4, in ranges
	 * at +8 and +12. 16 + 7*16 = 128 fills the slot exactly.
	 */
	private static void writeRuleV1ToMemory(ProgressDialog xProgressDialog, DbRuleRecord xRuleRecord, UnitMemory xMemory,
			int iAddr) throws UnitMemory.UnitMemoryException {
		AccessRule xRule = xRuleRecord.accessRule;

		Calendar xCal = Common.createCalendar();
		xCal.setTime(xRule.getStartDate());
		int iYear = xCal.get(Calendar.YEAR); // INTEGER
		// Calendar.MONTH is zero-based, so 1 is added to store 1 to 12.
		int iMonth = xCal.get(Calendar.MONTH) + 1;// BYTE (1..12)
		int iDay = xCal.get(Calendar.DAY_OF_MONTH);// BYTE (1..31)

		xMemory.setShort(iAddr + 0, iYear);
		xMemory.setByte(iAddr + 2, iMonth);
		xMemory.setByte(iAddr + 3, iDay);

		Vector<DayRule> xDays = xRule.getDays();

		// A rule with no days returns here, with only the start date written to its slot.
		if (xDays.size() == 0) {

			xProgressDialog.addLogLine(
					String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.noDaysInRule"), xRule.getName()));
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}

		// Only the first seven days fit in the slot; the rest are warned about and left out.
		if (xDays.size() > 7) {

			xProgressDialog.addLogLine(String
					.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanSevenDaysInRule"), xRule.getName()));
			xProgressDialog.setCloseAfterCompletion(false);
		}

		int iEffectiveDaysCount = Math.min(xDays.size(), 7);
		xMemory.setByte(iAddr + 4, iEffectiveDaysCount);

		for (int i = 0; i < iEffectiveDaysCount; i++) {
			DayRule xDay = xDays.get(i);

			// addr+16+16*i = start of occupied day info
			Vector<DayTimeRange> xOutList = xDay.getOut();

			// A missing out range is written with writeFfDayTimeRangeToMemory, so every day always
			// fills its 16 bytes.
			if (xOutList.size() >= 1)
				DbCommon.writeDayTimeRangeToMemory(xOutList.get(0), xMemory, iAddr + 16 + 16 * i + 0);
			else
				DbCommon.writeFfDayTimeRangeToMemory(xMemory, iAddr + 16 + 16 * i + 0);

			if (xOutList.size() >= 2)
				DbCommon.writeDayTimeRangeToMemory(xOutList.get(1), xMemory, iAddr + 16 + 16 * i + 4);
			else
				DbCommon.writeFfDayTimeRangeToMemory(xMemory, iAddr + 16 + 16 * i + 4);

			// A third or later out range is not written; it only produces a warning.
			if (xOutList.size() >= 3) {

				xProgressDialog.addLogLine(String
						.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoOutRanges"), xRule.getName()));
				xProgressDialog.setCloseAfterCompletion(false);
			}

			Vector<DayTimeRange> xInList = xDay.getIn();

			if (xInList.size() >= 1)
				DbCommon.writeDayTimeRangeToMemory(xInList.get(0), xMemory, iAddr + 16 + 16 * i + 8);
			else
				DbCommon.writeFfDayTimeRangeToMemory(xMemory, iAddr + 16 + 16 * i + 8);

			if (xInList.size() >= 2)
				DbCommon.writeDayTimeRangeToMemory(xInList.get(1), xMemory, iAddr + 16 + 16 * i + 12);
			else
				DbCommon.writeFfDayTimeRangeToMemory(xMemory, iAddr + 16 + 16 * i + 12);

			// A third or later in range is not written either; it only produces a warning.
			if (xInList.size() >= 3) {

				xProgressDialog.addLogLine(String
						.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoInRanges"), xRule.getName()));
				xProgressDialog.setCloseAfterCompletion(false);
			}
		}

		xMemory.setByte(iAddr + 5, 0xFF);

		// now blank the rest of the rule header (bytes 6..15)
		for (int i = 0; i < 10; i++)
			xMemory.setByte(iAddr + 6 + i, 0);

		// Special days are never written to the slot; their presence is only reported.
		Vector<DayRule> xSpecDays = xRule.getSpecDays();

		if (xSpecDays.size() != 0) {

			xProgressDialog.addLogLine(
					String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.specDaysFound"), xRule.getName()));
			xProgressDialog.setCloseAfterCompletion(false);
		}
	}
}
