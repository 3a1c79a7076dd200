/*
 * Reconciles the mirror's key and condition files with the database for the controller's access
 * points. synchronize loads the rules and then runs three queries. The first builds a DevBinding
 * for each employee bound to one of the access points. The second attaches rule ids to those
 * employees and creates a DevRuleBinding for each rule. The third records which access points each
 * rule covers. updateRule then adds or updates one CondDesc per rule, and updateEmp adds or
 * updates one KeyDesc per employee, picking or creating its condition. Any condition or key that
 * no pass confirmed is removed from the files at the end.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.bdsynchronizer;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.FastCondControllerMirror;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile.CondData;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile.CondDesc;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile.CondList;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile.KeyDesc;
import com.zennenia.tc.rules.RuleDataHolder;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.unit1.fw.PersonalDbData;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class BDSynchronizer
{
    private FastCondControllerMirror controller;

    /**
     * Per-employee record. It holds the personal data item, one flag for each of the first four
     * access-point offsets, and the rule ids in the order the rule query returned them. The offset
     * is the position in getApId's array, not the id itself. updateEmp relies on the rule order
     * when matching condition lists.
     */
    private static class DevBinding
    {
        private PersonalDbData.Item item;
        private boolean[] devId;
        private Vector<Integer> ruleIds;

        public DevBinding(PersonalDbData.Item item)
        {
            this.item = item;
            devId = new boolean[4];
            ruleIds = new Vector<Integer>();
        }

        public void setDevId(int iAp)
        {
            setDevId(iAp, true);
        }

        /**
         * Offsets outside 0 to 3 are ignored, so access points beyond the fourth never get a flag,
         * and isDevId answers false for them.
         */
        public void setDevId(int iAp, boolean bValue)
        {
            if(iAp < 0 || iAp >= 4)
            {
                return;
            }
            devId[iAp] = bValue;
        }

        public PersonalDbData.Item getItem()
        {
            return item;
        }

        public boolean isDevId(int iAp)
        {
            if((iAp < 0) || (iAp >= 4))
            {
                return false;
            }
            return devId[iAp];
        }

        public int getEmpId()
        {
            return item.getId();
        }

        public void addRuleId(int iRuleId)
        {
            ruleIds.add(iRuleId);
        }

        public Vector<Integer> getRules()
        {
            return ruleIds;
        }
    }

    /**
     * Per-rule record. It holds the rule found by id in the loaded RuleDataHolder and the
     * access-point offsets that synchronize passes to addAP, one per DEVRULEBINDINGS row.
     */
    private static class DevRuleBinding
    {
        private RuleDataItem ruleItem;
        private Vector<Integer> apIds;

        public DevRuleBinding(RuleDataItem ruleItem)
        {
            this.ruleItem = ruleItem;
            apIds = new Vector<Integer>();
        }

        public void addAP(int iApId)
        {
            apIds.add(iApId);
        }

        public Vector<Integer> getAps()
        {
            return apIds;
        }

        public RuleDataItem getRuleItem()
        {
            return ruleItem;
        }
    }


    public BDSynchronizer(FastCondControllerMirror controller)
    {
        this.controller = controller;
    }

    public boolean synchronize(PersonalDbData personalDbData)
    {
        RuleDataHolder xRuleDataHolder = new RuleDataHolder();
        xRuleDataHolder.updateFromDbWithoutObsolete();

        // keys and condData are the files' own lists. The NoConfirmed copies start with every
        // entry and lose each one that updateRule or updateEmp returns, so whatever is left at the
        // end gets removed.
        Vector<KeyDesc> keys = controller.getKeyFile().getKeys();
        Vector<CondData> condData = controller.getCondFile().getCondData();

        Vector<KeyDesc> keysNoConfirmed = new Vector<KeyDesc>();
        for(KeyDesc key: keys)
        {
            keysNoConfirmed.add(key);
        }

        Vector<CondData> condDataNoConfirmed = new Vector<CondData>();
        for(CondData cond: condData)
        {
            condDataNoConfirmed.add(cond);
        }

        Vector<CondData> newCondData = new Vector<CondData>();
        int[] apId = controller.getController().getApId();

        // Maps each access-point id to its position in apId; DevBinding and DevRuleBinding store
        // positions, not ids.
        HashMap<Integer, Integer> apToOffset = new HashMap<Integer, Integer>();

        String apList = "";
        HashMap<Integer, DevBinding> devBindings = new HashMap<Integer, DevBinding>();
        HashMap<Integer, DevRuleBinding> ruleData = new HashMap<Integer, DevRuleBinding>();

        if(apId.length == 0)
        {
            return false; // nothing to bind
        }

        // Builds the SQL IN list; for example, apId {3, 5} gives "3, 5" and apToOffset {3=0, 5=1}.
        for(int i = 0; i < apId.length; i++)
        {
            if(i != 0)
            {
                apList += ", ";
            }
            apList += apId[i];
            apToOffset.put(apId[i], i);
        }

        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();

            String sQuery = "SELECT EMP_ID,DEV_ID FROM DEVBINDINGS WHERE DEV_ID IN ("+apList+") ";
            sQuery += "AND EMP_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            while(xSqlRes.next())
            {
                Integer apOffset = apToOffset.get(xSqlRes.getInt("DEV_ID"));

                if(apOffset == null)
                {
                    continue;
                }

                int iEmpId = xSqlRes.getInt("EMP_ID");
                PersonalDbData.Item item = personalDbData.getById(iEmpId);
                // Employees without a personal data item, or whose key's first byte is not 0x18,
                // get no binding and therefore no key.
                if((item == null) || (item.getKey()[0] != 0x18))
                {
                    continue;
                }

                // One DevBinding per employee gathers a flag for every bound access point across
                // all of that employee's rows.
                DevBinding devBinding = devBindings.get(iEmpId);
                if(devBinding == null)
                {
                    devBinding = new DevBinding(item);
                    devBindings.put(iEmpId, devBinding);
                }
                devBinding.setDevId(apOffset);
            }



            sQuery = "SELECT PERSONAL_ID, RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
            xSqlRes = xSqlConnection.query(sQuery);
            while(xSqlRes.next())
            {
                int iEmpId = xSqlRes.getInt("PERSONAL_ID");
                // Rule rows are kept only for employees bound above, so a rule reaches ruleData
                // only through such an employee.
                DevBinding devBinding = devBindings.get(iEmpId);
                if(devBinding == null)
                {
                    continue;
                }

                int iRuleId = xSqlRes.getInt("RULE_ID");
                DevRuleBinding ruleBinding = ruleData.get(iRuleId);
                if(ruleBinding == null)
                {
                    ruleBinding = new DevRuleBinding(xRuleDataHolder.findRule(iRuleId));
                    ruleData.put(iRuleId, ruleBinding);
                }

                devBinding.addRuleId(iRuleId);
            }


            sQuery = "SELECT RULE_ID, DEV_ID FROM DEVRULEBINDINGS WHERE DEV_ID IN ("+apList+")";
            xSqlRes = xSqlConnection.query(sQuery);
            while(xSqlRes.next())
            {
                int ruleId = xSqlRes.getInt("RULE_ID");
                int devId = xSqlRes.getInt("DEV_ID");

                DevRuleBinding ruleBinding = ruleData.get(ruleId);
                if(ruleBinding == null)
                {
                    continue;
                }

                // DEV_ID is restricted to apList, so this lookup always finds an offset.
                ruleBinding.addAP(apToOffset.get(devId));
            }


            // update CondData
            for(Integer i: ruleData.keySet())
            {
                // Conditions are updated before keys because updateEmp looks up CondDesc entries
                // in the condition file and skips those still unconfirmed. updateRule's put of
                // null only replaces the value of an existing key, which is not a structural
                // change, so iterating keySet here does not throw.
                CondData cond = updateRule(i, ruleData, condData);
                if(cond != null)
                {
                    condDataNoConfirmed.remove(cond);
                }
            }

            // update Keys
            for(Integer i: devBindings.keySet())
            {
                KeyDesc key = updateEmp(i, keys, devBindings, condDataNoConfirmed);
                if(key != null)
                {
                    keysNoConfirmed.remove(key);
                }
            }

            // Leftovers are removed only after both passes, because updateEmp still reads the
            // unconfirmed list. A CondList that updateEmp matched was taken off that list and so
            // survives.
            for(CondData cond: condDataNoConfirmed)
            {
                controller.getCondFile().removeCondData(cond);
            }

            for(KeyDesc key: keysNoConfirmed)
            {
                controller.getKeyFile().removeKey(key);
            }

        }
        catch(Exception xE)
        {
            // Any failure, including a SQL error, is logged and reported as false. Changes already
            // made to the files stay, and the connection goes back to the pool in finally.
            Common.logException(xE);
            return false;
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return true;
    }



    /**
     * Returns the CondDesc that now holds the rule, whether it was added, updated or unchanged, so
     * the caller can confirm it. For a rule with a priority other than 15 and no access points,
     * the rule's ruleData value is set to null and null is returned, leaving any old condition for
     * removal.
     */
    private CondDesc updateRule(int iRuleId, HashMap<Integer, DevRuleBinding> ruleData, Vector<CondData> condData)
    {
        DevRuleBinding ruleBinding = ruleData.get(iRuleId);
        if((ruleBinding.getRuleItem().getPowerIdx() != 15) && (ruleBinding.getAps().size() == 0))
        {
            ruleData.put(iRuleId, null);
            return null;
        }

        int existCondId = -1;
        CondDesc existCond = null;

        // The first CondDesc whose database id matches is reused and CondList entries are skipped;
        // existCondId only records whether a match was found.
        for(int i = 0; i < condData.size(); i++)
        {
            CondData cond = condData.get(i);
            if(!(cond instanceof CondDesc))
            {
                continue;
            }

            CondDesc condDesc = (CondDesc) cond;
            if(condDesc.getIdInBD() != iRuleId)
            {
                continue;
            }

            existCondId = i;
            existCond = condDesc;
            break;
        }

        if(existCond == null)
        {
            existCond = new CondDesc();
        }

        boolean modified = false;

        // A new descriptor gets the rule id here; a reused one already has it.
        if(existCond.getIdInBD() != iRuleId)
        {
            modified = true;
            existCond.setIdInBD(iRuleId);
        }

        // Flags for offsets 0 to 3 follow the rule's access-point offsets; for example, offsets
        // {0, 2} set APs 0 and 2 and clear 1 and 3.
        for(int i = 0; i < 4; i++)
        {
            if(existCond.getCondApplicableToAp(i) != ruleBinding.getAps().contains(i))
            {
                modified = true;
                existCond.setCondApplicableToAp(i, ruleBinding.getAps().contains(i));
            }
        }

        // A stored null date always counts as a change and is overwritten with the rule's date.
        if((existCond.getStartDate() == null) || (!existCond.getStartDate().equals(ruleBinding.getRuleItem().getDate1())))
        {
            modified = true;
            existCond.setStartDate(ruleBinding.getRuleItem().getDate1());
        }


        if((existCond.getEndDate() == null) || (!existCond.getEndDate().equals(ruleBinding.getRuleItem().getDate2())))
        {
            modified = true;
            existCond.setEndDate(ruleBinding.getRuleItem().getDate2());
        }


        // Priority is compared as a byte. The start and end date actions are reset only when it
        // changes: off for priority 15, on for any other.
        if(existCond.getCondPriority() != (byte) ruleBinding.getRuleItem().getPowerIdx())
        {
            modified = true;
            existCond.setCondPriority((byte) ruleBinding.getRuleItem().getPowerIdx());
            if(existCond.getCondPriority() == 15)
            {
                existCond.setStartDateAction(false);
                existCond.setEndDateAction(false);
            }
            else
            {
                existCond.setStartDateAction(true);
                existCond.setEndDateAction(true);
            }
        }

        if(existCond.getEnterWithSanction() != ruleBinding.getRuleItem().getSpecOpReqA())
        {
            modified = true;
            existCond.setEnterWithSanction(ruleBinding.getRuleItem().getSpecOpReqA());
        }

        if(existCond.getExitWithSanction() != ruleBinding.getRuleItem().getSpecOpReqB())
        {
            modified = true;
            existCond.setExitWithSanction(ruleBinding.getRuleItem().getSpecOpReqB());
        }

        // External reader policies are compared by numeric code and replaced by the enum value
        // that getByValue returns for the rule's code.
        if(existCond.getExtPoliticToEnter().getValue() !=  ruleBinding.getRuleItem().getSpecExtReaderA().getRuleV3ExtReaderCode())
        {
            modified = true;
            existCond.setExtPoliticToEnter(CondDesc.ExtPoliticType.getByValue(ruleBinding.getRuleItem().getSpecExtReaderA().getRuleV3ExtReaderCode()));
        }

        if(existCond.getExtPoliticToExit().getValue() !=  ruleBinding.getRuleItem().getSpecExtReaderB().getRuleV3ExtReaderCode())
        {
            modified = true;
            existCond.setExtPoliticToExit(CondDesc.ExtPoliticType.getByValue(ruleBinding.getRuleItem().getSpecExtReaderB().getRuleV3ExtReaderCode()));
        }

        // Nothing is written to the condition file when every field already matched.
        if(modified)
        {
            if(existCondId != -1)
            {
                controller.getCondFile().updateCondData(existCond);
            }
            else
            {
                controller.getCondFile().addCond(existCond);
            }
        }

        return existCond;
    }

    /**
     * Builds the KeyDesc the employee should have. If an entry with the same key exists, its
     * changed fields are copied from the new one and it is updated; otherwise the new one is
     * added. Returns whichever entry is now in the key file.
     */
    private KeyDesc updateEmp(int iEmpId, Vector<KeyDesc> keys, HashMap<Integer, DevBinding> devBindings, Vector<CondData> condDataNotConfirmed)
    {
        DevBinding devBinding = devBindings.get(iEmpId);
        byte[] key = devBinding.getItem().getKey();
        // Key bytes 1 to 3 form a 24-bit big-endian number, and byte 0 is not part of it; for
        // example, bytes 0x18, 0x01, 0x02, 0x03 give 0x010203 = 66051.
        int intKey = ((key[1] & 0xFF) << 16) + ((key[2] & 0xFF) << 8) + ((key[3] & 0xFF));
        KeyDesc currentKeyDesc = null;

        for(KeyDesc keyDesc: keys)
        {
            if(keyDesc.getKey() == intKey)
            {
                currentKeyDesc = keyDesc;
                break;
            }
        }

        KeyDesc newKeyDesc = new KeyDesc(intKey);
        for(byte i = 0; i < 4; i++)
        {
            // Each of the four access-point offsets gets 2 when the employee is bound to it and 0
            // otherwise.
            newKeyDesc.setConf(i, devBinding.isDevId(i)? (byte)2 : (byte)0);
        }

        Date expTime = devBinding.getItem().getExpTime();
        int expTimeUt;
        if(expTime == null)
        {
            expTimeUt =  0;
        }
        else
        {
            Calendar cal = Common.createCalendar();
            cal.setTime(expTime);
            // Adding the zone and daylight offsets turns the UTC instant into local wall-clock
            // seconds since the epoch; no expiry at all is stored as 0.
            long lExpTime = (expTime.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000;
            // Values past 32 bits are capped at 0xFFFFFFFF. Casting to int keeps the unsigned
            // 32-bit pattern, so times from 0x80000000 upward become negative ints and the cap
            // becomes -1.
            if(lExpTime > 0x100000000l)
            {
                lExpTime = 0xFFFFFFFFL;
            }
            expTimeUt = (int)lExpTime;
        }

        newKeyDesc.setExpTime(expTimeUt);
        newKeyDesc.setFramPtr(0);
        // An employee with one rule takes the confirmed CondDesc for that rule. One with several
        // takes an existing CondList holding the same rule ids in the same order, and that list is
        // confirmed by taking it off the unconfirmed list.
        for(CondData cond: controller.getCondFile().getCondData())
        {
            if((cond instanceof CondDesc) && (devBinding.getRules().size() == 1))
            {
                if((devBinding.getRules().get(0) == ((CondDesc)cond).getIdInBD()) && !condDataNotConfirmed.contains(cond))
                {
                    newKeyDesc.setCond(cond);
                    break;
                }
            }
            else if((cond instanceof CondList) && (devBinding.getRules().size() == ((CondList)cond).getList().size()))
            {
                CondList condList = (CondList)cond;
                boolean fullEqual = true;
                for(int i = 0; i < devBinding.getRules().size(); i++)
                {
                    if(devBinding.getRules().get(i) != condList.getList().get(i).getIdInBD())
                    {
                        fullEqual = false;
                        break;
                    }
                }
                if(fullEqual)
                {
                    newKeyDesc.setCond(cond);
                    condDataNotConfirmed.remove(cond);
                    break;
                }
            }

        }

        // Otherwise a new CondList is built from the CondDescs of all the employee's rules, in
        // rule order. It is added only when at least two were found, and since it is new it is not
        // on the unconfirmed list.
        if((newKeyDesc.getCond() == null) && (devBinding.getRules().size() > 1))
        {
            Vector<CondDesc> list = new Vector<CondDesc>();
            for(int i = 0; i < devBinding.getRules().size(); i++)
            {
                for(CondData cond: controller.getCondFile().getCondData())
                {
                    if((cond instanceof CondDesc) && (((CondDesc)cond).getIdInBD()== devBinding.getRules().get(i)))
                    {
                        list.add((CondDesc)cond);
                    }
                }
            }

            if(list.size() > 1)
            {
               CondList condList = new CondList();
               condList.setList(list);
               controller.getCondFile().addCond(condList);
               newKeyDesc.setCond(condList);
            }
        }

        // For an existing key, each field that differs is copied over and the key file is updated
        // once.
        if(currentKeyDesc != null)
        {
            boolean modified = false;

            if(currentKeyDesc.getConf() != newKeyDesc.getConf())
            {
                currentKeyDesc.setConf(newKeyDesc.getConf());
                modified = true;
            }

            if(currentKeyDesc.getExpTime() != newKeyDesc.getExpTime())
            {
                currentKeyDesc.setExpTime(newKeyDesc.getExpTime());
                modified = true;
            }

            if(currentKeyDesc.getFramPtr() != newKeyDesc.getFramPtr())
            {
                currentKeyDesc.setFramPtr(newKeyDesc.getFramPtr());
                modified = true;
            }

            // Either entry may have no condition; then the references themselves are compared.
            if(((currentKeyDesc.getCond() == null) || (newKeyDesc.getCond() == null))
                    ? (currentKeyDesc.getCond() != newKeyDesc.getCond())
                    : (currentKeyDesc.getCond().getPtr() != newKeyDesc.getCond().getPtr()))
            {
                currentKeyDesc.setCond(newKeyDesc.getCond());
                modified = true;
            }

            if(modified)
            {
                controller.getKeyFile().updateKey(currentKeyDesc);
            }
        }
        else
        {
            controller.getKeyFile().addKey(newKeyDesc);
        }
        // The returned entry is the one the caller takes off the unconfirmed key list.
        return (currentKeyDesc != null)? currentKeyDesc : newKeyDesc;
    }

}
