/*
 * Loads, creates and saves the per-port OSDP settings of a device, stored as OSDP_DEVICES rows
 * keyed by DEV_ID and port NUMBER, with one baud rate written to every row of the device. saveData
 * loads the stored settings, writes only changed or missing rows, and then, for a device that
 * already had rows, sends server requests through a wait dialog so the hardware gets the new baud
 * rate, address or encryption key. Finally it asks SyncDb to sync the device. Encryption profiles
 * are resolved by ID through the OsdpEncryptProfileRepo obtained from RepositoryProvider.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.BaudRate;
import com.zennenia.tc.db.orm.entities.OsdpData;
import com.zennenia.tc.db.orm.entities.OsdpDevice;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.dialogs.RequestWaitDialog;
import com.zennenia.tc.hwtab.confedit.OsdpEditPanel;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.SyncDb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class OsdpDeviceSettingsRepo extends Repository {
	/**
	 * Throws NullPointerException to signal that nothing was found when the device has no rows,
	 * and also after an SQLException is logged, because the catch falls through to the final
	 * throw.
	 */
	public OsdpData loadData(int deviceId) throws NullPointerException {
		try {
			ResultSet sqlRes = SqlConnection.staticQuery("SELECT * FROM OSDP_DEVICES WHERE DEV_ID = " + deviceId + " ORDER BY NUMBER");
			if (!sqlRes.next()) {
				throw new NullPointerException("Object is not exist");
			}
			// The baud rate is read from the first row only; saveData writes the same rate into
			// every row of a device.
			BaudRate baudRate = new BaudRate(sqlRes.getInt("BAUDRATE"));
			Map<Integer, OsdpDevice> deviceMap = new HashMap<>();

			// Runs the same query again so that iteration starts from the first row, because the
			// existence check has already advanced the first cursor.
			sqlRes = SqlConnection.staticQuery("SELECT * FROM OSDP_DEVICES WHERE DEV_ID = " + deviceId + " ORDER BY NUMBER");
			while (sqlRes.next()) {
				int portNumber = sqlRes.getInt("NUMBER");
				boolean isEnabled = sqlRes.getInt("ENABLED") == 1;
				int address = sqlRes.getInt("ADDR");
				OsdpDevice.DeviceChecksum checksum = OsdpDevice.DeviceChecksum.valueOf(sqlRes.getString("CHECKSUM"));
				int encProfileID = sqlRes.getInt("ENCPROFILE_ID");
				// An ENCPROFILE_ID of 0 or below means no profile; any other ID is searched in the
				// profile repository's in-memory list, and getById throws NullPointerException
				// when it is not found.
				OsdpEncryptProfile encProfile = encProfileID > 0 ? RepositoryProvider.getInstance().getRepository(OsdpEncryptProfileRepo.class).getById(encProfileID) : null;

				// Ports are keyed by the NUMBER column, so if one device has two rows with the
				// same NUMBER, the last row read wins.
				deviceMap.put(portNumber, new OsdpDevice(isEnabled, address, checksum, encProfile));
			}
			return new OsdpData(deviceId, baudRate, deviceMap);
		} catch (SQLException exception) {
			Common.logException(exception);
		}
		throw new NullPointerException("Object is not exist");
	}

	/**
	 * Builds unsaved defaults: ports 1 to OSDP_DEVICE_MAX_NUMBER, each disabled at address 0 with
	 * CRC16 and no profile, plus the default baud rate. Nothing is written to the database.
	 */
	public OsdpData createNew(int deviceId) {
		Map<Integer, OsdpDevice> deviceMap = new HashMap<>();
		for (int i = 0; i < OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER; ++i) {
			deviceMap.put(i + 1, new OsdpDevice(false, 0, OsdpDevice.DeviceChecksum.CRC16, null));
		}
		return new OsdpData(deviceId, BaudRate.DEFAULT_VALUE, deviceMap);
	}

	/**
	 * Any SQLException is reported as false, so saveData then treats the device as new and inserts
	 * every port.
	 */
	public boolean contains(int deviceId) {
		try {
			ResultSet sqlRes = SqlConnection.staticQuery("SELECT COUNT(*) AS R FROM OSDP_DEVICES WHERE DEV_ID = " + deviceId);
			sqlRes.next();
			return sqlRes.getInt("R") > 0;
		} catch (SQLException e) {
			return false;
		}
	}

	public void saveData(OsdpData newData) {
		// The stored state is loaded first so that only differences are written; null means the
		// device has no rows yet.
		OsdpData data = contains(newData.deviceId) ? loadData(newData.deviceId) : null;

		try {
			// The rate is compared only when stored data exists; for a new device the rate is
			// written with each inserted row instead.
			if (data != null && !newData.rate.equals(data.rate)) {
				SqlConnection.staticUpdate("UPDATE OSDP_DEVICES SET BAUDRATE = " + newData.rate.getValue() + " WHERE DEV_ID = " + newData.deviceId);
			}

			Set<Integer> ports = newData.deviceMap.keySet();
			for (int port : ports) {
				OsdpDevice device = newData.deviceMap.get(port);

				if (data != null && data.deviceMap.containsKey(port)) {
					// data already exists, we perform an update
					if (!data.deviceMap.get(port).equals(newData.deviceMap.get(port))) {
						// The enabled flag, address, shared baud rate, profile ID (0 for none) and
						// checksum name are bound as parameters and matched on device and port.
						SqlConnection.staticUpdate("UPDATE OSDP_DEVICES SET ENABLED = ?, " +
												   "ADDR =? ,BAUDRATE = ?,ENCPROFILE_ID = ? ,CHECKSUM = ? WHERE DEV_ID = ? AND NUMBER = ?",
							device.isUsed, device.address, newData.rate.getValue(), device.encProfile != null ? device.encProfile.id : 0, device.checksum.toString(), newData.deviceId, port);
					}
				} else {
					// data is not exist, creating
					SqlConnection.staticUpdate("INSERT INTO OSDP_DEVICES (ENABLED,NUMBER,ADDR,BAUDRATE,DEV_ID," +
											   "ENCPROFILE_ID,CHECKSUM) VALUES(?,?,?,?,?,?,?)", device.isUsed, port, device.address, newData.rate.getValue(), newData.deviceId, device.encProfile != null ? device.encProfile.id : 0, device.checksum.toString());
				}
			}

			// Device requests are sent only for a device that already had rows; a newly inserted
			// device gets no sendUpdateRequest call.
			if (data != null) {
				sendUpdateRequest(data, newData);
			}
		} catch (SQLException exception) {
			Common.logException(exception);
		}
		// The sync is requested even when an SQLException was logged above.
		SyncDb.get().requestSync(Collections.singletonList(newData.deviceId));
	}


	/**
	 * Sends each device the old parameters needed to reach it together with the new ones to apply.
	 * First it collects the ports whose encryption profile changed, treating a port missing from
	 * the old data as having no profile. Then, for each enabled port, it sends a baud-rate/address
	 * request if the shared rate changed, and an encryption request if that port's profile
	 * changed. Each request blocks on a RequestWaitDialog and reports its outcome in a message
	 * box.
	 */
	private void sendUpdateRequest(OsdpData data, OsdpData newData) {

		boolean needSyncBaudRate = !data.rate.equals(newData.rate);
		ArrayList<Integer> needSyncEncProfilePorts = new ArrayList<>();
		Set<Integer> ports = newData.deviceMap.keySet();
		for (int port : ports) {
			if (!Objects.equals(newData.deviceMap.get(port).encProfile, data.deviceMap.containsKey(port) ? data.deviceMap.get(port).encProfile : null)) {
				needSyncEncProfilePorts.add(port);
			}
		}

		for (int port : ports) {
			OsdpDevice newDevice = newData.deviceMap.get(port);
			OsdpDevice oldDevice = data.deviceMap.get(port);

			// Ports disabled in the new settings get no request, even if their settings changed.
			if (!newDevice.isUsed) {
				continue;
			}

			// The rate is shared by all ports, so a rate change sends this request for every
			// enabled port; a change of address alone does not send it.
			if (needSyncBaudRate) {
				try {
					Message m = new Message();
					// request to apply the new baud rate and address on the device
					m.putRequestHeader(ServerProtocol.GATE_OSDP_SETCOMPARAM_REQUEST);
					m.putInt(data.deviceId);
					// The payload is: device ID, checksum flag (0 for CRC16, 1 otherwise), a flag
					// saying whether an old key follows, old rate, old address, the optional old
					// key bytes, new rate and new address.
					m.putInt(oldDevice.checksum.equals(OsdpDevice.DeviceChecksum.CRC16) ? 0 : 1);
					m.putInt(oldDevice.encProfile != null ? 1 : 0);
					m.putInt(data.rate.getValue());
					m.putInt(oldDevice.address);
					if (oldDevice.encProfile != null) {
						// The profile key is held as a hex string and is sent as raw bytes.
						m.putBin(Common.hexStringToBytes(oldDevice.encProfile.aesKey));
					}
					m.putInt(newData.rate.getValue());
					m.putInt(newDevice.address);

					RequestWaitDialog requestWaitDialog = new RequestWaitDialog(MainWindow.get(),
																Common.getStr("OsdpEditPanel.TransferParametersToDevice"));
					requestWaitDialog.setRequestMessage(m);
					requestWaitDialog.start();
					Message reply = requestWaitDialog.getReplyMessage();
					if (reply == null) {
						Common.error(MainWindow.get(), Common.getStr("Common.time.timeout"));
					} else {
						// A zero result means success and is followed by the rate and address the
						// device actually applied; any other value is shown as the result code.
						int result = reply.extractInt();
						if (result == 0) {
							int factBaudRate = reply.extractInt();
							int factAddress = reply.extractInt();
							Common.info(MainWindow.get(),
									Common.getStr("OsdpEditPanel.RequestNewParams.Successful", factAddress, factBaudRate));
						} else {
							Common.info(MainWindow.get(),
									Common.getStr("OsdpEditPanel.RequestNewParams.Unsuccessful", result));
						}
					}
				} catch (Message.EndOfBufferException exception) {
					Common.logException(exception);
					Common.error(MainWindow.get(), Common.getStr("OsdpEditPanel.MessageError"));
				}
			}

			if (needSyncEncProfilePorts.contains(port)) {
				RequestWaitDialog requestWaitDialog = new RequestWaitDialog(MainWindow.get(),
															Common.getStr("OsdpEditPanel.TransferParametersToDevice"));
				try {
					Message m = new Message();
					// request to apply the new encryption profile on the device
					m.putRequestHeader(ServerProtocol.GATE_OSDP_SETENCPARAM_REQUEST);
					m.putInt(data.deviceId);
					m.putInt(oldDevice.checksum.equals(OsdpDevice.DeviceChecksum.CRC16) ? 0 : 1);
					m.putInt(oldDevice.encProfile != null ? 1 : 0);
					m.putInt(data.rate.getValue());
					m.putInt(oldDevice.address);
					if (oldDevice.encProfile != null) {
						m.putBin(Common.hexStringToBytes(oldDevice.encProfile.aesKey));
					}
					// The new part mirrors the old one: a flag, then the new key bytes only when a
					// new profile is set.
					m.putInt(newDevice.encProfile != null ? 1 : 0);
					if (newDevice.encProfile != null) {
						m.putBin(Common.hexStringToBytes(newDevice.encProfile.aesKey));
					}

					// Marks the case of removing a profile; a failure reply in that case is shown
					// as an information message rather than an error.
					boolean isNewProfileNull = false;
					if (oldDevice.encProfile != null && newDevice.encProfile == null) {
						isNewProfileNull = true;
					}

					requestWaitDialog.setRequestMessage(m);
					requestWaitDialog.start();
					Message reply = requestWaitDialog.getReplyMessage();
					if (reply == null) {
						Common.error(MainWindow.get(), Common.getStr("Common.time.timeout"));
					} else {
						int result = reply.extractInt();
						if (result == 0) {
							Common.info(MainWindow.get(),
									Common.getStr("OsdpEditPanel.RequestNewEncProfile.Successful"));
						} else {
							if (isNewProfileNull) {
								Common.info(MainWindow.get(),
										Common.getStr("OsdpEditPanel.RequestNewEncProfile.SetNullProfile"));
							} else {
								Common.error(MainWindow.get(),
										Common.getStr("OsdpEditPanel.RequestNewEncProfile.Unsuccessful"));
								// Any other failed profile change stops the loop, so the remaining
								// ports get no requests.
								return;
							}
						}
					}
				} catch (Message.EndOfBufferException exception) {
					Common.logException(exception);
					Common.error(MainWindow.get(), Common.getStr("OsdpEditPanel.MessageError"));
				}
			}
		}
	}

	@Override
	public Class<?> getType() {
		return OsdpDeviceSettingsRepo.class;
	}
}
