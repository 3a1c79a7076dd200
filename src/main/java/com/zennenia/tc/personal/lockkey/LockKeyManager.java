/*
 * Singleton hub over the lock backends. It builds one SoaaKeyManager and one SaltoKeyManager,
 * registers itself as the listener of each, and answers key queries by combining the results of
 * the enabled backends. Events that come back from the backends pass through onLockKeyEvent, which
 * routes them by code to enabled backends, to registered outside listeners, or to both. A
 * device-binding change is first turned into an added/removed access-list event by comparing it
 * with the DEVBINDINGS table. Disabled backends are skipped for queries, tasks and events alike.
 */
package com.zennenia.tc.personal.lockkey;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.lockkey.saltokeymanager.SaltoKeyManager;
import com.zennenia.tc.personal.lockkey.soaa.SoaaKeyManager;
import com.zennenia.tc.tools.DebugTrace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockKeyManager implements LockKeyEventListener {

    /**
     * Created lazily by get; mutex serializes that construction.
     */
    private static LockKeyManager instance = null;
    private static Object mutex = new Object();

    /**
     * Backend order is fixed by the constructor, Soaa before Salto, and every query and dispatch
     * visits the backends in that order.
     */
    private List<LockKeyAbstractManager> managers;
    /**
     * Outside subscribers; they receive only key-update and personal-key-status events.
     */
    private List<LockKeyEventListener> listeners;

    private LockKeyManager() {
        managers = new ArrayList<LockKeyAbstractManager>();
        listeners = new ArrayList<LockKeyEventListener>();
        LockKeyAbstractManager manager = null;
        manager = new SoaaKeyManager();
        // Registering the hub as listener makes this backend's events come back through
        // onLockKeyEvent to be routed.
        manager.setLockKeyEventListener(this);
        managers.add(manager);
        manager = new SaltoKeyManager();
        manager.setLockKeyEventListener(this);
        managers.add(manager);
    }

    public void addLockKeyEventListener(LockKeyEventListener listener) {
        listeners.add(listener);
    }

    public void removeLockKeyEventListener(LockKeyEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The check is made twice, before and inside the lock, so calls after creation skip the lock
     * and concurrent first calls construct only one hub.
     */
    public static LockKeyManager get() {
        if (instance == null) {
            synchronized(mutex) {
                if (instance == null) {
                    instance = new LockKeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns UPDATE_REQUIRED as soon as any enabled backend needs an update. For example, Soaa
     * not required and Salto required gives UPDATE_REQUIRED. With no enabled backend the result is
     * UPDATE_NOT_REQUIRED.
     */
    public LockKeyStatus getEmpKeyStatus(int emp) {
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled() && manager.getEmpKeyStatus(emp) == LockKeyStatus.UPDATE_REQUIRED) {
                return LockKeyStatus.UPDATE_REQUIRED;
            }
        }
        return LockKeyStatus.UPDATE_NOT_REQUIRED;
    }

    /**
     * Collects an update task only from enabled backends whose status is UPDATE_REQUIRED, so the
     * process can hold zero, one or two tasks. Each backend's status is queried afresh here.
     */
    public LockKeyUpdateProcess getEmpKeyUpdateProcess(int emp) {
        List<LockKeyAbstractUpdateTask> tasks = new ArrayList<LockKeyAbstractUpdateTask>();
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled() && manager.getEmpKeyStatus(emp) == LockKeyStatus.UPDATE_REQUIRED) {
                tasks.add(manager.getEmpKeyUpdateTask(emp));
            }
        }
        return new LockKeyUpdateProcess(tasks);
    }

    /**
     * One actualization task per enabled backend that has one for the employee.
     */
    public LockKeyActualizationProcess getEmpKeyActualizationProcess(int emp) {
        List<LockKeyActualizationTask> tasks = new ArrayList<LockKeyActualizationTask>();
        // Backends that keep the null default are left out, so the process may be empty.
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled()) {
                LockKeyActualizationTask task = manager.getEmpKeyActualizationTask(emp);
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        return new LockKeyActualizationProcess(tasks);
    }

    /**
     * An exception from one backend propagates out of the loop, and the backends after it are not
     * reset.
     */
    public void resetEmpKey(int emp) {
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled()) {
                manager.resetEmpKey(emp);
            }
        }
    }

    /**
     * True if at least one enabled backend holds a key for the employee.
     */
    public boolean isEmpKeySet(int emp) {
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled() && manager.isEmpKeySet(emp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hub counts as enabled when at least one backend is.
     */
    public boolean isEnabled() {
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three codes get specific handling. Any other code goes only to enabled backends and never to
     * outside listeners.
     */
    public void onLockKeyEvent(LockKeyEvent event) {
        DebugTrace.trace("called");
        String code = event.getCode();
        if (LockKeyEvent.DEVBINDINGS_CHANGE_EVENT_CODE.equals(code)) {
            DebugTrace.trace("got DEVBINDINGS_CHANGE_EVENT. going to handle it in specific way");
            handleDevbindingsChangeEvent(event);
        } else if (LockKeyEvent.EMP_KEY_UPDATE_EVENT_CODE.equals(code)) {
            DebugTrace.trace("got EMP_KEY_UPDATE_EVENT. going to handle it in specific way");
            handleEmpKeyUpdateEvent(event);
        } else if (LockKeyEvent.PERSONAL_KEY_STATUS_CHANGE_EVENT_CODE.equals(code)) {
            DebugTrace.trace("got PERSONAL_KEY_STATUS_CHANGE_EVENT. going to handle it in specific way");
            handlePersonalKeyStatusChangeEvent(event);
        } else {
            DebugTrace.trace("got event with code=[" + code +"]. going to dispatch it to managers");
            dispatchEventToManagers(event);
        }
    }

    private void handleDevbindingsChangeEvent(LockKeyEvent event) {
        DebugTrace.trace("called. event=[" + event.toString() + "]");
        DebugTrace.trace("going to get EMP_ID, OLD_DEV_IDS from event");
        Integer empId = (Integer)
            event.getParameter(LockKeyEvent.DEVBINDINGS_CHANGE_EVENT_EMP_ID);
        Set<Integer> oldDevIds = (Set<Integer>)
            event.getParameter(LockKeyEvent.DEVBINDINGS_CHANGE_EVENT_OLD_DEV_IDS);
        // A missing employee id or old device set ends handling with no dispatch. The casts expect
        // the sender to have stored an Integer and a Set<Integer>.
        if ((empId == null) || (oldDevIds == null)) {
            DebugTrace.trace("going to exit due to corrupted event payload");
            return;
        }
        DebugTrace.trace("EMP_ID=" + empId + ". OLD_DEV_IDS=" + oldDevIds.toString());
        DebugTrace.trace("going to get NEW_DEV_IDS from DB");
        Set<Integer> newDevIds = new HashSet<Integer>();
        // The connection goes back to the pool in finally on both paths. After an SQLException
        // nothing is dispatched.
        SqlConnection connection = SqlPool.alloc();
        try {
            // The table already holds the bindings after the change, which are compared with the
            // old set carried by the event.
            ResultSet r = connection.query("SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID=" + empId);
            while (r.next()) {
                newDevIds.add(r.getInt("DEV_ID"));
            }
        } catch (SQLException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            DebugTrace.trace("going to exit due to exception");
            return;
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
        DebugTrace.trace("NEW_DEV_IDS=" + newDevIds.toString());
        DebugTrace.trace("going to obtain actual changes");
        // If each set contains the other, nothing changed and the backends are not notified.
        if ((oldDevIds.containsAll(newDevIds)) && (newDevIds.containsAll(oldDevIds))) {
            DebugTrace.trace("going to exit due to no actual changes");
            return;
        }
        // Example: old {1,2} and new {2,3} give added {3} and removed {1}.
        Set<Integer> addedDevIds = new HashSet<Integer>();
        Set<Integer> removedDevIds = new HashSet<Integer>();
        addedDevIds.addAll(newDevIds);
        addedDevIds.removeAll(oldDevIds);
        removedDevIds.addAll(oldDevIds);
        removedDevIds.removeAll(newDevIds);
        DebugTrace.trace("ADDED_DEV_IDS=" + addedDevIds.toString() +
                         ". REMOVED_DEV_IDS=" + removedDevIds.toString());
        DebugTrace.trace("going to dispatch EMP_DEV_ACCESS_LIST_CHANGE_EVENT to managers");
        LockKeyEvent e = new LockKeyEvent(LockKeyEvent.EMP_DEV_ACCESS_LIST_CHANGE_EVENT_CODE);
        e.setParameter(
            LockKeyEvent.EMP_DEV_ACCESS_LIST_CHANGE_EVENT_EMP_ID, empId
        );
        e.setParameter(
            LockKeyEvent.EMP_DEV_ACCESS_LIST_CHANGE_EVENT_ADDED_DEV_IDS, addedDevIds
        );
        e.setParameter(
            LockKeyEvent.EMP_DEV_ACCESS_LIST_CHANGE_EVENT_REMOVED_DEV_IDS, removedDevIds
        );
        // Only this derived event reaches the enabled backends; the original device-binding event
        // is not forwarded to them.
        dispatchEventToManagers(e);
    }

    private void handleEmpKeyUpdateEvent(LockKeyEvent event) {
        DebugTrace.trace("called. event=[" + event.toString() + "]");
        DebugTrace.trace("going to dispatch event to managers");
        // Backends hear of the key update before the outside listeners do.
        dispatchEventToManagers(event);
        DebugTrace.trace("going to dispatch event to listeners");
        dispatchEventToListeners(event);
    }

    private void handlePersonalKeyStatusChangeEvent(LockKeyEvent event) {
        DebugTrace.trace("called. event=[" + event.toString() + "]");
        DebugTrace.trace("going to dispatch event to listeners");
        // Personal key status changes skip the backends and go only to outside listeners.
        dispatchEventToListeners(event);
    }

    private void dispatchEventToManagers(LockKeyEvent event) {
        for (LockKeyAbstractManager manager : managers) {
            if (manager.isEnabled()) {
                manager.onLockKeyEvent(event);
            }
        }
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    private void dispatchEventToListeners(LockKeyEvent event) {
        for (LockKeyEventListener listener : listeners) {
            listener.onLockKeyEvent(event);
        }
    };

};
