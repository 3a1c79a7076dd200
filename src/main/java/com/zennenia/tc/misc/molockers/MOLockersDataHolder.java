/*
 * Keeps an in-memory list of lockers mirrored from the MISC_MOLOCKERS table through a lazily
 * created singleton holder, which loads all rows when it is built. Each item tracks a modify state
 * (NEW, MODIFIED, NOT_MODIFIED), and storeInDb writes only the rows that changed, then by default
 * sends an async notice to the server. Edits come in through the column-indexed
 * getItemField/setItemField and through setEnabled, addItem, addItems (from a server discovery
 * message), deleteItems and moveItems. Live status (free, occupied, blocked, working) comes only
 * from async server messages parsed by updateItemsStatuses, and storeInDb does not write it. Each
 * new or loaded item takes a display number from nextActualNumber and registers it in
 * actualNumbersSet, which setItemField checks to reject duplicate numbers.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

public class MOLockersDataHolder implements Notifier {
	/**
	 * Non-static inner class so that both constructors can advance the holder's nextActualNumber
	 * and actualNumbersSet. Both constructors are private, so only the holder creates items.
	 */
	public class MOLockersDataItem {
		// common items
		public int iID = -1;
		/**
		 * User-visible locker number, persisted as ACTUAL_NUMBER. It is separate from both the
		 * list position and the database ID.
		 */
		private int actualNumber = -1;
		/**
		 * Persisted as ORDER_IDX. updateFromDb sorts by it, and normalizeAllIdx rewrites it to
		 * match list positions 0..n-1.
		 */
		private int iOrderIdx;
		/**
		 * Drives storeInDb: MODIFIED produces an UPDATE, NEW an INSERT and NOT_MODIFIED nothing,
		 * after which storeInDb resets it to NOT_MODIFIED.
		 */
		private ModifyStatus eModifyStatus;
		
		// repeated items
		private String sIPAddressName;
		private int iPort;
		private int iBranch;
		private int iCFP;
		private int iLockerNumber;
		
		// properties
		private MOLockerType eType;
		
		// extra properties
		private boolean enabled;
		
		// status items
		private Status eStatus_status;
		/**
		 * Person ID from the last status message, resolved to a name through the personal data
		 * holder for display.
		 */
		private int iOccupied_By_status;
		private Date xOccupied_Time_status;
		
		private String groupName;
		
		/**
		 * Set only from bit 0x1 of a status message flag byte. Until the first message for this
		 * item it stays false, so the status text shows the crash string.
		 */
		private boolean isWorkingProperly = false;
		
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Marks the item modified, notifies listeners and persists immediately, so the change also
		 * triggers the server notice in storeInDb.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			eModifyStatus = ModifyStatus.MODIFIED;
			notifyNotifierListeners();
			storeInDb();
		}

		public String getGroupName() {
			return groupName;
		}
		public int getActualNumber() {
			return actualNumber;
		}
		public Status getStatus() {
			return eStatus_status;
		}
		
		@Override
		public String toString() {
			return Common.getStr("MiscMOLockersDataHolder.ToString.Locker") + " " + actualNumber + " ("+sIPAddressName+ ", " + iPort + ")"; 
		}
		
		/**
		 * Looks up iOccupied_By_status in the personal data holder and falls back to the localized
		 * "deleted" text when no record is found.
		 */
		private String getOwnerName(int id) {
			PersonalDataItem object = Database.getPersonalDataHolder().getById(iOccupied_By_status);
			String objectName = Common.getStr("MiscMOLockersDataHolder.DeletedFromDB");
			if (object != null)
				objectName = object.name ;
			return objectName;
		}

		/**
		 * The crash text takes precedence over every status, and any status other than FREE or
		 * OCCUPIED falls into the blocked branch. For example, a working, OCCUPIED, disabled
		 * locker yields "<occupied>. <date> <owner> (<disabled>)".
		 */
		private String getStatusString() {
			String status = "";
			if( !isWorkingProperly ) {
				status = Common.getStr("MiscMOLockers.Status.Crash");
			}
			else if( eStatus_status == Status.FREE ) {
				status = Common.getStr("MiscMOLockers.Status.FREE");
			}
			else if( eStatus_status == Status.OCCUPIED ) {
				status = Common.getStr("MiscMOLockers.Status.OCCUPIED") + ". " + Common.dateToStr(xOccupied_Time_status) + " " + getOwnerName(iOccupied_By_status);
			}
			else {
				status = Common.getStr("MiscMOLockers.Status.BLOCKED") + ". " + Common.dateToStr(xOccupied_Time_status) + " " + getOwnerName(iOccupied_By_status);
			}
			if(!enabled) {
				status += " (" + Common.getStr("MiscMOLockers.Status.Disabled") + ")";
			}
			return status;
		}
		
		/**
		 * Recomputed by updateAllItemsDoubletState after loads and edits. It is not stored in the
		 * database.
		 */
		public boolean isDoublet = false;
		
		/**
		 * Constructor for lockers created in the client. The NEW state makes storeInDb insert the
		 * row, and the item consumes the next actual number. iOrderIdx stays 0 here, so callers
		 * set it to data.size() before adding.
		 */
		private MOLockersDataItem(String sIPAddressName, int iPort, 
								 int iBranch, int iCFP, int iLockerNumber,
								 MOLockerType eType, Status eStatus, String groupName)
		{
			eModifyStatus = ModifyStatus.NEW;
			
			this.actualNumber = MOLockersDataHolder.this.nextActualNumber;
			MOLockersDataHolder.this.actualNumbersSet.add(MOLockersDataHolder.this.nextActualNumber);
			++MOLockersDataHolder.this.nextActualNumber;
			
			this.sIPAddressName = sIPAddressName;
			this.iPort = iPort;
			
			this.iBranch = iBranch;
			this.iCFP = iCFP;
			this.iLockerNumber = iLockerNumber;
			
			this.eType = eType;
			this.enabled = true;
			
			this.eStatus_status = eStatus;
			
			this.groupName = groupName;
		} // end ctor
		
		/**
		 * Row constructor, starting NOT_MODIFIED. A stored ACTUAL_NUMBER raises nextActualNumber
		 * past itself, while a null one takes the counter. Example with the counter at 0 and rows
		 * 3, null, 7: the counter becomes 4, the null row gets 4 (counter 5), then 7 sets the
		 * counter to 8.
		 */
		private MOLockersDataItem(ResultSet xSqlRes) throws SQLException {
			eModifyStatus = ModifyStatus.NOT_MODIFIED;
			
			this.iID = xSqlRes.getInt("ID");
			iOrderIdx = xSqlRes.getInt("ORDER_IDX");
			
			Object actualNumberObject = xSqlRes.getObject("ACTUAL_NUMBER");
			if (actualNumberObject != null) {
				this.actualNumber = (int)actualNumberObject;
				MOLockersDataHolder.this.actualNumbersSet.add(this.actualNumber);
				if (this.actualNumber >= MOLockersDataHolder.this.nextActualNumber) {
					MOLockersDataHolder.this.nextActualNumber = this.actualNumber + 1;
				}
			} else {
				this.actualNumber = MOLockersDataHolder.this.nextActualNumber;
				MOLockersDataHolder.this.actualNumbersSet.add(this.actualNumber);
				++MOLockersDataHolder.this.nextActualNumber;
			}
			
			iBranch = xSqlRes.getInt("BRANCH");
			iCFP = xSqlRes.getInt("CFP_SN");
			sIPAddressName = xSqlRes.getString("IP");
			iPort = xSqlRes.getInt("PORT");
			iLockerNumber = xSqlRes.getInt("CELLNUM");
			
			// valueOf throws IllegalArgumentException for text that matches no constant, and
			// updateFromDb catches only SQLException.
			eType = MOLockerType.valueOf(xSqlRes.getString("CELLTYPE"));
			groupName = xSqlRes.getString("GROUPNAME");
			
			eStatus_status = Status.valueOf(xSqlRes.getString("STATUS"));
			iOccupied_By_status = xSqlRes.getInt("OCCUPIED_BY");
			xOccupied_Time_status = xSqlRes.getTimestamp("OCCUPIED_TIME");
			
			enabled = xSqlRes.getBoolean("ENABLED");
		} // end ctor
	} // end MOLockersDataItem
	
	/**
	 * toString gives localized text keyed by the constant name, while storeInDb persists name()
	 * itself.
	 */
	public enum MOLockerType {
		SMALL, BIG;

		@Override
		public String toString() {
			return Common.getStr("MiscMOLockers.Type." + name());
		}
	}
	
	public enum Status {
		FREE, OCCUPIED, BLOCKED;
		
		@Override
		public String toString() {
			return Common.getStr("MiscMOLockers.Status." + name());
		}
	}
	
	private enum ModifyStatus {
		NEW, MODIFIED, NOT_MODIFIED
	}
	
	public enum MovingDirection {
		UP, DOWN
	}
	
	// ctor
	private MOLockersDataHolder() {
		// Items are loaded before any listener is registered, so incoming status updates and group
		// checks can find them.
		updateFromDb();
		
		// Server status pushes update the items and then notify listeners, because
		// updateItemsStatuses notifies no one itself.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCMOLOCKERS_STATUSUPDATE, new ServerAsyncListener() {
			public void onAsyncReceived(Message xMessage) {
				try {
					MOLockersDataHolder.get().updateItemsStatuses(xMessage);
					notifyNotifierListeners();
				} catch (Message.EndOfBufferException xEOBE) {
					Common.logException(xEOBE);
				}
			}
		});
		
		// request locker states again whenever the server connection comes up
		Server.get().addConnectionStateListener(new ServerConnectionStateListener() {
			
			@Override
			public void onConnectionStateChanged() {
				if(Server.get().isConnected())
					requestStatesFromServer();
			}
		});
		
		// When side parameter types change, each item whose group is not among the values of the
		// DEVICE group parameter is reset to the "not defined" text. If the parameter no longer
		// exists, every item is reset. Listeners are notified and storeInDb runs only when the
		// flag was set.
		SideParamTypesHolder.get().addChangeListener(e -> {
			boolean areThereChanges = false;
			int idx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));
			SideParamType params = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.DEVICE, idx);
			if (params == null) {
				areThereChanges = true;
				for (MOLockersDataItem item : data) {
					item.groupName = Common.getStr("MiscMOLockersDataHolder.NotDefined");
					item.eModifyStatus = ModifyStatus.MODIFIED;
				}
			} else {
				for (MOLockersDataItem item : data) {
					if (!params.getParams().contains(item.groupName)) {
						areThereChanges = true;
						item.groupName = Common.getStr("MiscMOLockersDataHolder.NotDefined");
						item.eModifyStatus = ModifyStatus.MODIFIED;
					}
				}
			}
			if (areThereChanges) {
				notifyNotifierListeners();
				storeInDb();
			}
		});

		// Asks the server for current locker states once construction has finished.
		requestStatesFromServer();
	}
	
	/**
	 * Sends request code 3 on the MOLockers async channel. Any exception is logged and not
	 * rethrown.
	 */
	void requestStatesFromServer() {
		try {
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMOLOCKERS);
			xMessage.putInt(3);
			Server.get().sendAsync(xMessage);
		} catch (Exception x) {
			Common.logException(x);
		}
	}
	
	/**
	 * Creates the holder on the first call; construction loads the table and registers the server
	 * and side-parameter listeners.
	 */
	public static MOLockersDataHolder get() {
		if(instance == null)
			instance = new MOLockersDataHolder();
		return instance;
	}

	public int getHolderSize() {
		return data.size();
	}
	
	public MOLockersDataItem getItem(int iIdx) {
		return data.get(iIdx);
	}
	
	/**
	 * iRow is a list position. Columns 1-9 map to item fields, and column 0 or any other value
	 * returns null. Column 5 shows the CFP serial as uppercase hex, for example 255 becomes "FF",
	 * and column 9 returns the composed status text.
	 */
	public Object getItemField(int iRow, int iColumn) {
		Object xRetObj = null;
		MOLockersDataItem xItem = data.get(iRow);
		switch(iColumn) {
			case 1:
				xRetObj = xItem.actualNumber;
				break;
			case 2:
				xRetObj = xItem.sIPAddressName;
				break;
			case 3:
				xRetObj = xItem.iPort;
				break;
			case 4:
				xRetObj = xItem.iBranch;
				break;
			case 5:
				xRetObj = Integer.toHexString(xItem.iCFP).toUpperCase();
				break;
			case 6:
				xRetObj = xItem.iLockerNumber;
				break;
			case 7:
				xRetObj = xItem.eType;
				break;
			case 8:
				xRetObj = xItem.groupName;
				break;
			case 9:
				xRetObj = xItem.getStatusString();
				break;
		}
		return xRetObj;
	}
	
	public void setItemField(int iRow, int iColumn, Object xObject) {
		MOLockersDataItem xItem = data.get(iRow);
		// The item is flagged MODIFIED before the switch, so even the early returns in column 1
		// leave it flagged for the next storeInDb.
		xItem.eModifyStatus = ModifyStatus.MODIFIED;
		switch(iColumn) {
			case 1: {
				int newActualNumber = (int)xObject;
				if (xItem.actualNumber == newActualNumber) {
					return;
				}
				// Rejects a number already held by any item, using actualNumbersSet rather than
				// scanning the list.
				if (actualNumbersSet.contains(newActualNumber)) {
					Common.errorNoOwner(Common.getStr("MiscMOLockers.DuplicateError") + ": " + newActualNumber);
					return;
				}
				// The old number is released before the new one is recorded, so it becomes free
				// for other items.
				actualNumbersSet.remove(xItem.actualNumber);
				xItem.actualNumber = (int)xObject;
				actualNumbersSet.add(xItem.actualNumber);
				break;
			}
			case 2:
				xItem.sIPAddressName = (String)xObject;
				break;
			case 3:
				xItem.iPort = (int)xObject;
				break;
			case 4:
				xItem.iBranch = (int)xObject;
				break;
			case 5:
				xItem.iCFP = (int)xObject;
				break;
			case 6:
				xItem.iLockerNumber = (int)xObject;
				break;
			case 7:
				xItem.eType = (MOLockerType)xObject;
				break;
			case 8:
				String newName = (String)xObject;
				// A null group becomes the localized "not defined" text, matching the default used
				// for new items.
				if (newName == null) {
					xItem.groupName = Common.getStr("MiscMOLockersDataHolder.NotDefined");
				} else {
					xItem.groupName = (String)xObject;
				}
				break;
		}
		
		// Each accepted edit re-evaluates duplicates for all items, refreshes listeners and
		// persists the changed row.
		updateAllItemsDoubletState();
		
		notifyNotifierListeners();
		storeInDb();
	}

	/**
	 * data is cleared, but nextActualNumber and actualNumbersSet keep their earlier contents, and
	 * each loaded row adds its number again.
	 */
	public void updateFromDb() {
		data.clear();
		
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM MISC_MOLOCKERS ORDER BY ORDER_IDX");
			while(xSqlRes.next()) {
				data.add(new MOLockersDataItem(xSqlRes));
			}
			// Doublet flags are recomputed first, then indexes are renumbered, and storeInDb
			// writes only the rows whose index changed.
			updateAllItemsDoubletState();
			normalizeAllIdx();
			storeInDb();
		} catch(SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			// Returns the pooled connection on every path, including after an SQL error.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	private void storeInDb() {
		storeInDb(true);
	}
	
	// escapes single quotes for use inside an SQL string literal
	private static String sqlQuote(String sValue) {
		return sValue == null ? null : sValue.replace("'", "''");
	}
	
	/**
	 * doServerNotify=false skips the server notice; moveItems uses it because its following
	 * updateFromDb calls storeInDb, which sends the notice. An SQLException stops the loop, so the
	 * remaining items keep their state for a later call.
	 */
	private void storeInDb(boolean doServerNotify) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			for(MOLockersDataItem item : data) {
				if(item.eModifyStatus == ModifyStatus.MODIFIED) {
					xSqlConnection.update("UPDATE MISC_MOLOCKERS SET " +
										  "ORDER_IDX=" + item.iOrderIdx + "," +
										  "ACTUAL_NUMBER=" + item.actualNumber + "," +
										  "CELLTYPE='" + item.eType.name() + "'," +
										  "IP='" + sqlQuote(item.sIPAddressName) + "'," +
										  "PORT=" + item.iPort + "," +
										  "BRANCH=" + item.iBranch + "," +
										  "CFP_SN=" + item.iCFP + "," +
										  "CELLNUM=" + item.iLockerNumber + "," +
										  "GROUPNAME='" + sqlQuote(item.groupName) + "'," +
										  "ENABLED=" + (item.enabled ? 1 : 0) + " " +
										  "WHERE ID=" + item.iID);
				} else if(item.eModifyStatus == ModifyStatus.NEW) {
					xSqlConnection.update("INSERT INTO MISC_MOLOCKERS (" +
										  "ACTUAL_NUMBER," +
										  "ORDER_IDX," +
										  "CELLTYPE," +
										  "IP," +
										  "PORT," +
										  "BRANCH," +
										  "CFP_SN," +
										  "CELLNUM," +
										  " ENABLED," +
										  " GROUPNAME" + ") " +
										  "VALUES (" +
										  item.actualNumber + "," +
										  item.iOrderIdx + "," +
										  "'" + item.eType.name() + "'," +
										  "'" + sqlQuote(item.sIPAddressName) + "'," +
										  item.iPort+ "," +
										  item.iBranch + "," +
										  item.iCFP + "," +
										  item.iLockerNumber + "," +
										  (item.enabled ? 1 : 0) + "," +
										  "'" + sqlQuote(item.groupName) + "'" + ")");
					// Stores the generated key so that later edits of this item address its row
					// with UPDATE ... WHERE ID.
					item.iID = xSqlConnection.queryLastAutoId("MISC_MOLOCKERS");
				}
				// Reached for every item, including ones that were already NOT_MODIFIED.
				item.eModifyStatus = ModifyStatus.NOT_MODIFIED;
			}
		} catch(SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		if(doServerNotify) {
			// Returns before building the message when showErrorIfNotConnected reports true; the
			// database writes above have already happened.
			if(Server.get().showErrorIfNotConnected())
				return;
			
			Message xMessage = new Message();
			try {
				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMOLOCKERS);
				xMessage.putInt(1);
			} catch(Message.EndOfBufferException xEOBE) {
				Common.logException(xEOBE);
			}
			Server.get().sendAsync(xMessage);
		}
	}
	
	public void addItem() {
		// The defaults are an empty IP, port 501, zero branch, CFP and cell, SMALL, FREE and the
		// "not defined" group, and the item is placed last in the order.
		MOLockersDataItem xNewItem = new MOLockersDataItem("", 501, 0, 0, 0, 
													   	   MOLockerType.SMALL, Status.FREE, Common.getStr("MiscMOLockersDataHolder.NotDefined"));
		xNewItem.iOrderIdx = data.size();
		data.add(xNewItem);
		updateAllItemsDoubletState();
		storeInDb();
	}
	
	/**
	 * iIDXs are list positions. Their numbers leave actualNumbersSet and their IDs feed the
	 * IdFilter WHERE list, after which the list is reloaded, renumbered and persisted, and fresh
	 * states are requested.
	 */
	public void deleteItems(int[] iIDXs) {
		HashSet iIDs = new HashSet(iIDXs.length);
		for(int i = 0;i < iIDXs.length;i++) {
			actualNumbersSet.remove(data.get(iIDXs[i]).actualNumber);
			iIDs.add(data.get(iIDXs[i]).iID);
		}
		
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			IdFilter xIdFilter = new IdFilter();
			xIdFilter.setIdSet(iIDs);
			xIdFilter.setActive(true);
			xIdFilter.setFilterId0(false);
			xSqlConnection.update("DELETE FROM MISC_MOLOCKERS WHERE ID IN (" + xIdFilter.getWhereList() + ")");
		} catch(SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		updateFromDb();
		normalizeAllIdx();
		
		storeInDb();
		
		requestStatesFromServer();
	}

	/**
	 * Only items whose index differs from their position are marked, so storeInDb updates just
	 * those rows. Example: indexes 0, 2, 3 become 0, 1, 2, and the second and third items are
	 * marked.
	 */
	private void normalizeAllIdx() {
		for (int i = 0; i < data.size(); ++i) {
			if (data.get(i).iOrderIdx != i) {
				data.get(i).iOrderIdx = i;
				data.get(i).eModifyStatus = ModifyStatus.MODIFIED;
			}
		}
	}
	
	/**
	 * iIDXs are list positions. Each selected item shifts one step (UP decrements, DOWN
	 * increments), and each other item keeps its index unless that index is taken, in which case
	 * it steps the opposite way until free. Example: with items at 0, 1, 2, moving position 2 UP
	 * sets it to 1, the item at 0 stays, and the item at 1 moves to 2.
	 */
	public void moveItems(int[] iIDXs, MovingDirection eMovingDirection) {
		Vector<MOLockersDataItem> xMoving = new Vector<MOLockersDataItem>();
		Vector<MOLockersDataItem> xAdjusting = new Vector<MOLockersDataItem>();
		Vector<Integer> xMovingIDXs = new Vector<Integer>();
		for(int iIDX: iIDXs) {
			xMovingIDXs.add(iIDX);
		}
		
		for(int i = 0;i < data.size();i++) {
			if(xMovingIDXs.contains(i))
				xMoving.add(data.get(i));
			else
				xAdjusting.add(data.get(i));
		}
		
		// update moving items
		for(MOLockersDataItem xItem: xMoving) {
			int i;
			if(eMovingDirection == MovingDirection.UP)
				xItem.iOrderIdx = i = --xItem.iOrderIdx;
			else
				xItem.iOrderIdx = i = ++xItem.iOrderIdx;
			
			xItem.iOrderIdx = i;
			xItem.eModifyStatus = ModifyStatus.MODIFIED;
		}
		
		// update adjusting items
		for(MOLockersDataItem xItem: xAdjusting) {
			boolean isNewIdxFound = false;
			
			int iNewIdx = xItem.iOrderIdx;
			while(!isNewIdxFound) {
				isNewIdxFound = true;
				
				for(MOLockersDataItem xMovedItem: xMoving) {
					if(xMovedItem.iOrderIdx == iNewIdx) {
						isNewIdxFound = false;
						if(eMovingDirection == MovingDirection.UP)
							iNewIdx = ++iNewIdx;
						else
							iNewIdx = --iNewIdx;
						break;
					}
				}
			}
			
			xItem.iOrderIdx = iNewIdx;
			xItem.eModifyStatus = ModifyStatus.MODIFIED;
			// Adding the placed item to xMoving makes later unselected items avoid its index too.
			xMoving.add(xItem);
		}
		
		// Writes the new indexes, then reloads sorted by them, and updateFromDb's normalizeAllIdx
		// closes any gap or out-of-range index.
		storeInDb(false);
		updateFromDb();
		requestStatesFromServer();
	}
	
	/**
	 * Skips a leading int, then reads records of database ID, flag byte, person ID and datetime
	 * until an ID of -1. Records for unknown IDs are read and ignored. Bit 0x4 gives BLOCKED,
	 * ahead of 0x2 for OCCUPIED, otherwise FREE. Example: flags 0x7 give BLOCKED and working, and
	 * 0x2 gives OCCUPIED and not working.
	 */
	private void updateItemsStatuses(Message xMessage) throws Message.EndOfBufferException {
		xMessage.extractInt();
		
		while(true) {
			int iID;
			iID = xMessage.extractInt();
			if (iID == -1)	break;
			
			byte bFlags = xMessage.extractByte();
			int iEmpID = xMessage.extractInt();
			java.util.Date xDate = xMessage.extractDatetime();
			
			MOLockersDataItem xItem = null;
			if ( (xItem = getElementById(iID)) != null) {
				xItem.iOccupied_By_status = iEmpID;
				xItem.xOccupied_Time_status = xDate;
				
				xItem.eStatus_status = ( ((bFlags & 0x4) == 0x4) ?  Status.BLOCKED :  (((bFlags & 0x2) == 0x2) ?  Status.OCCUPIED : Status.FREE));
				xItem.isWorkingProperly = ((bFlags & 0x1) == 0x1);
			}
		} // end while
	}
	
	/**
	 * The header holds the version, IP, port, branch and a result code, and a nonzero result
	 * leaves everything unchanged. Each CFP block then holds a serial (-1 ends), a branch field
	 * used only by version 1, a count and two skipped ints. The block creates lockers numbered
	 * 0..count-1. The asserts run only when assertions are enabled.
	 */
	public void addItems(Message xMessage) throws Message.EndOfBufferException {
		int protocolVersion = xMessage.extractInt();
		
		assert (protocolVersion == 0 || protocolVersion == 1);

		String sIPName = xMessage.extractStr();
		int iPort = xMessage.extractInt();
		int iBranch = xMessage.extractInt();

		assert (protocolVersion != 1 || iBranch == 0);
		int iResult = xMessage.extractInt();
		if(iResult != 0)
			return;
		
		int maxLockersCount = ModuleManager.get().getInt(LicenceField.INTEGRATION_MOLOCKERS_COUNT);
		
		// common variables
		int iCfpSerial, iCount;
		
		while(true) {
			iCfpSerial = xMessage.extractInt();
			
			if (iCfpSerial == -1)
				break;
			
			// protocol version 1 sends the branch per CFP; otherwise the field is skipped
			if (protocolVersion == 1)
				iBranch = xMessage.extractInt();
			else
				xMessage.extractInt();
			
			iCount = xMessage.extractInt();
			xMessage.extractInt();
			xMessage.extractInt();
			
			for (int i = 0; i < iCount; i++) {
				// At the licensed count, the lockers already added are stored before returning, so
				// a partial import is kept.
				if (getHolderSize() >= maxLockersCount) {
					Common.error(null, Common.getStr("MiscMOLockers.LicenceError"));
					storeInDb();
					return;
				}
				
				MOLockersDataItem xNewItem = new MOLockersDataItem(sIPName, iPort, 
						iBranch, iCfpSerial, i, 
						MOLockerType.SMALL, Status.FREE, Common.getStr("MiscMOLockersDataHolder.NotDefined"));
				
				// The constructor has already consumed an actual number, so a locker skipped as a
				// doublet still advances nextActualNumber and stays in actualNumbersSet.
				if(!isItemDoublet(xNewItem)) {
					xNewItem.iOrderIdx = data.size();
					data.add(xNewItem);
				}
			} // end for
		} // end while
		storeInDb();
	}

	/**
	 * Linear search by database ID, returning null when no item matches.
	 */
	private MOLockersDataItem getElementById(int iID) {
		if(data == null) 
			return null;
		for(int i = 0; i < data.size(); i++) {
			if( data.get(i).iID ==  iID)
				return data.get(i);
		}
		return null;
	}
	
	/**
	 * When the global MISC_MOLOCKERS_PR_VERSION is "2.22", IP, port, branch, CFP and cell must all
	 * match; otherwise CFP and cell alone decide. Items sharing the checked item's iID are
	 * skipped, which excludes the item itself and also keeps unsaved items (ID -1) from being
	 * compared with one another.
	 */
	private boolean isItemDoublet(MOLockersDataItem xItemToCheck) {
		String protocolVersion = Globals.get().getString("MISC_MOLOCKERS_PR_VERSION");
		for(MOLockersDataItem xItem: data) {
			// same database id, don't compare.
			if(xItemToCheck.iID == xItem.iID)
				continue;
			
			if(protocolVersion.equals("2.22")) {
				if(xItemToCheck.sIPAddressName.equals(xItem.sIPAddressName) &&
						xItemToCheck.iPort == xItem.iPort &&
						xItemToCheck.iBranch == xItem.iBranch &&
						xItemToCheck.iCFP == xItem.iCFP &&
						xItemToCheck.iLockerNumber == xItem.iLockerNumber) {
					return true;
					}
			}
			else {
				if(xItemToCheck.iCFP == xItem.iCFP &&
						xItemToCheck.iLockerNumber == xItem.iLockerNumber)
					return true;
			}
		}
		return false;
	}
	
	private void updateAllItemsDoubletState() {
		for(MOLockersDataItem xItemToCheck: data) {
			xItemToCheck.isDoublet = isItemDoublet(xItemToCheck);
		}
	}
	
	/**
	 * List order is display order, and every index parameter in the holder refers to a position in
	 * this list.
	 */
	private Vector<MOLockersDataItem> data = new Vector<MOLockersDataItem>();
	
	private static MOLockersDataHolder instance = null;
	
	/**
	 * The number the next constructed item takes when it has no stored ACTUAL_NUMBER.
	 */
	private int nextActualNumber = 0;
	HashSet<Integer> actualNumbersSet = new HashSet<Integer>();
}
