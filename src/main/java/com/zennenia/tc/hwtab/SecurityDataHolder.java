/*
 * Keeps an in-memory map from upper-cased controller serial number to security profile state,
 * mirroring the DEVICES_SECURITY_DATA table. One instance is created lazily by get(); its
 * constructor registers for async messages with code 343 and loads the whole table. Writes go
 * through selectProfiles, setNewProfiles and deleteProfiles on a connection the caller supplies.
 * sendUpdateMsg and onApDeleted send a 343 message with subcode 0. Incoming subcode 0 reloads the
 * map, and subcode 1 reloads it and then flags one serial as failed. failedToWriteProfile lives
 * only in memory and is carried across each reload by serial.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityDataHolder implements ServerAsyncListener, Notifier {
	interface UpdateCallback {
		void call();
	}

	static class SecurityData {
		enum State {
			UpdateToServerSent,
			ProfileDownloaded,
			CommandSent,
			VerificationApplied,
			Connected,
			NotConnected,
			ConnectedButLastProfileSetupProhibited,
			NotConnectedButLastProfileSetupProhibited,
			Unknown,
			WaitingControllerVerification;

			/**
			 * Any text that names no constant maps to Unknown, including null, because the
			 * NullPointerException from valueOf is caught as well.
			 */
			static State fromString(String s) {
				try{
					return valueOf(s);
				}
				catch(Exception ex) {
					return Unknown;
				}
			}
		}

		public String serialNumber;
		public int currentProfileId;
		public int profileIdToSet;
		public int profileFile;
		/**
		 * No column holds this flag, so it survives reloads only through the carry-over in
		 * updateFromDb.
		 */
		public boolean failedToWriteProfile;
		public State state;
	}
	
	/**
	 * Keys are always upper-cased with Locale.ROOT, and every lookup upper-cases too, so "abc1"
	 * and "ABC1" reach the same entry.
	 */
	private final Map<String, SecurityData> data = new HashMap<>();
	
	private static SecurityDataHolder instance = null;
	
	/**
	 * Construction does database work, so the first get() blocks on the SELECT.
	 */
	private SecurityDataHolder() {
		Server.get().addAsyncListener(343, this);
		updateFromDb();
	}
	
	/**
	 * The subcode is read first, and values other than 0 and 1 are ignored; a truncated message is
	 * only logged.
	 */
	public void onAsyncReceived(final Message message) {
		try {
			final int subcode = message.extractInt();
			if(subcode == 0) {
				updateFromDb();
				notifyNotifierListeners();
			} else if (subcode == 1) {
				// Failed to write profile
				updateFromDb();
				// The flag is set after the reload because updateFromDb rebuilds every entry. The
				// serial is upper-cased by getItem, and a serial with no row is skipped.
				final SecurityData secData = getItem(message.extractStr());
				if(secData != null) {
					secData.failedToWriteProfile = true;
				}
				notifyNotifierListeners();
			}
		} catch (final Message.EndOfBufferException xEOBE) {
			Common.logException(xEOBE);
		}
	}
	
	/**
	 * Synchronized so that two threads racing on the first call cannot register two listeners.
	 */
	public static synchronized SecurityDataHolder get() {
		if(instance == null) {
			instance = new SecurityDataHolder();
		}
		
		return instance;
	}
	
	public int getHolderSize() {
		return data.size();
	}
	
	public SecurityData getItem(String serialNumber) {
		return data.get(serialNumber.toUpperCase(Locale.ROOT));
	}
	
	/**
	 * Each serial is deleted in its upper-cased form, and the map is then rebuilt on the same
	 * connection, so removed entries disappear and listeners are notified.
	 */
	public void deleteProfiles(final SqlConnection oSqlConnection, final Set<String> toDelete) throws SQLException {
		for(String serialNumber : toDelete) {
			oSqlConnection.update("DELETE FROM DEVICES_SECURITY_DATA WHERE SERIAL_NUMBER=?", serialNumber.toUpperCase(Locale.ROOT));
		}

		updateFromDb(oSqlConnection);
	}
	
	public void sendUpdateMsg() {
		try {
			final Message message = new Message();
			message.putAsyncHeader(343);
			// Subcode 0 is the value onAsyncReceived treats as "reload from the database".
			message.putInt(0);
			Server.get().sendAsync(message);
		}
		catch (final Message.EndOfBufferException xEOBE) {
			Common.logException(xEOBE);
		}
	}
	
	/**
	 * Records profileId as already current, with nothing pending and state
	 * WaitingControllerVerification. UPDATE or INSERT is chosen by presence in the map, so the map
	 * must match the table. The fresh object replaces any entry, which clears
	 * failedToWriteProfile, and no listeners are notified.
	 */
	public void selectProfiles(final SqlConnection oSqlConnection, final Set<String> selected, int profileId) throws SQLException {
		for(String serialNumber_ : selected) {
			String serialNumber = serialNumber_.toUpperCase(Locale.ROOT);
			SecurityData secData = new SecurityData();
			secData.serialNumber = serialNumber;
			secData.profileFile = 0;
			secData.currentProfileId = profileId;
			secData.profileIdToSet = 0;
			secData.failedToWriteProfile = false;
			secData.state = SecurityData.State.WaitingControllerVerification;
			if(data.containsKey(serialNumber)) {
				oSqlConnection.update("UPDATE DEVICES_SECURITY_DATA SET CURRENT_FILE=?, PROFILE_ID_TO_SET=?, CURRENT_PROFILE_ID=?, STATE=? WHERE SERIAL_NUMBER=?",
						secData.profileFile, secData.profileIdToSet, secData.currentProfileId, secData.state.toString(), secData.serialNumber);
			} else {
				oSqlConnection.update("INSERT INTO DEVICES_SECURITY_DATA (SERIAL_NUMBER, CURRENT_FILE, PROFILE_ID_TO_SET, CURRENT_PROFILE_ID, STATE) VALUES (?,?,?,?,?)",
						secData.serialNumber, secData.profileFile, secData.profileIdToSet, secData.currentProfileId, secData.state.toString());
			}
			data.put(serialNumber, secData);
		}
	}

	/**
	 * An existing entry changes only if its current profile differs. For example, with current 5,
	 * a request for 5 does nothing, while a request for 7 writes PROFILE_ID_TO_SET=7 and
	 * UpdateToServerSent and returns true. CURRENT_FILE and CURRENT_PROFILE_ID are left as they
	 * are.
	 */
	public boolean setNewProfiles(final SqlConnection oSqlConnection, final Set<String> selected, int profileId) throws SQLException {
		boolean isDataUpdated = false;
		for(String serialNumber_ : selected) {
			String serialNumber = serialNumber_.toUpperCase(Locale.ROOT);
			SecurityData secData = data.get(serialNumber);
			if(secData == null) {
				secData = new SecurityData();
				secData.serialNumber = serialNumber;
				secData.profileFile = 0;
				secData.currentProfileId = 0;
				secData.profileIdToSet = profileId;
				secData.state = SecurityData.State.UpdateToServerSent;
				oSqlConnection.update("INSERT INTO DEVICES_SECURITY_DATA (SERIAL_NUMBER, CURRENT_FILE, PROFILE_ID_TO_SET, CURRENT_PROFILE_ID, STATE) VALUES (?,?,?,?,?)",
						secData.serialNumber,
						secData.profileFile,
						secData.profileIdToSet,
						secData.currentProfileId,
						secData.state.toString());
				data.put(serialNumber, secData);
				isDataUpdated = true;
			} else {
				if(secData.currentProfileId != profileId) {
					secData.profileIdToSet = profileId;
					secData.failedToWriteProfile = false;
					secData.state = SecurityData.State.UpdateToServerSent;
					oSqlConnection.update("UPDATE DEVICES_SECURITY_DATA SET PROFILE_ID_TO_SET=?, STATE=? WHERE SERIAL_NUMBER=?",
							secData.profileIdToSet, secData.state.toString(), secData.serialNumber);
					isDataUpdated = true;
				}
			}
		}
		return isDataUpdated;
	}
	
	/**
	 * Wraps the reload with a pooled connection that is released in finally. A SQL error is logged
	 * and shown as a dialog instead of being thrown.
	 */
	public void updateFromDb() {
		SqlConnection oSqlConnection = null;
		try {
			oSqlConnection = SqlPool.alloc();
			updateFromDb(oSqlConnection);
		} catch (final SQLException xSQLE) {
			Common.logException(xSQLE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally{
			SqlPool.release(oSqlConnection);
		}
	}
	
	public void updateFromDb(final SqlConnection oSqlConnection) throws SQLException {
		// The flags are snapshotted before clear() because the table cannot supply them. For
		// example, if ABC1 was flagged and its row still exists after the reload, the flag stays
		// true; if the row is gone, the flag is dropped.
		Map<String, Boolean> failedToWriteProfiles = new HashMap<>();
		for(String key : data.keySet()) {
			failedToWriteProfiles.put(key, data.get(key).failedToWriteProfile);
		}

		data.clear();
		ResultSet res = oSqlConnection.query("SELECT * FROM DEVICES_SECURITY_DATA");
		while(res.next()) {
			SecurityData newData = new SecurityData();
			newData.currentProfileId = res.getInt("CURRENT_PROFILE_ID");
			newData.profileIdToSet = res.getInt("PROFILE_ID_TO_SET");
			newData.profileFile = res.getInt("CURRENT_FILE");
			// Stored serials may be in any case, so they are upper-cased to match the key rule.
			newData.serialNumber = res.getString("SERIAL_NUMBER").toUpperCase(Locale.ROOT);
			newData.state = SecurityData.State.fromString(res.getString("STATE"));
			newData.failedToWriteProfile = failedToWriteProfiles.containsKey(newData.serialNumber) && failedToWriteProfiles.get(newData.serialNumber);
			data.put(newData.serialNumber, newData);
		}
		
		notifyNotifierListeners();
	}

	/**
	 * Deletes security rows whose serial matches no LINKPARAM1 of an ETHACTIVE_SERIAL device,
	 * comparing both sides upper-cased. It then reloads and broadcasts subcode 0 even when the
	 * database step failed.
	 */
	void onApDeleted() {
		try {
			ResultSet res = SqlConnection.staticQuery("SELECT LINKPARAM1 FROM DEVICES WHERE LINKTYPE = 'ETHACTIVE_SERIAL' GROUP BY LINKPARAM1");
			Set<String> devicesSerialNumbers = new HashSet<>();

			while(res.next()) {
				devicesSerialNumbers.add(res.getString("LINKPARAM1").toUpperCase(Locale.ROOT));
			}

			// This is the live key view, and only database rows are deleted inside the loop, so
			// the map stays untouched until updateFromDb.
			Set<String> securityDataSerialNumbers = data.keySet();

			final SqlConnection sqlConnection = SqlPool.alloc();
			try {
				for(String securityDataSerialNumber : securityDataSerialNumbers) {
					if(!devicesSerialNumbers.stream().anyMatch(s -> s.equals(securityDataSerialNumber))) {
						sqlConnection.update("DELETE FROM DEVICES_SECURITY_DATA WHERE SERIAL_NUMBER=?", securityDataSerialNumber);
					}
				}
			}
			finally {
				SqlPool.release(sqlConnection);
			}
		}
		catch (final SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
		}

		this.updateFromDb();

		try {
			final Message message = new Message();
			message.putAsyncHeader(343);
			message.putInt(0);
			Server.get().sendAsync(message);
		}
		catch (final Message.EndOfBufferException xEOBE) {
			Common.logException(xEOBE);
		}
	}

	/**
	 * isAlreadyLink chooses between matching CURRENT_PROFILE_ID and PROFILE_ID_TO_SET. Serials
	 * come back as stored, without upper-casing. After a SQLException the rows read so far are
	 * returned.
	 */
	public List<String> linkSecurityProfileWithControllers(int profileID, boolean isAlreadyLink) {
		final SqlConnection sqlConnection = SqlPool.alloc();
		List<String> result = new ArrayList<>();

		try {
			final String query = isAlreadyLink ? "SELECT SERIAL_NUMBER FROM DEVICES_SECURITY_DATA WHERE CURRENT_PROFILE_ID=?" : "SELECT SERIAL_NUMBER FROM DEVICES_SECURITY_DATA WHERE PROFILE_ID_TO_SET=?";
			final ResultSet resultSet = sqlConnection.query(query, profileID);
			while (resultSet.next()) {
				result.add(resultSet.getString("SERIAL_NUMBER"));
			}

			return result;
		}
		catch (final SQLException xE) {
			Common.logException(xE);
		}
		finally {
			SqlPool.release(sqlConnection);
		}

		return result;
	}

	/**
	 * Returns true as soon as any selected row is in a state other than the four settled Connected
	 * or NotConnected variants, so pending states and Unknown count as loading. An empty set
	 * returns false without a query, and serials with no row add nothing. For example, three
	 * serials give the placeholders "(?,?,?)".
	 */
	public boolean isProfileLoading(Set<String> selected) {
		if (!selected.isEmpty()) {
			final String selectedElements = selected.stream().collect(Collectors.joining("','", "('", "')"));
			System.out.println(selectedElements);
			final String placeholders = selected.stream().map(s -> "?").collect(Collectors.joining(",", "(", ")"));

			final SqlConnection sqlConnection = SqlPool.alloc();
			try {
				ResultSet set = sqlConnection.query("SELECT STATE FROM DEVICES_SECURITY_DATA WHERE SERIAL_NUMBER IN " + placeholders, selected.toArray());

				while (set.next()) {
					final SecurityData.State state =  SecurityData.State.fromString(set.getString("STATE"));
					if (!(SecurityData.State.Connected.equals(state) ||
							SecurityData.State.NotConnected.equals(state) ||
							SecurityData.State.ConnectedButLastProfileSetupProhibited.equals(state) ||
							SecurityData.State.NotConnectedButLastProfileSetupProhibited.equals(state))) {

						return true;
					}
				}
			} catch (SQLException xE) {
				// After reporting the error the method falls through and returns false.
				Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
			} finally {
				SqlPool.release(sqlConnection);
			}
		}

		return false;
	}
}
