package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Singleton class. Keep loaded into memory last received from server location data. <br><br>
 * <b>All listeners will be notified in EDT!</b>
 * 
 * <h2>Architecture</h2>
 * To keep model of "zone_id - employees located in zone" we actually keep 2 related data structures in memory:<br>
 * Employee's data are stored in hash map, where key is employee ID and value is employee location zone.<br>
 * Employees in zones data are stored in hash map in a similar way. Key - zone ID, value - set of employee IDs.<br><br>
 * 
 * <h2>Statements, state control</h2>
 * - Initially there is no any entry in structures, we can't say anything about employees location.<br>
 * - So {@link #isDataAvail} returns <b>false</b>. And we are active waiting for position info from server.<br>
 * - Once server replies we set {@link #isDataAvail} to <b>true</b><br>
 * - After comes any update (or delete), we modify structures and actively notify listeners about new data.<br>
 * - If connection lost, we switch structures back to initial state, set {@link #isDataAvail} to <b>false</b> and wait for reconnection.
 */
public class PersonalLocationData implements ServerConnectionStateListener, ServerReplyListener {
	/**
	 * Built eagerly when the class loads, so the constructor registers with Server.get() at that
	 * point.
	 */
	private static PersonalLocationData instance = new PersonalLocationData();

	/**
	 * Subscribe events about employee
	 */
	public interface EmpListener {
		/**
		 * Employee<b>[empId]</b> location changed to the new <b>zone</b> and the last action (in zone) was at this <b>actTime</b>
		 * 
		 * @param empId
		 * @param zoneId -1 if no zone assigned to the emp
		 * @param actTime
		 */
		void onEmpLocationUpdated(int empId, int zoneId, Date actTime);	// If employee was deleted, send zoneId as -1
	}

	/**
	 * Listener for set of zones
	 */
	public interface ZoneListener {
		/**
		 * Receives a set of zones, which contains at least 1 employee removed or inserted 
		 */
		void onEmpLocationZonesUpdated(Set<Integer> zones);
	}

	/**
	 * Immutable zoneID + actTime
	 */
	public static class EmpLocationInfo {
		/**
		 * The fields are never reassigned after construction, but the Date is stored and returned
		 * as the same object, so its value can still be changed by others.
		 */
		private int zoneId;
		private Date actTime;
		
		public EmpLocationInfo(int zoneId, Date actTime) {
			this.zoneId = zoneId;
			this.actTime = actTime;
		}
		
		public int getZoneId() {
			return zoneId;
		}

		public Date getActTime() {
			return actTime;
		}

		/**
		 * Two null actTimes count as equal. hashCode is not overridden, so instances must not be
		 * used as hash keys.
		 */
		@Override
		public boolean equals(Object o) {
			if(o == null)
				return false;
			if(!(o instanceof EmpLocationInfo))
				return false;
			EmpLocationInfo oImpl = (EmpLocationInfo) o;
			if(zoneId != oImpl.zoneId)
				return false;
			if(actTime == null && oImpl.actTime != null)
				return false;
			if(actTime != null && oImpl.actTime == null)
				return false;
			if(actTime != null && !actTime.equals(oImpl.actTime))
				return false;
			return true;
		}
	}

	private static class EmpListenerInfo {
		public int empId;
		public EmpListener listener;
	}
	private static class ZoneListenerInfo {
		public Set<Integer> zones;
		public ZoneListener listener;
	}	
	/**
	 * This snapshot is built under the lock and then run on the EDT, so listeners are never called
	 * while the monitor is held. Entry i of the parallel emp lists describes one callback.
	 */
	private static class Notification implements Runnable {
		private ArrayList<EmpListener> empListeners = new ArrayList<>();
		private ArrayList<Integer> empEmps = new ArrayList<>();
		private ArrayList<EmpLocationInfo> empLocs = new ArrayList<>();
		private ArrayList<ZoneListener> zoneListeners = new ArrayList<>();
		private ArrayList<Set<Integer>> zoneZones = new ArrayList<>();
		
		public Notification() {
		}
		
		public void addEmpNotification(EmpListener l, int empId, EmpLocationInfo locInfo) {
			empListeners.add(l);
			empEmps.add(empId);
			empLocs.add(locInfo);
		}
		
		public void addZonesNotification(ZoneListener l, Set<Integer> zones) {
			zoneListeners.add(l);
			zoneZones.add(zones);
		}
		
		@Override
		public void run() {
			for(int i = 0; i < empListeners.size(); i++)
				empListeners.get(i).onEmpLocationUpdated(empEmps.get(i), empLocs.get(i).getZoneId(), empLocs.get(i).getActTime());
			for(int i = 0; i < zoneListeners.size(); i++)
				zoneListeners.get(i).onEmpLocationZonesUpdated(zoneZones.get(i));
		}
		
	}
	
	/**
	 * Event listeners
	 */
	private ArrayList<EmpListenerInfo> empListeners = new ArrayList<>();
	private ArrayList<ZoneListenerInfo> zoneListeners = new ArrayList<>();
	
	/**
	 * Standard synchronized blocks are used so be careful with deadlocks
	 */
	private boolean isDataAvailFlag = false;
	/**
	 * employee id: zone, actdatetime
	 */
	private HashMap<Integer, EmpLocationInfo> empToLocation = new HashMap<>();
	/**
	 * zone id: set of employees
	 */
	private java.util.HashMap<Integer, java.util.Set<Integer>> zoneToEmps = new HashMap<>();
	
	private PersonalLocationData() {
		Server.get().addConnectionStateListener(this);
		// Location updates
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EMPLOCATION_UPDATE, m -> onEmpLocationUpdatedAsync(m));
		// Employees deletion
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EMPS_DELETED, m -> onEmpDeletedAsync(m));
		
		if(Server.get().isConnected()) {
			sendRequest();
		}
	}

	/**
	 * Singleton access
	 * 
	 * @return instance pointer
	 */
	public static PersonalLocationData get() {
		return instance;
	}
	
	private void sendRequest() {
		try {
			Message m = new Message();
			m.putRequestHeader(ServerProtocol.GATE_SENDALLEMPLOCATION_REQUEST);
			// Uses a 10000 ms timeout; onReplyTimedout re-sends the request while the connection
			// is still up.
			Server.get().sendRequest(m, 10000/*timeout*/, this);
		} catch (Exception e) {
			Common.fatalErrorNoOwner(e.toString());
		}
	}
	
    @Override
    public void onReplyReceived(Message xMessage) {
        // A reply that arrives after a disconnect is dropped, so stale state does not mark the
        // data as available.
        if(!Server.get().isConnected()) // Check for current connection state
            return;

        synchronized(this) {
            // Repeated replies are ignored, so the full notification goes out only once per
            // connection.
            if(isDataAvailFlag) {
                return ;
            }
            isDataAvailFlag = true;
        }
        
        notifyAllListenersAboutEverything();
    }

    @Override
	public void onReplyTimedout() {
    	if(!Server.get().isConnected())
			return;

		sendRequest();
	}

	@Override
	public void onConnectionStateChanged() {
		// On disconnect both maps are cleared together and the flag is reset, then listeners
		// receive their zone sets with no employees. Reconnecting simply requests the state again.
		if(!Server.get().isConnected()) {
			synchronized(this) {
				if(!isDataAvailFlag) {
					return;
				}
				isDataAvailFlag = false;
				empToLocation.clear();
				zoneToEmps.clear();
			}

			notifyAllListenersAboutEverything();
		} else {
			sendRequest();
		}
	}
	
    private void onEmpLocationUpdatedAsync(Message xMessage) {
		// This msg must contain 1 or more entries, so use pre-size
		java.util.ArrayList<Integer> emps = new java.util.ArrayList<>(10000);
		java.util.ArrayList<EmpLocationInfo> locations = new java.util.ArrayList<>(10000);
		
		try {
			int empId = -1;
			do {
				empId = xMessage.extractInt();
				// A non-positive ID ends the list. If parsing fails, the whole message is dropped
				// and nothing is applied.
				if(empId > 0) {
					emps.add(empId);
					locations.add(new EmpLocationInfo(xMessage.extractInt()/*loc*/, xMessage.extractDatetime()/*acttime*/));
				}	// else EOF
			} while(empId > 0);
		} catch(Exception e) {
			Common.logException(e);
			return;
		}
		
		Notification notification = null;
		synchronized (this) {
			// Collect objects containing updated emp and zones
			HashMap<Integer, EmpLocationInfo> updatedEmps = new HashMap<>();
			HashSet<Integer> updatedZones = new HashSet<>();
			
			// Re-store emp zones
			for(int i = 0; i < emps.size(); i++) {
				final int empId = emps.get(i);
				final EmpLocationInfo newLocInfo = locations.get(i);
				EmpLocationInfo oldLocInfo = empToLocation.get(empId);
				// Entries with the same zone and time produce no change and no notification.
				if(!newLocInfo.equals(oldLocInfo)) {
					// Save link
					empToLocation.put(empId, newLocInfo);
					updatedEmps.put(empId, newLocInfo);
					
					// Remove old if any
					if(oldLocInfo != null) { 
						// A negative zone ID means no zone, so nothing needs removing; the new
						// zone below, however, is indexed even when it is -1.
						if(oldLocInfo.getZoneId() >= 0) {
							Set<Integer> oldZoneEmps = zoneToEmps.get(oldLocInfo.getZoneId());
							if(oldZoneEmps != null) {
								oldZoneEmps.remove(empId);
							}
							updatedZones.add(oldLocInfo.getZoneId());
						}
					}
					
					// Save new
					Set<Integer> newZoneEmps = zoneToEmps.get(newLocInfo.getZoneId());
					if(newZoneEmps == null) {
						newZoneEmps = new HashSet<>();
						zoneToEmps.put(newLocInfo.getZoneId(), newZoneEmps);
					}
					newZoneEmps.add(empId);
					updatedZones.add(newLocInfo.getZoneId());
				}
			}
			
			// The maps are updated even while the flag is false, but notifications are only sent
			// once data is available.
			if(isDataAvailFlag) {
				// Prepare notification set
				notification = new Notification();
				
				for(EmpListenerInfo li : empListeners) {
					if(li.empId < 0) { // Listeners of all employees
						for(Integer empId : updatedEmps.keySet()) {
							notification.addEmpNotification(li.listener, empId, updatedEmps.get(empId));
						}
					} else {
						if(updatedEmps.containsKey(li.empId)) {
							notification.addEmpNotification(li.listener, li.empId, updatedEmps.get(li.empId));
						}
					}
				}
				for(ZoneListenerInfo li : zoneListeners) {
					HashSet<Integer> zonesToNotify = new HashSet<>(updatedZones);
					// Each zone listener receives only the changed zones it subscribed to, as a
					// fresh set, never its own set.
					zonesToNotify.retainAll(li.zones);
					if(zonesToNotify.size() > 0) {
						notification.addZonesNotification(li.listener, zonesToNotify);
					}
				}
			}
		}
		
		if(notification != null) {
			SwingUtilities.invokeLater(notification);
		}
	}
	
	private void onEmpDeletedAsync(Message xMessage) {
		// This msg must contain 1 or more entries so use pre-size
		java.util.ArrayList<Integer> emps = new java.util.ArrayList<>(10000);
		
		try {
			int empId = -1;
			do {
				empId = xMessage.extractInt();
				if(empId > 0) {
					emps.add(empId);
				}	// else EOF
			} while(empId > 0);
		} catch(Exception e) {
			Common.logException(e);
			return;
		}
		
		Notification notification = null;

		synchronized (this) {
			// Collect objects containing updated emp and zones
			HashSet<Integer> updatedEmps = new HashSet<>();
			HashSet<Integer> updatedZones = new HashSet<>();
			
			// Re-store emp zones
			for(int i = 0; i < emps.size(); i++) {
				final int empId = emps.get(i);
				EmpLocationInfo oldLocInfo = empToLocation.get(empId);
				if(oldLocInfo != null) {
					// Remove old data
					empToLocation.remove(empId);
					updatedEmps.add(empId);
					if(oldLocInfo.getZoneId() >= 0) {
						Set<Integer> oldZoneEmps = zoneToEmps.get(oldLocInfo.getZoneId());
						if(oldZoneEmps != null) {
							oldZoneEmps.remove(empId);
						}
						updatedZones.add(oldLocInfo.getZoneId());
					}
				}
			}
			
			if(isDataAvailFlag) {
				// Prepare notification set
				notification = new Notification();
				// Deleted employees are reported as zone -1 with a null time.
				EmpLocationInfo voidLocationInfo = new EmpLocationInfo(-1, null);
				
				for(EmpListenerInfo li : empListeners) {
					if(li.empId < 0) { // Listeners of all employees
						for(Integer empId : updatedEmps) {
							notification.addEmpNotification(li.listener, empId, voidLocationInfo);
						}
					} else {
						if(updatedEmps.contains(li.empId)) {
							notification.addEmpNotification(li.listener, li.empId, voidLocationInfo);
						}
					}
				}
				for(ZoneListenerInfo li : zoneListeners) {
					HashSet<Integer> zonesToNotify = new HashSet<>(updatedZones);
					zonesToNotify.retainAll(li.zones);
					if(zonesToNotify.size() > 0) {
						notification.addZonesNotification(li.listener, zonesToNotify);
					}
				}
			}
		}
		
		if(notification != null) {
			SwingUtilities.invokeLater(notification);
		}		
	}
	
	private void notifyAllListenersAboutEverything() {
		Notification notification = new Notification();
		
		synchronized (this) {
			// Employee callbacks are sent only while data is available, but zone listeners always
			// get their full zone set, including right after a disconnect. The set passed is the
			// listener's live set, not a copy.
			if(isDataAvailFlag) {
				for(EmpListenerInfo li : empListeners) {
					if(li.empId < 0) { // Listeners of all employees
						for(Integer empId : empToLocation.keySet()) {
							EmpLocationInfo locInfo = empToLocation.get(empId);
							notification.addEmpNotification(li.listener, empId, locInfo);
						}
					} else {
						EmpLocationInfo locInfo = empToLocation.get(li.empId);
						if(locInfo != null) { // Do not send void data
							notification.addEmpNotification(li.listener, li.empId, locInfo);
						}
					}
				}
			}
				
			for(ZoneListenerInfo li : zoneListeners) {
				notification.addZonesNotification(li.listener, li.zones);
			}
		}

		SwingUtilities.invokeLater(notification);
	}
	
	/**
	 * Negative empId subscribes the listener to all employees
	 */
	public synchronized void addEmpListener(int empId, EmpListener l) {
		for(EmpListenerInfo x : empListeners) {
			// Duplicates are matched by reference and by empId, so one listener can be subscribed
			// to several employees.
			if(x.empId == empId && x.listener == l) {
				return;  // Already exists
			}
		}
		
		EmpListenerInfo info = new EmpListenerInfo();
		info.empId = empId;
		info.listener = l;
		empListeners.add(info);
	}
	
	public synchronized void delEmpListener(EmpListener l) {
		for(int i = empListeners.size() - 1; i >= 0; i--) {
			if(empListeners.get(i).listener == l) {
				empListeners.remove(i);
			}
		}
	}
	
	/**
	 * If the listener is already registered, the zones are added to its set
	 */
	public synchronized void addZoneListener(Set<Integer> zones, ZoneListener l) {
		for(ZoneListenerInfo x : zoneListeners) {
			if(x.listener == l) {
				// Zones are merged into the existing set; the listener is not registered a second
				// time.
				x.zones.addAll(zones);
				return;
			}
		}
		
		ZoneListenerInfo info = new ZoneListenerInfo();
		info.zones = new HashSet<Integer>(zones);
		info.listener = l;
		zoneListeners.add(info);
	}
	
	public synchronized void delZoneListener(ZoneListener l) {
		for(int i = zoneListeners.size() - 1; i >= 0; i--) {
			if(zoneListeners.get(i).listener == l) {
				zoneListeners.remove(i);
			}
		}
	}
	
	public synchronized boolean isDataAvail() {
    	return isDataAvailFlag;
    }
	
	/**
	 * @return location of the employee, zone -1 if unknown
	 */
	public synchronized EmpLocationInfo getEmpLocation(int empId) {
		EmpLocationInfo r = null;
		if(isDataAvailFlag) {
			r = empToLocation.get(empId);
		}
		// Returns a new "unknown" object rather than null, so callers never see null.
		if(r == null) {
			r = new EmpLocationInfo(-1, null);
		}
		return r;
	}
	
	/**
	 * @return set of Integers, returned set is a copy of model's set
	 */
	public synchronized java.util.Set<Integer> getEmpsInZone(int zoneId) {
		java.util.Set<Integer> r = null;
		if(isDataAvailFlag) {
			r = zoneToEmps.get(zoneId);
		}
		
		if(r == null) {
			return new java.util.HashSet<>();	// Return empty set
		}
		// Return copy
		return new HashSet<Integer>(r);
	}
	
	public synchronized int getEmpsCountInZones(Set<Integer> zones) {
		if(zones == null || !isDataAvailFlag) {
			return 0;
		}
		
		int count = 0;
		for(Integer zoneId : zones) {
			Set<Integer> zoneInfo = zoneToEmps.get(zoneId);
			if(zoneInfo != null) {
				count += zoneInfo.size();
			}
		}
		
		return count;
	}
	
	public synchronized int getEmpsCountInZones(Set<Integer> zones, Set<Integer> emps) {
		if(zones == null || emps == null || !isDataAvailFlag) {
			return 0;
		}
		
		int count = 0;
		for(Integer zoneId : zones) {
			Set<Integer> zoneInfo = zoneToEmps.get(zoneId);
			if(zoneInfo != null) {
				// Works on a copy so the stored set is left unchanged.
				zoneInfo = new HashSet<>(zoneInfo);	// We not allowed to change original set from hashmap
				zoneInfo.retainAll(emps);
				count += zoneInfo.size();
			}
		}
		
		return count;
	}
	
	public synchronized boolean isAnyEmpInAnyZone(Set<Integer> emps, Set<Integer> zones) {
		if(emps == null || zones == null || !isDataAvailFlag) {
			return false;
		}
		
		for(Integer empId : emps) {
			EmpLocationInfo empLocInfo = empToLocation.get(empId);
			if(empLocInfo != null) {
				if(zones.contains(empLocInfo.zoneId)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
