/*
 * Asks the user for an output directory, then reads the memory image of each selected device in
 * turn and writes each one to a binary file. execute shows the chooser and starts the dialog.
 * progressProcess divides the 0–100 progress range evenly among the devices, takes a global lock
 * per device and calls readImage while holding it. readImage uses the configuration scan results
 * to decide whether a device is read at all and which capability index to build UnitMemory with. A
 * read or save failure clears close-after-completion so the log stays on screen.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.io.File;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class ReadImageOperationDialog extends ProgressDialog
{
    /**
     * Device numbers, processed in array order; each one keys the scan results, the lock id and
     * the image file name.
     */
    int[] devices;
    /**
     * Scan results per device; readImage pulls numeric values out of them by device and index, and
     * -1 means the value is absent.
     */
    Map<Integer, ConfScannerDialog.ResultRecord> confScanResult;
    File targetDir;

    protected ReadImageOperationDialog(JDialog xOwner,
        int[] iDevices,
        Map<Integer,ConfScannerDialog.ResultRecord> xConfScanResult,
        File xTargetDir)
    {
        super(xOwner, Common.getStr("Unit1.ReadImageOperationDialog.Title"));
        setCancelable(true,null);
        setTextFieldVisible(true);
        // Starts true; readImage clears it on a read or save failure so the user can still read
        // the log afterwards.
        setCloseAfterCompletion(true);

        devices = iDevices;
        confScanResult = xConfScanResult;
        targetDir = xTargetDir;
    }

    @Override protected void progressProcess()
    {
        // Refreshes the device-link data so the isMaster check in readImage uses current data.
        Database.getDeviceLinkDataHolder().updateFromDb(); // just to get up to date

        // Example: with 4 devices the step is 25, so device k reports progress within [25k,
        // 25k+25]. With an empty array the loop never runs and the bar is simply set to 100.
        double dProgressStep = 100./ (double)(devices.length);
        double dProgress1 = 0.0;
        double dProgress2 = dProgressStep;
        for(int iDevice : devices)
        {
            if( toBeTerminated() )
            {
                Common.info(this,Common.getStr("Unit1.ReadImageOperationDialog.Canceled"));
                return;
            }

            // per-device lock ids start at 65536
            GlobalLock glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevice,this);
            // If the lock cannot be taken, the device is skipped with a log line and the loop goes
            // on; the finally releases only a lock that was actually taken.
            if( glock.lock() )
            {
                try
                {
                    readImage(iDevice, dProgress1, dProgress2);
                }
                finally{ glock.unlock(); }
            }
            else
            {
                addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.FailedToLockAp") + " " + iDevice);
            }

            // Advanced even for skipped or failed devices, so each later device keeps its own
            // slice of the bar.
            dProgress1 += dProgressStep;
            dProgress2 += dProgressStep;
        }

        setProgressValue(100.0);
        addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.Done"));

        // pause after done to give user opportunity to see final message in the log panel.
        try{ Thread.currentThread().sleep(2000L); }
        catch(Exception xE){ Common.logException(xE); }
    }

    public static void execute(JDialog xOwner,
        int[] iDevices,
        Map<Integer,ConfScannerDialog.ResultRecord> xConfScanResult)
    {
        final KeepPathFileChooser xFileChooser = new KeepPathFileChooser("ReadImageOperationDialog.LastDir");
        xFileChooser.setDialogTitle(Common.getStr("Unit1.ReadImageOperationDialog.SelectOutputDir"));
        xFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int r = xFileChooser.showSaveDialog(xOwner);
        if( r != JFileChooser.APPROVE_OPTION )
            return;

        File xTargetDir = xFileChooser.getSelectedFile();

        ReadImageOperationDialog xInstance = new ReadImageOperationDialog(xOwner,iDevices,xConfScanResult,
            xTargetDir);
        xInstance.start();
    }

    /**
     * Reads one device and maps its progress into [dProgressMin, dProgressMax]; every early return
     * logs why and leaves the caller to move on to the next device.
     */
    protected void readImage(int iDevice, double dProgressMin, double dProgressMax)
    {
        addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.Head") + " "
            + iDevice +"...");

        int iMasterNetId;
        // Only a device that the device-link data marks as master for the extracted net id is
        // read; other devices are logged as skipped.
        if( (iMasterNetId = ConfScannerDialog.extractVarValueFromResult(confScanResult,iDevice,
                4))
            == -1 )
        {
            Common.error(this,Common.getStr("Unit1.ReadImageOperationDialog.Log.DataNA"));
            return;
        }
        if( !Database.getDeviceLinkDataHolder().isMaster(iDevice,iMasterNetId) )
        {
            addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.SkippedDueToMasterId"));
            return;
        }


        int iHwCap = ConfScannerDialog.extractVarValueFromResult(confScanResult,iDevice,
            1);
        int iSwCap = ConfScannerDialog.extractVarValueFromResult(confScanResult,iDevice,
            2);
        if( iHwCap == -1 || iSwCap == -1 )
        {
            Common.error(this,Common.getStr("Unit1.ReadImageOperationDialog.Log.DataNA"));
            return;
        }
        // Only bits set in both values survive the AND, e.g. 0b1101 & 0b0111 = 0b0101.
        int iCapIndex = iHwCap & iSwCap;

        // Timing covers only the device read, not the file save.
        long lTime = System.nanoTime();
        UnitMemory xMemory = new UnitMemory(iCapIndex);

        int r = xMemory.readFromDevice(iDevice, true, this, dProgressMin, dProgressMax);
        if( r != UnitMemory.EXTMEM_OK )
        {
            addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.ReadFailed")
                + " " + r + " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
            setCloseAfterCompletion(false);
            return;
        }

        lTime = System.nanoTime() - lTime;

        // Example: device 12 is written as memimage-12.bin inside targetDir.
        File xImageFile = new File(targetDir, String.format("memimage-%d.bin",
            iDevice));
        try{ xMemory.saveBin(xImageFile); }
        catch(Exception xE)
        {
            Common.logException(xE);
            addLogLine(Common.getStr("Unit1.ReadImageOperationDialog.Log.SaveFailed")
                + " " + xImageFile.toString());
            setCloseAfterCompletion(false);
            return;
        }

        // Nanoseconds to seconds, e.g. 2,500,000,000 becomes 2.5, which is formatted into the
        // success message.
        double dTime = (double)lTime / 1000000000.0;

        addLogLine(String.format(Common.getStr("Unit1.ReadImageOperationDialog.Log.Ok"),
            dTime));
    }
}
