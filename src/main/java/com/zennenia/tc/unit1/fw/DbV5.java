/*
 * Builds the combined key and rule file for the master device of an access group, writes it to the
 * device, then sends a message listing its staff. execute reads the group from the configuration
 * scan and runs four database passes in order: pin magic flags, employee-to-device bindings,
 * employee-to-rule bindings and rule-to-device bindings. Each pass fills maps keyed by a device's
 * offset in the group. Employees are held as DbEmpRecordV2, and employees with two or more rules
 * share an ApplicableRulesList when their sorted rule ids match. The data is laid out in 512-byte
 * sectors in a UnitMemory, written to the device, and an async message maps each employee id to
 * its record index.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.PinTools;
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

public class DbV5
{
	/**
	 * One employee as it will appear in the key file. The personal data item supplies the key code
	 * and the expiry, and apAccess is indexed by device offset 0 to 3 in the group. execute sets
	 * singleRule when exactly one rule applies and applicableRulesList when two or more do.
	 */
	static class DbEmpRecordV2 implements Comparable<DbEmpRecordV2>
	{
		public int empId;
		public PersonalDbData.Item personalDataItem;
		public boolean[] apAccess = new boolean[4];
		public ApplicableRulesList applicableRulesList = null;
		public AccessRule singleRule = null;

		/**
		 * Orders records by key code read as a four-byte big-endian number. A first byte of 24
		 * means three code bytes follow and the top byte counts as zero; 32 means four follow; any
		 * other first byte compares as all zeros. For example {24,0x12,0x34,0x56} gives 0x00123456
		 * and {32,0x01,0,0,0} gives 0x01000000, so the first sorts earlier.
		 */
		@Override
		public int compareTo(DbEmpRecordV2 xMate)
		{
			byte[] key1 = personalDataItem.getKey();
			byte[] key2 = xMate.personalDataItem.getKey();
			
			int k10 = 0;
			int k11 = 0;
			int k12 = 0;
			int k13 = 0;
			
			if (key1[0] == 24)
			{
				k11 = key1[1] & 0xFF;
				k12 = key1[2] & 0xFF;
				k13 = key1[3] & 0xFF;
			}
			else if (key1[0] == 32)
			{
				k10 = key1[1] & 0xFF;
				k11 = key1[2] & 0xFF;
				k12 = key1[3] & 0xFF;
				k13 = key1[4] & 0xFF;
			}
			
			int k20 = 0;
			int k21 = 0;
			int k22 = 0;
			int k23 = 0;
			
			if (key2[0] == 24)
			{
				k21 = key2[1] & 0xFF;
				k22 = key2[2] & 0xFF;
				k23 = key2[3] & 0xFF;
			}
			else if (key2[0] == 32)
			{
				k20 = key2[1] & 0xFF;
				k21 = key2[2] & 0xFF;
				k22 = key2[3] & 0xFF;
				k23 = key2[4] & 0xFF;
			}
			
			if (k10 < k20)
				return -1;
			if (k10 > k20)
				return 1;
			
			if (k11 < k21)
				return -1;
			if (k11 > k21)
				return 1;
			
			if (k12 < k22)
				return -1;
			if (k12 > k22)
				return 1;
			
			if (k13 < k23)
				return -1;
			if (k13 > k23)
				return 1;
			
			return 0;
		}
		
		/**
		 * Writes three code bytes for key file versions below 4 and four bytes from version 4 on,
		 * matching the record sizes chosen in execute. A 32-type key in an older file loses its
		 * top byte key[1], so {32,0x01,0xAA,0xBB,0xCC} is stored as AA BB CC.
		 */
		public void writeKeyToMemory(UnitMemory xMemory, int iAddr, int keyFileVer) throws UnitMemory.UnitMemoryException
		{
			byte[] key = personalDataItem.getKey();
			
			// Three bytes if W26 format is used on key files below v4,
			// otherwise the first byte is zero on key files v4 and later
			
			if (key[0] == 24 && keyFileVer < 4)
			{
				xMemory.setByte(iAddr + 0, (key[1] & 0xFF));
				xMemory.setByte(iAddr + 1, (key[2] & 0xFF));
				xMemory.setByte(iAddr + 2, (key[3] & 0xFF));
			}
			else if (key[0] == 24 && keyFileVer >= 4)
			{
				xMemory.setByte(iAddr + 0, 0);
				xMemory.setByte(iAddr + 1, (key[1] & 0xFF));
				xMemory.setByte(iAddr + 2, (key[2] & 0xFF));
				xMemory.setByte(iAddr + 3, (key[3] & 0xFF));
			}
			else if (key[0] == 32 && keyFileVer < 4)
			{
				xMemory.setByte(iAddr + 0, (key[2] & 0xFF));
				xMemory.setByte(iAddr + 1, (key[3] & 0xFF));
				xMemory.setByte(iAddr + 2, (key[4] & 0xFF));
			}
			// W34 format on key files v4 and later
			else if (key[0] == 32 && keyFileVer >= 4)
			{
				xMemory.setByte(iAddr + 0, (key[1] & 0xFF));
				xMemory.setByte(iAddr + 1, (key[2] & 0xFF));
				xMemory.setByte(iAddr + 2, (key[3] & 0xFF));
				xMemory.setByte(iAddr + 3, (key[4] & 0xFF));
			}
			// Unknown key format, write zeros
			else if (keyFileVer < 4)
			{
				xMemory.setByte(iAddr + 0, 0);
				xMemory.setByte(iAddr + 1, 0);
				xMemory.setByte(iAddr + 2, 0);
			}
			else if (keyFileVer >= 4)
			{
				xMemory.setByte(iAddr + 0, 0);
				xMemory.setByte(iAddr + 1, 0);
				xMemory.setByte(iAddr + 2, 0);
				xMemory.setByte(iAddr + 3, 0);
			}
		}
		
		/**
		 * Stores the two-byte PIN that PinTools derives from the key code and the HASP id. execute
		 * calls this only for key version 5 when pins are in use.
		 */
		public void writePin(UnitMemory xMemory, int iAddr, int haspId) throws UnitMemory.UnitMemoryException
		{
			byte[] key = personalDataItem.getKey();
			// Warning! No check for key==null!
			int pin = PinTools.getPin(key, haspId);
			xMemory.setByte(iAddr + 0, (pin >> 8) & 0xFF); // MSB
			xMemory.setByte(iAddr + 1, pin & 0xFF); // LSB
		}

		/**
		 * Stores the expiry as a 32-bit count of seconds, shifted to local wall-clock time by
		 * adding the zone and daylight offsets for that date. In a zone two hours ahead of UTC,
		 * 7200 is added. A result above 0x100000000 is replaced by 0xFFFFFFFF before the cast to
		 * int.
		 */
		public void writeExpTimeToMemory(UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException
		{
			Date expTime = personalDataItem.getExpTime();
			
			int expTimeUt;
			
			if (expTime == null)
				// Unlimited access <===> expTimeUt == 0
				expTimeUt = 0;
			else
			{
				Calendar cal = Common.createCalendar();
				cal.setTime(expTime);
				
				long lExpTime = expTime.getTime() / 1000; // from ms to sec
				lExpTime += (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000; // from UTC to local
				
				if (lExpTime > 0x100000000L)
					lExpTime = 0xFFFFFFFFL;
				
				expTimeUt = (int) lExpTime;
			}
			
			xMemory.setInt(iAddr, expTimeUt);
		}
	}
	
	/**
	 * The applicable rules of one or more employees, sorted by power index. Employees with the
	 * same sequence of rule ids share one instance, so the list is written to the key file once.
	 */
	static class ApplicableRulesList // For rule sorting
	{
		public Vector<AccessRule> xApplicableRules = new Vector<AccessRule>();
		public int iRefCount = 0; // Used by employees
		public int index = 0; // Used in generating rule bind tables

		/**
		 * Matches lists only by length and by rule ids in the same order, so both lists must be
		 * sorted the same way first. execute calls it directly, not through hashing, when looking
		 * for a list to share.
		 */
		public boolean equals(ApplicableRulesList xMate)
		{
			if (xApplicableRules.size() != xMate.xApplicableRules.size())
				return false;
			for (int i = 0; i < xApplicableRules.size(); i++)
			{
				AccessRule xRule1 = xApplicableRules.get(i);
				AccessRule xRule2 = xMate.xApplicableRules.get(i);
				if (xRule1.getId() != xRule2.getId())
					return false;
			}
			return true;
		}
	}
	
  // ===========================================================================

  // Name: execute
  // Creates and writes binary key and rule data for V6
  //
  public static void execute
  (
    Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult, int iDevice, int iHaspId,
    ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax,
    PersonalDbData /*in*/ xPersonalDbData, Map<Integer, AccessRule> /*in*/ xRuleDataHolder,
    int keyRuleFileFormat
  )
  {
		// The rule file version follows the requested format: 1 gives 4, 2 and 3 give 5, and 4
		// gives 6; any other format leaves -1. The key version is chosen later, after the keys
		// have been checked.
		int keyVer = -1;
		int ruleVer = -1;
		if (keyRuleFileFormat == 1)
			ruleVer = 4;
		if (keyRuleFileFormat == 2)
			ruleVer = 5;
		if (keyRuleFileFormat == 3)
			ruleVer = 5;
		if (keyRuleFileFormat == 4)
			ruleVer = 6;
		
    SqlConnection xSqlConnection = null;
    
    // A -1 from either lookup, or more than four net ids, stops the run. Four is the number of
    // apAccess slots and conf bit pairs.
    int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(xConfScanResult, iDevice, DevVar.FE_VAR_FIRSTNETID);
    int iNetIdCount = ConfScannerDialog.extractVarValueFromResult(xConfScanResult, iDevice, DevVar.FE_VAR_NETIDCOUNT);
    
    if (iMasterNetId == -1 || iNetIdCount == -1 || (iNetIdCount > 4))
      return;
    
    // Only the master of the group builds and writes the file.
    if (!Database.getDeviceLinkDataHolder().isMaster(iDevice, iMasterNetId))
      return;
    
    // aApId holds device ids by offset in the group, and xApToOffset maps a device id back to its
    // offset. sApList is the comma-separated id list spliced into each SQL IN clause. The master
    // always takes offset 0.
    int[] aApId = new int[] { -1, -1, -1, -1 };
    
    HashMap<Integer, Integer> xApToOffset = new HashMap<Integer, Integer>();

    StringBuffer xApListSb = new StringBuffer();
    
    aApId[0] = iDevice;
    xApToOffset.put(iDevice, 0);
    xApListSb.append(iDevice);
    
    // Followers take offsets 1 up to iNetIdCount - 1, so with a count of 2 only offset 1 is looked
    // up. A follower id of -1 stays in aApId but is left out of the map and the SQL list.
    for (int iOffset = 1; iOffset <= 3; iOffset++)
    {
      if (iOffset >= iNetIdCount)
        break; // NetIds get a strict order style, no holes!
    
      int iFollowerAp = Database.getDeviceLinkDataHolder().getFollower(iDevice, iOffset);
      aApId[iOffset] = iFollowerAp;
      
      if (iFollowerAp != -1)
      {
        xApToOffset.put(iFollowerAp, iOffset);
        xApListSb.append(",");
        xApListSb.append(iFollowerAp);
      }
    }
    
    String sApList = xApListSb.toString();

    // Two bits per device offset: bit 2*offset for PINMAGICA and bit 2*offset+1 for PINMAGICB.
    // PINMAGICA on at offset 2 sets bit 4, which is 0x10.
    int iParamDataFlags1 = 0;

    // Load pin magic flags

    xSqlConnection = null;
    
    try
    {
      // Each database pass borrows a pooled connection, and its finally block returns it. On any
      // exception the error is logged, the dialog is kept open and the run ends before anything is
      // written.
      xSqlConnection = SqlPool.alloc();

      ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PINMAGICA,PINMAGICB FROM DEVICES WHERE ID IN (" + sApList + ")");
      while (xSqlRes.next())
      {
        Integer xApOffset = xApToOffset.get(xSqlRes.getInt("ID"));
        
        if (xApOffset != null)
        {
          if ("ON".equals(xSqlRes.getString("PINMAGICA")))
            iParamDataFlags1 |= (1 << (xApOffset * 2 + 0));
          
          if ("ON".equals(xSqlRes.getString("PINMAGICB")))
            iParamDataFlags1 |= (1 << (xApOffset * 2 + 1));
        }
      }
    }
    catch (Exception xE)
    {
			xProgressDialog.addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }
    finally
    {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }

    // Load master employee permissions

    Hashtable<Integer, DbEmpRecordV2> xDbEmp = new Hashtable<Integer, DbEmpRecordV2>();

		xSqlConnection = null;
		
		int debugCounter0 = 0;
		int debugCounter1 = 0;
		int debugCounter2 = 0;
		int debugCounter3 = 0;
		int debugCounter4 = 0;
		
    try
    {
      xSqlConnection = SqlPool.alloc();

      String sQuery = "SELECT EMP_ID,DEV_ID FROM DEVBINDINGS WHERE DEV_ID IN (" + sApList + ") AND EMP_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
      ResultSet xSqlRes = xSqlConnection.query(sQuery);
			
			// One row per employee and device binding. A record is created on an employee's first
			// row, and later rows only set the access flag for that device's offset. Rows for
			// unknown people, or for items where isEmp() is false, are ignored.
			while (xSqlRes.next())
			{
				debugCounter0++;
        Integer xApOffset = xApToOffset.get(xSqlRes.getInt("DEV_ID"));
        
        if (xApOffset != null)
        {
					debugCounter1++;
					
          int iEmpId = xSqlRes.getInt("EMP_ID");
          
          PersonalDbData.Item xItem = xPersonalDbData.getById(iEmpId);
          
          if (xItem != null)
          {
						debugCounter2++;
						
            if (xItem.isEmp())
            {
							debugCounter3++;
							
              DbEmpRecordV2 xRecord = xDbEmp.get(iEmpId);
              
              if (xRecord == null)
              {
								debugCounter4++;
								
                xRecord = new DbEmpRecordV2();
                xRecord.empId = iEmpId;
                xRecord.personalDataItem = xItem;
                xDbEmp.put(iEmpId, xRecord);
              }
              
              xRecord.apAccess[xApOffset] = true;
            }
          }
        }
      }
    }
    catch (Exception xE)
    {
			xProgressDialog.addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }
    finally
    {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }

		// Drops employees whose key is all zero or in an unknown format, and drops 32-type keys
		// unless format 3 or higher is requested. A kept 32-type key sets storeW34Keys, which
		// forces key version 4 under format 3. Removal goes through the iterator so the Hashtable
		// can change while it is walked.
		boolean storeW34Keys = false;
		
		Iterator<DbEmpRecordV2> xDbEmpValuesIterator = xDbEmp.values().iterator();
		while (xDbEmpValuesIterator.hasNext())
		{
			DbEmpRecordV2 xRecord = xDbEmpValuesIterator.next();
			
			byte[] key = xRecord.personalDataItem.getKey();

			if (Common.isKeyZero(key))
			{
				xDbEmpValuesIterator.remove();
			}
			else if (key[0] == 24) {}
			else if (key[0] == 32)
			{
				if (keyRuleFileFormat >= 3)
				{
					storeW34Keys = true;
				}
				else
				{
	        xProgressDialog.addErrorLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.w34isNotSupported"), xRecord.personalDataItem.getName()));
					xProgressDialog.setCloseAfterCompletion(false);
					
					xDbEmpValuesIterator.remove();
				}
			}
			else
			{
        xProgressDialog.addErrorLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.unknownKeyFormat"), xRecord.personalDataItem.getName()));
        xProgressDialog.setCloseAfterCompletion(false);
				xDbEmpValuesIterator.remove();
			}
		}
		
    // Load employee rule bindings
		
    Date xCurDate = Common.truncDate(new Date());

    xSqlConnection = null;

    // xAllRules collects every rule that passes the filter below. It drives the rule file, the
    // rule indexes and the space needed.
    HashSet<AccessRule> xAllRules = new HashSet<AccessRule>();
    HashSet<ApplicableRulesList> xApplicableRulesLists = new HashSet<ApplicableRulesList>();

    ApplicableRulesList xApplicableRulesList = new ApplicableRulesList();
    
    // The query is sorted by PERSONAL_ID, so each employee's rules arrive together. The loop
    // collects rules into xApplicableRulesList until the id changes, then files the list under the
    // previous employee.
    int iCurrentEmp = -1; 
    
    try
    {
      xSqlConnection = SqlPool.alloc();
      ResultSet xSqlRes = xSqlConnection.query("SELECT PERSONAL_ID,RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID IN (" + sApList + ")) ORDER BY PERSONAL_ID");

      boolean bTerminate = false;
      
      while (!bTerminate)
      {
        int iNextEmpId, iNextRuleId;

        if (xSqlRes.next())
        {
          iNextEmpId = xSqlRes.getInt("PERSONAL_ID");
          iNextRuleId = xSqlRes.getInt("RULE_ID");
        }
        else
        {
          // After the last row both ids become -1. This differs from the current employee and so
          // flushes the last group, while the -1 check below stops anything being added.
          iNextEmpId = -1;
          iNextRuleId = -1;
          bTerminate = true; // Don't leave it yet, run once more
        }

        if (iCurrentEmp != iNextEmpId && iCurrentEmp != -1)
        {
          // Employees dropped earlier have no record, so no list is stored for them, although
          // their rules still reach xAllRules.
          DbEmpRecordV2 xRecord = xDbEmp.get(iCurrentEmp);
          if (xRecord != null)
          {
            // Sort rules
            
            if (xApplicableRulesList.xApplicableRules.size() <= 1)
            {
              // This is here to avoid saving huge amounts of identical lists
              // with only one rule available
              if (xApplicableRulesList.xApplicableRules.size() == 1)
                xRecord.singleRule = xApplicableRulesList.xApplicableRules.get(0);
            }
            else
            {
              // Rules are ordered by ascending power index. Collections.sort is stable, so rules
              // of equal power keep their row order.
              Collections.sort(xApplicableRulesList.xApplicableRules, new Comparator<AccessRule>()
              {
                @Override
                public int compare(AccessRule xObj1, AccessRule xObj2)
                {
                  int iPower1 = xObj1.getPowerIdx();
                  int iPower2 = xObj2.getPowerIdx();
                  
                  if (iPower1 < iPower2) return -1;
                  if (iPower1 == iPower2) return 0;
                  
                  return 1;
                }
              });

              // See if this exact list of rules pop up already

              ApplicableRulesList xExistentList = null;
              // Walks every stored list. On a match the employee shares that list and its
              // reference count rises; otherwise this list becomes a new shared one.
              for (ApplicableRulesList xCurList : xApplicableRulesLists)
              {
                if (xCurList.equals(xApplicableRulesList))
                {
                  xExistentList = xCurList;
                }
              }

              if (xExistentList != null)
              {
                xRecord.applicableRulesList = xExistentList;
                xExistentList.iRefCount++;
              }
              else
              {
                xRecord.applicableRulesList = xApplicableRulesList;
                xApplicableRulesLists.add(xApplicableRulesList);
                xApplicableRulesList.iRefCount = 1;
              }
            }
          }

          // A fresh list is started for the next employee, so a list that has been filed is never
          // changed later.
          xApplicableRulesList = new ApplicableRulesList();
        }

        iCurrentEmp = iNextEmpId;
        
        if (iNextEmpId != -1)
        {
          AccessRule xRule = xRuleDataHolder.get(iNextRuleId);
          if (xRule != null)
          {
            // A rule is kept if it is an escort group, has power index 15, or its end date is on
            // or after xCurDate.
            if (xRule.getType() == AccessRule.Type.ESCORT_GROUP ||
								xRule.getPowerIdx() == 15 ||
                xRule.getEndDate().compareTo(xCurDate) >= 0)
						{
              xApplicableRulesList.xApplicableRules.add(xRule);
              xAllRules.add(xRule);
            }
          }
        }
      }
    }
    catch (Exception xE)
    {
			xProgressDialog.addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }
    finally
    {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }

    // Load device to rule bindings

    xSqlConnection = null;

    // For each used rule, a mask with one bit per device offset it is bound to. A rule bound to
    // the master and to offset 2 gets 0b101, which is 5. One query runs per rule.
    HashMap<Integer, Integer> xRuleIdToApMask = new HashMap<Integer, Integer>();

    try
    {
      xSqlConnection = SqlPool.alloc();

      for (AccessRule xRule : xAllRules)
      {
        int iResultMask = 0;
        ResultSet xSqlRes = xSqlConnection.query("SELECT DEV_ID FROM DEVRULEBINDINGS WHERE RULE_ID=" + xRule.getId() + " AND DEV_ID IN (" + sApList + ")");
        
        while (xSqlRes.next())
        {
          Integer xApOffset = xApToOffset.get(xSqlRes.getInt("DEV_ID"));
          
          if (xApOffset != null)
          {
            iResultMask |= (1 << xApOffset);
          }
        }
        
        xRuleIdToApMask.put(xRule.getId(), iResultMask);
      }
    }
    catch (Exception xE)
    {
			xProgressDialog.addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }
    finally
    {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }

    // Generate rules

    HashMap<Integer, byte[]> xRuleBinData = new HashMap<Integer, byte[]>();

    for (AccessRule xRule : xAllRules)
    {
      // The rule cache encodes each rule for the chosen rule version and device mask. A null
      // result ends the run with nothing written.
      byte[] b = xRule.getCache().getData(xRuleIdToApMask.get(xRule.getId()), ruleVer);
      
      if (b == null)
        return;
        
      xRuleBinData.put(xRule.getId(), b);
    }

    // check if keys with expiration time
		
		boolean storeExpTime = false;
		
		// Any employee with an expiry time means the key records need the expiry field.
		for (DbEmpRecordV2 empRecord : xDbEmp.values())
		{
			if (empRecord.personalDataItem.getExpTime() != null)
				storeExpTime = true;
		}
		
		// Key version: format 4 always gives 5, and format 3 gives 4 if any expiry or 32-type key
		// is present. Otherwise it is 3 if any expiry exists, else 2, so format 2 with expiries
		// gives 3 and format 1 without them gives 2.
		if (keyRuleFileFormat == 4)
			keyVer = 5;
		else if (keyRuleFileFormat == 3 && (
				storeExpTime || storeW34Keys))
			keyVer = 4;
		else if (storeExpTime)
			keyVer = 3;
		else
			keyVer = 2;

    // Extract the file settings from the device

    UnitMemory xMemHead = ConfScannerDialog.extractSector0FromResult(xConfScanResult, iDevice);
    // The key-rule entry in the device's sector 0 supplies the first sector and the length in
    // sectors reserved for both files together.
    UnitMemoryFile xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_KEYRULE);

    xMemoryFile.getDescOffset();

    int iFileStartSector = xMemoryFile.getInt(0);
    int iFileLen = xMemoryFile.getInt(4);

    // Compute space requirements for V6
    
		int iKeyRecordSize = -1;

    if (keyVer == 2)
      iKeyRecordSize = 7; // ID(3), Conf(1), RuleOffset(3)
    if (keyVer == 3)
      iKeyRecordSize = 11; // ID(3), Conf(1), RuleOffset(3), ExpTime (4)
    if (keyVer == 4)
      iKeyRecordSize = 12; // ID(4), Conf(1), RuleOffset(3), ExpTime (4)
    if (keyVer == 5)
      iKeyRecordSize = 14; // ID(4), Conf(1), RuleOffset(3), ExpTime (4), Pin(2)
    
    // The key file holds the fixed-size records, followed by each shared list as 2-byte rule
    // indexes plus a 2-byte end marker. The rule file holds a 3-byte pointer per rule, followed by
    // the encoded rule data.
    int iKeyStorage1 = iKeyRecordSize * xDbEmp.size();
    int iKeyStorage2 = 0;

    for (ApplicableRulesList xList : xApplicableRulesLists)
    {
      iKeyStorage2 += 2 * (xList.xApplicableRules.size() + 1); // Rule indexes plus end marker
    }

    int iRuleStorage1 = 3 * xAllRules.size();
    int iRuleStorage2 = 0;

    for (AccessRule xRule : xAllRules)
    {
      iRuleStorage2 += xRuleBinData.get(xRule.getId()).length;
    }

    // Sizes round up to whole 512-byte sectors. For example, 100 records of 7 bytes plus two lists
    // of three rules (16 bytes) make 716 bytes, which is 2 sectors. Both files together must fit
    // in the reserved length.
    int iKeySectorsUsed = (int) Math.ceil((iKeyStorage1 + iKeyStorage2) / 512.0);
    int iRuleSectorsUsed = (int) Math.ceil((iRuleStorage1 + iRuleStorage2) / 512.0);

    if (iKeySectorsUsed + iRuleSectorsUsed > iFileLen)
    {
			xProgressDialog.addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.notEnoughKeySpace"));
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }

    DbEmpRecordV2[] xEmpArr = new DbEmpRecordV2[xDbEmp.size()];

    int idx = 0;
    
    for (DbEmpRecordV2 xRecord : xDbEmp.values())
    {
      xEmpArr[idx++] = xRecord;
    }
    
    // Records are sorted by key code, and each employee's sorted position is its record index both
    // in the file and in the staff message.
    Arrays.sort(xEmpArr);

    ApplicableRulesList[] xApplicableRulesListArr = new ApplicableRulesList[xApplicableRulesLists.size()];

    idx = 0;

    // List order is fixed once here from the HashSet walk and kept in the array. The per-record
    // list offsets and the written lists both follow this array, so they agree.
    for (ApplicableRulesList xList : xApplicableRulesLists)
    {
      xList.index = idx;
      xApplicableRulesListArr[idx++] = xList;
    }

    HashMap<Integer, Integer> xRuleIdToIndex = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> xRuleIndexToId = new HashMap<Integer, Integer>();

    idx = 0;

    // Rule indexes are fixed the same way. Later loops go through xRuleIndexToId, so the pointers
    // and the rule data stay in the same order.
    for (AccessRule xRule : xAllRules)
    {
      xRuleIdToIndex.put(xRule.getId(), idx);
      xRuleIndexToId.put(idx, xRule.getId());
      idx++;
    }

    UnitMemory xMemory = null;
    
    try
    {
      // The two ints written at 188 and 192 are the HASP id and the pin magic flags.
      xMemory = new UnitMemory(188, 8);

			xMemory.setInt(188, iHaspId);
      xMemory.setInt(192, iParamDataFlags1);
      
      // Enter the fstab settings

      int iKeyFileDescOffset = UnitMemoryFile.getDescOffset(UnitMemoryFile.FILEIDX_KEYS);
      int iRuleFileDescOffset = UnitMemoryFile.getDescOffset(UnitMemoryFile.FILEIDX_RULES);

      // Each descriptor takes 13 bytes: start sector, sector count, version byte and record or
      // rule count. The rule file starts right after the key file's sectors.
      xMemory.addRegion(iKeyFileDescOffset, 13);
      xMemory.setInt(iKeyFileDescOffset + 0, iFileStartSector);
      xMemory.setInt(iKeyFileDescOffset + 4, iKeySectorsUsed);
      xMemory.setByte(iKeyFileDescOffset + 8, keyVer);
      xMemory.setInt(iKeyFileDescOffset + 9, xEmpArr.length);

      xMemory.addRegion(iRuleFileDescOffset, 13);
      xMemory.setInt(iRuleFileDescOffset + 0, iFileStartSector + iKeySectorsUsed);
      xMemory.setInt(iRuleFileDescOffset + 4, iRuleSectorsUsed);
      xMemory.setByte(iRuleFileDescOffset + 8, ruleVer);
      xMemory.setInt(iRuleFileDescOffset + 9, xAllRules.size());
			
			boolean arePinsUsed = PinTools.arePinsUsed();

      // -----------------------------------------------------------------------
      // Write key file
      // -----------------------------------------------------------------------

      int iKeyFileStartSector = iFileStartSector;
      
      xMemory.addRegion(512 * iKeyFileStartSector, 512 * iKeySectorsUsed);

      for (idx = 0; idx < xEmpArr.length; idx++)
      {
        DbEmpRecordV2 xRecord = xEmpArr[idx];
				
				// Record idx starts at 512 * start sector + iKeyRecordSize * idx. offset walks its
				// fields in the order key, conf, rule reference, expiry and pin, which adds up to
				// the record size chosen above.
				int offset = 0;
        
				// Key code
				
        xRecord.writeKeyToMemory(xMemory, 512 * iKeyFileStartSector + iKeyRecordSize * idx + offset, keyVer);
        // The key field is 4 bytes from key version 4 on and 3 bytes below, the same way
        // writeKeyToMemory writes it.
        offset += (keyVer >= 4) ? 4 : 3;

        // Conf
        
        int iConf = 0;
        
        // Access on offsets 0 and 3 gives 0x02 | 0x80 = 0x82.
        if (xRecord.apAccess[0]) iConf |= 0x02;
        if (xRecord.apAccess[1]) iConf |= 0x08;
        if (xRecord.apAccess[2]) iConf |= 0x20;
        if (xRecord.apAccess[3]) iConf |= 0x80;

        xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset, iConf);
				offset++;

        // Rule offset

        if (xRecord.singleRule != null)
        {
          xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 0, 0x80); // Single rule flag
          xMemory.setShort(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 1, xRuleIdToIndex.get(xRecord.singleRule.getId()));
					offset += 3;
        }
        else if (xRecord.applicableRulesList != null)
        {
          // A list reference is a byte offset from the start of the key file. The records end at
          // iKeyRecordSize * count, and each earlier list in the array adds 2 * (size + 1). With
          // 10 records of 11 bytes and a first list of three rules, the second list sits at 110 +
          // 8 = 118.
          int iOffset = iKeyRecordSize * xEmpArr.length;
          
          for (int i = 0; i < xApplicableRulesListArr.length; i++)
          {
            if (xApplicableRulesListArr[i].equals(xRecord.applicableRulesList))
              break;
          
            iOffset += 2 * (xApplicableRulesListArr[i].xApplicableRules.size() + 1);
          }

          xMemory.set3byteInt(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset, iOffset);
					offset += 3;
        }
        else
        {
          // An employee with no applicable rule gets the single-rule flag with index 0xFFFF.
          xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 0, 0x80); // Single rule flag
          xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 1, 0xFF); // No rule
          xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 2, 0xFF);
          offset += 3;
        }
				
        // Exp Time
				
				if (keyVer >= 3)
				{
					xRecord.writeExpTimeToMemory(xMemory, 512 * iKeyFileStartSector + iKeyRecordSize * idx + offset);
					offset += 4;
				}
				
        // PIN
				
				if (keyVer >= 5)
				{
					// Without pins the field is still written as zeros, so every record keeps its
					// 14-byte size.
					if (arePinsUsed)
					{
						xRecord.writePin(xMemory, 512 * iKeyFileStartSector + iKeyRecordSize * idx + offset, iHaspId);
					}
					else
					{
						xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 0, 0); // MSB
						xMemory.setByte(512 * iKeyFileStartSector + iKeyRecordSize * idx + offset + 1, 0); // LSB
					}
					offset += 2;
				}
      }

      // Write the rule lists

      int iOffset = iKeyRecordSize * xEmpArr.length;

      // This walk must match the offsets computed per record above: the same array order, and 2
      // bytes per index plus the end marker.
      for (int i = 0; i < xApplicableRulesListArr.length; i++)
      {
        ApplicableRulesList xList = xApplicableRulesListArr[i];
        
        for (int j = 0; j < xList.xApplicableRules.size(); j++)
        {
          xMemory.setShort(512 * iKeyFileStartSector + iOffset, xRuleIdToIndex.get(xList.xApplicableRules.get(j).getId()));
          iOffset += 2;
        }
        
        xMemory.setShort(512 * iKeyFileStartSector + iOffset, 0xFFFF); // End of list
        iOffset += 2;
      }

      // -----------------------------------------------------------------------
      // Write rule file
      // -----------------------------------------------------------------------
      
      int iRuleFileStartSector = iFileStartSector + iKeySectorsUsed;

      xMemory.addRegion(512 * iRuleFileStartSector, 512 * iRuleSectorsUsed);

      // Write relative pointers

      int iCurOffset = 0;
      // Pointers are relative to the rule file start and skip the 3-byte pointer table. With rules
      // of 20, 30 and 40 bytes, the pointers are 9, 29 and 59.
      int iRuleOffset = 3 * xAllRules.size();
      
      for (int i = 0; i < xAllRules.size(); i++)
      {
        xMemory.set3byteInt(512 * iRuleFileStartSector + iCurOffset, iRuleOffset);
        iCurOffset += 3;
        iRuleOffset += xRuleBinData.get(xRuleIndexToId.get(i)).length;
      }

      // Write rule data

      for (int i = 0; i < xAllRules.size(); i++)
      {
        // iCurOffset continues from the end of the pointer table, so the data for rule index i
        // lands where its pointer says.
        AccessRule xRule = xRuleDataHolder.get(xRuleIndexToId.get(i));

        Integer xRuleApMask = xRuleIdToApMask.get(xRule.getId());
        int iRuleApMask = (xRuleApMask == null) ? 0 : xRuleApMask;

        byte[] bRuleData = xRuleBinData.get(xRule.getId());

        xMemory.setBytes(512 * iRuleFileStartSector + iCurOffset, bRuleData);
        iCurOffset += bRuleData.length;
      }
    }
    catch (Exception xE)
    {
			Common.logException(xE);
      xProgressDialog.addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.sysFormatError"));
			xE.printStackTrace();
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }

    long lTime = System.nanoTime();

    // The memory image is written with progress reported between dProgressMin and dProgressMax.
    // Any result other than EXTMEM_OK is logged with its code and text.
    int r = xMemory.writeToDevice(iDevice, true, xProgressDialog, dProgressMin, dProgressMax);
    
    if (r != UnitMemory.EXTMEM_OK)
    {
      xProgressDialog.addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.WriteFailed") + " " + r + " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
      xProgressDialog.setCloseAfterCompletion(false);
      return;
    }

    // The elapsed write time is reported in seconds.
    lTime = System.nanoTime() - lTime;
    double dTime = lTime / 1e9;

    xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.Ok"), dTime));

    // Send async message with staff list
    
    try
    {
      // The message carries the master id, a zero short, each follower id that is set and another
      // zero short. Then comes one int pair of employee id and record index per sorted record,
      // ended by a -1 pair.
      Message xMessage = new Message(1024 * 1024);
      xMessage.putAsyncHeader(151);
      
      xMessage.putShort(iDevice);
      xMessage.putShort(0);
      
      for (int offset = 1; offset <= 3; offset++)
      {
        if (aApId[offset] != -1)
        {
          xMessage.putShort(aApId[offset]);
        }
      }
      
      xMessage.putShort(0);
      
      for (int iEmpIdx = 0; iEmpIdx < xEmpArr.length; iEmpIdx++)
      {
        int iEmpId = xEmpArr[iEmpIdx].empId;
        
        xMessage.putInt(iEmpId);
        xMessage.putInt(iEmpIdx);
      }
      
      xMessage.putInt(-1);
      xMessage.putInt(-1);

      Server.get().sendAsync(xMessage);
    }
    catch (Exception xE)
    {
			// A send failure comes after the device write has already succeeded, and it is logged
			// as a normal line rather than an error line.
			xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			xProgressDialog.setCloseAfterCompletion(false);
      return;
    }
  }
}
