/*
 * Keeps an in-memory table of access points indexed by ID (0 to 0xffff). sync fills the table from
 * the DEVICES table, and server async messages then keep its state, quality, hardware
 * configuration, variables and per-AP state current. Getters answer for one AP and fall back to
 * NO_VALUE, UNKNOWN, false or 0 when the entry is missing or has no data. Listeners register with
 * an ApMask, and the union of all masks is sent to the server when the listener set changes or the
 * connection comes up. Async handlers run on the Swing event thread and notify listeners after
 * updating the table.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.unit1.fw.DevVar;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TurnStateData
{
	/**
	 * Created lazily by get(); init must run before any getter because it allocates data.
	 */
	private static TurnStateData instance = null;

	/**
	 * Returned for missing APs, missing variables and APs that have not yet received a per-AP
	 * state update.
	 */
	public static final int	NO_VALUE			= -1;

	/**
	 * Per-AP record. name, type, hwConf and controlsPerimeter come from the DEVICES table.
	 * isDataAvailable, isOnline, mngState, qual and vars come from server messages and are reset
	 * on disconnect; apState is not reset.
	 */
	protected class ApData
	{
		public boolean				isDataAvailable		= false;
		public HwItemType			type;
		public String				name;
		public boolean				isOnline			= false;
		public MngState				mngState			= MngState.UNKNOWN;
		public double				qual				= 0;
		public boolean				controlsPerimeter;
		public HwConf				hwConf;
		/**
		 * Package-private and read through getApState; only onApStateUpdateAsync sets it.
		 */
		int							apState				= NO_VALUE;
		/**
		 * Maps variable ID to value; cleared when a state group marks the AP offline or the server
		 * connection drops.
		 */
		public HashMap<Integer, Integer>	vars				= new HashMap<Integer, Integer>();
	}

	/**
	 * Indexed directly by AP ID, so an ID outside 0..0xffff throws ArrayIndexOutOfBoundsException;
	 * a null slot means the AP is not known.
	 */
	private ApData	data[];

	/**
	 * Pairs a listener with the APs whose state it wants the server to report; a null mask adds
	 * nothing to the union.
	 */
	class DataChangeListenerRec
	{
		TurnStateDataChangeListener listener;
		ApMask apStateMask;
	}

	/**
	 * Guarded by synchronizing on the vector itself, so the add, remove and fire paths each see a
	 * consistent list.
	 */
	private Vector<DataChangeListenerRec> dataChangeListeners = new Vector<DataChangeListenerRec>();
	private Vector<TurnQualChangeListener> qualListeners = new Vector<TurnQualChangeListener>();

	/**
	 * For the link types checked below, the answer is true as soon as the AP exists, whatever the
	 * server reported; for other types the flag from the last state group decides.
	 */
	public boolean isDataAvailable(int iAp)
	{
		if(data[iAp] == null)
			return false;
		
		DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(iAp);
		if(eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
			return true;
		else if(eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR || 
				eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR ||
				eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ||
				eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR)
			return true;

		return data[iAp].isDataAvailable;
	}

	public boolean isApAvailable(int iAp)
	{
		return data[iAp] != null;
	}

	public boolean isApOnline(int iAp)
	{
		if(data[iAp] == null)
			return false;

		DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(iAp);
		if(eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
			return true;

		else if(eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR || 
				eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR ||
				eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ||
				eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR)
			return true;

		// Online only counts when the last state group also marked data as available.
		return data[iAp].isDataAvailable ? data[iAp].isOnline : false;
	}

	public MngState getApMngState(int iAp)
	{
		// ID 0 is rejected here, unlike in the other getters.
		if(iAp < 1 || iAp > 0xffff)
			return MngState.UNKNOWN;

		if(data[iAp] == null)
			return MngState.UNKNOWN;

		DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(iAp);
		// SOAA, APERIOHUB and SV links report NORMAL without waiting for server state.
		// isDataAvailable does not treat SV this way, so SV needs this branch.
		if(eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
			return MngState.NORMAL;
		
		else if(eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB)
			return MngState.NORMAL;

		else if(eLinkType == DeviceLinkDataHolder.LinkType.SV)
			return MngState.NORMAL;

		
		return isDataAvailable(iAp) ? data[iAp].mngState : MngState.UNKNOWN;
	}

	public boolean getApControlsPerimeter(int iAp)
	{
		if(data[iAp] == null)
			return false;

		return data[iAp].isDataAvailable ? data[iAp].controlsPerimeter : false;
	}

	//TODO inne przypadki niz SALTO_DOOR?
	public HwConf getApHwConf(int iAp)
	{
		if(data[iAp] == null)
			return null;

		DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(iAp);
		if(eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
			return HwConf.DOOR;

		else if(eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR || 
				eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR ||
				eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ||
				eLinkType == DeviceLinkDataHolder.LinkType.SV ||
				eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR)
			return HwConf.DOOR;

		// hwConf is UNKNOWN for APs added on the fly until a hardware configuration message
		// reloads it from the database.
		return data[iAp].hwConf;
	}

	public int getApState(int iAp)
	{
		return data[iAp] == null ? NO_VALUE : data[iAp].apState;
	}

	public String getApName(int iAp)
	{
		if(data[iAp] == null)
			return("??? (" + iAp + ")");

		return data[iAp].name;
	}

	public int getApVar(int iAp, int iVar)
	{
		if(data[iAp] == null)
			return NO_VALUE;

		// Variables of an AP without available data are hidden even if the map still holds values.
		if(data[iAp].isDataAvailable)
		{
			Integer xValue = data[iAp].vars.get(iVar);
			if(xValue == null)
				return NO_VALUE;

			return xValue;
		}
		else
			return NO_VALUE;
	}

	public double getApConnectionQuality(int iAp)
	{
		if(data[iAp] == null)
			return 0;

		return data[iAp].isDataAvailable ? data[iAp].qual : 0;
	}

	/**
	 * Averages quality over the online APs whose IDs (1 to 255) are set in the mask, so the array
	 * needs at least 256 elements. For example, two online APs at 0.5 and 1.0 give 0.75; no online
	 * AP gives 0.
	 */
	public double getApConnectionQuality(boolean[] bDevMask)
	{
		double r = 0;
		int iCount = 0;
		for(int i=1; i <= 255; i++)
		{
			if(bDevMask[i])
			{
				if(isApOnline(i))
				{
					r += getApConnectionQuality(i);
					iCount++;
				}
			}
		}

		if(iCount == 0)
			return 0;
		else
			return r / iCount;
	}

	/**
	 * Same averaging over HwDataItem entries, skipping items that are not devices; a null array
	 * gives 0.
	 */
	public double getApConnectionQuality(HwDataItem[] aDevMask)
	{
		double r = 0;
		int iCount = 0;
		if(aDevMask == null)
			return 0;
		for(HwDataItem xItem : aDevMask)
		{
			int iDev = xItem.getId();

			if(xItem.isDevice() && isApOnline(iDev))
			{
				r += getApConnectionQuality(iDev);
				iCount++;
			}
		}

		if(iCount == 0)
			return 0;
		else
			return r / iCount;
	}


	/**
	 * Listeners are matched by identity, so registering the same listener again replaces its mask
	 * instead of adding a second record. The new union of masks is sent afterwards, outside the
	 * lock.
	 */
	public void addDataChangeListener(TurnStateDataChangeListener xListener, ApMask xApStateMask)
	{
		synchronized(dataChangeListeners)
		{
			boolean updated = false;

			for(DataChangeListenerRec x : dataChangeListeners)
			{
				if(x.listener == xListener)
				{
					x.apStateMask = xApStateMask;
					updated = true;
				}
			}

			if(!updated)
			{
				DataChangeListenerRec x = new DataChangeListenerRec();
				x.listener = xListener;
				x.apStateMask = xApStateMask;
				dataChangeListeners.add(x);
			}
		}

		sendSetMonApStateMask();
	}

	/**
	 * Walks backwards so that removing by index does not skip the next record.
	 */
	public void delDataChangeListener(TurnStateDataChangeListener xListener)
	{
		synchronized(dataChangeListeners)
		{
			for(int i=dataChangeListeners.size()-1; i >= 0; i--)
			{
				if(dataChangeListeners.get(i).listener == xListener)
					dataChangeListeners.remove(i);
			}
		}

		sendSetMonApStateMask();
	}

	/**
	 * Quality listeners have no mask and no removal method; each of them hears every quality
	 * group.
	 */
	public void addQualChangeListener(TurnQualChangeListener xListener)
	{
		qualListeners.add(xListener);
	}
	
	protected TurnStateData()
	{
		
	}

	/**
	 * The array must exist before sync fills it. Each async handler passes its message to the
	 * Swing event thread, so table updates and listener calls happen there. The last call handles
	 * a server that was already connected before the connection listener was added.
	 */
	protected void init()
	{
		data = new ApData[0x10000];

		sync();

		Server.get().addConnectionStateListener(new ServerConnectionStateListener()
		{
			@Override
			public void onConnectionStateChanged()
			{
				onServerConnectionStateChange();
			}
		});

		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_DEVICESTATEGROUP, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(final Message message)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onDeviceStateGroupAsync(message);
					}
				});
			}
		});

		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_DEVICEQUALUPDGROUP, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(final Message message)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onDeviceQualityUpdateGroupAsync(message);
					}
				});
			}
		});

		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_HWCONFCHANGED, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(final Message message)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onHwConfAsync(message);
					}
				});
			}
		});

		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_DEVVARSUPDATE, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(final Message message)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onVarsUpdateAsync(message);
					}
				});
			}
		});
		
		Server.get().addAsyncListener(150, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(final Message message)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onApStateUpdateAsync(message);
					}
				});
			}
		});
		

		onServerConnectionStateChange();
	}

	/**
	 * Lazy singleton: the first call builds the table, loads it from the database and registers
	 * the server listeners.
	 */
	public static TurnStateData get()
	{
		if(instance == null)
		{
			instance = new TurnStateData();
			instance.init();
		}

		return instance;
	}

	/**
	 * Existing entries keep their runtime state (online, quality, vars) and only get their
	 * database columns refreshed. Slots whose ID the query did not return are cleared afterwards.
	 * If anything throws, the clearing loop is skipped, and the pooled connection is still
	 * released.
	 */
	public void sync()
	{
		ApMask xFoundMask = new ApMask();

		SqlConnection xConnection = null;
		try
		{
			xConnection = SqlPool.alloc();

			ResultSet xResultSet = xConnection.query("SELECT ID,NAME,HWCONF,CONTROLSPERIMETER,TYPE FROM DEVICES");
			while(xResultSet.next())
			{
				int iAp = xResultSet.getInt("ID");
				String sName = Common.bytesToStr(xResultSet.getBytes("NAME"));
				boolean controlsPerimeter = xResultSet.getBoolean("CONTROLSPERIMETER");
				// valueOf throws for a value that is not an enum constant, and that ends the whole
				// sync through the catch below.
				HwConf eHwConf = HwConf.valueOf(xResultSet.getString("HWCONF"));
				HwItemType eType = HwItemType.valueOf(xResultSet.getString("TYPE"));

				xFoundMask.set(iAp);

				if(data[iAp] == null)
					data[iAp] = new ApData();

				data[iAp].name = sName;
				data[iAp].controlsPerimeter = controlsPerimeter;
				data[iAp].hwConf = eHwConf;
				data[iAp].type = eType;
			}

			for(int i=0; i<0x10000; i++)
			{
				if(!xFoundMask.get(i))
					data[i] = null;
			}
		}
		catch(Exception xE)
		{
			Common.logException(xE);
			return;
		}
		finally
		{
			SqlPool.release(xConnection);
			xConnection = null;
		}
	}

	/**
	 * Does nothing while disconnected; onServerConnectionStateChange sends it again on reconnect.
	 * Otherwise ORs every listener's mask and sends the union in one async message.
	 */
	private void sendSetMonApStateMask()
	{
		if(!Server.get().isConnected())
			return;

		ApMask xApMask = new ApMask();
		
		synchronized(dataChangeListeners)
		{
			for(DataChangeListenerRec x : dataChangeListeners)
			{
				if(x.apStateMask != null)
					xApMask.orWith(x.apStateMask);
			}
		}

		try
		{
			Message xMessage = new Message();
			xMessage.putAsyncHeader(149);
			xApMask.write(xMessage);
			Server.get().sendAsync(xMessage);
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}
	}

	/**
	 * Replaces any existing entry, so runtime state for that ID is lost; the new AP has no data
	 * until the server reports it.
	 */
	public void addApOnTheFly(int iAp, HwItemType type, String sName, boolean controlsPerimeter)
	{
		data[iAp] = new ApData();
		data[iAp].name = sName;
		data[iAp].controlsPerimeter = controlsPerimeter;
		data[iAp].hwConf = HwConf.UNKNOWN;
		data[iAp].type = type;
	}

	public void delApOnTheFly(int iAp)
	{
		data[iAp] = null;
	}

	public void updateApControlsPerimeterOnTheFly(int iAp, boolean controlsPerimeter)
	{
		if(data[iAp] != null)
			data[iAp].controlsPerimeter = controlsPerimeter;
	}

	public void updateNameOnTheFly(int iAp, String sName)
	{
		if(data[iAp] != null)
			data[iAp].name = sName;
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener can register or
	 * unregister during the callback without changing the list being iterated.
	 */
	private void fireApStateChanged(ApMask xMask)
	{
		Vector<TurnStateDataChangeListener> x;
		
		synchronized(dataChangeListeners)
		{
			x = new Vector<TurnStateDataChangeListener>(dataChangeListeners.size());
			for(DataChangeListenerRec xListener : dataChangeListeners)
				x.add(xListener.listener);
		}


		for(TurnStateDataChangeListener xListener : x)
			xListener.onApStateChanged(xMask);
	}

	private void fireApHwConfChanged(ApMask xMask)
	{
		Vector<TurnStateDataChangeListener> x;
		
		synchronized(dataChangeListeners)
		{
			x = new Vector<TurnStateDataChangeListener>(dataChangeListeners.size());
			for(DataChangeListenerRec xListener : dataChangeListeners)
				x.add(xListener.listener);
		}


		for(TurnStateDataChangeListener xListener : x)
			xListener.onApHwConfChanged(xMask);
	}

	private void fireApVarsUpdated(int ap) {
		Vector<TurnStateDataChangeListener> x;

		synchronized(dataChangeListeners)
		{
			x = new Vector<TurnStateDataChangeListener>(dataChangeListeners.size());
			for(DataChangeListenerRec xListener : dataChangeListeners)
				x.add(xListener.listener);
		}


		for(TurnStateDataChangeListener xListener : x)
			xListener.onApVarsUpdated(ap);
	}
	
	/**
	 * Runs on the Swing event thread after a quality group has been applied.
	 */
	private void fireQualChange()
	{
		for(TurnQualChangeListener xListener : qualListeners)
			xListener.onTurnQualChange();
	}

	/**
	 * On connect, asks the server to send all device states and resends the monitoring mask. On
	 * disconnect, wipes the runtime state of every known AP. Later, on the event thread, it
	 * reports a variables update to listeners for each DEVICE-type AP.
	 */
	private synchronized void onServerConnectionStateChange()
	{
		if(Server.get().isConnected())
		{
			try
			{
				Message xMessage = new Message();

				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDDEVSTATES);

				Server.get().sendAsync(xMessage);
			}
			catch(Exception xE)
			{
				Common.logException(xE);
			}

			sendSetMonApStateMask();
		}
		else
		{
			final ArrayList<Integer> apToNotify = new ArrayList<Integer>();
			
			for(int i=0; i<0x10000; i++)
			{
				if(data[i] != null)
				{
					data[i].isDataAvailable = false;
					data[i].isOnline = false;
					data[i].mngState = MngState.UNKNOWN;
					data[i].qual = 0;
					data[i].vars.clear();
					
					if(data[i].type == HwItemType.DEVICE)
						apToNotify.add(i);
				}
			}

			if (apToNotify.size() > 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						for (int i = 0; i < apToNotify.size(); i++)
						{
							fireApVarsUpdated(apToNotify.get(i));
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Clears every variable except FE_VAR_ALARMSTATUS01, puts that one back if it was present,
	 * then notifies listeners; requires an existing entry for ap.
	 */
	public void clearVars(final int ap) {
		Integer alarmStatus01value = data[ap].vars.get(DevVar.FE_VAR_ALARMSTATUS01); 
		data[ap].vars.clear();
		if (alarmStatus01value != null) {
			data[ap].vars.put(DevVar.FE_VAR_ALARMSTATUS01, alarmStatus01value);
		}
		fireApVarsUpdated(ap);
	}
	
	

	/**
	 * Each int packs the AP ID in its upper 24 bits and a state code in its low byte; an ID of
	 * 0x00ffffff ends the list. For example, 0x00000531 gives AP 5 with code 0x31: bit 0x20 is
	 * set, so data is available; bit 0x10 is set, so the AP is online; the low nibble 1 goes to
	 * MngState.getByCode.
	 */
	private void onDeviceStateGroupAsync(Message xMessage)
	{
		ApMask xMask = new ApMask();

		try
		{
			int iAp = 0;
			while(iAp != 0x00ffffff)
			{
				iAp = xMessage.extractInt();
				int iStateCode = iAp & 0xff;
				iAp = (iAp >> 8) & 0xffffff;

				if(iAp != 0x00ffffff)
				{
					xMask.set(iAp);
					// An AP unknown to the database still gets an entry here, so it appears in the
					// available mask and count.
					if(data[iAp] == null)
						data[iAp] = new ApData();
					
					data[iAp].isDataAvailable = (iStateCode & 0x20) != 0;
					data[iAp].isOnline = (iStateCode & 0x10) != 0;
					data[iAp].mngState = MngState.getByCode(iStateCode & 0xf);
					if(!data[iAp].isOnline)
						data[iAp].vars.clear();
				}
			}
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}

		// Listeners are notified even if parsing stopped on an exception, with the IDs set before
		// it.
		fireApStateChanged(xMask);
	}

	/**
	 * Each int carries the AP ID above the low byte and the quality in the low byte. The
	 * arithmetic shift keeps -1 as -1, which ends the list. For example, 0x00000380 gives AP 3
	 * with quality 128/255, about 0.50.
	 */
	private void onDeviceQualityUpdateGroupAsync(Message xMessage)
	{
		try
		{
			int iAp = 0;
			while(iAp != -1)
			{
				iAp = xMessage.extractInt();
				int iQual = (iAp & 0xff);
				iAp = (iAp >> 8);

				if(iAp != -1)
				{
					if(data[iAp] == null)
						data[iAp] = new ApData();

					data[iAp].qual = iQual / 255.0;
				}
			}
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}

		fireQualChange();
	}

	/**
	 * The message carries only the AP ID, and the new configuration is read from the DEVICES
	 * table. Listeners are notified for that ID even if the query failed or the AP is unknown.
	 */
	private void onHwConfAsync(Message xMessage)
	{
		int iAp;
		SqlConnection xConnection;

		try
		{
			iAp = xMessage.extractInt();
			xConnection = null;
		}
		catch(Exception xE)
		{
			Common.logException(xE);
			return;
		}
		
		try
		{
			xConnection = SqlPool.alloc();
			
			ResultSet xResultSet = xConnection.query("SELECT HWCONF FROM DEVICES WHERE ID=" + iAp);
			if(xResultSet.next())
			{
				HwConf eHwConf = HwConf.valueOf(xResultSet.getString("HWCONF"));
				if(data[iAp] != null)
					data[iAp].hwConf = eHwConf;
			}
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}
		finally
		{
			SqlPool.release(xConnection);
			xConnection = null;
		}

		ApMask xMask = new ApMask();
		xMask.set(iAp);

		fireApHwConfChanged(xMask);
	}
	
	/**
	 * The message holds an AP ID, a count, then that many ID/value pairs. Listeners hear about it
	 * only when at least one value is new or different. An unknown AP returns before the pairs are
	 * read. Errors are shown to the user as well as printed.
	 */
	private void onVarsUpdateAsync(Message xMessage)
	{
		try
		{
			int iAp = xMessage.extractInt();
			int iCount = xMessage.extractInt();

			boolean bModified = false;
			
			if(data[iAp] == null)
				return;
			
			for(int i=0; i<iCount; i++)
			{
				int iVar = xMessage.extractInt();
				int iValue = xMessage.extractInt();
				
				Integer xValue = data[iAp].vars.get(iVar);
				if(xValue == null)
				{
					bModified = true;
					data[iAp].vars.put(iVar, iValue);
				}
				else
				{
					// xValue is unboxed here, so the values are compared numerically.
					if(xValue != iValue)
					{
						bModified = true;
						data[iAp].vars.put(iVar, iValue);
					}
				}
			}
			
			if(bModified)
				fireApVarsUpdated(iAp);
		}
		catch(Exception xE)
		{
			xE.printStackTrace();
			Common.error(MainWindow.get(), "onVarsUpdateAsync: " + xE.toString());
		}
	}
	
	/**
	 * Reads AP ID and state pairs until an ID of -1. Pairs for unknown APs are read and ignored.
	 * Listeners are notified only if at least one known AP was updated.
	 */
	private void onApStateUpdateAsync(Message xMessage)
	{
		ApMask apMask = new ApMask();
		int apCount = 0;
		
		try
		{
			int ap = 0;
			int state;
			
			while(ap != -1)
			{
				ap = xMessage.extractInt();
				if (ap != -1)
				{
					state = xMessage.extractInt();
					if (data[ap] != null)
					{
						data[ap].apState = state;
						apMask.set(ap);
						++apCount;
					}
				}
			}
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}
		
		if (apCount > 0)
		{
			fireApStateChanged(apMask);
		}
	}
	
	/**
	 * With bUseGroups, every known entry is included; otherwise only entries whose type is DEVICE.
	 */
	public ApMask createApAvaiableMask(boolean bUseGroups)
	{
		ApMask xApMask = new ApMask();
		
		for(int i=0; i<0x10000; i++)
		{
			if(data[i] != null)
			{
				if(bUseGroups)
					xApMask.set(i);
				else if(data[i].type == HwItemType.DEVICE)
					xApMask.set(i);
			}
		}
		
		return xApMask;
	}

	/**
	 * Counts by the same rule as createApAvaiableMask.
	 */
	public int getApAvailableCount(boolean bUseGroups)
	{
		int iCount = 0;
		for(int i=0; i<0x10000; i++)
		{
			if(data[i] != null)
			{
				if(bUseGroups)
					iCount++;
				else if(data[i].type == HwItemType.DEVICE)
					iCount++;
			}
		}

		return iCount;
	}
}
