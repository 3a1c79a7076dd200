/*
 * Opens the configuration editor for a set of selected devices and hands the edited result to a
 * writer. execute first swaps secondary devices on a shared link for their master device, found by
 * link parameters. It then drops offline devices and scans the rest with ConfScannerDialog for
 * four variables. Virtual and partially scanned devices are removed, and all remaining devices
 * must share one configuration style. For universal controllers, executeImpl reads a JSON config
 * from a single device and opens DeviceConfEditorU. For old controllers, executeImplOld decodes
 * sector 0 memory plus database values, opens DeviceConfEditor, and writes GATESM and alarm lines
 * to the database before ConfWriteDialogOld runs.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.AlarmLineRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineType;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.LogicLine;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfigError;
import com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper.ControllerConfigToDeviceConfMapper;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

public class ConfEdit {
	private ConfEdit() {
	}

	/**
	 * The caller's set is modified in place, since masters are added and secondaries removed, so
	 * it must be mutable. Changes are collected in include and exclude and applied only after the
	 * loop, because changing a set while iterating it would throw ConcurrentModificationException.
	 */
	public static void execute(JFrame xOwner, Set<Integer> devices) {
		Database.getDeviceLinkDataHolder().updateFromDb();
		Set<Integer> include = null;
		Set<Integer> exclude = null;
		int apIndexHint = 0;
		for (int ap : devices) {
			DeviceLinkDataHolder.LinkType devLinkType = Database.getDeviceLinkDataHolder().getLinkType(ap);
			boolean isFTLinkType = devLinkType == DeviceLinkDataHolder.LinkType.FT;
			boolean isSupportedLinkType = devLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE
					|| devLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL
					|| isFTLinkType;
			// For ETH link types masterApLinkParam2 stays 0, so any device whose second link
			// parameter is non-zero counts as a secondary. Its master is looked up with "0" as
			// that parameter.
			int apLinkParam2 = Database.getDeviceLinkDataHolder().getLinkParam2i(ap);
			int masterApLinkParam2 = 0;
			if (isFTLinkType) {
				var devVar = new DevVarGroup();
				devVar.add(DevVar.FE_VAR_FIRSTNETID);
				// If the device cannot be read, the master's first net id falls back to 1.
				masterApLinkParam2 = devVar.updateFromDevice(ap) ? devVar.getVarValue(DevVar.FE_VAR_FIRSTNETID) : 1;
			}
			// A device whose second link parameter already equals the master's is its own master
			// and stays in the set.
			if (isSupportedLinkType && apLinkParam2 != masterApLinkParam2) {
				int masterAp = Database.getDeviceLinkDataHolder().findApByLink(devLinkType,
						Database.getDeviceLinkDataHolder().getLinkParam1(ap), Integer.toString(masterApLinkParam2),
						Database.getDeviceLinkDataHolder().getLinkParam3(ap));
				if (masterAp > 0) {
					if (include == null) {
						include = new HashSet<>();
					}
					if (exclude == null) {
						exclude = new HashSet<>();
					}
					// An FT secondary brings its master in only while the secondary itself is
					// online, whereas an ETH secondary always does. The secondary is excluded in
					// every case.
					if (!isFTLinkType || TurnStateData.get().isApOnline(ap)) {
						include.add(masterAp);
					}
					exclude.add(ap);
					// The index hint is kept only for a single selection. For FT it is the offset
					// from the first net id, so parameter 5 with first net id 3 gives 2. For ETH
					// it is the raw parameter.
					if (devices.size() == 1) {
						if (isFTLinkType) {
							apIndexHint = apLinkParam2 - masterApLinkParam2;
						} else {
							apIndexHint = apLinkParam2;
						}
					}
				}
			}
		}
		if (include != null) {
			for (int ap : include) {
				devices.add(ap);
			}
		}
		// Removal runs after addition, so an id that lands in both sets ends up removed.
		if (exclude != null) {
			for (int ap : exclude) {
				devices.remove(ap);
			}
		}

		// Keine offline devices ...
		{
			int iOnlineCount = 0;
			int iOfflineCount = 0;
			Vector<Integer> xOnlineDevs = new Vector<>();
			// Collects a heading followed by one offline device id per line, shown below only if
			// at least one device is offline.
			StringBuffer sb = new StringBuffer();
			sb.append(Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline") + "\n");
			for (int iDev : devices) {
				boolean isOnline = (TurnStateData.get().isApOnline(iDev));
				if (isOnline) {
					iOnlineCount++;
					xOnlineDevs.add(iDev);
				} else {
					iOfflineCount++;
					sb.append(Integer.toString(iDev) + "\n");
				}
			}
			if (iOnlineCount == 0) {
				Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.NoOnlineDevs"));
				return;
			}
			// Offline devices are reported but the operation continues with the online ones.
			if (iOfflineCount > 0) {
				InfoTextDialog.execute(xOwner, Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline.Title"), sb.toString());
			}
			int[] aDevs = new int[iOnlineCount];
			int pos = 0;
			for (int iDev : xOnlineDevs) {
				aDevs[pos++] = iDev;
			}
			int aVars[] = new int[4];
			aVars[0] = DevVar.FE_VAR_FIRSTNETID;
			aVars[1] = DevVar.FE_VAR_NETIDCOUNT;
			aVars[2] = DevVar.FE_VAR_SWREVBRANCH;
			aVars[3] = DevVar.FE_VAR_CAPS;
			ConfScannerDialog xConfScan = new ConfScannerDialog(xOwner, aDevs, true, aVars, true);
			xConfScan.setSkipSector01ForVirtual(true);
			xConfScan.start();
			Map<Integer, ConfScannerDialog.ResultRecord> xScanResult = xConfScan.getResult();
			// A null scan result ends the operation without any message.
			if (xScanResult == null) {
				return;
			}

			// Ignorieren wir virtuelle Geräte in der Gruppe
			Vector<Integer> xTmp = new Vector<>();
			for (int iDev : aDevs) {
				// A device counts as virtual when its scanned first net id does not make it a
				// master in the link data. Such devices are dropped from the scan result.
				int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(xScanResult, iDev, DevVar.FE_VAR_FIRSTNETID);
				if (Database.getDeviceLinkDataHolder().isMaster(iDev, iMasterNetId)) {
					// ok
				} else {
					xTmp.add(iDev);
				}
			}
			for (int xDev : xTmp) {
				xScanResult.remove(xDev);
			}
			if (xScanResult.size() == 0) {
				Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.OnlineDevsAreAllVirtual"));
				return;
			}
			// The device array is rebuilt from the map keys after each removal, so its order
			// follows the map's iteration order rather than the original selection.
			aDevs = new int[xScanResult.size()];
			pos = 0;
			for (int xDev : xScanResult.keySet()) {
				aDevs[pos++] = xDev;
			}

			// Geräte mit unvollständigem Ergebnis entfernen
			{
				// Devices missing any of the four scanned variables are removed. Losing all of
				// them aborts, while losing some only informs the user.
				int[] devicesToIgnore = ConfScannerDialog.getPartialResultDevices(xScanResult, aDevs, aVars, true);
				if (devicesToIgnore.length > 0) {
					for (int iDevice : devicesToIgnore) {
						xScanResult.remove(iDevice);
					}
				}
				if (devicesToIgnore.length > 0) {
					if (xScanResult.size() == 0) {
						Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemovedAll"));
						return;
					} else {
						Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemoved"));
					}
				}
				aDevs = new int[xScanResult.size()];
				pos = 0;
				for (int xDev : xScanResult.keySet()) {
					aDevs[pos++] = xDev;
				}
			}

			// Markieren, ob alle gleiche Controller sind
			HwConf eConfHint = null;
			boolean bDiffConfs = false;
			{
				for (int iDev : aDevs) {

					HwConf eDevConf = TurnStateData.get().getApHwConf(iDev);
					// Only DOOR, TURNSTILE, GATE and REG take part, and other configurations are
					// ignored. For example, DOOR, other, DOOR gives a DOOR hint, while DOOR, GATE
					// gives none.
					if ((eDevConf == HwConf.DOOR) ||
							(eDevConf == HwConf.TURNSTILE) ||
							(eDevConf == HwConf.GATE) ||
							(eDevConf == HwConf.REG)) {
						// ok
					} else {
						eDevConf = null;
					}
					if (eDevConf != null) {
						if (eConfHint == null) {
							eConfHint = eDevConf;
						} else {
							if (eConfHint != eDevConf) {
								bDiffConfs = true;
							}
						}
					}
				}
			}
			if (bDiffConfs) {
				eConfHint = null;
			}

			// get profile list
			boolean[] bBranchAvail = new boolean[256];
			DevVar.ConfigurationStyle editorStyle = null;
			for (int iDev : aDevs) {
				int iBranchId = ConfScannerDialog.extractVarValueFromResult(xScanResult, iDev, DevVar.FE_VAR_SWREVBRANCH);
				if (editorStyle == null) {
					editorStyle = DevVar.getConfigurationStyle(iBranchId);
				} else if (!editorStyle.merge(DevVar.getConfigurationStyle(iBranchId))) {
					Common.error(MainWindow.get(), Common.getStr("ConfEdit.DifrentStyles"));
					return;
				}
				if ((iBranchId >= 1) && (iBranchId <= 255)) {
					bBranchAvail[iBranchId] = true;
				}
			}

			// editorStyle is set here because at least one device survived the filters. A type
			// other than the two handled leaves the method without action.
			if (editorStyle.getType() == DevVar.ConfigurationStyle.ControllerType.OLD_CONTROLLER) {
				executeImplOld(xOwner, aDevs, xScanResult, bBranchAvail, editorStyle, eConfHint);
			} else if (editorStyle.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
				executeImpl(xOwner, aDevs, xScanResult, apIndexHint, bBranchAvail, editorStyle, eConfHint);
			}
		}
	}

	/**
	 * Only a single device gets its config read back. With several devices the editor starts from
	 * a null conf, and the result is written to all of them.
	 */
	protected static void executeImpl(JFrame xOwner, int[] aDevs, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult, int apIndexHint,
			boolean[] bBranchAvail, DevVar.ConfigurationStyle editorStyle, HwConf eConfHint) {
		if ((aDevs == null) || (aDevs.length < 1)) {
			return;
		}

		DeviceConf deviceConf = null;
		if (aDevs.length == 1) {
			int devId = aDevs[0];

			// Load config from controller
			try {
				var configAsyncClient = new ControllerConfigAsyncClient();
				ControllerConfigAsyncClient.Reply reply = configAsyncClient.read(devId);
				// On success the JSON is mapped into a new DeviceConf, and warnings are shown
				// without stopping. Error replies and other failures are shown while deviceConf
				// stays null, so the editor falls back to defaults. Only a thrown exception aborts
				// the whole edit.
				if (reply.isSuccess()) {
					var controllerConfig = new ObjectMapper().readValue(reply.getJsonPayload(), ControllerConfig.class);
					deviceConf = new DeviceConf(editorStyle);
					ControllerConfigToDeviceConfMapper.map(deviceConf, controllerConfig);
					if (reply.hasWarnings()) {
						Common.warning(MainWindow.get(), Common.getStr("ConfEdit.ControllerConfigReadWarnings"));
					}
				} else if (reply.isError()) {
					var errorResponse = new ObjectMapper().readValue(reply.getJsonPayload(), ControllerConfigError.class);
					Common.log(errorResponse.toString());
					Common.error(MainWindow.get(), errorResponse.toString());

				} else {
					Common.log(reply.getErrorMessage());
					Common.error(MainWindow.get(), reply.getErrorMessage());
				}
			} catch (Exception e) {
				Common.logException(e);
				Common.error(MainWindow.get(), Common.getStr("ConfEdit.InternalError") + " " + e);
				return;
			}

			// Read OSDP Enabled status
			if (deviceConf != null) {
				// Bit 0x0800 of the scanned capability word sets the OSDP flag.
				deviceConf.setOsdpEnabled((xScanResult.get(devId).getVarValue(DevVar.FE_VAR_CAPS) & 0x0800) != 0);
			} else {
				Common.info(xOwner, Common.getStr("ConfEdit.WillGetDefaults"));
			}
		}

		// Start editor
		deviceConf = DeviceConfEditorU.execute(xOwner, deviceConf, eConfHint, bBranchAvail, editorStyle, apIndexHint, aDevs);
		// A null result from the editor means nothing is written.
		if (deviceConf == null) {
			return;
		}

		ConfWriteDialog.execute(xOwner, aDevs, deviceConf);
	}

	// Conf edit for old controllers
	protected static void executeImplOld(JFrame xOwner, int[] aDevs, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult, boolean[] bBranchAvail,
			DevVar.ConfigurationStyle editorStyle, HwConf eConfHint) {
		if ((aDevs == null) || (aDevs.length < 1)) {
			return;
		}

		// Werte dekodieren
		int[] confData = null;
		ArrayList<PortMapEntry> portmap = null;
		int iGateSm = -1;
		AlarmLineDeviceConf oldAlarmLine1 = null;
		AlarmLineDeviceConf oldAlarmLine2 = null;
		// Sector 0 and database values are read only for a single device. With several, confData
		// stays null, iGateSm stays -1 and both old alarm lines stay null.
		if (aDevs.length == 1) {
			int devId = aDevs[0];
			UnitMemory xCurrentMemHead = ConfScannerDialog.extractSector0FromResult(xScanResult, aDevs[0]);
			if (xCurrentMemHead == null) {
				return;
			}

			// Unit config
			try {
				// Config words are taken only when the validity sign matches: 64 shorts read at a
				// 2-byte stride from EXTMEM_ADDR_CONFDATA.
				if (xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN) == UnitMemory.EXTMEM_CVS_VALID) {
					confData = new int[64];
					for (int i = 0; i < 64; i++) {
						confData[i] = xCurrentMemHead.getShort(UnitMemory.EXTMEM_ADDR_CONFDATA + 2 * i);
					}
				}
			} catch (UnitMemory.UnitMemoryException xE) {
				Common.logException(xE);
				confData = null;
			}

			// Port map
			try {
				if (xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_PRMDATAVALIDSIGN) == UnitMemory.EXTMEM_PVS_VALID) {
					portmap = new ArrayList<>();
					// Byte 196 holds the entry count. Entries follow as byte pairs from 197,
					// capped at 43, so the last pair read is at 281 and 282.
					int count = (xCurrentMemHead.getByte(196)) & 0x7F;  // bit 7 marks the IORecV2 format
					boolean iorecV2 = (xCurrentMemHead.getByte(196) & 0x80) != 0;
					for (int i = 0; (i < count) && (i < 43); i++) {
						int x1 = xCurrentMemHead.getByte(197 + (2 * i) + 0);
						int x2 = xCurrentMemHead.getByte(197 + (2 * i) + 1);
						int ap;
						int line;
						int port;
						boolean invert;
						if (iorecV2) {
							ap = (x1 >> 6) & 3;
							line = x1 & 0x3F;
							line |= (x2 & 0x40) != 0 ? 64 : 0;
							port = x2 & 0x3F;
							invert = (x2 & 0x80) != 0;
						} else {
							ap = (x1 >> 6) & 3;
							line = x1 & 0x3F;
							port = x2 & 0x7F;
							invert = (x2 & 0x80) != 0;
						}
						// Port 62 is remapped to 126 in both formats before validation.
						if (port == 62) {
							port = 126;
						}
						if (ap >= 4) {
							continue;
						}
						// Entries with an invalid line or port are dropped silently; the rest of
						// the map is kept.
						if (!LogicLine.isLineValid(line)) {
							continue;
						}
						if (!Port.isPortValid(port)) {
							continue;
						}
						portmap.add(new PortMapEntry(line, ap, port, invert));
					}
				}
			} catch (UnitMemory.UnitMemoryException xE) {
				Common.logException(xE);
				portmap = null;
			}

			// get gatesm param
			SqlConnection xSqlConnection = null;
			try {
				xSqlConnection = SqlPool.alloc();
				try (ResultSet xSqlRes = xSqlConnection.query("""
						SELECT
						    GATESM
						FROM
						    DEVICES
						WHERE
						    ID=%s""".formatted(devId))) {
					// Any failure in the query or in the alarm-line lookups is only logged.
					// iGateSm then keeps -1 and the alarm lines may stay null, and the connection
					// is returned in the finally block.
					xSqlRes.next();
					iGateSm = xSqlRes.getInt(1);
				}

				// get alarm lines from database
				String linkParam1 = RepositoryProvider.getInstance()
						.getRepository(AlarmLineRepository.class)
						.getLinkParam1ById(xSqlConnection, devId);
				oldAlarmLine1 = RepositoryProvider.getInstance()
						.getRepository(AlarmLineRepository.class)
						.getAlarmLineDeviceConf(xSqlConnection, linkParam1, AlarmLineType.LINE_1);
				oldAlarmLine2 = RepositoryProvider.getInstance()
						.getRepository(AlarmLineRepository.class)
						.getAlarmLineDeviceConf(xSqlConnection, linkParam1, AlarmLineType.LINE_2);
			} catch (Exception xE) {
				Common.logException(xE);
			} finally {
				SqlPool.release(xSqlConnection);
			}
		}

		// Prüfen, ob ok
		if ((confData == null) || (portmap == null)) {
			Common.info(xOwner, Common.getStr("ConfEdit.WillGetDefaults"));
			confData = null;
			portmap = new ArrayList<>();
		}

		// Daten vorupbereiten
		DeviceConf xDeviceConf = null;
		if (confData != null) {
			xDeviceConf = new DeviceConf(editorStyle);
			xDeviceConf.setParams(confData);
			xDeviceConf.setGateSm(iGateSm);
			xDeviceConf.setAlarmLine1(oldAlarmLine1);
			xDeviceConf.setAlarmLine2(oldAlarmLine2);
			xDeviceConf.setPortMap(portmap);
			if (aDevs.length == 1) {  // blinder durchgang in multiselect
				xDeviceConf.setOsdpEnabled((xScanResult.get(aDevs[0]).getVarValue(DevVar.FE_VAR_CAPS) & 0x0800) != 0);
			}
		}

		// Dialog starten
		xDeviceConf = DeviceConfEditor.execute(xOwner, xDeviceConf, eConfHint, bBranchAvail, editorStyle);
		if (xDeviceConf == null) {
			return;
		}

		// Prüfen was schreiben
		boolean bWriteGateSm = (xDeviceConf.getGateSm() != iGateSm);

		if (bWriteGateSm) {
			// Schreiben
			SqlConnection xSqlConnection = null;
			try {
				xSqlConnection = SqlPool.alloc();
				for (int iDevice : aDevs) {
					// Every device shares one connection, so an exception stops the updates for
					// the remaining devices.
					xSqlConnection.update("UPDATE DEVICES SET GATESM=" + xDeviceConf.getGateSm() + " WHERE ID=" + iDevice);
				}
			} catch (Exception xE) {
				Common.logException(xE);
				System.out.println("xE: " + xE);
			} finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}

		boolean alarmLinesChanged = false;
		// Both alarm lines are applied in one transaction. If applying throws, alarmLinesChanged
		// stays false and the exception is only logged.
		try (SyncTransaction transaction = new SyncTransaction()) {
			boolean alarmLine1NeedSync = applyAlarmLine(aDevs, transaction,
					DeviceConf.isBranchAvail(bBranchAvail,
							ControllerInfo.e2Branches,
							ControllerInfo.e4Branches,
							ControllerInfo.e310Branches),
					AlarmLineType.LINE_1,
					xDeviceConf.getAlarmLine1(),
					oldAlarmLine1);

			boolean alarmLine2NeedSync = applyAlarmLine(aDevs, transaction,
					DeviceConf.isBranchAvail(bBranchAvail,
							ControllerInfo.e4Branches),
					AlarmLineType.LINE_2,
					xDeviceConf.getAlarmLine2(),
					oldAlarmLine2);

			alarmLinesChanged = alarmLine1NeedSync || alarmLine2NeedSync;

			transaction.commit();
		} catch (Exception e) {
			Common.logException(e);
		}

		ConfWriteDialogOld.execute(xOwner, aDevs,
				xDeviceConf,
				bWriteGateSm,
				alarmLinesChanged,
				xScanResult);
	}

	/**
	 * For an available branch with an unchanged config, nothing is written and false is returned.
	 * For a changed config, the new one is written to every device and true is returned. For an
	 * unavailable branch, the default is written to every device and false is returned. Each
	 * device's link parameter is resolved inside the transaction before its update.
	 */
	@NullMarked
	private static boolean applyAlarmLine(int[] devs, SyncTransaction transaction, boolean branchAvailable,
	                                      AlarmLineType lineType, AlarmLineDeviceConf newAlarmLine, @Nullable AlarmLineDeviceConf oldAlarmLine) throws SQLException {
		AlarmLineDeviceConf confToApply;
		boolean needSync;

		if (branchAvailable) {
			if (Objects.equals(newAlarmLine, oldAlarmLine)) {
				return false;
			}

			confToApply = newAlarmLine;
			needSync = true;
		} else {
			confToApply = AlarmLineDeviceConf.getDefault();
			needSync = false;
		}

		for (int devId : devs) {
			transaction.execute((connection) -> {
				var repository = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class);
				String linkParam1 = repository.getLinkParam1ById(connection, devId);
				repository.updateAlarmLineDeviceConf(connection, lineType, confToApply, linkParam1);
			});
		}

		return needSync;
	}

}
