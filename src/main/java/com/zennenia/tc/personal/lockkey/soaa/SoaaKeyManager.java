/*
 * Tracks whether each employee's SOAA key must be rewritten, keeping that state in the PERSONAL
 * columns SOAA_UID and SOAA_KEY_STATUS. Query methods read this state and the global enabled flag,
 * and resetEmpKey clears it. onLockKeyEvent routes four event codes to handlers that compare old
 * values carried in the event with current database values. When they differ, the handlers mark
 * the affected employees UPDATE_REQUIRED and fire a personal_key_status_change_event listing their
 * ids. Each method takes a pooled connection and returns it in a finally block; SQL errors are
 * traced and logged rather than thrown, so callers receive default results.
 */
package com.zennenia.tc.personal.lockkey.soaa;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractManager;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractUpdateTask;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyStatus;
import com.zennenia.tc.tools.DebugTrace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * SOAA flavour of the lock-key manager; it holds no fields, so all state lives in the database and
 * each call reads it afresh.
 */
public class SoaaKeyManager
extends LockKeyAbstractManager
{
    @Override
    public LockKeyStatus        getEmpKeyStatus             (int empId)
    {
        // Default result, returned unchanged when the employee row is missing or the query throws,
        // so a failure reads as "no update needed".
        LockKeyStatus status    =   LockKeyStatus.UPDATE_NOT_REQUIRED;
        // The connection must go back to the pool on every path, which the finally block
        // guarantees even when the query throws.
        SqlConnection cnc       =   SqlPool.alloc();
        try
        {
            ResultSet r =   cnc.query("SELECT SOAA_KEY_STATUS FROM PERSONAL WHERE ID="+empId);
            if (r.next())
                status  =   LockKeyStatus.fromName(r.getString("SOAA_KEY_STATUS"));
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc =   null;
        }
        return status;
    }
    @Override
    public LockKeyAbstractUpdateTask
                                getEmpKeyUpdateTask         (int empId)
    {
        // A new task object is built per call and bound to this employee id; the actual key
        // writing is done by that task, not here.
        return new SoaaKeyUpdateTask(empId);
    }
    @Override
    public void                 onLockKeyEvent              (LockKeyEvent ev)
    {
        DebugTrace.trace("called");
        String code =   ev.getCode();
        // The event code strings must match exactly what the producers set; any other code falls
        // through to the final trace and is dropped without an error.
        if ("emp_dev_access_list_change_event".equals(code))
        {
            DebugTrace.trace("got EMP_DEV_ACCESS_LIST_CHANGE_EVENT");
            handleEmpDevAccessListChangeEvent(ev);
        }
        else
        if ("soaa_globals_change_event".equals(code))
        {
            DebugTrace.trace("got SOAA_GLOBALS_CHANGE_EVENT");
            handleSoaaGlobalsChangeEvent(ev);
        }
        else
        if ("devices_change_event".equals(code))
        {
            DebugTrace.trace("got DEVICES_CHANGE_EVENT");
            handleDevicesChangeEvent(ev);
        }
        else
        if ("emp_key_update_event".equals(code))
        {
            DebugTrace.trace("got EMP_KEY_UPDATE_EVENT");
            handleEmpKeyUpdateEvent(ev);
        }
        else
            DebugTrace.trace("going to ignore event due to unexpected code");
    }
    @Override
    public void                 resetEmpKey                 (int empId)
    {
        SqlConnection cnc   =   SqlPool.alloc();
        try
        {
            // Clearing SOAA_UID together with setting UPDATE_REQUIRED leaves isEmpKeySet false for
            // this employee until a new key is written.
            cnc.update("UPDATE PERSONAL SET SOAA_UID=NULL, SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_REQUIRED.name()+"' WHERE ID="+empId);
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc    =   null;
        }
    }
    @Override
    public boolean              isEmpKeySet                 (int empId)
    {
        SqlConnection cnc       =   SqlPool.alloc();
        try
        {
            ResultSet r =   cnc.query("SELECT SOAA_UID FROM PERSONAL WHERE ID="+empId);
            // A missing employee row is treated the same as an employee without a key.
            if (! r.next()) return false;
            // A key counts as set only when SOAA_UID is non-null; its content is not checked.
            return r.getString("SOAA_UID")!=null;
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc =   null;
        }
        // Reached only after a caught SQLException, because both successful paths return inside
        // the try; the finally block still releases the connection first.
        return false;
    }
    @Override
    public boolean              isEnabled                   ()
    {
        SqlConnection cnc   =   SqlPool.alloc();
        try
        {
            // Reads the same MF_C_SOAA_ENABLED parameter that the globals handler reads. An absent
            // row counts as disabled, and any value other than 1 (for example 0 or 2) also yields
            // false.
            ResultSet r =   cnc.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MF_C_SOAA_ENABLED'");
            if (! r.next()) return false;
            return r.getInt("PARAMVALUE")==1;
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc =   null;
        }
        return false;
    }
    
    /**
     * Handles a change to a device's link settings; the old settings come in the event, while the
     * new ones are read back from DEVICES.
     */
    private void                handleDevicesChangeEvent    (LockKeyEvent ev)
    {
        DebugTrace.trace("called. event=["+ev.toString()+"]");
        //  1.  Get OLD_LINK_TYPE/OLD_LINK_PARAM_1 from event payload.
        //  2.  Get NEW_LINK_TYPE/NEW_LINK_PARAM_1 from DB for DEVID.
        //  3   If either type/param is SOAA then
        //          GO
        //      else
        //          do nothing
        //  4.  Get employees list (having authority on the device).
        //  5.  Set SOAA_KEY_STATUS->UPDATE_REQUIRED for all employees got
        //  6.  Dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to lockkey dispatcher listener.
        DebugTrace.trace("going to get DEV_ID, OLD_LINK_TYPE, OLD_LINK_PARAM_1 from event");
        // All three payload values are required; the casts assume the producer stored exactly
        // these types under these keys.
        Integer                 devId           =   (Integer)           ev.getParameter("devices_change_event_dev_id");
        DeviceLinkDataHolder.LinkType
                                oldLinkType     =   (DeviceLinkDataHolder.LinkType)
                                                                        ev.getParameter("devices_change_event_old_link_type");
        String                  oldLinkParam1   =   (String)            ev.getParameter("devices_change_event_old_link_param_1");
        // A null payload value stops the handler before any connection is taken from the pool.
        if (devId==null || oldLinkType==null || oldLinkParam1==null)
        {
            DebugTrace.trace("going to exit due to corrupted event payload");
            return;
        }
        DebugTrace.trace("DEV_ID="+devId+". OLD_LINK_TYPE=["+oldLinkType.name()+"]."
            +" OLD_LINK_PARAM_1=["+oldLinkParam1+"]");
        SqlConnection cnc   =   SqlPool.alloc();
        try
        {
            DebugTrace.trace("going to get NEW_LINK_TYPE, NEW_LINK_PARAM_1 from DB");
            DeviceLinkDataHolder.LinkType
                                    newLinkType     =   null;
            String                  newLinkParam1   =   null;
            {
                ResultSet r =   cnc.query("SELECT LINKTYPE,LINKPARAM1 FROM DEVICES WHERE ID="+devId);
                // The device row is expected to exist, so the result of next() is not checked
                // before reading its columns.
                r.next();
                // The stored LINKTYPE text must match an enum constant name for valueOf to
                // succeed.
                newLinkType     =   DeviceLinkDataHolder.LinkType.valueOf(r.getString("LINKTYPE"));
                newLinkParam1   =   r.getString("LINKPARAM1");
            }
            if (newLinkType==null || newLinkParam1==null)
            {
                DebugTrace.trace("going to exit due to corrupted db data");
                return;
            }
            DebugTrace.trace("NEW_LINK_TYPE=["+newLinkType.name()+"]. NEW_LINK_PARAM_1=["+newLinkParam1+"]");
            // Only devices that were or have become SOAA locks matter. A change from any other
            // type to another non-SOAA type touches no SOAA keys.
            if (oldLinkType!=DeviceLinkDataHolder.LinkType.SOAA && newLinkType!=DeviceLinkDataHolder.LinkType.SOAA)
            {
                DebugTrace.trace("going to exit due to OLD_LINK_TYPE!=SOAA and NEW_LINK_TYPE!=SOAA");
                return;
            }
            // SOAA before and after with the same LINKPARAM1 means the SOAA lock identity did not
            // change. For example, old SOAA with "12" and new SOAA with "12" exits here, while old
            // SOAA with "12" and new SOAA with "13" continues.
            if (oldLinkType==DeviceLinkDataHolder.LinkType.SOAA && newLinkType==DeviceLinkDataHolder.LinkType.SOAA && oldLinkParam1.equals(newLinkParam1))
            {
                DebugTrace.trace("going to exit due to no actual changes in SOAA lock id");
                return;
            }
            DebugTrace.trace("going to get emp IDs");
            List<Integer>           empIds          =   new ArrayList<Integer>();
            {
                // Selects only available employees who are bound to this device in DEVBINDINGS and
                // are not already flagged. Employees that are already UPDATE_REQUIRED are neither
                // updated again nor included in the event.
                ResultSet r =   cnc.query("SELECT ID FROM PERSONAL"
                    +" WHERE TYPE='EMP'"
                    +" AND STATUS='AVAILABLE'"
                    +" AND SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_NOT_REQUIRED.name()+"'"
                    +" AND ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID="+devId+")"
                );
                while (r.next())
                    empIds.add(r.getInt("ID"));
            }
            DebugTrace.trace("emp IDs = "+empIds.toString());
            // With no ids the IN list below would be empty, so the handler returns before building
            // the update and fires no event.
            if (empIds.isEmpty())
            {
                DebugTrace.trace("going to exit due to no emp IDs");
                return;
            }
            DebugTrace.trace("going to update SOAA_KEY_STATUS in PERSONAL");
            {
                // The list's toString gives e.g. "[3, 7, 12]". Dropping the first and last
                // characters leaves "3, 7, 12", which is then used as the SQL IN list.
                String          in  =   empIds.toString();
                in                  =   in.substring(1, in.length()-1);
                cnc.update("UPDATE PERSONAL SET SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_REQUIRED.name()+"' WHERE ID IN ("+in+")");
            }
            DebugTrace.trace("going to dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to listener");
            // Listeners learn which employees were just flagged through this list. The same list
            // instance that built the IN clause is passed along.
            LockKeyEvent ev1    =   new LockKeyEvent("personal_key_status_change_event");
            ev1.setParameter("personal_key_status_change_event_emp_ids", empIds);
            fireEvent(ev1);
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc     =   null;
        }
    }
    /**
     * Handles a change to the global SOAA parameters by comparing the five values carried in the
     * event with those now stored in PARAMI and PARAMB.
     */
    private void                handleSoaaGlobalsChangeEvent(LockKeyEvent ev)
    {
        DebugTrace.trace("called. event=["+ev.toString()+"]");
        //  1.  Get OLD_ENABLED, OLD_FIRST_BLOCK, OLD_LAST_BLOCK, OLD_KEY, OLD_SITE_ID from event payload.
        //  2.  Get NEW_ENABLED, NEW_FIRST_BLOCK, NEW_LAST_BLOCK, NEW_KEY, NEW_SITE_ID from DB.
        //  3.  Sheq for differences.
        //  4.  If the sheq ok then
        //          GO
        //      else
        //          do nothing
        //  5.  If OLD_KEY!=NEW_KEY then
        //          Store OLD_KEY to KEY_HISTORY
        //  6.  Get employees list.
        //  7.  Set SOAA_KEY_STATUS->UPDATE_REQUIRED for all employees got
        //  8.  Dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to lockkey dispatcher listener.
        DebugTrace.trace("going to get OLD_ENABLED, OLD_FIRST_BLOCK, OLD_LAST_BLOCK, OLD_KEY, OLD_SITE_ID from event");
        Integer                 oldEnabled          =   (Integer)   ev.getParameter("soaa_globals_change_event_old_enabled");
        Integer                 oldFirstBlock       =   (Integer)   ev.getParameter("soaa_globals_change_event_old_first_block");
        Integer                 oldLastBlock        =   (Integer)   ev.getParameter("soaa_globals_change_event_old_last_block");
        String                  oldKey              =   (String)    ev.getParameter("soaa_globals_change_event_old_key");
        String                  oldSiteId           =   (String)    ev.getParameter("soaa_globals_change_event_old_site_id");
        // All five old values are required; a missing one aborts before a connection is allocated.
        if (oldEnabled==null || oldFirstBlock==null || oldLastBlock==null || oldKey==null || oldSiteId==null)
        {
            DebugTrace.trace("going to exit due to corrupted event payload");
            return;
        }
        DebugTrace.trace("OLD_ENABLED="+oldEnabled+". OLD_FIRST_BLOCK="+oldFirstBlock+". OLD_LAST_BLOCK="+oldLastBlock
            +". OLD_KEY=["+oldKey+"]. OLD_SITE_ID=["+oldSiteId+"]");
        SqlConnection cnc   =   SqlPool.alloc();
        try
        {
            // The qualifier is spliced into every parameter name, giving names such as
            // MF_C_SOAA_ENABLED, the same name that isEnabled reads.
            String          qual=   "C";
            ResultSet       r   =   null;
            DebugTrace.trace("going to get NEW_ENABLED, NEW_FIRST_BLOCK, NEW_LAST_BLOCK, NEW_KEY, NEW_SITE_ID from DB");
            int             newEnabled          =   -1;
            int             newFirstBlock       =   -1;
            int             newLastBlock        =   -1;
            String          newKey              =   null;
            String          newSiteId           =   null;
            {
                // ORDER BY NAME fixes the row order alphabetically as ENABLED, FIRST_BLOCK,
                // LAST_BLOCK, since E < F < L. The three next() calls below depend on that order
                // and on all three rows being present.
                r   =   cnc.query("SELECT PARAMVALUE FROM PARAMI"
                    +" WHERE NAME='MF_"+qual+"_SOAA_ENABLED'"
                    +" OR NAME='MF_"+qual+"_SOAA_FIRST_BLOCK'"
                    +" OR NAME='MF_"+qual+"_SOAA_LAST_BLOCK'"
                    +" ORDER BY NAME"
                );
                r.next();
                newEnabled      =   r.getInt("PARAMVALUE");
                r.next();
                newFirstBlock   =   r.getInt("PARAMVALUE");
                r.next();
                newLastBlock    =   r.getInt("PARAMVALUE");
                
                // By the same ordering, KEY sorts before SITE_ID (K < S), so the first row is the
                // key and the second is the site id.
                r   =   cnc.query("SELECT PARAMVALUE FROM PARAMB"
                    +" WHERE NAME='MF_"+qual+"_SOAA_KEY'"
                    +" OR NAME='MF_"+qual+"_SOAA_SITE_ID'"
                    +" ORDER BY NAME"
                );
                r.next();
                newKey      =   r.getString("PARAMVALUE");
                r.next();
                newSiteId   =   r.getString("PARAMVALUE");
            }
            DebugTrace.trace("NEW_ENABLED="+newEnabled+". NEW_FIRST_BLOCK="+newFirstBlock+". NEW_LAST_BLOCK="+newLastBlock
                +". NEW_KEY=["+newKey+"]. NEW_SITE_ID=["+newSiteId+"]");
            // oldEnabled, oldFirstBlock and oldLastBlock are Integer while the new values are int,
            // so == unboxes them and compares values, not references. The strings are compared
            // with equals, and the handler continues if any one of the five values differs.
            if (oldEnabled==newEnabled && oldFirstBlock==newFirstBlock && oldLastBlock==newLastBlock && oldKey.equals(newKey) && oldSiteId.equals(newSiteId))
            {
                DebugTrace.trace("going to exit due to all parameters equal to each other");
                return;
            }
            // A replaced key is archived unless it equals this literal. Otherwise a change to the
            // blocks, site id or enabled flag alone skips the history step and goes straight to
            // flagging employees.
            if (! oldKey.equals(newKey) && ! "FFFFFFFFFFFF".equals(oldKey))
            {
                DebugTrace.trace("going to take care about MIFARE_KEY_HISTORY due to OLD_KEY differs from NEW_KEY");
                DebugTrace.trace("going to check whether MIFARE_KEY_HISTORY already contains OLD_KEY");
                // Looks the old key up first so the same SOAA key string is stored in the history
                // at most once.
                r   =   cnc.query("SELECT ID FROM MIFARE_KEY_HISTORY"
                    +" WHERE KEY_TYPE='SOAA' AND KEY_STRING='"+oldKey+"'"
                );
                if (r.next())
                {
                    DebugTrace.trace("going to give up due to MIFARE_KEY_HISTORY already contains OLD_KEY");
                }
                else
                {
                    DebugTrace.trace("going to insert OLD_KEY to MIFARE_KEY_HISTORY due to MIFARE_KEY_HISTORY does not contain OLD_KEY");
                    // The current time is passed with the statement to fill the TS placeholder;
                    // the key type and key string are written inline.
                    cnc.update("INSERT INTO MIFARE_KEY_HISTORY (TS,KEY_TYPE,KEY_STRING)"
                        +" VALUES (?,'SOAA','"+oldKey+"')",
                        new Date()
                    );
                }
            }
            DebugTrace.trace("going to get emp IDs");
            List<Integer>           empIds          =   new ArrayList<Integer>();
            {
                // Unlike the device handler, no device filter applies here: every available
                // employee who is not already flagged is affected by a global change.
                r   =   cnc.query("SELECT ID FROM PERSONAL"
                    +" WHERE TYPE='EMP'"
                    +" AND STATUS='AVAILABLE'"
                    +" AND SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_NOT_REQUIRED.name()+"'"
                );
                while (r.next())
                    empIds.add(r.getInt("ID"));
            }
            if (empIds.isEmpty())
            {
                DebugTrace.trace("going to exit due to no emp IDs");
                return;
            }
            DebugTrace.trace("emp IDs = "+empIds.toString());
            // Builds the IN list the same way as the device handler: "[5, 9]" becomes "5, 9".
            String          in  =   empIds.toString();
            in                  =   in.substring(1, in.length()-1);
            DebugTrace.trace("going to perform SQL update");
            cnc.update("UPDATE PERSONAL SET SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_REQUIRED.name()+"' WHERE ID IN ("+in+")");
            DebugTrace.trace("going to dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to listener");
            LockKeyEvent ev1    =   new LockKeyEvent("personal_key_status_change_event");
            ev1.setParameter("personal_key_status_change_event_emp_ids", empIds);
            fireEvent(ev1);
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc     =   null;
        }
    }
    /**
     * Handles a change to one employee's device access list; it reacts only if any added or
     * removed device is a SOAA lock.
     */
    private void                handleEmpDevAccessListChangeEvent
                                                            (LockKeyEvent ev)
    {
        DebugTrace.trace("called. event=["+ev.toString()+"]");
        //  1.  Extract EMP_ID, ADDED_DEV_IDS, REMOVED_DEV_IDS from event.
        //  2.  Check whether any of ADDED_DEV_IDS, REMOVED_DEV_IDS are SOAA locks.
        //  3.  If there are no SOAA locks within both ADDED_DEV_IDS, REMOVED_DEV_IDS then
        //          do nothing
        //      else
        //          GO
        //  4.  Update SOAA_KEY_STATUS for EMP_ID in PERSONAL.
        //  5.  Dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to lock key dispatcher listener.
        DebugTrace.trace("going to extract EMP_ID, ADDED_DEV_IDS, REMOVED_DEV_IDS from event");
        Integer                 empId           =   (Integer) ev.getParameter("emp_dev_access_list_change_event_emp_id");
        // The unchecked casts assume the producer stored Set<Integer> values; both sets may be
        // empty but must not be null.
        Set<Integer>            addedDevIds     =   (Set<Integer>) ev.getParameter("emp_dev_access_list_change_event_added_dev_ids");
        Set<Integer>            removedDevIds   =   (Set<Integer>) ev.getParameter("emp_dev_access_list_change_event_removed_dev_ids");
        if (empId==null || addedDevIds==null || removedDevIds==null)
        {
            DebugTrace.trace("going to exit due to corrupted event payload");
            return;
        }
        DebugTrace.trace("EMP_ID="+empId+". ADDED_DEV_IDS="+addedDevIds.toString()+". REMOVED_DEV_IDS="+removedDevIds.toString());
        DebugTrace.trace("going to check whether ADDED_DEV_IDS or REMOVED_DEV_IDS contain SOAA locks");
        boolean                     hasSoaaLocks    =   false;
        {
            // Link types come from the device link holder rather than a query, so no pooled
            // connection is taken unless a SOAA lock is found.
            DeviceLinkDataHolder    dlh =   Database.getDeviceLinkDataHolder();
            // Stops at the first SOAA device. The removed set is scanned only when the added set
            // held none; for example, added {4} with device 4 being SOAA skips the removed set
            // entirely.
            for (Integer devId: addedDevIds)
                if (dlh.getLinkType(devId)==DeviceLinkDataHolder.LinkType.SOAA)
                {
                    hasSoaaLocks    =   true;
                    break;
                }
            if (! hasSoaaLocks)
            for (Integer devId: removedDevIds)
                if (dlh.getLinkType(devId)==DeviceLinkDataHolder.LinkType.SOAA)
                {
                    hasSoaaLocks    =   true;
                    break;
                }
        }
        if (! hasSoaaLocks)
        {
            DebugTrace.trace("going to exit due to no SOAA locks added or removed");
            return;
        }
        SqlConnection cnc=   SqlPool.alloc();
        try
        {
            DebugTrace.trace("going to update SOAA_KEY_STATUS in PERSONAL");
            // This update does not check the current status, so an already flagged employee is set
            // again and still announced in the event below.
            cnc.update("UPDATE PERSONAL SET SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_REQUIRED.name()+"' WHERE ID="+empId);
            DebugTrace.trace("going to dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to listener");
            // The event always carries a list, even for a single employee, matching the payload
            // shape the other handlers send.
            List<Integer>           empIds          =   new ArrayList<Integer>();
            empIds.add(empId);
            LockKeyEvent ev1    =   new LockKeyEvent("personal_key_status_change_event");
            ev1.setParameter("personal_key_status_change_event_emp_ids", empIds);
            fireEvent(ev1);
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc     =   null;
        }
    }
    /**
     * Handles a report that an employee's key holds a given UID. A mismatch with the stored
     * SOAA_UID discards the stored key and flags it for rewriting.
     */
    private void                handleEmpKeyUpdateEvent     (LockKeyEvent ev)
    {
        DebugTrace.trace("called. event=["+ev.toString()+"]");
        //  1.  Extract EMP_ID, UID from event payload.
        //  2.  Get SOAA_UID from PERSONAL where id=EMP_ID and SOAA_KEY_STATUS=UPDATE_NOT_REQUIRED.
        //  3.  If not found in (2) then
        //          do nothing
        //  4.  If SOAA_UID==NULL then
        //          do nothing
        //  5.  If SOAA_UID==UID then
        //          do nothing
        //  6.  Update SOAA_UID=NULL, SOAA_KEY_STATUS=UPDATE_REQUIRED for EMP_ID in PERSONAL.
        //  7.  Dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to lock key dispatcher listener.
        DebugTrace.trace("going to extract EMP_ID, UID from event");
        Integer                 empId       =   (Integer) ev.getParameter("emp_key_update_event_emp_id");
        String                  uid         =   (String) ev.getParameter("emp_key_update_event_uid");
        if (empId==null || uid==null)
        {
            DebugTrace.trace("going to exit due to corrupted event payload");
            return;
        }
        DebugTrace.trace("EMP_ID="+empId+". UID=["+uid+"]");
        SqlConnection cnc   =   SqlPool.alloc();
        try
        {
            DebugTrace.trace("going to get SOAA_UID from PERSONAL where SOAA_KEY_STATUS=UPDATE_NOT_REQUIRED");
            String              soaaUid =   null;
            {
                // Filtering on UPDATE_NOT_REQUIRED means employees already awaiting an update are
                // left alone. A missing employee row also yields no result and exits the same way.
                ResultSet r =   cnc.query("SELECT SOAA_UID FROM PERSONAL"
                    +" WHERE ID="+empId+" AND SOAA_KEY_STATUS='"+LockKeyStatus.UPDATE_NOT_REQUIRED.name()+"'"
                );
                if (! r.next())
                {
                    DebugTrace.trace("going to exit due emp SOAA_KEY_STATUS=UPDATE_REQUIRED");
                    return;
                }
                soaaUid     =   r.getString("SOAA_UID");
            }
            // A null SOAA_UID means no key is recorded yet, so there is nothing to compare the
            // reported UID against.
            if (soaaUid==null)
            {
                DebugTrace.trace("going to exit due emp SOAA_UID=NULL");
                return;
            }
            DebugTrace.trace("SOAA_UID=["+soaaUid+"]");
            // The comparison is exact and case-sensitive; "04A1" and "04a1" count as different and
            // trigger a reset.
            if (uid.equals(soaaUid))
            {
                DebugTrace.trace("going to exit due emp SOAA_UID=UID");
                return;
            }
            DebugTrace.trace("going to reset SOAA key due to SOAA_UID differs from UID");
            // The same change as resetEmpKey, repeated here so it runs on the connection already
            // held by this handler.
            cnc.update("UPDATE PERSONAL SET SOAA_UID=NULL, SOAA_KEY_STATUS='"
                +LockKeyStatus.UPDATE_REQUIRED.name()+"' WHERE ID="+empId
            );
            DebugTrace.trace("going to dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to listener");
            List<Integer>           empIds      =   new ArrayList<Integer>();
            empIds.add(empId);
            LockKeyEvent ev1    =   new LockKeyEvent("personal_key_status_change_event");
            ev1.setParameter("personal_key_status_change_event_emp_ids", empIds);
            // Fired only after the update above succeeded; an SQLException in the update skips the
            // event and goes to the catch block.
            fireEvent(ev1);
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(cnc);
            cnc     =   null;
        }
    }
}
