/*
 * Keeps a local cache of entity status received from the server and passes changes on to
 * registered listeners. It asks the server for data by sending code-211 requests: subcode 1
 * subscribes to the overview, subcode 2 subscribes to one entity's full detail, and subcode 3
 * unsubscribes from it. Code-212 replies arrive in onAsyncReceived. Each handler parses first,
 * then updates the cache and builds a StatusManagerEvent while holding the monitor, and runs that
 * event only after the monitor is released. On reconnect it subscribes again. On disconnect it
 * empties the cache and tells every listener.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.OsdpEditPanel;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusManager implements ServerAsyncListener 
{
	/**
	 * Created eagerly, so loading this class registers with Server and sends the overview
	 * subscription.
	 */
	private static final StatusManager instance = new StatusManager();
	
	/**
	 * Holds only overview versions of entities, without their params, keyed by type and id.
	 */
	private final Map<SmEntityId, SmEntity> data = new HashMap<>();
	private final List<SmListener> overviewListeners = new ArrayList<>();
	/**
	 * Holds full-detail listeners for each entity; the detailed params for an entity are forwarded
	 * only to the listeners in its list.
	 */
	private final Map<SmEntityId, List<SmListener>> fullListeners = new HashMap<>();	
		
	public StatusManager()
	{
		// Registered before the subscribe is sent so that replies to it reach onAsyncReceived.
		Server.get().addAsyncListener(212, this);
		sendOverviewSubscribe();
		Server.get().addConnectionStateListener(this::onServerConnectionStateChanged);
	}
	
	public static StatusManager get()
	{
		return instance;
	}
	
	/**
	 * Send failures are swallowed here; onServerConnectionStateChanged sends the subscription
	 * again after a reconnect.
	 */
	private void sendOverviewSubscribe()
	{
		try
		{
			Message m = new Message();
			m.putAsyncHeader(211);
			m.putByte((byte)1);	
			Server.get().sendAsync(m);	
		}
		catch (Exception e)
		{
			//ignore
		}
	}
	
	private void sendFullSubscribe(String type, String id)
	{
		try
		{
			Message m = new Message();
			m.putAsyncHeader(211);
			m.putByte((byte)2);	
			m.putStr(type);
			m.putStr(id);
			Server.get().sendAsync(m);	
		}
		catch (Exception e)
		{
			//ignore
		}
	}
	
	private void sendFullUnsubscribe(String type, String id)
	{
		try
		{
			Message m = new Message();
			m.putAsyncHeader(211);
			m.putByte((byte)3);			
			m.putStr(type);
			m.putStr(id);
			Server.get().sendAsync(m);	
		}
		catch (Exception e)
		{
			//ignore
		}
	}
	
	private void onServerConnectionStateChanged()
	{
		if (Server.get().isConnected())
		{
			List<SmEntityId> fullEntities = null;
			// The keys are snapshotted under the lock and the messages are sent outside it, so the
			// network calls run without holding the monitor.
			synchronized(this)
			{
				for (var id : fullListeners.keySet())
				{
					if (fullEntities == null)
						fullEntities = new ArrayList<>();
					fullEntities.add(id);
				}
			}

			if (fullEntities != null)
				for (var id : fullEntities)
					sendFullSubscribe(id.getType(), id.getId()); 
			
			sendOverviewSubscribe();
		}
		else
		{
			Map<SmEntityId, List<SmListener>> fullListenersCopy = new HashMap<>();
			List<SmListener> overviewListenersCopy;
			synchronized(this)
			{
				// After the cache is cleared, overview listeners get a full-update event, and any
				// getAllData call they make returns an empty list.
				data.clear();
				overviewListenersCopy = new ArrayList<>(overviewListeners);			
				for (var id : fullListeners.keySet())
					fullListenersCopy.put(id, new ArrayList<>(fullListeners.get(id)));
			}
			
			StatusManagerEvent event = new StatusManagerEvent();
			event.addOverviewFullUpdate();
			event.setOverviewListeners(overviewListenersCopy);
			for (var id : fullListenersCopy.keySet())
			{
				// The cache is already empty, so each full-listener entity is reported as a
				// placeholder with empty names, UNKNOWN status and no params.
				SmEntity entity = new SmEntity(id.getType(), id.getId(), "", "", "", SmStatus.UNKNOWN, null);
				event.addFullDeleted(fullListenersCopy.get(id), entity);
			}
			event.run();	
		}
	}
	
	public synchronized void addOverviewDataListener(SmListener l)
	{
		overviewListeners.add(l);
	}
	
	public synchronized void delOverviewDataListener(SmListener l)
	{
		overviewListeners.remove(l);
	}
	
	public void addFullOsdpDataListener(int controllerId, SmListener l)
	{
		// Registers for every OSDP slot id "controllerId.i"; for example, controller 4 gives "4.1"
		// up to "4.N", where N is OSDP_DEVICE_MAX_NUMBER.
		for (int i = 1; i <= OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER; i++)
			addFullDataListener("OSDP", controllerId+"." + i, l);
	}
	
	public void addFullDataListener(String type, String id, SmListener l)
	{
		final SmEntityId entityId = new SmEntityId(type, id);
		final boolean sendSubscribe;
		
		synchronized(this)
		{
			List<SmListener> la = fullListeners.get(entityId);
			sendSubscribe = (la == null || la.size() < 1);
			if (la == null)
			{
				la = new ArrayList<>();
				fullListeners.put(entityId, la);
			}
			la.add(l);
		}
		
		// The subscribe message goes out after the lock is released, on every call.
		sendFullSubscribe(type, id);
	}

	public void delFullOsdpDataListener(int controllerId, SmListener l)
	{
		for (int i = 1; i <= OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER; i++)
			delFullDataListener("OSDP", controllerId+"." + i, l);
	}

	/**
	 * Returns silently if the listener was never registered. The unsubscribe is sent only when
	 * this removal leaves the entity's list empty.
	 */
	public void delFullDataListener(String type, String id, SmListener l)
	{	
		final SmEntityId entityId = new SmEntityId(type, id);	
		final boolean sendUnsubscribe;
		
		synchronized(this)
		{			
			List<SmListener> la = fullListeners.get(entityId);
			if (la == null)
				return;
			if (!la.remove(l))
				return;
			sendUnsubscribe = (la.size() < 1);
		}
		if (sendUnsubscribe)
			sendFullUnsubscribe(type, id);
	}
	
	@Override
	public void onAsyncReceived(Message message)
	{
		try
		{	
			// The first byte selects the subtype: 1 is update and 2 is delete, and other values
			// are ignored. Any parse exception, including a truncated buffer, drops the whole
			// message before the cache is touched.
			int msgType = message.extractByte();
			if (msgType == 1)
				onAsyncReceived_EntityUpdated(message);
			else if (msgType == 2)
				onAsyncReceived_EntityDeleted(message);
		}
		catch (Exception e)
		{
			//invalid message - ignore
		}
	}
	
	private void onAsyncReceived_EntityUpdated(Message xMessage) throws Message.EndOfBufferException
	{
		List<SmEntity> entities = new ArrayList<>();
		
		// Records repeat until an empty type string; each record holds id, parent type and id,
		// name, status byte and an int count of params.
		for (String type = xMessage.extractStr(); !"".equals(type); type = xMessage.extractStr())
		{
			final String id = xMessage.extractStr();
			final String parentType = xMessage.extractStr();
			final String parentId = xMessage.extractStr();
			String name = xMessage.extractStr();
			final SmStatus status = SmStatus.fromCode(xMessage.extractByte());
						
			// An empty name from the server falls back to the localized name for the type.
			if (name.length() < 1)
				name = Common.getStr("SM.Types." + type + ".Name");

			List<SmParam> params = null; 			
			int paramCount = xMessage.extractInt();
			if (paramCount > 0)
				params = new ArrayList<>();
			
			for (int i = 0; i < paramCount; i++)
			{
				String paramType = xMessage.extractStr();
				int logCount = xMessage.extractInt(); 
				
				List<SmParamLog> logs = null; 
				if (logCount > 0)
					logs = new ArrayList<>();
							
				for (int j = 0; j < logCount; j++)
				{
					// Each log entry is read as datetime, status byte, text and extended text; the
					// text is expanded using the entity type.
					final Date time = xMessage.extractDatetime();
					final SmStatus logStatus = SmStatus.fromCode(xMessage.extractByte());
					final String text = SmTools.expandString(xMessage.extractStr(), type);
					final String extText = xMessage.extractStr();
					logs.add(new SmParamLog(time, logStatus, text, extText));
				}
				
				params.add(new SmParam(type, paramType, logs));
			}
						
			final SmEntity e = new SmEntity(type, id, parentType, parentId, name, status, params);
			entities.add(e);
		}
		
		StatusManagerEvent event = new StatusManagerEvent();
				
		synchronized(this)
		{
			for (var newEntityRaw : entities)
			{
				final SmEntityId newEntityId = new SmEntityId(newEntityRaw.getType(), newEntityRaw.getId());		
				final SmEntity oldEntity = data.get(newEntityId);				
				// The cache is compared and stored as the overview version, so a repeat of the
				// same overview raises no overview event. Full listeners still receive every
				// record that carries params.
				final SmEntity newEntity = newEntityRaw.getOverviewVersion();
								
				if (oldEntity == null || !oldEntity.equals(newEntity))
				{
					data.put(newEntityId, newEntity);
					event.addOverviewChanged(newEntity);
				}
				
				if (newEntityRaw.getParamCount() > 0) //detailed status is available
				{
					List<SmListener> la = fullListeners.get(newEntityId);
					if (la == null || la.size() <= 0)
						continue;				
					event.addFullChanged(la, newEntityRaw);
				}												
			}
			
			if (event.areOverviewChangesAvail())
			{
				// The listener list is copied under the lock only when there is something to
				// report, so the event can run after the lock is released.
				event.setOverviewListeners(new ArrayList<>(overviewListeners));
			}
		}
		
		event.run();
	}

	private void onAsyncReceived_EntityDeleted(Message xMessage) throws Message.EndOfBufferException
	{
		final String type = xMessage.extractStr();
		final String id = xMessage.extractStr();
		
		final SmEntityId entityId = new SmEntityId(type, id);		
		final SmEntity oldEntity;
		
		StatusManagerEvent event = new StatusManagerEvent();
		
		synchronized(this)
		{			
			oldEntity = data.get(entityId);
			// An id that is not in the cache produces no event at all, not even for its full
			// listeners.
			if (oldEntity == null)
				return;
			data.remove(entityId);
		
			event.addOverviewDeleted(oldEntity);
			event.setOverviewListeners(new ArrayList<>(overviewListeners));
			
			List<SmListener> la = fullListeners.get(entityId);
			if (la == null || la.size() <= 0)
			{
				//no full data listeners registered on this entity - sending update to overview listeners only
			}
			else
			{									
				event.addFullDeleted(la, oldEntity);
			}
		}		
		
		event.run();
	}
	
	public synchronized List<SmEntity> getAllData()
	{
		// Returns a snapshot list, so callers may iterate it while updates continue.
		return new ArrayList<>(data.values());
	}
	
	/**
	 * Maps each slot number to its status; for example, an OSDP entity with id "5.3" under
	 * controller 5 gives key 3.
	 */
	public synchronized Map<Integer, SmStatus> getOsdpReadersState(int controllerId)
	{
		final Map<Integer, SmStatus> result = new HashMap<>();
		
		data.values()
		.stream()
		.filter(item -> item.getId().matches(controllerId + "\\.[\\d]") && "OSDP".equals(item.getType()))
		.forEach(item -> result.put(Common.parseIntFromStringOrZero(item.getId().split("\\.")[1]), item.getStatus()));
		
		return result;
	}
}
