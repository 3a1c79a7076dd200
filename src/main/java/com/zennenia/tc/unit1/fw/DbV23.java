/*
 * Builds the key file and rule file images for one controller from the database and writes them
 * into the device. execute reads both file descriptors from the scanned sector 0, gathers the
 * employees bound to each access point and the rules bound to each employee, and checks that both
 * files fit. It then lays out sorted 7-byte key records, shared rule-index lists, a 3-byte rule
 * offset table and the rule bodies in one UnitMemory image. getRuleV23Length sizes each rule body
 * and must agree byte for byte with writeRuleV23ToMemory and writeDayRuleV2ToMemory, which fill
 * it. After a successful device write, the server is told the key slot of each employee.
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

/**
 * Holds only static methods and helper types, so no state survives between execute calls.
 */
public class DbV23 {
    
    /**
     * One employee who may pass at least one access point of this controller. compareTo orders
     * records by the first 8 key bytes read as unsigned, and execute relies on that order to sort
     * the key file. The key in keys.get(0) must have at least 8 bytes.
     */
    static class DbEmpRecordV2 implements Comparable<DbEmpRecordV2> {

        public int       empId;
        public PersonalDataItem personalDataItem;
        /**
         * Indexed by access point 0 to 3 (device id minus the base device id). An entry is true
         * when a DEVBINDINGS row binds the employee to that point.
         */
        public boolean []   apAccess = new boolean[4];
        /**
         * Set only when two or more rules apply. It may point to a list shared with other records
         * that have the same rule ids in the same order.
         */
        public ApplicableRulesList applicableRulesList = null;
        /**
         * Set only when exactly one rule applies. When both this and applicableRulesList stay
         * null, the key record is written with no rule (0x80, 0xFF, 0xFF).
         */
        public AccessRule singleRule = null;
  
        @Override
        public int compareTo(DbEmpRecordV2 xMate) {
            byte [] key1 = (personalDataItem.keys.get(0)).key;
            byte [] key2 = (xMate.personalDataItem.keys.get(0)).key;
            // Example: keys 0x18,0x01,... and 0x18,0x02,... first differ at index 1, so the first
            // record sorts earlier. Masking with 0xFF makes 0x90 compare above 0x10 instead of as
            // a negative byte.
            for(int i=0; i<8; i++) {
                if( (key1[i]&0xFF) < (key2[i]&0xFF) ) {
                    return -1;
                } else if( (key1[i]&0xFF) > (key2[i]&0xFF) ) {
                    return 1;
                }
            }
            return 0;
        }

        /**
         * Fills the 3-byte key field of a key record with key bytes 1 to 3 when byte 0 is 0x18,
         * otherwise with zeros. execute drops keys with any other first byte before writing, so
         * from there the zero branch is not taken.
         */
        public void writeKeyToMemory(UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException {
            byte [] key = personalDataItem.keys.get(0).key;
            if(key[0] == 0x18) {
                xMemory.setByte(iAddr+0, key[1]&0xFF);
                xMemory.setByte(iAddr+1, key[2]&0xFF);
                xMemory.setByte(iAddr+2, key[3]&0xFF);
            } else {
                xMemory.setByte(iAddr+0, 0x00);
                xMemory.setByte(iAddr+1, 0x00);
                xMemory.setByte(iAddr+2, 0x00);
            }
        }        

    }

    /**
     * A priority-sorted sequence of rules, shared by every employee whose bound rules match it id
     * for id. execute writes it to the key file tail as 2-byte rule indices ended by 0xFFFF.
     */
    static class ApplicableRulesList {
        
        public Vector<AccessRule> xApplicableRules = new Vector<AccessRule>();
        /**
         * Number of employee records that point to this list: set to 1 when the list is created
         * and incremented on each reuse.
         */
        public int iRefCount = 0;
        
        public int index /* in array, not in list */ = 0;
        
        /**
         * Two lists match when they hold the same rule ids in the same order, so both must be
         * sorted before comparing. This method overloads rather than overrides Object.equals, so
         * the HashSet in execute still tells lists apart by identity, and deduplication depends on
         * the explicit scan there.
         */
        public boolean equals(ApplicableRulesList xMate) {
            if(xApplicableRules.size() != xMate.xApplicableRules.size()) {
                return false;
            }
            
            for(int i=0; i<xApplicableRules.size(); i++) {
                AccessRule   xRule1 = xApplicableRules.get(i);
                AccessRule   xRule2 = xMate.xApplicableRules.get(i);
                if(xRule1.getId() != xRule2.getId()) {
                    return false;
                }
            }
            
            return true;
        }

    }
    
    /**
     * iDevice is the first device id of the controller, and ids iDevice to iDevice+iNetIdCount-1
     * are its access points. Each failure logs a line and keeps the progress dialog open. Failures
     * before writeToDevice leave the controller untouched, because nothing is sent until the image
     * is complete. iRuleVer 3 selects the longer rule header and the pin flag word.
     */
    public static void execute(Map<Integer,ConfScannerDialog.ResultRecord> xConfScanResult, int iDevice, int iHaspId, ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax, int iKeyVer, int iRuleVer, Map<Integer,AccessRule> xRuleDataHolder) {
        int iNetIdCount = ConfScannerDialog.extractVarValueFromResult(xConfScanResult, iDevice, DevVar.FE_VAR_NETIDCOUNT);
        UnitMemory xMemHead = ConfScannerDialog.extractSector0FromResult(xConfScanResult, iDevice);
        UnitMemoryFile xMemoryFile;

        // Все эти записи должны быть для 1 и того же контроллера, так и будем считать, то есть произвольные записи алгоритм не потерпит
        xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_KEYS);
        // The descriptor holds the start sector at offset 0 and the file length in 512-byte
        // sectors at offset 4. The entry count is written later at descriptor offset +9.
        int iKeyFileDescOffset = xMemoryFile.getDescOffset();
        int iKeyFileStartSector = xMemoryFile.getInt(0);
        int iKeyFileLen = xMemoryFile.getInt(4);
        xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_RULES);
        int iRuleFileDescOffset = xMemoryFile.getDescOffset();
        int iRuleFileStartSector = xMemoryFile.getInt(0);
        int iRuleFileLen = xMemoryFile.getInt(4);

        // Keyed by employee id, so an employee bound to several access points gets one record with
        // several apAccess flags set.
        Hashtable<Integer, DbEmpRecordV2>   xDbEmp = new Hashtable<Integer, DbEmpRecordV2>();

        // Рабочая книжка - нужно ли проверять правила
        boolean []   bRulesWork = new boolean[4];

        // Флаги магии
        int iParamDataFlags1 = 0;

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            for(int iAccessPoint=0; iAccessPoint<iNetIdCount; iAccessPoint++) {            
                // Access point n of the controller has device id iDevice + n.
                String sQuery = "SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID="+Integer.toString(iDevice + iAccessPoint);
                ResultSet xSqlRes = xSqlConnection.query(sQuery);

                while(xSqlRes.next()) {
                    int iEmpId = xSqlRes.getInt("EMP_ID");

                    PersonalDataItem xItem = Database.getPersonalDataHolder().getById(iEmpId);

                    if((xItem == null) || (! xItem.isEmp())) {
                        continue; // Пропускаем отсутствующих и не-сотрудников
                    }

                    DbEmpRecordV2 xRecord = xDbEmp.get(iEmpId);

                    if(xRecord == null) {
                        xRecord = new DbEmpRecordV2();
                        xRecord.empId = iEmpId;
                        xRecord.personalDataItem = xItem;
                        xDbEmp.put(iEmpId, xRecord);
                    }

                    xRecord.apAccess[iAccessPoint] = true;
                }

                // With rule version 3, every access point checks rules, and the two pin flags of
                // point n go into bits 2n and 2n+1. For example, PINMAGICB on for point 1 sets bit
                // 3 (value 8). Otherwise the CONTROLSPERIMETER column decides. A failed lookup of
                // either kind turns rule checking off for that point rather than aborting.
                if(iRuleVer == 3) {
                    bRulesWork[iAccessPoint] = true;

                    sQuery = "SELECT PINMAGICA,PINMAGICB FROM DEVICES WHERE ID="+Integer.toString(iDevice + iAccessPoint);
                    try {
                        xSqlRes = xSqlConnection.query(sQuery);
                        xSqlRes.next();
                        if("ON".equals(xSqlRes.getString("PINMAGICA"))) {
                            iParamDataFlags1 |= 1<<(2*iAccessPoint+0);
                        }
                        if("ON".equals(xSqlRes.getString("PINMAGICB"))) {
                            iParamDataFlags1 |= 1<<(2*iAccessPoint+1);
                        }
                    } catch(Exception xE) {
                        Common.logException(xE);
                        bRulesWork[iAccessPoint] = false;
                    }
                } else {
                    sQuery = "SELECT CONTROLSPERIMETER FROM DEVICES WHERE ID="+Integer.toString(iDevice + iAccessPoint);
                    try {
                        xSqlRes = xSqlConnection.query(sQuery);
                        xSqlRes.next();
                        bRulesWork[iAccessPoint] = xSqlRes.getBoolean("CONTROLSPERIMETER");
                    } catch(Exception xE) {
                        Common.logException(xE);
                        bRulesWork[iAccessPoint] = false;
                    }
                }
            }
        } catch (Exception xE) {
            xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
            Common.logException(xE);
            xProgressDialog.setCloseAfterCompletion(false);
            return;
        } finally {
            // Released in finally, so the pooled connection is returned both on success and on the
            // early return.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // Не записываем тех, у кого код-ключ равен нулю
        Iterator<DbEmpRecordV2> xDbEmpValuesIterator = xDbEmp.values().iterator();
        while(xDbEmpValuesIterator.hasNext()) {
            DbEmpRecordV2 xRecord = xDbEmpValuesIterator.next();
            byte [] key = (xRecord.personalDataItem.keys.get(0)).key;
            if(Common.isKeyZero(key)) {
                xDbEmpValuesIterator.remove();
            } else if(key[0] != (byte)0x18) {
                xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.unknownKeyFormat"), xRecord.personalDataItem.name));
                xProgressDialog.setCloseAfterCompletion(false);
                xDbEmpValuesIterator.remove();
            }
        }

        // Узнаем правила, которые нам реально нужны +
        // смотрим, кому какое правило, определяем набор правил для ключей, проверяем размер списка правил
        HashSet<AccessRule> xAllRules = new HashSet<AccessRule>();
        HashSet<ApplicableRulesList> xApplicableRulesLists = new HashSet<ApplicableRulesList>();
        Date   xCurDate = Common.truncDate(new Date());

        try {
            xSqlConnection = SqlPool.alloc();


            for(DbEmpRecordV2 xRecord : xDbEmp.values()) {

                // Если ключом ни один замок по ПД не открывает - не будем вообще формировать списков правил
                boolean bAllowedViaRuleControlledAp = false;
                // Rules matter only if the employee may pass at least one point that checks them.
                // Otherwise no rules are gathered and the key record gets no rule.
                for(int i=0; i<4; i++) {
                    bAllowedViaRuleControlledAp |= (xRecord.apAccess[i] && bRulesWork[i]);
                }
                if(! bAllowedViaRuleControlledAp) {
                    continue;
                }

                ApplicableRulesList    xApplicableRulesList = new ApplicableRulesList();

                String sQuery = "SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID="+xRecord.empId;
                ResultSet xSqlRes = xSqlConnection.query(sQuery);

                while(xSqlRes.next()) {
                    int iRuleId = xSqlRes.getInt("RULE_ID");

                    // Rule ids missing from xRuleDataHolder are skipped without a log line.
                    AccessRule   xRule = xRuleDataHolder.get(iRuleId);

                    if(xRule == null)
                        continue;

                    // Rules with power index 0xF are kept whatever their end date. Other rules are
                    // dropped once their end date is before the current date.
                    if(xRule.getPowerIdx() != 0xF) {
                        if(xRule.getEndDate().compareTo(xCurDate) < 0) {
                            continue;
                        }
                    }
                    
                    xApplicableRulesList.xApplicableRules.add(xRule);
                    xAllRules.add(xRule);
                }
                // Теперь отсортируем правила так, чтобы базовые правила следовали ПЕРВЫМИ
                Collections.sort(xApplicableRulesList.xApplicableRules, new Comparator<AccessRule>() {

                    // Sorts by ascending power index. Collections.sort is stable, so rules of
                    // equal power keep the order in which the query returned them.
                    public int compare(AccessRule xObj1, AccessRule xObj2) {
                        int iPower1 = xObj1.getPowerIdx();
                        int iPower2 = xObj2.getPowerIdx();
                        if(iPower1 < iPower2) {
                            return -1;
                        } else if(iPower1 == iPower2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }

                });

                // Ищем - не завели ли мы уже список правил именно с такими же правилами
                if(xApplicableRulesList.xApplicableRules.size() > 1) {
                    ApplicableRulesList    xExistentList = null;
                    // The scan keeps the last match, but a list is added only when no match
                    // exists, so at most one list can match.
                    for(ApplicableRulesList xCurList : xApplicableRulesLists) {
                        if(xCurList.equals(xApplicableRulesList)) {
                            xExistentList = xCurList;
                        }
                    }
                    if(xExistentList != null) {
                        xRecord.applicableRulesList = xExistentList;
                        xExistentList.iRefCount++;
                    } else {
                        xRecord.applicableRulesList = xApplicableRulesList;
                        xApplicableRulesLists.add(xApplicableRulesList);
                        xApplicableRulesList.iRefCount = 1;
                    }
                } else if(xApplicableRulesList.xApplicableRules.size() == 1) {
                    xRecord.singleRule = xApplicableRulesList.xApplicableRules.get(0);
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
        
        // Проверяем, влезут ли персональные коды
        int iKeyStorage1 = 7*xDbEmp.size();

        int iKeyStorage2 = 0;
        for(ApplicableRulesList xList : xApplicableRulesLists) {
            iKeyStorage2 += 2*(xList.xApplicableRules.size()+1);
        }

        if((iKeyStorage1+iKeyStorage2) > (512*iKeyFileLen)) {
            xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.notEnoughKeySpace"));
            xProgressDialog.setCloseAfterCompletion(false);
            return;
        }

        // Проверяем, влезут ли правила
        int iRuleStorage1 = 3*xAllRules.size();
        int iRuleStorage2 = 0;
        for(AccessRule xRule : xAllRules) {
            iRuleStorage2 += getRuleV23Length(xRule, iRuleVer);
        }
        
        if((iRuleStorage1+iRuleStorage2) > (512*iRuleFileLen)) {
            xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.notEnoughRuleSpace"));
            xProgressDialog.setCloseAfterCompletion(false);
            return;
        }

        // Узнаем, в каких дверях действует правило
        HashMap<Integer,Integer>    xRuleIdToApMask = new HashMap<Integer,Integer>();
        try {
            xSqlConnection = SqlPool.alloc();
            for(AccessRule xRule : xAllRules) {
                StringBuffer sb = new StringBuffer(200);
                // Limits the match to this controller's device ids; for example, base 10 with 3
                // points gives DEV_ID IN (10,11,12).
                sb.append("SELECT DEV_ID FROM DEVRULEBINDINGS WHERE RULE_ID="+xRule.getId()+" AND DEV_ID IN (");
                for(int i=0; i<iNetIdCount; i++) {
                    int iAccessPoint = iDevice+i;
                    if(i != 0) {
                        sb.append(",");
                    }
                    sb.append(Integer.toString(iAccessPoint));
                }
                sb.append(")");

                int iResultMask = 0;

                ResultSet  xSqlRes = xSqlConnection.query(sb.toString());
                while(xSqlRes.next()) {
                    int iAccessPoint = xSqlRes.getInt("DEV_ID");
                    // Bit n marks access point n; with base 10, a row for DEV_ID 11 sets bit 1
                    // (mask 2).
                    int iAccessPointNum = iAccessPoint - iDevice;
                    if(iAccessPointNum >= 0 && iAccessPointNum < iNetIdCount)
                        iResultMask |= (1<<iAccessPointNum);
                }

                xRuleIdToApMask.put(xRule.getId(), iResultMask);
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

        // Делаем индексы для поиска субъекта по коду
        DbEmpRecordV2 []   xEmpArr = new DbEmpRecordV2[xDbEmp.size()];
        int idx = 0;
        for(DbEmpRecordV2 xRecord : xDbEmp.values()) {
            xEmpArr[idx++] = xRecord;
        }
        // Sorted by key, so the array position is both the key record slot in the file and the
        // index reported to the server.
        Arrays.sort(xEmpArr);


        // Преобразуем набор цепочек правил для субъектов в массив
        ApplicableRulesList []   xApplicableRulesListArr = new ApplicableRulesList[xApplicableRulesLists.size()];
        idx = 0;
        for(ApplicableRulesList xList : xApplicableRulesLists) {
            // The array order fixes where each list lands in the key file tail, and the offset
            // search further down walks the same array.
            xList.index = idx;
            xApplicableRulesListArr[idx++] = xList;
        }


        HashMap<Integer,Integer>    xRuleIdToIndex = new HashMap<Integer,Integer>();
        HashMap<Integer,Integer>    xRuleIndexToId = new HashMap<Integer,Integer>();
        idx = 0;
        // Rule indices follow the iteration order of xAllRules. Key records, shared lists, the
        // offset table and the bodies all use this numbering, and xRuleIndexToId maps it back when
        // rules are written in index order.
        for(AccessRule xRule : xAllRules) {
            xRuleIdToIndex.put(xRule.getId(), idx);
            xRuleIndexToId.put(idx, xRule.getId());
            idx++;
        }

        // Считаем, сколько секторов займут ключи и правила
        int   iKeySectorsUsed = (int)Math.ceil((iKeyStorage1+iKeyStorage2)/512.);
        int   iRuleSectorsUsed = (int)Math.ceil((iRuleStorage1+iRuleStorage2)/512.);

        UnitMemory xMemory = null;
        
        try {
            // Создаем образ секторов в памяти
            xMemory = new UnitMemory(0xBC, 8);


            // HASP ID и флаги параметров
            xMemory.setInt(0xBC, iHaspId);
            xMemory.setInt(0xC0, iParamDataFlags1);


            // ключи
            xMemory.addRegion(iKeyFileDescOffset+9, 4); 
            // Entry count in the key file descriptor; the rule count goes into the rule file
            // descriptor the same way.
            xMemory.setInt(iKeyFileDescOffset+9, xEmpArr.length);
            // правила
            xMemory.addRegion(iRuleFileDescOffset+9, 4); 
            xMemory.setInt(iRuleFileDescOffset+9, xAllRules.size());

            // ключи!!!!!!!
            xMemory.addRegion(512*iKeyFileStartSector, 512*iKeySectorsUsed);
            for(idx=0; idx<xEmpArr.length; idx++) {
                DbEmpRecordV2  xRecord = xEmpArr[idx];

                // Флаги доступа по точкам прохода: с проверкой правил или без
                int iConf = 0;

                // Each access point has two bits: the higher bit grants access with rule checking,
                // the lower one without. Example: access at point 0 with rules and at point 2
                // without gives 2 | 16 = 18.
                if(xRecord.apAccess[0]) {
                    iConf |= (bRulesWork[0]) ? (2) : (1);
                }

                if(xRecord.apAccess[1]) {
                    iConf |= (bRulesWork[1]) ? (8) : (4);
                }

                if(xRecord.apAccess[2]) {
                    iConf |= (bRulesWork[2]) ? (32) : (16);
                }

                if(xRecord.apAccess[3]) {
                    iConf |= (bRulesWork[3]) ? (128) : (64);
                }

                // Record layout: bytes 0-2 hold the key, byte 3 the access bits, and bytes 4-6 the
                // rule reference.
                xRecord.writeKeyToMemory(xMemory, 512*iKeyFileStartSector+7*idx);

                xMemory.setByte(512*iKeyFileStartSector+7*idx+3, iConf);

                // Записываем данные правил
                if(xRecord.singleRule != null) {
                    // A single rule is marked by 0x80 followed by its 2-byte rule index.
                    xMemory.setByte(512*iKeyFileStartSector+7*idx+4, 0x80);
                    xMemory.setShort(512*iKeyFileStartSector+7*idx+5, xRuleIdToIndex.get(xRecord.singleRule.getId()));
                } else if(xRecord.applicableRulesList != null) {
                    // Ищем, где начинается такой список
                    int iOffset = 7*xEmpArr.length;
                    // A list starts at 7*N plus the sizes of all lists before it in the array,
                    // matching the order in which the lists are written below. Example: with 100
                    // records and a first list of 3 rules, the second list starts at 700 + 8 =
                    // 708, counted from the key file start.
                    for(int i=0; i<xApplicableRulesListArr.length; i++) {
                        if(xApplicableRulesListArr[i].equals(xRecord.applicableRulesList))
                            break;
                        iOffset += 2*(xApplicableRulesListArr[i].xApplicableRules.size()+1);
                    }
                    xMemory.set3byteInt(512*iKeyFileStartSector+7*idx+4, iOffset);
                } else {
                    // No applicable rule is marked by 0x80 with index 0xFFFF.
                    xMemory.setByte(512*iKeyFileStartSector+7*idx+4, 0x80);
                    xMemory.setByte(512*iKeyFileStartSector+7*idx+5, 0xFF);
                    xMemory.setByte(512*iKeyFileStartSector+7*idx+6, 0xFF);
                }


            }

            // The lists follow the last key record in array order, each made of its rule indices
            // and the 0xFFFF terminator.
            int   iOffset = 7*xEmpArr.length;
            // Индексы правил причесанных по приоритету
            for(int i=0;i<xApplicableRulesListArr.length; i++) {
                ApplicableRulesList  xList = xApplicableRulesListArr[i];
                for(int j=0; j<xList.xApplicableRules.size(); j++) {
                    xMemory.setShort(512*iKeyFileStartSector+iOffset,xRuleIdToIndex.get(xList.xApplicableRules.get(j).getId()));
                    iOffset+=2;
                }
                xMemory.setShort(512*iKeyFileStartSector+iOffset,0xFFFF);
                iOffset+=2;
            }


            // правила!!!!!!!
            xMemory.addRegion(512*iRuleFileStartSector, 512*iRuleSectorsUsed);
            int   iCurOffset = 0;
            int   iRuleOffset = 3*xAllRules.size();
            // Entry i of the offset table is the offset of rule i's body from the rule file start.
            // Example: two rules of 161 and 41 bytes give entries 6 and 167.
            for(int i=0; i<xAllRules.size(); i++) {

                xMemory.set3byteInt(512*iRuleFileStartSector+iCurOffset,iRuleOffset);
                iCurOffset += 3;

                iRuleOffset += getRuleV23Length(xRuleDataHolder.get(xRuleIndexToId.get(i)), iRuleVer);
            }
            // Bodies are written in the same index order with the same lengths, so each lands at
            // the offset recorded above. A rule absent from the mask map gets mask 0.
            for(int i=0; i<xAllRules.size(); i++) {
                AccessRule xRule = xRuleDataHolder.get(xRuleIndexToId.get(i));
                Integer   xRuleApMask = xRuleIdToApMask.get(xRule.getId());
                int iRuleApMask = (xRuleApMask == null) ? 0 : xRuleApMask;
                writeRuleV23ToMemory(xProgressDialog, xRule, xMemory, 512*iRuleFileStartSector+iCurOffset, iRuleApMask, iRuleVer);
                iCurOffset += getRuleV23Length(xRule, iRuleVer);
            }
            
        } catch(Exception xE) {
            Common.logException(xE);
            xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.sysFormatError"));

            xE.printStackTrace();

            xProgressDialog.setCloseAfterCompletion(false);
            return;            
        }

        // Записываем все в контроллер
        long lTime = System.nanoTime();
        // Only the regions added to the image are written. The nanoTime difference measures this
        // write alone and is logged in seconds.
        int r = xMemory.writeToDevice(iDevice, true, xProgressDialog, dProgressMin, dProgressMax);
        if(r != UnitMemory.EXTMEM_OK) {
            xProgressDialog.addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
            xProgressDialog.setCloseAfterCompletion(false);
            return;
        }
        
        
        lTime = System.nanoTime() - lTime;
        
        double dTime = (double)lTime/1000000000.;
        xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.Ok"), dTime));

        try {
            // Tells the server the key file slot of each employee. The message holds the device
            // ids, two zero shorts ending them, then pairs of employee id and slot ended by two
            // 0xFFFFFFFF ints. The device already holds the new data, so a failure here is only
            // logged.
            Message xMessage = new Message(1048576);
            xMessage.putAsyncHeader(151);

            for(int iDevId=iDevice; iDevId < iDevice+iNetIdCount; iDevId++) {
                xMessage.putShort(iDevId);
            }
            xMessage.putShort(0);
            xMessage.putShort(0);
            for(int iEmpIdx=0; iEmpIdx<xEmpArr.length; iEmpIdx++) {
                int   iEmpId = xEmpArr[iEmpIdx].empId;
                xMessage.putInt(iEmpId);
                xMessage.putInt(iEmpIdx);
            }
            xMessage.putInt(0xFFFFFFFF);
            xMessage.putInt(0xFFFFFFFF);

            Server.get().sendAsync(xMessage);
        } catch (Exception xE) {
            xProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
            Common.logException(xE);
            xProgressDialog.setCloseAfterCompletion(false);
        }

    }        

    /**
     * The size is a 9-byte header (11 bytes for rule version 3), plus 16 bytes per day entry and
     * 19 per special day, which carries 3 extra date bytes. Example: version 3 with 7 days and 2
     * special days gives 11 + 112 + 38 = 161.
     */
    private static int getRuleV23Length(AccessRule xRule, int iRuleVer) {
        int iHeaderLen = 9;
        if(iRuleVer == 3) {
            iHeaderLen = 11;
        }
        return (iHeaderLen + 16*xRule.getDays().size() + 19*xRule.getSpecDays().size());
    }

    /**
     * Writes one 16-byte day entry, or 19 bytes when bSpec adds a year, month and day prefix. The
     * entry holds two out ranges, then two in ranges, 4 bytes each; missing ranges are filled by
     * writeFfDayTimeRangeToMemory.
     */
    private static void writeDayRuleV2ToMemory(ProgressDialog xProgressDialog, AccessRule xRule, DayRule xDay, boolean bSpec, UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException {
        if(bSpec) {
            Calendar xCal = Common.createCalendar();
            xCal.setTime(xDay.getDate());

            int iYear = xCal.get(Calendar.YEAR);
            int iMonth = xCal.get(Calendar.MONTH) + 1;
            int iDay = xCal.get(Calendar.DATE);

            // The year is stored as an offset from 2000 (2024 becomes 24), and the month is
            // converted from Calendar's 0-based value to 1-12.
            xMemory.setByte(iAddr+0, iYear-2000);
            xMemory.setByte(iAddr+1, iMonth);
            xMemory.setByte(iAddr+2, iDay);

        }

        int iCurAddr = iAddr + ((bSpec)?(3):(0));

        Vector<DayTimeRange> xOutList = xDay.getOut();
        if(xOutList.size() >= 1) {
            DbCommon.writeDayTimeRangeToMemory(xOutList.get(0), xMemory, iCurAddr);
        } else {
            DbCommon.writeFfDayTimeRangeToMemory(xMemory, iCurAddr);
        }
        iCurAddr += 4;

        if(xOutList.size() >= 2) {
            DbCommon.writeDayTimeRangeToMemory(xOutList.get(1), xMemory, iCurAddr);
        } else {
            DbCommon.writeFfDayTimeRangeToMemory(xMemory, iCurAddr);
        }
        // Ranges beyond the second are not written. The rule still goes out, and the warning keeps
        // the dialog open.
        if(xOutList.size() >= 3) {
            xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoOutRanges"), xRule.getName()));
            xProgressDialog.setCloseAfterCompletion(false);
        }

        iCurAddr += 4;

        if(xOutList.size() >= 3) {
            xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoOutRanges"), xRule.getName()));
            xProgressDialog.setCloseAfterCompletion(false);
        }

        Vector<DayTimeRange> xInList = xDay.getIn();
        if(xInList.size() >= 1) {
            DbCommon.writeDayTimeRangeToMemory(xInList.get(0), xMemory, iCurAddr);
        } else {
            DbCommon.writeFfDayTimeRangeToMemory(xMemory, iCurAddr);
        }
        iCurAddr += 4;

        if(xInList.size() >= 2) {
            DbCommon.writeDayTimeRangeToMemory(xInList.get(1), xMemory, iCurAddr);
        } else {
            DbCommon.writeFfDayTimeRangeToMemory(xMemory, iCurAddr);
        }
        if(xInList.size() >= 3) {
            xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoInRanges"), xRule.getName()));
            xProgressDialog.setCloseAfterCompletion(false);
        }
        iCurAddr += 4;

        if(xInList.size() >= 3) {
            xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.moreThanTwoInRanges"), xRule.getName()));
            xProgressDialog.setCloseAfterCompletion(false);
        }

    }

    /**
     * Writes a rule body at iAddr: start and end dates as three bytes each, a flag byte, the day
     * and special-day counts, two more flag bytes for version 3, then the day entries. Its layout
     * must match getRuleV23Length, which execute uses to compute offsets.
     */
    private static void writeRuleV23ToMemory(ProgressDialog xProgressDialog, AccessRule xRule, UnitMemory xMemory, int iAddr, int iRuleApMask, int iRuleVer) throws UnitMemory.UnitMemoryException {
        Calendar xCal = Common.createCalendar();
        xCal.setTime(xRule.getStartDate());

        int iYear = xCal.get(Calendar.YEAR);
        int iMonth = xCal.get(Calendar.MONTH) + 1;
        int iDay = xCal.get(Calendar.DATE);

        xMemory.setByte(iAddr+0, iYear-2000);
        xMemory.setByte(iAddr+1, iMonth);
        xMemory.setByte(iAddr+2, iDay);

        xCal.setTime(xRule.getEndDate());

        iYear = xCal.get(Calendar.YEAR);
        iMonth = xCal.get(Calendar.MONTH) + 1;
        iDay = xCal.get(Calendar.DATE);

        xMemory.setByte(iAddr+3, iYear-2000);
        xMemory.setByte(iAddr+4, iMonth);
        xMemory.setByte(iAddr+5, iDay);

        int iFlags = xRule.getPowerIdx();
        // The power index fills the low nibble, and indices below 0xF also get the 0x30 bits; for
        // example, power 2 gives 0x32, while 0xF stays 0x0F.
        if(xRule.getPowerIdx() < 0xF) {
            iFlags |= 0x30;
        }

        xMemory.setByte(iAddr+6, iFlags);

        xMemory.setByte(iAddr+7, xRule.getDays().size());
        xMemory.setByte(iAddr+8, xRule.getSpecDays().size());

        int iHeaderSize = 9;

        if(iRuleVer == 3) {
            // Power 15 rules cover all four access points, while other rules use their bound-point
            // mask. Example: mask 0b0101 with specOpReqB set gives 0x25.
            int iFlags2 = (xRule.getPowerIdx() == 15) ? 0xF : (iRuleApMask&0xF);
            if(xRule.getSpecOpReqA()) {
                iFlags2 |= 0x10;
            }
            if(xRule.getSpecOpReqB()) {
                iFlags2 |= 0x20;
            }
            int iFlags3 = 0;

            // Reader A's code sits in bits 0-1, and reader B's is shifted into bits 2-3.
            iFlags3 |= xRule.getSpecExtReaderA().getRuleV3ExtReaderCode();
            iFlags3 |= xRule.getSpecExtReaderB().getRuleV3ExtReaderCode()<<2;

            xMemory.setByte(iAddr+9, iFlags2);
            xMemory.setByte(iAddr+10, iFlags3);

            iHeaderSize = 11;
        }


        Vector<DayRule> xDays = xRule.getDays();
        if(xDays.size() == 0) {
            // A power 15 rule without days is reported but still written.
            if(xRule.getPowerIdx() == 15) {
                xProgressDialog.addLogLine(String.format(Common.getStr("Unit1.WriteDbOperationDialog.Log.noDaysInRule"), xRule.getName()));
                xProgressDialog.setCloseAfterCompletion(false);
            }
        }
        
        for(int i=0; i<xDays.size(); i++) {
            DayRule   xDay = xDays.get(i);
            writeDayRuleV2ToMemory(xProgressDialog, xRule, xDay, false, xMemory, iAddr+iHeaderSize+16*i);
        }

        xDays = xRule.getSpecDays();

        for(int i=0; i<xDays.size(); i++) {
            DayRule   xDay = xDays.get(i);
            // Special days start after all the 16-byte day entries and advance in 19-byte steps.
            writeDayRuleV2ToMemory(xProgressDialog, xRule, xDay, true, xMemory, iAddr+iHeaderSize+16*xRule.getDays().size()+19*i);
        }


    }
}
