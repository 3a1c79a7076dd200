/*
 * Reads one employee's SOAA card parameters from the database, hands them to a Mifare card-reader
 * emission task, and blocks the calling thread until the reader reports an outcome. executeImpl
 * collects the block range, key, site ID, key history, an expiry-based validity string and the
 * lock IDs bound to the employee, packs them into a bundle, and registers itself as both listener
 * and UID collision checker. It then installs the task on the reader and waits on mutex. Each of
 * the four reader callbacks sets done under mutex and notifies, which releases that wait. The
 * success callback also stores the UID from the bundle and raises a key update event.
 */
package com.zennenia.tc.personal.lockkey.soaa;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractUpdateTask;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.personal.lockkey.LockKeyStatus;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.Classic.SoaaEmissionTask;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoaaKeyUpdateTask extends LockKeyAbstractUpdateTask
implements PcscCardReaderTaskListener, SoaaEmissionTask.SoaaEmissionTaskUidCollisionChecker
{
    /**
     * Produces twelve digits (year, month, day, hour, minute), the same shape as the fallback
     * validity used when no expiry is set.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    private int emp;
    private SoaaEmissionTask task;
    /**
     * Kept as a field because onMifareCardReaderTaskSucceed later reads its uid field after the
     * reader task has run.
     */
    private SoaaEmissionTask.SoaaEmissionTaskBundle bundle;
    /**
     * Guards done and is the monitor executeImpl waits on; every callback sets done and notifies
     * while holding it.
     */
    private Object mutex;
    private boolean done;
    
    SoaaKeyUpdateTask(final int emp)
    {
        DebugTrace.trace("called. emp=" + emp);
        this.emp = emp;
        this.mutex = new Object();
    }

    @Override
    protected void executeImpl()
    {
        DebugTrace.trace("called");
        fireRegularMessage(Common.getStr("Personal.SoaaKeyUpdateTask.TaskStarted"));
        
        DebugTrace.trace("going to get all necessary stuff from DB");
        int firstBlock = -1;
        int lastBlock = -1;
        String key = null;
        String siteId = null;
        String validity = null;
        final List<String> keyHistory = new ArrayList<>();
        final List<Integer> lockIds = new ArrayList<>();
        SqlConnection connection = SqlPool.alloc();
        try
        {
            String qualifier = "C";
            ResultSet r = null;
            // ORDER BY NAME puts FIRST_BLOCK before LAST_BLOCK ('F' sorts before 'L'), so the two
            // next() calls read the rows in that order.
            r = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MF_" + qualifier + "_SOAA_FIRST_BLOCK' OR NAME='MF_" + qualifier + "_SOAA_LAST_BLOCK' ORDER BY NAME");
            r.next();
            firstBlock = r.getInt("PARAMVALUE");
            r.next();
            lastBlock = r.getInt("PARAMVALUE");

            // Same ordering trick: '..._SOAA_KEY' sorts before '..._SOAA_SITE_ID' ('K' before
            // 'S'), so key is read first, then siteId.
            r = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME='MF_" + qualifier + "_SOAA_KEY' OR NAME='MF_" + qualifier + "_SOAA_SITE_ID' ORDER BY NAME");
            r.next();
            key = r.getString("PARAMVALUE");
            r.next();
            siteId = r.getString("PARAMVALUE");
            
            // Ordering by ID keeps the history keys in the sequence of their row IDs.
            r = connection.query("SELECT KEY_STRING FROM MIFARE_KEY_HISTORY WHERE KEY_TYPE='SOAA' ORDER BY ID");
            while(r.next())
                keyHistory.add(r.getString("KEY_STRING"));
            
            r = connection.query("SELECT EXPTIME FROM PERSONAL WHERE ID=" + emp);
            r.next();
            final Date exptime = r.getTimestamp("EXPTIME");
            if(null != exptime)
                validity = sdf.format(exptime);
            // With no expiry timestamp, a fixed value in the same twelve-digit format is used
            // instead.
            if(null == validity)
                validity = "203801010000";
            
            // Collects LINKPARAM1 of every SOAA-linked device bound to this employee through
            // DEVBINDINGS.
            r = connection.query("SELECT LINKPARAM1 FROM DEVICES WHERE ID IN (SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID=" + emp + ") AND LINKTYPE='SOAA'");
            while(r.next())
            {
                try
                {
                    lockIds.add(Integer.parseInt(r.getString("LINKPARAM1")));
                }
                catch(NumberFormatException ex)
                {
                    // A non-numeric LINKPARAM1 is logged and skipped, so the remaining lock IDs
                    // are still collected.
                    DebugTrace.trace(ex);
                    Common.logException(ex);
                }
            }
        }
        catch (SQLException ex)
        {
            // Any database failure reports an error and returns before a reader task is created,
            // so no wait takes place.
            DebugTrace.trace(ex);
            Common.logException(ex);
            fireErrorMessage(ex.toString());
            return;
        }
        finally
        {
            // Runs on both the normal and the error path, so the pooled connection is always given
            // back.
            SqlPool.release(connection);
            connection = null;
        }
        // The key value is masked in the trace; only whether it is null shows.
        DebugTrace.trace("firstBlock=" + firstBlock + ". lastBlock=" + lastBlock + ". key=[" + (key == null ? null : "***") + "]. siteId=[" + siteId + "]. validity=[" + validity + "]");
        DebugTrace.trace("key history = " + keyHistory.toString());
        DebugTrace.trace("lock IDs = " + lockIds.toString());
        
        fireRegularMessage(Common.getStr("Personal.SoaaKeyUpdateTask.BringTheCard"));
        DebugTrace.trace("going to create SoaaEmissionTask");
        bundle = new SoaaEmissionTask.SoaaEmissionTaskBundle();
        bundle.firstBlock = firstBlock;
        bundle.lastBlock = lastBlock;
        bundle.key = key;
        bundle.siteId = siteId;
        bundle.validity = validity;
        bundle.keyHistory = keyHistory;
        bundle.lockIds = lockIds;
        task = new SoaaEmissionTask(bundle);
        // Registration happens before the task is installed, so callbacks from the reader reach
        // this object.
        task.addListener(this);
        task.setUidCollisionChecker(this);
        try
        {
            DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
        }
        catch(PcscException ex)
        {
            // If the reader rejects the task, no callback will come, so the method returns instead
            // of waiting.
            fireErrorMessage(ex.getMessage());
            return;
        }
        DebugTrace.trace("going to wait");
        // blocks until one of the reader task callbacks signals completion
        synchronized (mutex)
        {
            try
            {
                // A callback that fires before this wait() is reached sets the done flag, so it
                // is not lost; the wait then returns at once.
                while(!done)
                    mutex.wait();
            }
            catch(InterruptedException ex)
            {
                // An interrupt ends the wait early even though done may still be false.
                Common.logException(ex);
            }
        }
    }

    @Override
    public void interrupt()
    {
        DebugTrace.trace("called");
        // Only cancels the reader task; executeImpl keeps waiting until a callback sets done.
        task.cancel();
    }

    public void onMifareCardReaderTaskTimeout()
    {
        DebugTrace.trace("called");
        fireRegularMessage(Common.getStr("Personal.SoaaKeyUpdateTask.TaskTimedout"));
        synchronized (mutex)
        {
            done = true;
            mutex.notify();
        }
    }

    public void onMifareCardReaderTaskException(final PcscException ex)
    {
        DebugTrace.trace("called");
        fireErrorMessage(ex.getMessage());
        synchronized (mutex)
        {
            done = true;
            mutex.notify();
        }
    }

    public void onMifareCardReaderTaskCanceled()
    {
        DebugTrace.trace("called");
        fireRegularMessage(Common.getStr("Personal.SoaaKeyUpdateTask.TaskInterrupted"));
        synchronized (mutex)
        {
            done = true;
            mutex.notify();
        }
    }

    public void onMifareCardReaderTaskSucceed()
    {
        DebugTrace.trace("called");
        SqlConnection connection = SqlPool.alloc();
        try
        {
            final String uid = bundle.uid;
            // Records the UID written to the card and marks the employee's key as needing no
            // update.
            connection.update("UPDATE PERSONAL SET SOAA_UID='" + uid + "', SOAA_KEY_STATUS='" + LockKeyStatus.UPDATE_NOT_REQUIRED.name() + "' WHERE ID=" + emp);
            final LockKeyEvent event = new LockKeyEvent("emp_key_update_event");
            event.setParameter("emp_key_update_event_emp_id", emp);
            event.setParameter("emp_key_update_event_uid", uid);
            // The event carries the employee ID and the new UID for LockKeyManager.
            LockKeyManager.get().onLockKeyEvent(event);
            fireRegularMessage(Common.getStr("Personal.SoaaKeyUpdateTask.TaskSucceeded"));
        }
        catch(SQLException ex)
        {
            DebugTrace.trace(ex);
            Common.logException(ex);
            fireErrorMessage(ex.toString());
            // The finally block below still runs after this return, so the waiting thread is
            // released on failure too.
            return;
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
            // Placed in finally so done is set whether the database update succeeded or failed.
            synchronized (mutex)
            {
                done = true;
                mutex.notify();
            }
        }
    }

    @Override
    public boolean isUidCollisionExist(final byte[] uid)
    {
        DebugTrace.trace("called. UID=[" + Common.bytesToHexString(uid) + "]");
        // The Wiegand mode from the MIFARE parameters decides how the UID is turned into a key;
        // without a mode no check is made and false is returned.
        final WiegandMode mode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
        if(mode == null)
        {
            DebugTrace.trace("going to return false due to wiegand mode is NULL");
            return false;
        }
        final String key = Tools.bytesToKey(uid, mode);
        DebugTrace.trace("key=[" + key + "]");
        // The key string is converted back to bytes for the search; a non-null match, looked up
        // with this employee's record passed along, counts as a collision.
        return (Database.getPersonalDataHolder().searchForKey(Common.hexStringToBytes(key), Database.getPersonalDataHolder().getById(emp)) != null);
    }
}
