/*
 * Writes database contents to a list of controllers from a background progress dialog.
 * executeWriteAllAccessable builds a device mask from all available devices, optionally chosen by
 * the user and limited by the user's AP restriction. executeWriteSubset keeps the online,
 * network-linked masters whose scan data is complete. execute then starts the dialog.
 * progressProcess loads the licence id, personal data and non-obsolete access rules once, then
 * calls writeDb for each device while holding a per-device global lock. writeDb checks the scan
 * results and the sector 0 file table, then hands off to DbV1, DbV23, DbV4 or DbV5 according to
 * the file formats found.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.unit1.fw.DbCommon;
import com.zennenia.tc.unit1.fw.DbV1;
import com.zennenia.tc.unit1.fw.DbV23;
import com.zennenia.tc.unit1.fw.DbV4;
import com.zennenia.tc.unit1.fw.DbV5;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.PersonalDbData;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.fw.UnitMemoryFile;
import com.zennenia.tc.users.ActiveUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class WriteDbOperationDialog extends ProgressDialog {
	/**
	 * Device numbers, processed in array order; each one gets an equal share of the progress bar.
	 */
	private int[] devices;
	/**
	 * Scan results keyed by device number. writeDb reads the net id, net-id count, capabilities
	 * and sector 0 from this map, and the format writers receive the same map.
	 */
	private Map<Integer, ConfScannerDialog.ResultRecord> confScanResult;
	/**
	 * Stays -1 until progressProcess runs; after that it holds 0 or the numeric licence number,
	 * which is passed to every format writer.
	 */
	private int haspId = -1;

	/**
	 * Shared by both constructors: cancel is allowed, the text log is shown and auto-close is on
	 * by default. Failure paths in writeDb and progressProcess turn auto-close off.
	 */
	protected void initCommon(int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		setCancelable(true, null);
		setTextFieldVisible(true);
		setCloseAfterCompletion(true);
		devices = iDevices;
		confScanResult = xConfScanResult;
	}

	protected WriteDbOperationDialog(JDialog xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		super(xOwner, Common.getStr("Unit1.WriteDbOperationDialog.Title"));
		initCommon(iDevices, xConfScanResult);
	}

	protected WriteDbOperationDialog(JFrame xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		super(xOwner, Common.getStr("Unit1.WriteDbOperationDialog.Title"));
		initCommon(iDevices, xConfScanResult);
	}

	@Override
	protected void progressProcess() {
		addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.Preparation"));
		// The value is parsed from the licence number after one leading 'H' is stripped, e.g.
		// "H1234" gives 1234. A missing, empty or non-numeric value leaves 0.
		haspId = 0;
		String licenceNumber = ModuleManager.get().getStr(LicenceField.LICENCE_NUMBER);
		if (licenceNumber!=null && licenceNumber.length()>0) {
			if (licenceNumber.charAt(0)=='H') {
				licenceNumber = licenceNumber.substring(1);
			}
			try {
				haspId = Integer.parseInt(licenceNumber);
			} catch (Exception e) {
				//not a number, haspId stays 0
			}
		}
		// Loaded once before the loop, so every device is written from the same data.
		Database.getPersonalDataHolder().updateFromDb();
		PersonalDbData xPersonalDbData = new PersonalDbData();
		xPersonalDbData.loadFromDb();
		//reading access rules
		Map<Integer, AccessRule> rulesHolder = new HashMap<>();
		List<AccessRule> rules = RepositoryProvider.getInstance()
				.getRepository(AccessRuleRepo.class).getAccessRulesWithoutObsolete();
		// Rules are indexed by id for lookup by the writers; a later rule with a duplicate id
		// replaces the earlier one.
		rules.forEach(item -> rulesHolder.put(item.getId(), item));

		// Each device gets the slice [dProgress1, dProgress2] of 0..100. With 4 devices the step
		// is 25, so the device at index 2 reports between 50 and 75.
		double dProgressStep = 100.0/devices.length;
		double dProgress1 = 0;
		double dProgress2 = dProgressStep;
		for (int i=0; i<devices.length; i++) {
			// Cancellation is checked only between devices, so a write already in progress runs to
			// its end.
			if (toBeTerminated()) { Common.info(this, Common.getStr("Unit1.WriteDbOperationDialog.Canceled")); return; }
			int iDevice = devices[i];
			// The lock id is a base plus the device number, so each device's memory has its own
			// lock. The lock is released in finally even if writeDb throws.
			GlobalLock glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevice, this);
			if (glock.lock()) {
				try {
					writeDb(iDevice, dProgress1, dProgress2, xPersonalDbData, rulesHolder);
				} finally {
					glock.unlock();
				}
			} else {
				// A lock failure logs an error, turns auto-close off and moves on to the next
				// device.
				addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.FailedToLockAp")+" "+iDevice);
				setCloseAfterCompletion(false);
			}
			dProgress1 += dProgressStep;
			dProgress2 += dProgressStep;
		}
		setProgressValue(100);
		addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.Done"));
		// Pauses two seconds after the final log line; an interruption is only logged.
		try { Thread.currentThread().sleep(2000); } catch (Exception xE) { Common.logException(xE); }
	}

	/**
	 * Refreshes the link data that isMaster uses in writeDb before the dialog starts.
	 */
	public static void execute(JDialog xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		Database.getDeviceLinkDataHolder().updateFromDb();
		WriteDbOperationDialog xInstance = new WriteDbOperationDialog(xOwner, iDevices, xConfScanResult);
		xInstance.start();
	}

	/**
	 * Used by executeWriteSubset with its filtered, sorted device list.
	 */
	private static void execute(JFrame xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		Database.getDeviceLinkDataHolder().updateFromDb();
		WriteDbOperationDialog xInstance = new WriteDbOperationDialog(xOwner, iDevices, xConfScanResult);
		xInstance.start();
	}

	protected void writeDb(int iDevice, double dProgressMin, double dProgressMax, PersonalDbData xPersonalDbData,
						   Map<Integer, AccessRule> xRuleDataHolder) {
		addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.Head")+" "+iDevice+"...");
		int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_FIRSTNETID); //master_net_id
		int iNetIdCount = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_NETIDCOUNT); //net_id_count
		// A value of -1 means the variable is missing from the scan; a net-id count above four
		// also stops this device. This path shows an error message and leaves auto-close on.
		if (iMasterNetId==-1 || iNetIdCount==-1 || iNetIdCount>4) {
			Common.error(this, Common.getStr("Unit1.WriteDbOperationDialog.Log.DataNA"));
			return;
		}
		// Only the master of its net-id group is written; any other device is skipped and
		// auto-close is turned off.
		if (!Database.getDeviceLinkDataHolder().isMaster(iDevice, iMasterNetId)) {
			addLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.SkippedDueToMasterId"));
			setCloseAfterCompletion(false);
			return;
		}
		//CHECKING AP CAPABILITIES
		int caps = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_CAPS);
		// The low byte of the capabilities word is the database version. A missing value (-1)
		// gives 0xFF here, so only version 2 is refused.
		int dbVer = caps&0xFF;
		//-1 - not available
		if (dbVer==2) {
			addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.SkippedDueToVas"));
			return;
		}
		UnitMemory xMemHead = ConfScannerDialog.extractSector0FromResult(confScanResult, iDevice);
		if (xMemHead==null) { addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.DataNA")); setCloseAfterCompletion(false); return; }
		try {
			// The first byte of sector 0 must be 0x6C. Any other value, or a read error, is
			// reported as unformatted memory.
			if (xMemHead.getByte(0)!=0x6C) { addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.memIsNotFormatted")); setCloseAfterCompletion(false); return; }
		} catch (UnitMemory.UnitMemoryException xE) {
			Common.logException(xE);
			addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.memIsNotFormatted")); setCloseAfterCompletion(false); return;
		}
		UnitMemoryFile xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_KEYS);
		xMemoryFile.getDescOffset();
		xMemoryFile.getInt(0);
		xMemoryFile.getInt(4);
		// Byte 8 of each file entry is read as that file's format. The key, rule and key-rule
		// files are read in turn.
		int iKeyFileFormat = xMemoryFile.getByte(8);
		xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_RULES);
		xMemoryFile.getDescOffset();
		xMemoryFile.getInt(0);
		xMemoryFile.getInt(4);
		int iRuleFileFormat = xMemoryFile.getByte(8);
		xMemoryFile = new UnitMemoryFile(xMemHead, UnitMemoryFile.FILEIDX_KEYRULE);
		int iKeyRuleFileLen = xMemoryFile.getInt(4);
		int iKeyRuleFileFormat = xMemoryFile.getByte(8);
		// Key-rule formats 1 and 2 need a key-rule file length above 1; otherwise the device is
		// skipped and auto-close is turned off.
		if ((iKeyRuleFileFormat==1 || iKeyRuleFileFormat==2) && (iKeyRuleFileLen<=1)) {
			//no key space; log and skip a controller
			addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.noKeySpace"));
			setCloseAfterCompletion(false);
			return;
		}
		if (DbCommon.DEBUG_EXPTIME) Common.log("DEBUG_EXPTIME/Write: iDevice="+iDevice+". iKeyRuleFileFormat="+iKeyRuleFileFormat+", iKeyFileFormat="+iKeyFileFormat+", iRuleFileFormat="+iRuleFileFormat);
		//branching version...
		if (iKeyRuleFileFormat==1 || iKeyRuleFileFormat==2 || iKeyRuleFileFormat==3 || iKeyRuleFileFormat==4) {
			DbV5.execute(confScanResult, iDevice, haspId, this, dProgressMin, dProgressMax, xPersonalDbData, xRuleDataHolder, iKeyRuleFileFormat);
		} else if (iKeyFileFormat==1 && iRuleFileFormat==1) {
			DbV1.execute(confScanResult, iDevice, haspId, this, dProgressMin, dProgressMax, xRuleDataHolder);
		} else if (iKeyFileFormat==2 && iRuleFileFormat==2) {
			// DbV23 receives the key and rule format numbers so it can tell the 2/2 case from the
			// 2/3 case.
			DbV23.execute(confScanResult, iDevice, haspId, this, dProgressMin, dProgressMax, 2, 2, xRuleDataHolder);
		} else if (iKeyFileFormat==2 && iRuleFileFormat==3) {
			DbV23.execute(confScanResult, iDevice, haspId, this, dProgressMin, dProgressMax, 2, 3, xRuleDataHolder);
		} else if (iKeyFileFormat==2 && iRuleFileFormat==4) {
			DbV4.execute(confScanResult, iDevice, haspId, this, dProgressMin, dProgressMax, xPersonalDbData, xRuleDataHolder);
		} else {
			addErrorLogLine(Common.getStr("Unit1.WriteDbOperationDialog.Log.wrongFormat"));
		}
		// Reached after every branch, including the unrecognised-format line, so each device that
		// passed the checks above gets a user-log entry.
		UserLog.logAp(iDevice, Common.getStr("UserLog.hwtab.writeDbDone"));
	}

	public static void executeWriteSubset(JFrame xOwner, ApMask xDevsToUpdate) {
		Database.getDeviceLinkDataHolder().updateFromDb();
		ApMask xTargetDevices = new ApMask();
		int iTargetCount = 0;
		StringBuffer offlineMsg = null;
		// Ids 1 to 65535 are tested. Only online devices with FT or Ethernet-type links become
		// targets; offline ones are gathered into a single info dialog.
		for (int i=1; i<65536; i++) {
			if (xDevsToUpdate.get(i)) {
				DeviceLinkDataHolder.LinkType lt = Database.getDeviceLinkDataHolder().getLinkType(i);
				if ((lt==DeviceLinkDataHolder.LinkType.FT) || (lt==DeviceLinkDataHolder.LinkType.ETH) || (lt==DeviceLinkDataHolder.LinkType.ETHACTIVE) || (lt==DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)) {
					if (TurnStateData.get().isApOnline(i)) {
						xTargetDevices.set(i);
						iTargetCount++;
					} else {
						if (offlineMsg==null) {
							offlineMsg = new StringBuffer();
							offlineMsg.append(Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline")+"\n");
						}
						offlineMsg.append(Integer.toString(i)+"\n");
					}
				}
			}
		}
		if (offlineMsg!=null) {
			InfoTextDialog.execute(MainWindow.get(), Common.getStr("GroupDevicesOperation.All.SomeDevsAreOffline.Title"), offlineMsg.toString());
		}
		if (iTargetCount==0) {
			Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.NoOnlineDevs"));
		} else {
			int[] aDevs = new int[iTargetCount];
			int p = 0;
			for (int i=1; i<65536; i++) {
				if (xTargetDevices.get(i)) aDevs[p++] = i;
			}
			int[] aVars = new int[3];
			aVars[0] = DevVar.FE_VAR_FIRSTNETID; //master_net_id
			aVars[1] = DevVar.FE_VAR_NETIDCOUNT; //net_id_count
			aVars[2] = DevVar.FE_VAR_CAPS; //ap_capabilities
			ConfScannerDialog xConfScan1 = new ConfScannerDialog(MainWindow.get(), aDevs, true, aVars, true);
			xConfScan1.setSkipSector01ForVirtual(true);		//skip sectors 0-1 for virtual controllers
			xConfScan1.start();
			Map<Integer, ConfScannerDialog.ResultRecord> xScanResult = xConfScan1.getResult();
			// A null scan result ends the whole operation without a message.
			if (xScanResult==null) return;
			//remove slave controllers
			Vector<Integer> xTmp = new Vector<>();
			for (int iDev : aDevs) {
				// A device with no FIRSTNETID value is passed to isMaster as -1; any device that
				// isMaster rejects is dropped.
				int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(xScanResult, iDev, DevVar.FE_VAR_FIRSTNETID);
				if (!Database.getDeviceLinkDataHolder().isMaster(iDev, iMasterNetId)) {
					xTmp.add(iDev);
				}
			}
			for (Integer xDev : xTmp) xScanResult.remove(xDev);
			if (xScanResult.size()==0) {
				Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.OnlineDevsAreAllVirtual"));
				return;
			}
			//collect remaining master devices
			aDevs = new int[xScanResult.size()];
			p = 0;
			for (Integer xDev : xScanResult.keySet()) {
				aDevs[p++] = xDev;
			}
			// Devices missing critical variables are removed, and the user is told whether some or
			// all of them were removed.
			int[] devicesToIgnore = ConfScannerDialog.getPartialResultDevices(xScanResult, aDevs, aVars, true);        //vars, critical_only
			if (devicesToIgnore.length>0) {
				for (int iDevice: devicesToIgnore) {
					xScanResult.remove(iDevice);
				}
			}
			if (devicesToIgnore.length>0) {
				if (xScanResult.size()==0) {
					Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemovedAll"));
					return;
				} else {
					Common.info(xOwner, Common.getStr("GroupDevicesOperation.All.partialColDevsRemoved"));
				}
			}
			//fetching remaining devices to an array
			aDevs = new int[xScanResult.size()];
			p = 0;
			for (Integer xDev : xScanResult.keySet()) {
				aDevs[p++] = xDev;
			}
			// Sorted so devices are written in ascending order, without relying on the map's key
			// order.
			Arrays.sort(aDevs);
			execute(xOwner, aDevs, xScanResult);
		}
	}

	public static void executeWriteAllAccessable(JFrame xOwner) {
		ApMask apMask = new ApMask();
		try {
			// Starts from every available device. If the MISC_WRITEDB_CHOOSEAP setting is
			// non-zero, the user picks objects instead, groups are dropped, and the remaining
			// items form the mask.
			apMask.setAllAvailable(false);
			if (Globals.get().getInt("MISC_WRITEDB_CHOOSEAP") != 0) {
				Set<HwDataItem> resultSet = ObjectsChooser.execute(Common.getStr("Common.Select"),
						Database.getHwDataHolder().getTreeData(), Collections.emptyList());
				resultSet.removeIf(HwDataItem::isGroup);
				ApMask newApMask = new ApMask((Collection) resultSet);
				if (newApMask.equals(apMask)) {
					return;
				}
				apMask = newApMask;
			}
			if(ActiveUser.getUser().isApRestriction()) {
				// Users with an AP restriction reach only devices that are in both masks.
				apMask.andWith(ActiveUser.getUser().getApMask());
			}
		} catch (Exception e) {
			// Any failure while building the mask shows a database-access error and nothing is
			// written.
			Common.logException(e);
			Common.error(xOwner, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		executeWriteSubset(xOwner, apMask);
	}
}
