/*
 * Lets the user edit one hardware configuration and push it to a set of devices. execute changes
 * the caller's device set: it swaps linked slave devices for their masters and keeps only online
 * devices. It then runs a configuration scan for variables 4, 9, 10 and 26 and drops devices that
 * are not masters or whose scan was only partly collected. executeImpl prefills the editor from
 * the scan and the database when there is exactly one device, and opens the editor that matches
 * the controller style. It then writes GATESM to the database, writes alarm lines in one
 * SyncTransaction, and finally hands the result to ConfWriteDialog.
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
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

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
	/**
	 * Holds only static methods, so the private constructor blocks instances.
	 */
	private ConfEdit() {}

	/**
	 * Changes the caller's set in place. It returns without opening the editor when no device is
	 * online, the scan is cancelled, every online device is virtual, or every result is partial.
	 */
	public static void execute(JFrame xOwner, Set<Integer> devices)
	{
		// refresh device link data
		Database.getDeviceLinkDataHolder().updateFromDb();

		// Replace linked slave devices with their master devices
		Set<Integer> include = null;
		Set<Integer> exclude = null;
		int apIndexHint = 0;
		{
			for(int ap : devices)
			{
				DeviceLinkDataHolder.LinkType devLinkType = Database.getDeviceLinkDataHolder().getLinkType(ap);
				boolean isFTLinkType = devLinkType == DeviceLinkDataHolder.LinkType.FT;
				boolean isSupportedLinkType = devLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE
						|| devLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL
						|| isFTLinkType;

				int apLinkParam2 = Database.getDeviceLinkDataHolder().getLinkParam2i(ap);
				int masterApLinkParam2 = 0;
				// For FT links, variable 4 is read live from the device itself. If that read
				// fails, the code falls back to 1.
				if(isFTLinkType) {
					DevVarGroup devVar = new DevVarGroup();
					devVar.add(4);
					masterApLinkParam2 = devVar.updateFromDevice(ap) ? devVar.getVarValue(4) : 1;
				}
				// For the ETHACTIVE types masterApLinkParam2 stays 0. Any device whose link param2
				// is not 0 is then looked up as a slave of the device with param2 "0", with the
				// same param1 and param3.
				if(isSupportedLinkType && apLinkParam2 != masterApLinkParam2) {
					int masterAp = Database.getDeviceLinkDataHolder().findApByLink(
							devLinkType,
							Database.getDeviceLinkDataHolder().getLinkParam1(ap),
							Integer.toString(masterApLinkParam2),
							Database.getDeviceLinkDataHolder().getLinkParam3(ap));
					if(masterAp > 0) { // don't check that master is online
						if(include == null) include = new HashSet<Integer>();
						if(exclude == null) exclude = new HashSet<Integer>();
						// An FT slave brings its master in only while the slave is online. The
						// slave itself is always dropped.
						if(!isFTLinkType || TurnStateData.get().isApOnline(ap)) {
							include.add(masterAp);
						}
						exclude.add(ap);
						// A hint is kept only for a single selected device. Example: an FT slave
						// with param2 5 whose variable 4 reads 3 gets hint 2. A non-FT slave with
						// param2 5 gets hint 5.
						if(devices.size() == 1) {
							if(isFTLinkType) {
								apIndexHint = apLinkParam2 - masterApLinkParam2;
							} else {
								apIndexHint = apLinkParam2;
							}
						}
					}
				}
			} // for(devices)
			// The additions and removals wait until the loop ends, because changing devices while
			// iterating it would throw ConcurrentModificationException.
			if(include != null) {
				for(int ap : include) {
					devices.add(ap);
				}
			}
			if(exclude != null) {
				for(int ap : exclude) {
					devices.remove(ap);
				}
			}
		}

		// Check if device is active; get active devices
		{
			int iOnlineCount = 0;
			int iOfflineCount = 0;
			Vector<Integer> xOnlineDevs = new Vector<Integer>();
			StringBuffer sb = new StringBuffer();
			// The message starts with a localized header, and each offline device id is appended
			// on its own line. It is shown only when at least one device is offline.
			sb.append(Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline") + "\n");
			for(int iDev : devices)
			{
				boolean isOnline = TurnStateData.get().isApOnline(iDev);
				if(isOnline)
				{
					iOnlineCount++;
					xOnlineDevs.add(iDev);
				}
				else
				{
					iOfflineCount++;
					sb.append(Integer.toString(iDev) + "\n");
				}
			}
			if(iOnlineCount == 0)
			{
				Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.NoOnlineDevs"));
				return;
			}
			if(iOfflineCount > 0)
				InfoTextDialog.execute(xOwner, Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline.Title"), sb.toString());

			int[] aDevs = new int[iOnlineCount];
			{
				int p = 0;
				for(Integer xDev : xOnlineDevs)
					aDevs[p++] = xDev;
			}

			// Later steps read 4 from the result for the master check, 10 as the branch id and 26
			// for the OSDP bit.
			int[] aVars = new int[]{
					4,
					9,
					10,
					26
			};

			ConfScannerDialog xConfScan = new ConfScannerDialog(xOwner, aDevs, true, aVars, true);
			xConfScan.setSkipSector01ForVirtual(true);
			xConfScan.start();

			Map<Integer, ConfScannerDialog.ResultRecord> xScanResult = xConfScan.getResult();
			// A null result means the user cancelled the scan.
			if(xScanResult == null)
				return; // cancel

			// Delete virtual devices from "scan result" and operate only on physical devices
			{
				Vector<Integer> xTmp = new Vector<Integer>();
				// Devices are first collected into xTmp and removed afterwards. A device is
				// dropped when its scanned variable 4 does not mark it as master in the link data.
				for(int iDev : aDevs) // use full list ...
				{
					int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(xScanResult, iDev, 4);
					if(!Database.getDeviceLinkDataHolder().isMaster(iDev, iMasterNetId)) {
						xTmp.add(iDev);
					}
				}
				for(Integer xDev : xTmp)
					xScanResult.remove(xDev);
			}
			if(xScanResult.size() == 0)
			{
				Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.OnlineDevsAreAllVirtual"));
				return;
			}

			aDevs = new int[xScanResult.size()];
			{
				int p = 0;
				for(Integer xDev : xScanResult.keySet())
					aDevs[p++]= xDev;
			}

			// Select & delete all partially collected ...
			{
				// Devices with incomplete scan data are removed. If none remain, the work stops;
				// otherwise the user is told that some were skipped.
				int[] devicesToIgnore = ConfScannerDialog.getPartialResultDevices(xScanResult, aDevs, aVars, true);
				if(devicesToIgnore.length > 0) {
					for(int iDevice : devicesToIgnore) xScanResult.remove(iDevice);
				}
				if(devicesToIgnore.length > 0)
				{
					if(xScanResult.size() == 0)
					{
						Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemovedAll"));
						return; // all devices have been removed from result! Stop work!
					}
					Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemoved"));
				}
			}

			// Rebuilt so that aDevs lists exactly the keys left in xScanResult.
			aDevs = new int[xScanResult.size()];
			{
				int p = 0;
				for(Integer xDev : xScanResult.keySet())
					aDevs[p++] = xDev;
			}

			executeImpl(xOwner, aDevs, xScanResult, apIndexHint);
		}
	}

	protected static void executeImpl(JFrame xOwner, int[] aDevs, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult, int apIndexHint)
	{
		if(aDevs == null || aDevs.length < 1)
			return;

		// If we have exactly one device load its current params
		int[] confData = null; // Can be null if we don't have any data
		ArrayList<PortMapEntry> portmap = null; // Can be null if we don't have any port mapping data
		int iGateSm = -1;
		AlarmLineDeviceConf oldAlarmLine1 = null;
		AlarmLineDeviceConf oldAlarmLine2 = null;

		// Only a single device gets prefilled values. With several devices, confData stays null,
		// so the defaults warning is always shown.
		if(aDevs.length == 1)
		{
			int devId = aDevs[0];
			// Load HW configuration
			{
				UnitMemory xCurrentMemHead = ConfScannerDialog.extractSector0FromResult(xScanResult, aDevs[0]);
				if(xCurrentMemHead == null)
					return;

				try {
					// Only when byte 5 equals 108 are 64 shorts read, from offset 28 in steps of 2
					// (bytes 28 to 155).
					if(xCurrentMemHead.getByte(5) == 108) {
						confData = new int[64];
						for(int i = 0; i < 64; i++)
							confData[i] = xCurrentMemHead.getShort(28 + i * 2);
					}
				} catch (UnitMemory.UnitMemoryException xE) {
					Common.logException(xE);
					confData = null;
				}
				try {
					if(xCurrentMemHead.getByte(6) == 108) {
						portmap = new ArrayList<>();
						// Byte 196 holds the entry count in its low 7 bits, and its high bit
						// selects format 2. At most 43 two-byte entries are read, starting at 197.
						int count = xCurrentMemHead.getByte(196) & 0x7F;
						boolean iorecV2 = (xCurrentMemHead.getByte(196) & 0x80) != 0;
						for(int i=0; i<count && i<43; i++) {
							int x1 = xCurrentMemHead.getByte(197 + i * 2 + 0);
							int x2 = xCurrentMemHead.getByte(197 + i * 2 + 1);
							final int ap, line, port;
							boolean invert;
							if(!iorecV2) {
								ap = (x1>>6) & 0x03;
								line = x1 & 0x3F;
								port = x2 & 0x7F;
								invert = (x2 & 0x80) != 0;
							} else { // ioRec version 2
								ap = (x1>>6) & 0x03;
								line = (x1 & 0x3F) | ((x2 & 0x40) != 0 ? 0x40 : 0);
								port = x2 & 0x3F;
								invert = (x2 & 0x80) != 0;
							}

							final int port2;
							// This applies in both formats, so a raw port 62 is always stored as
							// 126.
							if(port == 62) {
								port2 = 126; // expand compressed port value
							} else {
								port2 = port;
							}
							// Entries with an invalid ap, line or port are skipped without notice.
							if(ap < 4 && LogicLine.isLineValid(line) && Port.isPortValid(port2)){
								portmap.add(new PortMapEntry(line, ap, port2, invert));
							}
						}
					}
				} catch (UnitMemory.UnitMemoryException xE) {
					Common.logException(xE);
					portmap = null;
				}
			}

			// Load gateSM !
			SqlConnection xSqlConnection = null;
			try {
				xSqlConnection = SqlPool.alloc();
				// If this query or the alarm-line reads fail, the exception is logged and the
				// values read so far are kept. iGateSm stays -1 if the query fails.
				try(ResultSet xSqlRes = xSqlConnection.query("SELECT\n    GATESM\nFROM\n    DEVICES\nWHERE\n    ID=%s".formatted(
						devId
				))){
					xSqlRes.next();
					iGateSm = xSqlRes.getInt(1);
				}
				// Both alarm lines are looked up by the device's link param1.
				final String linkParam1 = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class).getLinkParam1ById(xSqlConnection, devId);
				oldAlarmLine1 = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class)
						.getAlarmLineDeviceConf(xSqlConnection, linkParam1, AlarmLineType.LINE_1);
				oldAlarmLine2 = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class)
						.getAlarmLineDeviceConf(xSqlConnection, linkParam1, AlarmLineType.LINE_2);
			} catch (Exception xE) {
				Common.logException(xE);
			} finally {
				SqlPool.release(xSqlConnection);
			}
		}

		// If configuration data or/and ports are not loaded, warn about defaults
		if(confData == null || portmap == null) {
			Common.info(xOwner, Common.getStr("ConfEdit.WillGetDefaults"));
			confData  = null;
			portmap = new ArrayList<>();
		}

		HwConf eConfHint = null;
		boolean bDiffConfs = false;
		// Only DOOR, TURNSTILE, GATE and REG count. Example: DOOR, DOOR and an unlisted conf give
		// the hint DOOR, while DOOR plus GATE gives no hint.
		for(int iDev : aDevs)
		{
			HwConf eDevConf = TurnStateData.get().getApHwConf(iDev);
			if(eDevConf != HwConf.DOOR
			&& eDevConf != HwConf.TURNSTILE
			&& eDevConf != HwConf.GATE
			&& eDevConf != HwConf.REG)
				eDevConf = null;
			if(eDevConf != null)
			{
				if(eConfHint == null)
					eConfHint = eDevConf;
				else if(eConfHint != eDevConf)
					bDiffConfs = true;
			}
		}
		if(bDiffConfs)
			eConfHint = null;

		boolean bBranchAvail[] = new boolean[256];
		DevVar.ConfigurationStyle editorStyle = null;

		for(int iDev : aDevs)
		{
			// Variable 10 is the branch id. Every device's style must merge with the first one, or
			// the edit is refused.
			int iBranchId = ConfScannerDialog.extractVarValueFromResult(xScanResult, iDev, 10);

			if(editorStyle == null) {
				editorStyle = DevVar.getConfigurationStyle(iBranchId);
			} else {
				if(!editorStyle.merge(DevVar.getConfigurationStyle(iBranchId))) {
					Common.error(MainWindow.get(), Common.getStr("ConfEdit.DifrentStyles"));
					return;
				}
			}
			// Branch ids outside 1 to 255 still feed the style merge but are not marked as
			// available.
			if(iBranchId >= 1 && iBranchId <= 255)
			{
				bBranchAvail[iBranchId] = true;
			}
		}

		DeviceConf xDeviceConf = null;
		if (confData != null) {
			xDeviceConf = new DeviceConf(editorStyle);

			xDeviceConf.setParams(confData);
			xDeviceConf.setGateSm(iGateSm);
			xDeviceConf.setAlarmLine1(oldAlarmLine1);
			xDeviceConf.setAlarmLine2(oldAlarmLine2);

			xDeviceConf.setPortMap(portmap);

			if(aDevs.length == 1) {
				// Bit 0x0800 of variable 26 sets the OSDP flag, for a single device only.
				xDeviceConf.setOsdpEnabled((xScanResult.get(aDevs[0]).getVarValue(26) & 0x0800) != 0);
			}
		}

		// Style types other than these two end the edit silently.
		if(editorStyle.getType() == DevVar.ConfigurationStyle.ControllerType.OLD_CONTROLLER) {
			// Get new values from DeviceConfEditor (the main input window)
			xDeviceConf = DeviceConfEditor.execute(xOwner, xDeviceConf, eConfHint, bBranchAvail, editorStyle);
		} else if(editorStyle.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
			// Get new values from DeviceConfEditorU (the main input window)
			xDeviceConf = DeviceConfEditorU.execute(xOwner, xDeviceConf, eConfHint, bBranchAvail, editorStyle, apIndexHint, aDevs);
		} else {
			return;
		}
		if(xDeviceConf == null)
			return; // cancel


		// Now (new values are gathered) write new configuration
		boolean bWriteGateSm = xDeviceConf.getGateSm() != iGateSm;

		// Write new gate state machine
		if(bWriteGateSm)
		{
			SqlConnection xSqlConnection = null;
			try {
				xSqlConnection = SqlPool.alloc();
				for(int iDevice : aDevs)
					xSqlConnection.update("UPDATE DEVICES SET GATESM=" + xDeviceConf.getGateSm() + " WHERE ID=" + iDevice);
			} catch (Exception xE) {
				Common.logException(xE);
				System.out.println("xE: " + xE);
			} finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}

		boolean alarmLinesChanged = false;
		// Both alarm lines share one transaction, and commit runs only after both have been
		// applied. Any exception is logged, and the write dialog still runs afterwards.
		try (SyncTransaction transaction = new SyncTransaction()) {
			final boolean alarmLine1NeedSync = applyAlarmLine(aDevs, transaction,
					DeviceConf.isBranchAvail(bBranchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e310Branches),
					AlarmLineType.LINE_1,
					xDeviceConf.getAlarmLine1(),
					oldAlarmLine1
			);
			final boolean alarmLine2NeedSync = applyAlarmLine(aDevs, transaction,
					DeviceConf.isBranchAvail(bBranchAvail, ControllerInfo.e4Branches),
					AlarmLineType.LINE_2,
					xDeviceConf.getAlarmLine2(),
					oldAlarmLine2
			);
			alarmLinesChanged = alarmLine1NeedSync || alarmLine2NeedSync;
			transaction.commit();
		} catch (Exception e) {
			Common.logException(e);
		}

		// Write configuration to devices
		ConfWriteDialog.execute(xOwner, aDevs, xDeviceConf, bWriteGateSm, alarmLinesChanged, xScanResult);
	}

	/**
	 * Apply alarm line config to devices within the given transaction.
	 *
	 * @param devs Device ids
	 * @param transaction Transaction to execute in
	 * @param branchAvailable True if device has required alarm line support
	 * @param lineType Type of alarm line
	 * @param newAlarmLine New line config to apply
	 * @param oldAlarmLine Previous line config, used to skip update if nothing changed
	 * @return True if alarm line should be synced after write operation
	 */
	@NullMarked
	private static boolean applyAlarmLine(
			int[] devs,
			SyncTransaction transaction,
			boolean branchAvailable,
			AlarmLineType lineType,
			AlarmLineDeviceConf newAlarmLine,
			@Nullable AlarmLineDeviceConf oldAlarmLine
	) throws SQLException {
		// There are three cases. If the branch is supported and the line is unchanged, nothing is
		// written and the result is false. If it is supported and changed, the new config is
		// written and the result is true. If it is unsupported, the default config is written and
		// the result is false. With several devices oldAlarmLine is null, so a supported line is
		// always written.
		final boolean needSync;
		final AlarmLineDeviceConf confToApply;

		if(branchAvailable) {
			if(Objects.equals(newAlarmLine, oldAlarmLine)) {
				return false;
			}

			needSync = true;
			confToApply = newAlarmLine;
		} else {
			needSync = false;
			confToApply = AlarmLineDeviceConf.getDefault();
		}

		// Each device gets its own queued step, which looks up that device's link param1 before
		// updating.
		for(int devId : devs) {
			transaction.execute(connection -> {
				final AlarmLineRepository repository = RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class);
				final String linkParam1 = repository.getLinkParam1ById(connection, devId);
				repository.updateAlarmLineDeviceConf(connection, lineType, confToApply, linkParam1);
			});
		}

		return needSync;
	}
}
