/*
 * Runs a firmware update over a set of devices. execute asks for an .mcu image, scans each
 * device's variables through ConfScannerDialog, drops devices with incomplete scans, and starts
 * the dialog. progressProcess walks the devices in order and gives each an equal slice of the
 * progress bar. For devices without caps bit 0x8000 it also takes a per-device global lock and
 * requests a format first. processDevice compares the image with the device's branch, sub-branch
 * and revision, reuses a saved user decision or asks for one, then calls updateDeviceNew (through
 * the UpgradeService) or updateDeviceOld (direct memory writes plus a reset cycle); the cancel-all
 * flag and saved decisions persist across devices for one run.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.upgrade.UpgradeListener;
import com.zennenia.tc.hwtab.upgrade.UpgradeListenerAdapter;
import com.zennenia.tc.hwtab.upgrade.UpgradeService;
import com.zennenia.tc.hwtab.upgrade.UpgradeServiceImpl;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestMcu;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.resultcode.UpgradeResultCode;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.McuFile;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JFileChooser;

/**
 * One instance handles one run; the device list, the scan map keyed by device number and the
 * parsed image are fixed at construction and only read afterwards.
 */
public class UpdateCodeOperationDialog extends ProgressDialog {
	
	/**
	 * Devices in processing order; after execute's filtering, every entry here has a matching key
	 * in scanResult, which processDevice and updateDeviceOld read by device number.
	 */
	private final Collection<Integer> devices;
	private final Map<Integer, ConfScannerDialog.ResultRecord> scanResult;
	private final McuFile mcuFile;
	
	/**
	 * Answers the user asked to reuse; a later device whose current branch, both match flags and
	 * revision kind equal a saved entry gets that answer without the action dialog being shown.
	 */
	private final Collection<SavedDecision> savedDecisions = new ArrayList<SavedDecision>();
	
	/**
	 * Set by processDevice when the user chooses cancel-all; progressProcess checks it before each
	 * device, so the remaining devices are not touched.
	 */
	private boolean bCancelAll = false;
	
	private final UpgradeService upgradeService;
	
	/**
	 * How the image's revision relates to the device's current one; an image revision of 0 is
	 * classed as experimental whatever the current revision is.
	 */
	private enum TargetRevKind {
		GREATER_THAN_CURRENT, LESS_THAN_CURRENT, EQUALS_TO_CURRENT,
        IS_EXPERIMENTAL
	}
	
	/**
	 * A reusable answer: the first four fields form the lookup key and the last two the answer;
	 * the sub-branch number itself is not part of the key, only whether it matched.
	 */
	private static class SavedDecision {
		
		private final int currentBranch;
		private final boolean branchesMatch;
		private final boolean subBranchesMatch;
		
		private final TargetRevKind targetRevKind;
		
		private final boolean updateIt;
		private final boolean saveMemory;
		
		public SavedDecision(int currentBranch, boolean isBranchesMatch, boolean isSubBranchesMatch, TargetRevKind targetRevKind,
				boolean updateIt, boolean saveMemory) {
			this.currentBranch = currentBranch;
			this.branchesMatch = isBranchesMatch;
			this.subBranchesMatch = isSubBranchesMatch;
			
			this.targetRevKind = targetRevKind;
			
			this.updateIt = updateIt;
			this.saveMemory = saveMemory;
		}

		public int getCurrentBranch() {
			return currentBranch;
		}

		public boolean isBranchesMatch() {
			return branchesMatch;
		}

		public boolean isSubBranchesMatch() {
			return subBranchesMatch;
		}

		public TargetRevKind getTargetRevKind() {
			return targetRevKind;
		}

		public boolean isUpdateIt() {
			return updateIt;
		}

		public boolean isSaveMemory() {
			return saveMemory;
		}
	}

	/**
	 * Only execute builds this, after the scan; requireNonNull makes a missing service fail here
	 * rather than partway through a device update.
	 */
	private UpdateCodeOperationDialog(Window xOwner, Collection<Integer> xDevices, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult, McuFile xMcuFile, UpgradeService upgradeService) {
		super(xOwner, Common.getStr("Unit1.UpdateCodeOperationDialog.Title"));
		
		setCancelable(true, null);
		setTextFieldVisible(true);
		// Keeps the window and its log open after the run so the per-device results can be read.
		setCloseAfterCompletion(false);

		devices = xDevices;
		scanResult = xScanResult;
		mcuFile = xMcuFile;
        this.upgradeService = Objects.requireNonNull(upgradeService);
	}

	/**
	 * Handles one device inside its progress slice dProgress1..dProgress2, passed on to whichever
	 * update path is chosen.
	 */
	protected void processDevice(int iDevice, double dProgress1, double dProgress2, boolean newController) {
		int iCurrentBranch = ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_SWREVBRANCH);
		// A negative sub-branch from the scan is treated as 0 before it is compared with the
		// image's sub-branch.
		int iCurrentSubBranch = Math.max(ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_SUBBRANCH), 0);
		int iCurrentRevision = ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_SWREVISION);
				
		int iMcuBranch = mcuFile.getBranch();
		int iMcuSubBranch = mcuFile.getSubBranch();
		int iMcuRevision = mcuFile.getRevision();
				
		boolean bBranchesMatch = (iCurrentBranch == iMcuBranch);
		boolean bSubBranchesMatch = (iCurrentSubBranch == iMcuSubBranch);

		TargetRevKind eNewRevKind;

		// Order matters: the zero test comes first, so an image revision 0 against a device
		// revision 0 is experimental, not equal; image 12 against device 10 gives
		// GREATER_THAN_CURRENT.
		if (iMcuRevision == 0)
			eNewRevKind = TargetRevKind.IS_EXPERIMENTAL;
		else if (iMcuRevision > iCurrentRevision)
			eNewRevKind = TargetRevKind.GREATER_THAN_CURRENT;
		else if (iMcuRevision < iCurrentRevision)
			eNewRevKind = TargetRevKind.LESS_THAN_CURRENT;
		else
			eNewRevKind = TargetRevKind.EQUALS_TO_CURRENT;

		SavedDecision xDecision = null;
		// The loop does not stop at the first hit, so when several saved entries match, the last
		// one added wins.
		for (SavedDecision xDecision0: savedDecisions)
			if (xDecision0.getCurrentBranch() == iCurrentBranch &&
				xDecision0.isBranchesMatch() == bBranchesMatch &&
				xDecision0.isSubBranchesMatch() == bSubBranchesMatch &&
				xDecision0.getTargetRevKind() == eNewRevKind)
				xDecision = xDecision0;
		
		// No saved answer fits, so the user is asked; the dialog also gets newController so it can
		// reflect the update path.
		if (xDecision == null) {
			UpdateCodeActionDialog.Decision xAction =
				UpdateCodeActionDialog.execute(
					this, iDevice,
					iCurrentBranch, iCurrentSubBranch, iCurrentRevision,
					mcuFile, newController);
		
			// Cancel-all leaves this device, and progressProcess processes no further devices.
			if (xAction.isCancelAll()) {
				bCancelAll = true;
				return;
			}
			
			// The decision is built even when it is not saved, because the code below needs it for
			// this device.
			xDecision = new SavedDecision(iCurrentBranch, bBranchesMatch, bSubBranchesMatch, eNewRevKind,
					xAction.isUpdateCurrentDevice(),
					xAction.isSaveMemory());
			
			if (xAction.isSaveDecision())
				savedDecisions.add(xDecision);
		}
		
		// newController selects the service-based path; saveMemory only affects the old path.
		if (xDecision.isUpdateIt()) {
			if (newController) {
				updateDeviceNew(iDevice, dProgress1, dProgress2);
			} else {
				updateDeviceOld(iDevice, dProgress1, dProgress2, xDecision.isSaveMemory());
			}
		} else {
			// A "no" answer only logs the skip; the device's slice of the bar is left without
			// progress updates.
			addLogLine(
				Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + " " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.Skipped") + ".");
		}
	}
	
	@Override
	protected void progressProcess() {
		// Each device gets an equal share of 0..100; with 4 devices the step is 25 and the second
		// device runs from 25 to 50.
		final double dProgressStep = 100.0 / devices.size();
		
		double dProgress1 = 0;
		double dProgress2 = dProgressStep;
		boolean newController;
		
		for (Integer iDevice: devices) {
			if (bCancelAll)
				break;
			
			setProgressValue(dProgress1);
			
			int caps = ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_CAPS);
            // Caps bit 0x8000 picks the update path for this device and also decides whether the
            // lock and format request below apply.
            newController = (caps & 0x8000) != 0;

            // The lock id is the device-memory base plus the device number, so each device has its
            // own lock.
            GlobalLock glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevice, this);
			
			// A failed lock only logs; the loop still advances the progress window and moves to
			// the next device.
			if (!newController && !glock.lock()) {
				addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.FailedToLockAp") + " " + iDevice);
			} else {
				try {
					// For old-path devices the format request must succeed before processDevice
					// runs; new-path devices skip it.
					if (!newController && !SyncDb.get().requestFormat(iDevice)) {
						addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.FailedToReqFormat") + " " + iDevice);
					} else {
		                processDevice(iDevice, dProgress1, dProgress2, newController);
					}
				} finally {
					// Reached only when the lock was taken (old path), so the unlock pairs with
					// the successful lock above.
					if (!newController)
						glock.unlock();
				}
			}
			
			// Advanced for every device, including skipped or failed ones, so later slices stay
			// aligned.
			dProgress1 += dProgressStep;
			dProgress2 += dProgressStep;
		}
		
		// Also reached after a cancel-all break, so the bar still ends at 100.
		setProgressValue(100.0);
		
		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.Done"));
		
		MainWindow.get().notifyNeedWriteDb();
	}

	public static void execute(Window xOwner, int[] iDevices) {
		// A mutable copy, because devices with incomplete scans are removed from it later.
		List<Integer> xDevices = new ArrayList<>(Arrays.stream(iDevices).boxed().toList());
		
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("Unit1.UpdateCodeOperationDialog.McuFileFilterDesc"));
        xFilter.addExtension("mcu");
        
        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("UpdateCodeOperationDialog.LastDir");
        xFileChooser.setDialogTitle(Common.getStr("Unit1.UpdateCodeOperationDialog.SelectMcuFile"));
        xFileChooser.setFileFilter(xFilter);
        
		int r = xFileChooser.showOpenDialog(xOwner);
        
        // Cancelling the chooser ends here, before any scan.
        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }

        McuFile xMcuFile;
        try {
        	File xFile = xFileChooser.getSelectedFile();
            xMcuFile = new McuFile(xFile);
        } catch (McuFile.McuFileException xE) {
			Common.logException(xE);
			Common.error(xOwner, Common.getStr("Unit1.UpdateCodeOperationDialog.ErrorReadingMcuFile"));
        	return;
        }

        // ConfScannerDialog takes an int array, so the list is copied back.
        int[] aDevices = new int[xDevices.size()];
        int p = 0;
        
        for (int iDevice: xDevices)
        	aDevices[p++] = iDevice;
       
        Map<Integer, ConfScannerDialog.ResultRecord> xNewScanResult = 
        		ConfScannerDialog.execute(
        			xOwner, aDevices,
        			true,
        			getRequestedVars(),
        			false
        		);
        
        // A null result means the scan did not complete, so nothing is updated.
        if (xNewScanResult == null)
        	return;
        
        // Devices lacking any required variable are removed from both the list and the map,
        // keeping them in step for the lookups by device number during the run.
        int[] devicesToIgnore = ConfScannerDialog.getPartialResultDevices(xNewScanResult, aDevices, getRequiredVars(), false);
        if (devicesToIgnore.length > 0) {
        	for (int iDevice: devicesToIgnore) {
        		xDevices.remove(Integer.valueOf(iDevice));
        		xNewScanResult.remove(iDevice);
        	}
        }
        
        if (devicesToIgnore.length > 0) {
        	// If every device was removed the user is told and the run stops; otherwise the user
        	// is told and the remaining devices go ahead.
        	if (xNewScanResult.size() == 0) {
        		Common.info(xOwner, Common.getStr("Unit1.UpdateCodeOperationDialog.partialColDevsRemovedAll"));
        		return;
        	} else
        		Common.info(xOwner, Common.getStr("Unit1.UpdateCodeOperationDialog.partialColDevsRemoved"));
        }
        
        UpdateCodeOperationDialog xInstance = new UpdateCodeOperationDialog(xOwner, xDevices, xNewScanResult, xMcuFile, new UpgradeServiceImpl());
        xInstance.start();
	}

    /**
     * The first half of the slice tracks the service's percentage, and the finally block jumps to
     * the end; for slice 25..50 the midpoint is 37.5, and 40% gives 25 + 12.5 × 0.4 = 30.
     */
    protected void updateDeviceNew(int iDevice, double dProgressMin, double dProgressMax) {
        Common.logMethod("iDevice: " + iDevice);

        final double dProgress1 = dProgressMin;
        final double dProgress2 = (dProgressMax + dProgressMin) / 2.0;
        final double dProgress3 = dProgressMax;

        setProgressValue(dProgress1);

        addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.UpdatingNew"));

        try {
            UpgradeRequestMcu request = new UpgradeRequestMcu(iDevice, mcuFile);

            UpgradeListener upgradeListener = new UpgradeListenerAdapter() {
                @Override
                public void onProgress(UpgradeProgress progress) {
                    setProgressValue(dProgress1 + (dProgress2 - dProgress1) * progress.progress() / 100.0);
                }
            };

            // The listener is registered before upgrade starts, so progress events from the start
            // of the request reach the bar.
            upgradeService.addUpgradeListener(upgradeListener);

            // get() blocks this worker thread until the upgrade's future completes.
            UpgradeResultCode resultCode = upgradeService.upgrade(request).get().resultCode();

            upgradeService.removeUpgradeListener(upgradeListener);

            // A completed upgrade with a non-OK code is logged with that code; it does not raise
            // an exception.
            if (!resultCode.isOk()) {
                addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.UpdateError") + " (" + resultCode + ").");
            } else {
                addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.UpdateSucc"));
            }
        } catch (Exception e) {
            // Any exception, including one from the blocking get, is logged and its message passed
            // to Common.fatalErrorNoOwner.
            Common.logException(e);
            Common.fatalErrorNoOwner(e.getMessage());
        } finally {
            // Runs on every outcome, so the bar always reaches this device's slice end.
            setProgressValue(dProgress3);
        }
    }

	/**
	 * Steps: optionally read device memory, write the image with the content-type byte cleared,
	 * write the update request into that byte, reset the device and wait for it to drop off and
	 * come back, read the byte back to check the result, and optionally restore memory. Any
	 * failure logs and returns, skipping the later steps.
	 */
	protected void updateDeviceOld(int iDevice, double dProgressMin, double dProgressMax, boolean bSaveMemory) {
		double dProgress1;
		double dProgress2;
		double dProgress3;
		double dProgress4;
		double dProgress5;
		
		// With memory saving the slice has four equal stages (slice 0..20 gives 0, 5, 10, 15, 20);
		// without it the read and restore stages have zero width (0, 0, 10, 20, 20).
		if (bSaveMemory) {
			dProgress1 = dProgressMin;
			dProgress2 = dProgressMin + (dProgressMax - dProgressMin) / 4.0;
			dProgress3 = dProgressMin + (dProgressMax - dProgressMin) / 4.0 * 2;
			dProgress4 = dProgressMin + (dProgressMax - dProgressMin) / 4.0 * 3;
			dProgress5 = dProgressMax;
		} else {
			dProgress1 = dProgressMin;
			dProgress2 = dProgressMin;
			dProgress3 = (dProgressMin + dProgressMax) / 2.0;
			dProgress4 = dProgressMax;
			dProgress5 = dProgressMax;
		}
		
		setProgressValue(dProgress1);
		
		// Checked before any memory access; an offline device is logged and left unchanged.
		if (!TurnStateData.get().isApOnline(iDevice)) {
			addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.DeviceOffline"));
			return;
		}
		
		int iBranch = ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_SWREVBRANCH);
		// The branch decides whether the image goes to flash, which sets both the padding and the
		// target offset below.
		boolean bCodeInFlash = DevVar.isCodeInFlash(iBranch);
		
		UnitMemory xSavedMemory = null;
		
		if (bSaveMemory) {
			addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ReadingMem"));

			// The capability index passed to UnitMemory is the bitwise AND of the hardware and
			// software caps values.
			int iCapIndex =
				ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_HWCAP) &
				ConfScannerDialog.extractVarValueFromResult(scanResult, iDevice, DevVar.FE_VAR_SWCAP);
        	
        	xSavedMemory = new UnitMemory(iCapIndex);
 
        	// The saved copy is filled over dProgress1..dProgress2 and is written back only after
        	// the update has succeeded.
        	int r = xSavedMemory.readFromDevice(iDevice, true, this, dProgress1, dProgress2);
	            
	        if (r != UnitMemory.EXTMEM_OK) {
	        	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + r +
	        		"(" + UnitMemory.extMemResultCodeToStr(r) + ").");
	        	return;
	        }
		}
		
		setProgressValue(dProgress2);
		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.WritingMcu"));
		
        try {
        	byte[] xMcuFileContent = mcuFile.getFileBuffer();
        	int iTotalLength = xMcuFileContent.length;
        	int iMcuOffset;
        	
        	if (bCodeInFlash) {
	        	// Подправляем длину образа до кратности размеру сектора флеш-памяти.
	        	int iLastDataLenSector = iTotalLength & 511;
	    		// Example: a 1300-byte image gives 1300 & 511 = 276, so 236 bytes are added and
	    		// the length becomes 1536, three full sectors.
	    		if (iLastDataLenSector != 0)
	    			iTotalLength += (512 - iLastDataLenSector);
	    		
	    		iMcuOffset = 0x1000000;
        	} else 
        		iMcuOffset = 0x400;
        	
        	// The region spans the padded length, while setBytes below writes only the file's own
        	// bytes from the region start.
        	UnitMemory xMcuMemory = new UnitMemory(0, 1);
			xMcuMemory.addRegion(iMcuOffset, iTotalLength);
        	
			// Обнулить байт инициализации.
			xMcuMemory.setByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID, 0x00);
			
			// Записать образ в соответствующую память.
			xMcuMemory.setBytes(iMcuOffset, xMcuFileContent);
	
	        // The image and the cleared content-type byte go out in one write, reported over
	        // dProgress2..dProgress3.
	        int r = xMcuMemory.writeToDevice(iDevice, true, this, dProgress2, dProgress3);
	           
	        if (r != UnitMemory.EXTMEM_OK) {
	        	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + r +
		        		"(" + UnitMemory.extMemResultCodeToStr(r) + ").");
	        	return;
	        }

        } catch (UnitMemory.UnitMemoryException xE) {
	       	Common.logException(xE);
	       	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + xE.toString());
	       	return;
        }

        addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.Updating"));
		
        setProgressValue(dProgress3);

        // Записать в байт инициализации запрос на обновление.
        UnitMemory xFirstByteMemory = new UnitMemory(0, 1);

        try {
            // The update request is a separate write made only after the image write succeeded.
            xFirstByteMemory.setByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID, UnitMemory.EXTMEM_CTID_P_WRITEIT);
            int r = xFirstByteMemory.writeToDevice(iDevice, true, null, 0, 0);
                
            if (r != UnitMemory.EXTMEM_OK) {
            	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + r +
            		"(" + UnitMemory.extMemResultCodeToStr(r) + ").");
                // If the request write fails, the byte is written back to 0; the result of that
                // second write is not checked.
                xFirstByteMemory.setByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID, 0);
                xFirstByteMemory.writeToDevice(iDevice, true, null, 0, 0);
            	return;
            }
            
            Message xResetMessage = null;
            Message xConnDiagRequestMessage = null;
            
        	try {
	        	// The reset message carries the device number and 1; if building either message
	        	// fails, the exception is only logged.
	        	xResetMessage = new Message();
	        	xResetMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_RESETDEVICE);
	        	xResetMessage.putInt(iDevice);
	        	xResetMessage.putInt(1);

	        	xConnDiagRequestMessage = new Message();
	        	xConnDiagRequestMessage.putRequestHeader(ServerProtocol.GATE_CONNDIAG_REQUEST);
	        	xConnDiagRequestMessage.putInt(iDevice);

         	} catch (Message.EndOfBufferException xE) {
        		Common.logException(xE);
        	}

        	// Ждём сигнала обрыва связи.
        	long lTimeBegin = System.currentTimeMillis();
            boolean bDeviceOnline = true;
        	
            // First phase: resend the reset on every pass and poll the connection state until the
            // device reports offline; it fails after about 20 seconds or on a missing or short
            // reply.
            while (bDeviceOnline) {
            	Server.get().sendAsync(xResetMessage);
            	
            	Message xConnDiagReply = ServerRequestor.request(xConnDiagRequestMessage, 1000 * 20);
            	if (xConnDiagReply == null) {
            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ResetFailed"));
            		return;
            	}
            	
            	try {
					// The first int of the reply is skipped; bit 0 of the second is read as the
					// online flag.
					xConnDiagReply.extractInt();
	            	bDeviceOnline = (xConnDiagReply.extractInt() & 1) != 0;
				} catch (Message.EndOfBufferException xE) {
            		Common.logException(xE);
            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ResetFailed"));
            		return;
				}
            	
            	if (bDeviceOnline) {
	            	try {
						Thread.sleep(1000);
					} catch (Exception xE) {
						Common.logException(xE);
					}
	            	
	            	if (lTimeBegin + 20 * 1000 < System.currentTimeMillis()) {
	            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ResetFailed"));
	            		return;
            		}
            	}
            }
            
            // The timer restarts for the second phase, which waits up to about 60 seconds for the
            // device to come back online.
            lTimeBegin = System.currentTimeMillis();
	            
            while (!bDeviceOnline) {
            	// Растягиваем bar на минуту, чтобы была видна активность.
				setProgressValue(dProgress3 + (dProgress4 - dProgress3) * ((double) (System.currentTimeMillis() - lTimeBegin)) / (1000.0 * 60.0));
            	
            	Message xConnDiagReply = ServerRequestor.request(xConnDiagRequestMessage, 1000 * 10);
            	if (xConnDiagReply == null) {
            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ResetFailed"));
            		return;
            	}
            	
            	try {
					xConnDiagReply.extractInt();
	            	bDeviceOnline = (xConnDiagReply.extractInt() & 1) != 0;
				} catch (Message.EndOfBufferException xE) {
            		Common.logException(xE);
            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ResetFailed"));
            		return;
				}
            	
            	if (!bDeviceOnline) {
	            	try {
						Thread.sleep(1000);
					} catch (Exception xE) {
						Common.logException(xE);
					}
	            	
	            	if (lTimeBegin + 1000 * 60 < System.currentTimeMillis()) {
	            		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.DeviceIsDead"));
	            		return;
            		}
            	}
            }
            
        } catch (UnitMemory.UnitMemoryException xE) {
	       	Common.logException(xE);
	       	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.InternalError"));
	       	return;
        }
        
        setProgressValue(dProgress4);
        
        // Проверить байт инициализации.
        int r = xFirstByteMemory.readFromDevice(iDevice, true, null, 0.0, 0.0);
            
        if (r != UnitMemory.EXTMEM_OK) {
        	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + r +
        		"(" + UnitMemory.extMemResultCodeToStr(r) + ").");
        	return;
        }
        
        int iResultCode = 0;
        
        try {
        	// If getByte throws, iResultCode stays 0 and is judged like any other value below.
        	iResultCode = xFirstByteMemory.getByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID);
        } catch (UnitMemory.UnitMemoryException xE) {
            Common.logException(xE);
        }
         
        // Only EXTMEM_CTID_P_SUCC counts as success; any other value is logged as the failure code
        // and memory is not restored.
        if (iResultCode != UnitMemory.EXTMEM_CTID_P_SUCC) {
        	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.UpdateFailed") + " " + iResultCode + ".");
        	return;
        }
        
        if (bSaveMemory) {
			addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.RestoringMem"));
			
	        // xSavedMemory was filled above whenever bSaveMemory is set, so the earlier memory
	        // contents are written back over dProgress4..dProgress5.
	        r = xSavedMemory.writeToDevice(iDevice, true, this, dProgress4, dProgress5);
		           
	        if (r != UnitMemory.EXTMEM_OK) {
	        	addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.ExtMemError") + " " + r +
		        		"(" + UnitMemory.extMemResultCodeToStr(r) + ").");
	        	return;
	        }
        }

        setProgressValue(dProgress5);
		
		addLogLine(Common.getStr("Unit1.UpdateCodeOperationDialog.Log.AccessPoint") + " " + iDevice + ": " + Common.getStr("Unit1.UpdateCodeOperationDialog.Log.UpdateSucc"));
	}

	/**
	 * Variables every device must have in its scan result; a device missing any of them is dropped
	 * in execute.
	 */
	private static int[] getRequiredVars() {
		return new int[] {
			3,
			4,
			10,
			1,
			2,
            26
        };
	}

	/**
	 * The scan asks for the required variables plus 27, so a device lacking 27 is still kept;
	 * copyOf makes room for it in the last slot.
	 */
	private static int[] getRequestedVars() {
		int[] aVars = getRequiredVars();
		int[] aRequestedVars = Arrays.copyOf(aVars, aVars.length + 1);
		aRequestedVars[aRequestedVars.length - 1] = 27;
		
		return aRequestedVars;
	}
}
