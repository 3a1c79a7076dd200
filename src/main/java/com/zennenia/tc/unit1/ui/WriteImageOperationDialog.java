/*
 * Writes a raw binary memory image to each controller in a list, asking the user for a .bin file
 * for each device. progressProcess walks the devices in order: it opens a file chooser, takes the
 * per-device global lock and calls writeImage. writeImage checks the scan results and builds a
 * UnitMemory sized by the device's capability index. It then loads and checks the image, requests
 * a format through SyncDb, writes the image and logs the elapsed time.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.io.File;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class WriteImageOperationDialog extends ProgressDialog {
	int[] devices;
	Map<Integer, ConfScannerDialog.ResultRecord> confScanResult;

	protected WriteImageOperationDialog(JDialog xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		super(xOwner, Common.getStr("Unit1.WriteImageOperationDialog.Title"));
		setCancelable(true, null);
		setTextFieldVisible(true);
		setCloseAfterCompletion(true);
		devices = iDevices;
		confScanResult = xConfScanResult;
	}

	@Override
	protected void progressProcess() {
		// The link data is refreshed here rather than in execute, before writeImage calls
		// isMaster.
		Database.getDeviceLinkDataHolder().updateFromDb();
		double dProgressStep = 100.0/devices.length;
		double dProgress1 = 0;
		double dProgress2 = dProgressStep;
		ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("Unit1.WriteImageOperationDialog.BinFileFilterDesc"));
		xFilter.addExtension("bin");
		for (int i=0; i<devices.length; i++) {
			int iDevice = devices[i];
			// Cancellation is checked before each file prompt. Dismissing the chooser also ends
			// the run for this device and every later one.
			if (toBeTerminated()) { Common.info(this, Common.getStr("Unit1.WriteImageOperationDialog.Canceled")); return; }
			KeepPathFileChooser xFileChooser = new KeepPathFileChooser("WriteImageOperationDialog.LastDir");
			xFileChooser.setDialogTitle(String.format(Common.getStr("Unit1.WriteImageOperationDialog.SelectImageFile"), iDevice));
			xFileChooser.setFileFilter(xFilter);
			int r = xFileChooser.showOpenDialog(this);
			if (r!=JFileChooser.APPROVE_OPTION) { Common.info(this, Common.getStr("Unit1.WriteImageOperationDialog.Canceled")); return; }
			GlobalLock glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevice, this);
			if (glock.lock()) {
				try {
					writeImage(iDevice, dProgress1, dProgress2, xFileChooser.getSelectedFile());
				} finally {
					glock.unlock();
				}
			} else {
				// A lock failure only logs a line; auto-close stays on and the next device is
				// tried.
				addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.FailedToLockAp")+" "+iDevice);
			}
			dProgress1 += dProgressStep;
			dProgress2 += dProgressStep;
		}
		setProgressValue(100);
		addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.Done"));
		try { Thread.currentThread().sleep(2000); } catch (Exception xE) { Common.logException(xE); }
	}

	public static void execute(JDialog xOwner, int[] iDevices, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		WriteImageOperationDialog xInstance = new WriteImageOperationDialog(xOwner, iDevices, xConfScanResult);
		xInstance.start();
	}

	protected void writeImage(int iDevice, double dProgressMin, double dProgressMax, File xImageFile) {
		addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.Head")+" "+iDevice+"...");
		int iMasterNetId = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_FIRSTNETID); //master_net_id
		// Missing scan data shows an error message and skips this device, leaving auto-close on.
		if (iMasterNetId==-1) {
			Common.error(this, Common.getStr("Unit1.WriteImageOperationDialog.Log.DataNA"));
			return;
		}
		if (!Database.getDeviceLinkDataHolder().isMaster(iDevice, iMasterNetId)) {
			addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.SkippedDueToMasterId"));
			return;
		}
		int iHwCap = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_HWCAP);
		// The layout follows the capabilities that both the hardware and the software report.
		int iSwCap = ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_SWCAP);
		if (iHwCap==-1 || iSwCap==-1) {
			Common.error(this, Common.getStr("Unit1.WriteImageOperationDialog.Log.DataNA"));
			return;
		}
		// Only bits set in both values count, e.g. 0b0110 & 0b0011 gives 0b0010. The same index
		// sizes the memory and checks the loaded image.
		int iCapIndex = iHwCap&iSwCap;
		UnitMemory xMemory = new UnitMemory(iCapIndex);
		try {
			xMemory.loadBin(xImageFile);
		} catch (Exception xE) {
			Common.logException(xE);
			addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.LoadFailed")+" "+xImageFile.toString());
			return;
		}
		if (!xMemory.isCompatibleWithCapIndex(iCapIndex)) {
			addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.imageIsNotCompatible"));
			return;
		}
		// The format request comes only after the image has loaded and passed the check, so a bad
		// or incompatible file returns before any format request or write.
		if (!SyncDb.get().requestFormat(iDevice)) {
			addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.FailedToReqFormat")+" "+iDevice);
			return;
		}
		long lTime = System.nanoTime();
		int r = xMemory.writeToDevice(iDevice, true, this, dProgressMin, dProgressMax);
		// Any result other than EXTMEM_OK is logged with its code and text, and auto-close is
		// turned off.
		if (r!=UnitMemory.EXTMEM_OK) {
			addLogLine(Common.getStr("Unit1.WriteImageOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
			setCloseAfterCompletion(false);
			return;
		}
		lTime = System.nanoTime() - lTime;
		// Elapsed nanoseconds converted to seconds, e.g. 2,500,000,000 ns gives 2.5.
		double dTime = (((double)lTime)/1E09);
		addLogLine(String.format(Common.getStr("Unit1.WriteImageOperationDialog.Log.Ok"), dTime));
	}
}
