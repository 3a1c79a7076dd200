/*
 * Builds an access database image from SQL tables and personal data and writes it to a master
 * controller whose linked followers occupy device offsets 1 to 3. executeImpl runs in stages:
 * device flags, employee bindings, rule bindings, device-rule masks, rule encoding, space checks,
 * memory layout, the device write and a server notification. Each rule is turned into bytes by
 * encodeRule, which uses dayRuleToIntervals, findIntervalList and getIntervalListOffset to share
 * identical interval lists. A failing stage logs to the progress dialog, keeps it open and
 * returns, so nothing reaches the device unless every stage before the write succeeded.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DbV4 {
	/**
	 * One employee slot in the key file: the device offsets the employee is bound to, plus either
	 * one rule or a list of rules that may be shared with other employees.
	 */
	static class DbEmpRecordV2 implements Comparable<DbEmpRecordV2> {
		public int empId;
		public PersonalDbData.Item personalDataItem;
		public boolean[] apAccess = new boolean[4];
		public ApplicableRulesList xApplicableRulesList = null;
		public AccessRule xSingleRule = null;
		/**
		 * Orders by the first 8 key bytes read as unsigned, so Arrays.sort puts the key file in
		 * ascending key order; masking with 0xff makes byte 0x80 sort after 0x7F instead of before
		 * it.
		 */
		public int compareTo(DbEmpRecordV2 xMate) {
			byte[] key1=personalDataItem.getKey();
			byte[] key2=xMate.personalDataItem.getKey();
			for (int i=0;i<8;i++) {
				if ((key1[i]&0xff)<(key2[i]&0xff)) return -1;
				if ((key1[i]&0xff)>(key2[i]&0xff)) return 1;
			}
			return 0;
		}
		/**
		 * Fills the first 3 bytes of a 7-byte key record from key bytes 1 to 3 when the first key
		 * byte is 0x18, and with zeros otherwise; executeImpl removes keys of any other form
		 * before this is called.
		 */
		public void writeKeyToMemory(UnitMemory xMemory,int iAddr) throws UnitMemory.UnitMemoryException {
			byte[] key = personalDataItem.getKey();
			if (key[0]==0x18) {
				xMemory.setByte(iAddr+0,key[1]&0xff);
				xMemory.setByte(iAddr+1,key[2]&0xff);
				xMemory.setByte(iAddr+2,key[3]&0xff);
			} else {
				xMemory.setByte(iAddr+0,0);xMemory.setByte(iAddr+1,0);xMemory.setByte(iAddr+2,0);
			}
		}
	}
	/**
	 * One time range of a day, tagged as "in" or "out"; encodeRule splits the range values into
	 * hours and minutes by dividing by 60.
	 */
	static class Interval implements Comparable<Interval> {
		public DayTimeRange range;
		public boolean in;
		public int compareTo(Interval o) {
			int r = range.get1().get()-o.range.get1().get();
			if (r==0) {
				boolean in1=in,in2=o.in;
				// Ranges with equal starts are ordered with "out" before "in", while two of the
				// same direction compare equal; for example, out at 480 sorts ahead of in at 480.
				if (in1) return in2?0:1; else return in2?-1:0;
			} else return r;
		}
		/**
		 * Compares start, end and direction, which lets Vector.equals in findIntervalList match
		 * whole interval lists element by element.
		 */
		public boolean equals(Object obj) {
			Interval o = (Interval)obj;
			return o.range.get1().get()==range.get1().get() && o.range.get2().get()==range.get2().get() && o.in==in;
		}
	}
	/**
	 * Rules of one employee with more than one rule, sorted by power index; employees with equal
	 * lists share one instance, and iRefCount counts them.
	 */
	static class ApplicableRulesList {
		public Vector<AccessRule> xApplicableRules = new Vector<AccessRule>();
		public int iRefCount=0;
		public int index=0;
		
		/**
		 * Equal means the same rule ids in the same positions. This overloads equals rather than
		 * overriding Object.equals, so the HashSet in executeImpl keys on identity and sharing is
		 * found by the explicit search loop instead.
		 */
		public boolean equals(ApplicableRulesList xMate) {
			if (xApplicableRules.size()!=xMate.xApplicableRules.size()) return false;
			for (int i=0;i<xApplicableRules.size();i++) {
				AccessRule xRule1 = xApplicableRules.get(i);
				AccessRule xRule2 = xMate.xApplicableRules.get(i);
				if (xRule1.getId()!=xRule2.getId()) return false;
			}
			return true;
		}
	}
	/**
	 * 
	 * @param xConfScanResult conf scanner result (must contain values 0x09 and 0x04, rest is filtered out)
	 * @param iDevice selected device
	 * @param iHaspId HASP ID
	 * @param xRuleDataHolder Map<Integer,AccessRule>: id->instance of AccessRule. It should contain all relevant rules, necesarily.
	 */
	public static void execute(Map<Integer,ConfScannerDialog.ResultRecord> xConfScanResult,
			int iDevice,int iHaspId,ProgressDialog xProgressDialog,double dProgressMin,double dProgressMax,
			PersonalDbData xPersonalDbData,Map<Integer,AccessRule> xRuleDataHolder) {
		// All working state lives in executeImpl's locals, so each call gets a fresh instance.
		DbV4 instance = new DbV4();
		instance.executeImpl(xConfScanResult, iDevice, iHaspId, xProgressDialog, dProgressMin, dProgressMax,
				xPersonalDbData,xRuleDataHolder);
	}
	private void executeImpl(Map<Integer,ConfScannerDialog.ResultRecord> xConfScanResult,
			int iDevice,int iHaspId,ProgressDialog xProgressDialog,double dProgressMin,double dProgressMax,
			PersonalDbData xPersonalDbData,Map<Integer,AccessRule> xRuleDataHolder) {
		// ---- Determine parameters
		// 0x09 - count of parametric netwroks on a controller
		// 0x04 - MASTER Id, point to one of sub-controllers
		SqlConnection xSqlConnection = null;
		// A -1 from either lookup, or more than 4 networks, ends the call with nothing logged or
		// written.
		int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(xConfScanResult,iDevice,DevVar.FE_VAR_FIRSTNETID);
		int iNetIdCount = ConfScannerDialog.extractVarValueFromResult(xConfScanResult,iDevice,DevVar.FE_VAR_NETIDCOUNT);
		if (iMasterNetId==-1 || iNetIdCount==-1 || iNetIdCount>4) {
			return;
		}
		// Only the master writes the image, which also covers its followers.
		if (!Database.getDeviceLinkDataHolder().isMaster(iDevice,iMasterNetId)) {
			// ------ not master, then return
			return;
		}
		// Offset 0 is the device itself; follower offsets run from 1 up to the smaller of 3 and
		// iNetIdCount-1. For example, iNetIdCount=2 looks up offset 1 only. A missing follower
		// stays -1 and gets no mapping, so rows for it are skipped below.
		int[] aApId = new int[] {-1,-1,-1,-1};
		HashMap<Integer,Integer> xApToOffset = new HashMap<Integer,Integer>();
		// The comma-separated id list is placed straight into the IN clause of every query that
		// follows.
		StringBuffer xApListSb = new StringBuffer();
		aApId[0]=iDevice;
		xApToOffset.put(iDevice,0);
		xApListSb.append(iDevice);
		for (int iOffset=1;iOffset<=3 && iOffset<iNetIdCount;iOffset++) {
			// if the linked device exist
			int iFollowerAp = Database.getDeviceLinkDataHolder().getFollower(iDevice,iOffset);
			aApId[iOffset] = iFollowerAp;
			if (iFollowerAp!=-1) {
				xApToOffset.put(iFollowerAp,iOffset);
				xApListSb.append(",");xApListSb.append(iFollowerAp);
			}
		}
		String sApList = xApListSb.toString();
		// Two bits per offset: bit 2*offset for PINMAGICA "ON" and bit 2*offset+1 for PINMAGICB
		// "ON". Both set at offset 2 give 0x30. The value is written at 0xc0.
		int iParamDataFlags1 = 0;
		xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PINMAGICA,PINMAGICB FROM DEVICES WHERE ID IN ("+sApList+")");
			while (xSqlRes.next()) {
				Integer xApOffset = xApToOffset.get(xSqlRes.getInt("ID"));
				if (xApOffset!=null) {
					if ("ON".equals(xSqlRes.getString("PINMAGICA"))) iParamDataFlags1|=(1<<(2*xApOffset+0));
					if ("ON".equals(xSqlRes.getString("PINMAGICB"))) iParamDataFlags1|=(1<<(2*xApOffset+1));
				}
			}
		} catch (Exception xE) {
			// Every database stage handles failure the same way: log, keep the dialog open and
			// return before the device write; the finally block returns the connection to the
			// pool.
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		// ---- Fill database with binding between APs and employers
		Hashtable<Integer,DbEmpRecordV2> xDbEmp = new Hashtable<Integer,DbEmpRecordV2> ();
		xSqlConnection=null;
		int debugCounter0 = 0;
		int debugCounter1 = 0;
		int debugCounter2 = 0;
		int debugCounter3 = 0;
		int debugCounter4 = 0;
		try {
			xSqlConnection=SqlPool.alloc();
			// Only employees with STATUS 'AVAILABLE' are selected, and rows are then dropped
			// unless the personal data has the id and isEmp() is true.
			String sQuery = "SELECT EMP_ID,DEV_ID FROM DEVBINDINGS WHERE DEV_ID IN ("+sApList+") AND EMP_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while (xSqlRes.next()) {
				debugCounter0++;
				Integer xApOffset = xApToOffset.get(xSqlRes.getInt("DEV_ID"));
				if (xApOffset==null) continue;
				debugCounter1++;
				int iEmpId = xSqlRes.getInt("EMP_ID");
				PersonalDbData.Item xItem = xPersonalDbData.getById(iEmpId);
				if (xItem==null) continue;
				debugCounter2++;
				if (!xItem.isEmp()) continue;
				debugCounter3++;
				// An employee bound to several listed devices keeps one record with several
				// apAccess flags set.
				DbEmpRecordV2 xRecord = xDbEmp.get(iEmpId);
				if (xRecord==null) {
					debugCounter4++;
					// -- This record has not been filled before, create it
					xRecord = new DbEmpRecordV2();
					xRecord.empId = iEmpId;
					xRecord.personalDataItem = xItem;
					xDbEmp.put(iEmpId,xRecord);
				}
				// xApOffset is 0 to 3, matching the four-entry apAccess array.
				xRecord.apAccess[xApOffset]=true;
			}
		} catch (Exception xE) {
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		// -- iterate employers and exclude wrong keys
		Iterator<DbEmpRecordV2> xDbEmpValuesIterator = xDbEmp.values().iterator();
		while (xDbEmpValuesIterator.hasNext()) {
			DbEmpRecordV2 xRecord = xDbEmpValuesIterator.next();
			byte[] key = xRecord.personalDataItem.getKey();
			if (Common.isKeyZero(key)) {
				xDbEmpValuesIterator.remove();
				continue;
			}
			if (key[0]!=0x18) {
				xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.unknownKeyFormat"),xRecord.personalDataItem.getName()));
				xProgressDialog.setCloseAfterCompletion(false);
				xDbEmpValuesIterator.remove();
			}
		}
		// ---- Determine binding between employers and rules taking into account availability date restriction
		Date xCurDate = Common.truncDate(new Date());
		xSqlConnection=null;
		HashSet<AccessRule> xAllRules = new HashSet<AccessRule>();
		HashSet<ApplicableRulesList> xApplicableRulesLists = new HashSet<ApplicableRulesList>();
		ApplicableRulesList xApplicableRulesList = new ApplicableRulesList();
		int iCurrentEmp = -1;
		try {
			xSqlConnection=SqlPool.alloc();
			// ORDER BY PERSONAL_ID groups rows per employee, and the loop acts as a group-by: when
			// the id changes, the previous employee's list is finalized. After the last row, one
			// extra pass with id -1 flushes the final employee.
			ResultSet xSqlRes = xSqlConnection.query("SELECT PERSONAL_ID,RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID IN ("+sApList+")) ORDER BY PERSONAL_ID");
			boolean bTerminate = false;
			while (!bTerminate) {
				int iNextEmpId,iNextRuleId;
				if (xSqlRes.next()) {
					iNextEmpId = xSqlRes.getInt("PERSONAL_ID");
					iNextRuleId = xSqlRes.getInt("RULE_ID");
				} else {
					iNextEmpId = -1;
					iNextRuleId = -1;
					bTerminate = true;
				}
				// Employees without a record (removed or not available) are passed over here, but
				// their rules were still added to xAllRules.
				if (iCurrentEmp!=iNextEmpId && iCurrentEmp!=-1) {
					DbEmpRecordV2 xRecord = xDbEmp.get(iCurrentEmp);
					if (xRecord!=null) {
						// ---- Terminate previous employer
						if (xApplicableRulesList.xApplicableRules.size()>1) {
							// ---- MUL rule (if 0-size then employee is restricted)
							// sort list 
							Collections.sort(xApplicableRulesList.xApplicableRules,new Comparator<AccessRule>() {
								public int compare(AccessRule xObj1,
										AccessRule xObj2) {
									int iPower1 = xObj1.getPowerIdx();
									int iPower2 = xObj2.getPowerIdx();
									if (iPower1<iPower2) return -1;
									if (iPower1==iPower2) return 0;
									return 1;
								}
							});
							// Linear search by content, because the set itself compares ids and
							// not list contents.
							ApplicableRulesList xExistentList = null;
							for (ApplicableRulesList xCurList:xApplicableRulesLists) {
								if (xCurList.equals(xApplicableRulesList)) {
									xExistentList = xCurList;
								}
							}
							if (xExistentList!=null) {
								xRecord.xApplicableRulesList = xExistentList;
								xExistentList.iRefCount++;
							} else {
								xRecord.xApplicableRulesList = xApplicableRulesList;
								xApplicableRulesLists.add(xApplicableRulesList);
								xApplicableRulesList.iRefCount=1;
							}
						} else if (xApplicableRulesList.xApplicableRules.size()==1) {
							xRecord.xSingleRule = xApplicableRulesList.xApplicableRules.get(0);
						}
					}
					// A new list per employee, so a list already registered or shared is never
					// appended to.
					xApplicableRulesList = new ApplicableRulesList();
				}
				iCurrentEmp = iNextEmpId;
				if (iNextEmpId!=-1) {
					// ---- Adjust re rule availability period
					AccessRule xRule = xRuleDataHolder.get(iNextRuleId);
					if (xRule!=null) {
						// A rule with power index 15 is kept whatever its end date; any other rule
						// is kept only if its end date is today or later.
						if (xRule.getPowerIdx()==15 || xRule.getEndDate().compareTo(xCurDate)>=0) {
							xApplicableRulesList.xApplicableRules.add(xRule);
							xAllRules.add(xRule);
						}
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
			xSqlConnection=null;
		}

		// ---- Create mapping of AP->rule (specifically allowed by rule)
		xSqlConnection=null;
		// For each rule, one bit per device offset it is bound to. A rule bound to offsets 0 and 2
		// gets 0b101 = 5.
		HashMap<Integer,Integer> xRuleIdToApMask = new HashMap<Integer,Integer>();
		try {
			xSqlConnection=SqlPool.alloc();
			for (AccessRule xRule:xAllRules) {
				int iResultMask = 0;
				ResultSet xSqlRes = xSqlConnection.query("SELECT DEV_ID FROM DEVRULEBINDINGS WHERE RULE_ID="+xRule.getId()+" AND DEV_ID IN ("+sApList+")");
				while (xSqlRes.next()) {
					Integer xApOffset = xApToOffset.get(xSqlRes.getInt("DEV_ID"));
					if (xApOffset!=null) iResultMask|=(1<<xApOffset);
				}
				xRuleIdToApMask.put(xRule.getId(),iResultMask);
			}
		} catch (Exception xE) {
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		
		// ---- Encode rules
		HashMap<Integer,byte[]> xRuleBinData = new HashMap<Integer, byte[]>();
		for (AccessRule xRule:xAllRules) {
			// encodeRule returns null when a rule has too many intervals; it has already logged
			// this, and the whole write is abandoned.
			byte[] b = encodeRule(xProgressDialog,xRule,xRuleIdToApMask.get(xRule.getId()));
			if (b==null) return;
			xRuleBinData.put(xRule.getId(),b);
		}
		
		// ---- Check expiration date (warning)
		for (DbEmpRecordV2 empRecord: xDbEmp.values()) {
			if (empRecord.personalDataItem.getExpTime()!=null) {
				xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.expTimeIgnored"),empRecord.personalDataItem.getName()));
				xProgressDialog.setCloseAfterCompletion(false);
			}
		}
		
		// ---- Allocate memory regions
		UnitMemory xMemHead = ConfScannerDialog.extractSector0FromResult(xConfScanResult,iDevice);
		UnitMemoryFile xMemoryFile;
		// key file info
		xMemoryFile = new UnitMemoryFile(xMemHead,UnitMemoryFile.FILEIDX_KEYS);
		int iKeyFileDescOffset = xMemoryFile.getDescOffset();
		int iKeyFileStartSector = xMemoryFile.getInt(0);
		int iKeyFileLen = xMemoryFile.getInt(4);
		// rule file info
		xMemoryFile = new UnitMemoryFile(xMemHead,UnitMemoryFile.FILEIDX_RULES);
		int iRuleFileDescOffset = xMemoryFile.getDescOffset();
		int iRuleFileStartSector = xMemoryFile.getInt(0);
		int iRuleFileLen = xMemoryFile.getInt(4);
		
		// ---- Looks like all the preparatory work has been done - now we can format key file
		
		// -- allocate storage for the key file
		int iKeyStorage1 = 7*xDbEmp.size();
		int iKeyStorage2 = 0;
		for (ApplicableRulesList xList: xApplicableRulesLists) {
			iKeyStorage2 += 2*(xList.xApplicableRules.size()+1);
		}
		if (iKeyStorage1+iKeyStorage2>512*iKeyFileLen) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.notEnoughKeySpace"));
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		
		// -- allocate storage in the rule file
		int iRuleStorage1 = 3*xAllRules.size();
		int iRuleStorage2 = 0;
		for (AccessRule xRule:xAllRules) {
			iRuleStorage2+=xRuleBinData.get(xRule.getId()).length;
		}
		if (iRuleStorage1+iRuleStorage2>512*iRuleFileLen) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.notEnoughRuleSpace"));
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		
		// -- collect persons sorted by key
		DbEmpRecordV2[] xEmpArr = new DbEmpRecordV2[xDbEmp.size()];
		int idx=0;
		for (DbEmpRecordV2 xRecord: xDbEmp.values()) xEmpArr[idx++]=xRecord;
		Arrays.sort(xEmpArr);
		
		// -- index rule lists
		ApplicableRulesList[] xApplicableRulesListArr = new ApplicableRulesList[xApplicableRulesLists.size()];
		idx=0;
		for (ApplicableRulesList xList: xApplicableRulesLists) {
			xList.index = idx;
			xApplicableRulesListArr[idx++]=xList;
		}
		
		// -- build lookup tables
		HashMap<Integer,Integer> xRuleIdToIndex = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> xRuleIndexToId = new HashMap<Integer,Integer>();
		idx=0;
		for (AccessRule xRule:xAllRules) {
			xRuleIdToIndex.put(xRule.getId(),idx);
			xRuleIndexToId.put(idx,xRule.getId());
			idx++;
		}
		
		// ---- compute used sector count
		int iKeySectorsUsed = (int)Math.ceil((iKeyStorage1+iKeyStorage2)/512.0);
		int iRuleSectorsUsed = (int)Math.ceil((iRuleStorage1+iRuleStorage2)/512.0);
		
		// -- create memory buffer
		UnitMemory xMemory=null;
		try{
			// The initial region covers exactly the two 4-byte values at 0xbc and 0xc0; each later
			// write is preceded by an addRegion covering it.
			xMemory = new UnitMemory(0xbc,8);
			// -- write HASP ID and flags
			xMemory.setInt(0xbc,iHaspId);
			xMemory.setInt(0xc0,iParamDataFlags1);
			// ---- Write total employee and rule counts
			xMemory.addRegion(iKeyFileDescOffset+9,4);
			xMemory.setInt(iKeyFileDescOffset+9,xEmpArr.length);
			xMemory.addRegion(iRuleFileDescOffset+9,4);
			xMemory.setInt(iRuleFileDescOffset+9,xAllRules.size());
			xMemory.addRegion(512*iKeyFileStartSector,512*iKeySectorsUsed);
			// -- write employee records
			for (idx=0;idx<xEmpArr.length;idx++) {
				// -- write key
				DbEmpRecordV2 xRecord = xEmpArr[idx];
				// flags byte - ap binding
				int iConf = 0;
				if (xRecord.apAccess[0]) {iConf|=2;}
				if (xRecord.apAccess[1]) {iConf|=8;}
				if (xRecord.apAccess[2]) {iConf|=0x20;}
				if (xRecord.apAccess[3]) {iConf|=0x80;}
				xRecord.writeKeyToMemory(xMemory,512*iKeyFileStartSector+7*idx);
				xMemory.setByte(512*iKeyFileStartSector+7*idx+3,iConf);
				// -- write reference to ruleset
				if (xRecord.xSingleRule!=null) {
					xMemory.setByte(512*iKeyFileStartSector+7*idx+4,0x80);
					xMemory.setShort(512*iKeyFileStartSector+7*idx+5,xRuleIdToIndex.get(xRecord.xSingleRule.getId()));
				} else if (xRecord.xApplicableRulesList!=null) {
					// Lists follow the 7-byte records; with 100 records and lists of 3 and 2
					// rules, the second list starts at 700+8=708.
					int iOffset = 7*xEmpArr.length;
					for (int i=0;i<xApplicableRulesListArr.length;i++) {
						if (xApplicableRulesListArr[i].equals(xRecord.xApplicableRulesList)) {
							break;
						}
						iOffset+=2*(xApplicableRulesListArr[i].xApplicableRules.size()+1);
					}
					xMemory.set3byteInt(512*iKeyFileStartSector+7*idx+4,iOffset);
				} else {
					xMemory.setByte(512*iKeyFileStartSector+7*idx+4,0x80);
					xMemory.setByte(512*iKeyFileStartSector+7*idx+5,0xff);
					xMemory.setByte(512*iKeyFileStartSector+7*idx+6,0xff);
				}
			}
			// Each list is written as 2-byte rule indexes followed by 0xffff, in the same order
			// and sizes the offsets above assumed.
			int iOffset = 7*xEmpArr.length;
			for (int i=0;i<xApplicableRulesListArr.length;i++) {
				ApplicableRulesList xList = xApplicableRulesListArr[i];
				for (int j=0;j<xList.xApplicableRules.size();j++) {
					xMemory.setShort(512*iKeyFileStartSector+iOffset,xRuleIdToIndex.get(xList.xApplicableRules.get(j).getId()));
					iOffset+=2;
				}
				xMemory.setShort(512*iKeyFileStartSector+iOffset,0xffff);
				iOffset+=2;
			}
			// ---- Write rules
			xMemory.addRegion(512*iRuleFileStartSector,512*iRuleSectorsUsed);
			{
				int iCurOffset=0;
				// -- rule offset table
				int iRuleOffset = 3*xAllRules.size();
				for (int i=0;i<xAllRules.size();i++) {
					xMemory.set3byteInt(512*iRuleFileStartSector+iCurOffset,iRuleOffset);
					iCurOffset+=3;
					iRuleOffset+=xRuleBinData.get(xRuleIndexToId.get(i)).length;
				}
				// -- rules
				for (int i=0;i<xAllRules.size();i++) {
					AccessRule xRule = xRuleDataHolder.get(xRuleIndexToId.get(i));
					int iRuleApMask = xRuleIdToApMask.get(xRule.getId())==null?0:xRuleIdToApMask.get(xRule.getId());
					byte[] bRuleData = xRuleBinData.get(xRule.getId());
					// Rule bodies are written in index order, directly after the table, matching
					// the offsets just computed.
					xMemory.setBytes(512*iRuleFileStartSector+iCurOffset,bRuleData);
					iCurOffset+=bRuleData.length;
				}
			}
		} catch (Exception xE) {
			// Any failure while laying out memory aborts before the device write.
			Common.logException(xE);
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.sysFormatError"));
			xE.printStackTrace();
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		// -- flush buffer
		long lTime = System.nanoTime();
		int r = xMemory.writeToDevice(iDevice,true,xProgressDialog,dProgressMin,dProgressMax);
		// A failed write is logged with its numeric code and text, and the server is not notified.
		if (r!=UnitMemory.EXTMEM_OK) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
			xProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		lTime = System.nanoTime()-lTime;
		double dTime = lTime/1000000000.0;
		xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.Ok"),dTime));
		try {
			// ---- notify server that the employee table has changed
			Message xMessage = new Message(1024*1024);
			xMessage.putAsyncHeader(151);
			xMessage.putShort(iDevice);
			xMessage.putShort(0);
			// AP list
			for (int i=1;i<=3;i++) {
				if (aApId[i]!=-1) xMessage.putShort(aApId[i]);
			}
			xMessage.putShort(0);
			// employee id to slot index mapping
			for (int i=0;i<xEmpArr.length;i++) {
				int iEmpId = xEmpArr[i].empId;
				xMessage.putInt(iEmpId);
				xMessage.putInt(i);
			}
			xMessage.putInt(-1);
			xMessage.putInt(-1);
			Server.get().sendAsync(xMessage);
		} catch (Exception xE) {
			// A failure at this point comes after a successful device write and is only logged.
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
		}
	}
	/**
	 * Collects the day's "in" ranges and then its "out" ranges and sorts them; Collections.sort is
	 * stable, so ranges that compare equal keep their insertion order.
	 */
	private Vector<Interval> dayRuleToIntervals(DayRule xDayRule) {
		Vector<Interval> r = new Vector<Interval>();
		Vector<DayTimeRange> xRanges = xDayRule.getIn();
		for (DayTimeRange xDayTimeRange:xRanges	) {
			Interval xInterval = new Interval();
			xInterval.range=xDayTimeRange;
			xInterval.in=true;
			r.add(xInterval);
		}
		xRanges = xDayRule.getOut();
		for (DayTimeRange xDayTimeRange:xRanges	) {
			Interval xInterval = new Interval();
			xInterval.range=xDayTimeRange;
			xInterval.in=false;
			r.add(xInterval);
		}
		Collections.sort(r);
		return r;
	}
	/**
	 * Returns the position of an element-wise equal list, or -1 if there is none.
	 */
	private int findIntervalList(Vector<Vector<Interval>> xIntervalLists,Vector<Interval> xIntervals) {
		int idx=0;
		for (Vector<Interval> xIntervalsCond:xIntervalLists) {
			if (xIntervalsCond.equals(xIntervals)) return idx;
			idx++;
		}
		return -1;
	}
	/**
	 * Sums the sizes of lists before idx, which gives that list's first index in the rule's
	 * interval table. Sizes 3, 2, 4 with idx 2 give 5, and a large idx gives the total.
	 */
	public int getIntervalListOffset(Vector<Vector<Interval>> xIntervalLists,int idx) {
		int r = 0;
		for (int i=0;i<xIntervalLists.size() && i<idx;i++) {
			r+=xIntervalLists.get(i).size();
		}
		return r;
	}
	/**
	 * Encodes a rule as a 13-byte header, then 2 bytes per regular day and 5 per special day, then
	 * 4 bytes per interval including one terminator record.
	 */
	private byte[] encodeRule(ProgressDialog xProgressDialog,AccessRule xRule,int iRuleApMask) {
		Calendar xCal = Common.createCalendar();
		Vector<Vector<Interval>> xIntervalLists = new Vector<Vector<Interval>>();
		// ---- construct mapping from regular days to interval lists
		Vector<DayRule> xDays = xRule.getDays();
		// Each regular day gets a big-endian 16-bit index of its list's first interval; days with
		// identical lists share one copy.
		byte[] bRegDaysHdr = new byte[2*xDays.size()];
		for (int iDayIdx=0;iDayIdx<xDays.size();iDayIdx++) {
			DayRule xDayRule = xDays.get(iDayIdx);
			Vector<Interval> xIntervals = dayRuleToIntervals(xDayRule);
			if (xIntervals.size()==0) {
				// ---- no intervals
				bRegDaysHdr[iDayIdx*2+0]=(byte)(0xff);
				bRegDaysHdr[iDayIdx*2+1]=(byte)(0xff);
			} else {
				// ---- there are intervals, search interval list and if not found create one
				int iIntervalIdx = findIntervalList(xIntervalLists,xIntervals);
				if (iIntervalIdx==-1) {
					xIntervalLists.add(xIntervals);
					iIntervalIdx = xIntervalLists.size()-1;
				}
				// compute offset of the interval list
				int iIntervalListOffset = getIntervalListOffset(xIntervalLists,iIntervalIdx);
				bRegDaysHdr[iDayIdx*2+0]=(byte)((iIntervalListOffset>>8)&0xff);
				bRegDaysHdr[iDayIdx*2+1]=(byte)((iIntervalListOffset)&0xff);
			}
		}
		// ---- construct mapping from special days to interval lists
		xDays = xRule.getSpecDays();
		// Each special day stores year minus 2000, the month counted from 1, the day, then the
		// same 2-byte index.
		byte[] bSpecDaysHdr = new byte[5*xDays.size()];
		for (int iDayIdx=0;iDayIdx<xDays.size();iDayIdx++) {
			DayRule xDayRule = xDays.get(iDayIdx);
			xCal.setTime(xDayRule.getDate());
			int iYear = xCal.get(Calendar.YEAR);
			int iMonth = xCal.get(Calendar.MONTH)+1;
			int iDay = xCal.get(Calendar.DAY_OF_MONTH);
			bSpecDaysHdr[iDayIdx*5+0]=(byte)(iYear-2000);
			bSpecDaysHdr[iDayIdx*5+1]=(byte)(iMonth);
			bSpecDaysHdr[iDayIdx*5+2]=(byte)(iDay);
			Vector<Interval> xIntervals = dayRuleToIntervals(xDayRule);
			if (xIntervals.size()==0) {
				// ---- no intervals
				bSpecDaysHdr[iDayIdx*5+3]=(byte)(0xff);
				bSpecDaysHdr[iDayIdx*5+4]=(byte)(0xff);
			} else {
				// ---- there are intervals, search interval list and if not found create one
				int iIntervalIdx = findIntervalList(xIntervalLists,xIntervals);
				if (iIntervalIdx==-1) {
					xIntervalLists.add(xIntervals);
					iIntervalIdx = xIntervalLists.size()-1;
				}
				int iIntervalListOffset = getIntervalListOffset(xIntervalLists,iIntervalIdx);
				bSpecDaysHdr[iDayIdx*5+3]=(byte)((iIntervalListOffset>>8)&0xff);
				bSpecDaysHdr[iDayIdx*5+4]=(byte)((iIntervalListOffset)&0xff);
			}
		}
		
		// ---- build interval list
		int iTotalIntervals = getIntervalListOffset(xIntervalLists, 65536)+1;
		if (iTotalIntervals>=65535) {
			xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.toManyIntervalsInRule"));
			xProgressDialog.setCloseAfterCompletion(false);
			return null;
		}
		// ---- rewrite value 0xffff-> to point to terminator (last record of the file)
		byte bTermIdxHi = (byte)((iTotalIntervals-1>>8)&0xff);
		byte bTermIdxLo = (byte)((iTotalIntervals-1)&0xff);
		for (int iDayIdx=0;iDayIdx<xRule.getDays().size();iDayIdx++) {
			// Bytes are signed, so 0xff reads as -1. Real indexes stay below 65534, so only
			// placeholders match.
			if (bRegDaysHdr[iDayIdx*2+0]==-1 && bRegDaysHdr[iDayIdx*2+1]==-1) {
				bRegDaysHdr[iDayIdx*2+0]=bTermIdxHi;
				bRegDaysHdr[iDayIdx*2+1]=bTermIdxLo;
			}
		}
		for (int iDayIdx=0;iDayIdx<xRule.getSpecDays().size();iDayIdx++) {
			if (bSpecDaysHdr[iDayIdx*5+3]==-1 && bSpecDaysHdr[iDayIdx*5+4]==-1) {
				bSpecDaysHdr[iDayIdx*5+3]=bTermIdxHi;
				bSpecDaysHdr[iDayIdx*5+4]=bTermIdxLo;
			}
		}
		// ---- now all the data is known and parts of a file have been created
		// ---- so build a file
		byte[] r = new byte[13+xRule.getDays().size()*2+xRule.getSpecDays().size()*5+iTotalIntervals*4];
		// ---- Rule start date
		xCal.setTime(xRule.getStartDate());
		int iYear = xCal.get(Calendar.YEAR);
		int iMonth = xCal.get(Calendar.MONTH)+1;
		int iDay = xCal.get(Calendar.DAY_OF_MONTH);
		r[0]=(byte)(iYear-2000);
		r[1]=(byte)(iMonth);
		r[2]=(byte)(iDay);
		// ---- Rule end date
		xCal.setTime(xRule.getEndDate());
		iYear = xCal.get(Calendar.YEAR);
		iMonth = xCal.get(Calendar.MONTH)+1;
		iDay = xCal.get(Calendar.DAY_OF_MONTH);
		r[3]=(byte)(iYear-2000);
		r[4]=(byte)(iMonth);
		r[5]=(byte)(iDay);
		// ---- power index flags
		int iFlags = xRule.getPowerIdx();
		// Power index below 15 also gets 0x30: 3 becomes 0x33, while 15 stays 0x0F.
		if (xRule.getPowerIdx()<15) iFlags|=0x30;
		r[6]=(byte)(iFlags);
		// ---- counts
		r[7]=(byte)(xRule.getDays().size());
		r[8]=(byte)(xRule.getSpecDays().size());
		// Power index 15 gets all four device bits; otherwise the device mask is used, so mask 5
		// gives 0x05. Bits 0x10 and 0x20 hold the two special operation flags.
		int iFlags2 = (xRule.getPowerIdx()==15)?(15):(iRuleApMask&15);
		if (xRule.getSpecOpReqA()) iFlags2|=0x10;
		if (xRule.getSpecOpReqB()) iFlags2|=0x20;
		int iFlags3 = 0;
		// Reader A's code sits in the low bits, and reader B's code is shifted left by 2.
		iFlags3 |= xRule.getSpecExtReaderA().getRuleV3ExtReaderCode();
		iFlags3 |= xRule.getSpecExtReaderB().getRuleV3ExtReaderCode()<<2;
		// ---- ap bind flags
		r[9]=(byte)(iFlags2); 
		// ---- ext reader code
		r[10]=(byte)iFlags3; 
		// The interval count, terminator included, is stored big-endian.
		r[11]=(byte)(iTotalIntervals>>8&0xff);
		r[12]=(byte)(iTotalIntervals&0xff);
		// ---- write day headers
		System.arraycopy(bRegDaysHdr,0,r,13,bRegDaysHdr.length);
		System.arraycopy(bSpecDaysHdr,0,r,13+bRegDaysHdr.length,bSpecDaysHdr.length);
		int offset = 13+bRegDaysHdr.length+bSpecDaysHdr.length;
		// The marker flips after each list, so neighbouring lists differ in bit 5 of their first
		// byte.
		boolean bDayMarker = false;
		for (Vector<Interval> xIntervalList:xIntervalLists) {
			for (Interval xInterval:xIntervalList) {
				int iTime1 = xInterval.range.get1().get();
				int iTime2 = xInterval.range.get2().get();
				int iHour1 = iTime1/60; int iMinute1 = iTime1-iHour1*60;
				int iHour2 = iTime2/60; int iMinute2 = iTime2-iHour2*60;
				boolean bInDirection = xInterval.in;
				// Packs hour and minute pairs into bytes 1 to 3. For 08:30 to 17:45 this gives
				// 0x10, 0xF4, 0x6D: minute bit 5 goes into byte 1, its low 5 bits into byte 2, and
				// hour2 is split 3 and 2 bits.
				r[offset++]=(byte)(((bInDirection?1:0)<<6)|(bDayMarker?1:0)<<5);
				r[offset++]=(byte)((iHour1<<1)|(iMinute1>>5&1));
				r[offset++]=(byte)((iMinute1<<3&0xf8)|(iHour2>>2&7));
				r[offset++]=(byte)((iHour2<<6&0xc0)|(iMinute2));
			}
			bDayMarker=!bDayMarker;
		}
		// ---- terminate list
		r[offset++]=(byte)(0xc0|(bDayMarker?1:0)<<5);
		r[offset++]=0;
		r[offset++]=0;
		r[offset++]=0;
		// Any mismatch between the bytes written and the size computed is reported through
		// Common.fatalErrorNoOwner.
		if (offset!=r.length) {
			Common.fatalErrorNoOwner("ASSERT: offset!=r.length");
		}
		return r;
	}
}
