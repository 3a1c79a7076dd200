/*
 * Formats the external memory of each selected unit. For every device it takes a global lock and
 * checks the scanned capabilities against the requested key and rule format versions. It then
 * splits the available sectors into lock-mask, SM, key, rule and log areas and builds a two-sector
 * header image of file descriptors. The image and any extra regions are written first and the
 * content-type marker last; then followers are notified through an asynchronous server message and
 * the action goes to the user log. The scan results, versions and space fractions given at
 * construction apply to every device in the batch, and progress is split evenly across the
 * devices.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sm.Sm;
import com.zennenia.tc.unit1.fw.DbCommon;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.fw.UnitMemoryFile;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

import javax.swing.JDialog;

/**
 * Диалог на формат ZenneniaUnit.
 */
public class FormatOperationDialog extends ProgressDialog {
    /**
     * Device ids, processed in order; each gets an equal slice of the progress bar.
     */
    int[] devices;
    /**
     * Requested format versions; -1 makes every device fail the capability checks in format.
     */
    int suggestedKeyFormatVer, suggestedRuleFormatVer;
    /**
     * Scan results that format reads each device's variables and current sector 0 from, looked up
     * by device id.
     */
    Map<Integer, ConfScannerDialog.ResultRecord> confScanResult;
    /**
     * keySpace and ruleSpace are fractions multiplied by the available sector count; the log area
     * takes whatever remains.
     */
    double keySpace, ruleSpace, logSpace;

    /**
     * The dialog is cancelable and shows a text log. It closes on completion unless a failure path
     * clears that flag so the log stays visible.
     */
    protected FormatOperationDialog(JDialog owner,
                               int[] devices,
                               Map<Integer, ConfScannerDialog.ResultRecord> confScanResult,
                               int suggestedKeyFormatVer,
                               int suggestedRuleFormatVer,
                               double keySpace,
                               double ruleSpace,
                               double logSpace) {
        super(owner, Common.getStr("Unit1.FormatOperationDialog.Title"));

        setCancelable(true, null);
        setTextFieldVisible(true);
        setCloseAfterCompletion(true);

        this.devices=devices;
        this.confScanResult=confScanResult;
        this.suggestedKeyFormatVer=suggestedKeyFormatVer;
        this.suggestedRuleFormatVer=suggestedRuleFormatVer;
        this.keySpace=keySpace;
        this.ruleSpace=ruleSpace;
        this.logSpace=logSpace;
    }

    /**
     * Formats the devices one at a time inside their own progress slices, then marks the work done
     * and asks the main window to write the database.
     */
    @Override
    protected void progressProcess() {
        Database.getDeviceLinkDataHolder().updateFromDb();
        // With four devices the step is 25, so device k (counting from 0) reports between 25k and
        // 25k+25. An empty array skips the loop and goes straight to 100.
        double dProgressStep=100.0/devices.length;
        double dProgress1=0.0, dProgress2=dProgressStep;
        for (int iDevice: devices) {
            // Cancellation is only checked between devices, so a device already being formatted
            // always finishes first.
            if (toBeTerminated()) {
                Common.info(this, Common.getStr("Unit1.FormatOperationDialog.Canceled"));
                return;
            }
            // The lock id is the device-memory base plus the device id, so two formats of one
            // device cannot overlap while different devices lock independently.
            GlobalLock glock=new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN+iDevice, this);
            if (glock.lock()) {
                try {
                    format(iDevice, dProgress1, dProgress2);
                }
                finally {
                    // Unlocking in finally releases the device even when format throws.
                    glock.unlock();
                }
            }
            else {
                // A device that cannot be locked is skipped, but its progress slice still advances
                // so later devices keep their ranges.
                addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.FailedToLockAp")+" "+iDevice);
            }
            dProgress1+=dProgressStep;
            dProgress2+=dProgressStep;
        }
        setProgressValue(100.0);
        addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.Done"));
        // Runs once after the loop, even when some devices were skipped or failed.
        MainWindow.get().notifyNeedWriteDb();
        try {
            // Holds the dialog for two seconds before returning so the final log lines can be read
            // before it closes.
            Thread.currentThread().sleep(2000);
        }
        catch (Exception xE) {
            Common.logException(xE);
        }
    }

    /**
     * Builds the dialog for the batch and starts it; the instance is not returned, so results
     * surface only through its log and messages.
     */
    public static void execute(JDialog xOwner,
                               int[] iDevices,
                               Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult,
                               int iSuggestedKeyFormatVer,
                               int iSuggestedRuleFormatVer,
                               double dKeySpace,
                               double dRuleSpace,
                               double dLogSpace) {
        FormatOperationDialog xInstance=new FormatOperationDialog(xOwner, iDevices, xConfScanResult, iSuggestedKeyFormatVer,
                iSuggestedRuleFormatVer, dKeySpace, dRuleSpace, dLogSpace);
        xInstance.start();
    }

    /**
     * Loads the SM named by the device's GATESM column, serializes it and places an int at iAddr
     * with the data at iAddr+4. Data plus the 4-byte int must fit iMaxSize; with one 512-byte
     * sector the data may be at most 508 bytes. Returns false and keeps the dialog open on
     * overflow or any database or memory error.
     */
    protected boolean putSmToMemory(UnitMemory xMemory, int iAddr, int iMaxSize, int iDevice) {
        SqlConnection xSqlConnection=null;
        try {
            xSqlConnection=SqlPool.alloc();
            ResultSet xSqlRes=xSqlConnection.query("SELECT GATESM FROM DEVICES WHERE ID="+iDevice);
            xSqlRes.next();
            int iSmId=xSqlRes.getInt("GATESM");
            Sm xSm=new Sm();
            xSm.updateFromDb(iSmId);
            byte[] bSmData=xSm.serialize();
            if (4+bSmData.length > iMaxSize) {
                addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.SmTooBig"));
                setCloseAfterCompletion(false);
                return false;
            }
            xMemory.setInt(iAddr, 4);
            xMemory.setBytes(iAddr+4, bSmData);
        }
        catch (Exception xE) {
            addLogLine(Common.getStr("Common.errorAccessingDb"));
            Common.logException(xE);
            setCloseAfterCompletion(false);
            return false;
        }
        finally {
            // The pooled connection is returned on every path, including the early size-overflow
            // return.
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
        return true;
    }

    /**
     * Formats one device within [dProgressMin, dProgressMax]. Each check that fails returns before
     * anything is sent to the device, so such a device keeps its old content. The order is: scan
     * checks, partitioning, image build, image write, SM stamp, marker write, notification.
     */
    protected void format(int iDevice, double dProgressMin, double dProgressMax) {
        addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.Head")+" "+iDevice+"...");
        // A value of -1 from the scan result is treated as unavailable data and stops this device.
        int iMasterNetId=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_FIRSTNETID);
        int iNetIdCount=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_NETIDCOUNT);
        if (iMasterNetId==-1) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.DataNA"));
            return;
        }
        // Only the master of the network-id group is formatted here; its followers are named later
        // in the notification message.
        if (!Database.getDeviceLinkDataHolder().isMaster(iDevice, iMasterNetId)) {
            addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.SkippedDueToMasterId"));
            return;
        }
        int iHwCap=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_HWCAP);
        int iSwCap=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_SWCAP);
        if (iHwCap==-1 || iSwCap==-1) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.DataNA"));
            return;
        }
        // Only capability bits reported by both hardware and software choose the FRAM and flash
        // sizes.
        int iCapIndex=(iHwCap & iSwCap);
        int iFram=UnitMemory.getFramBytes(iCapIndex);
        int iFlash=UnitMemory.getFlashBytes(iCapIndex);
        int iKeyFormatCap=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_DB_KEY_FORMAT);
        int iRuleFormatCap=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_DB_RULE_FORMAT);
        int iLogFormatCap=ConfScannerDialog.extractVarValueFromResult(confScanResult, iDevice, DevVar.FE_VAR_DB_LOG_FORMAT);
        if (DbCommon.DEBUG_EXPTIME) {
            Common.log("DEBUG_EXPTIME/Format: iDevice="+iDevice+", iKeyFormatCap="+iKeyFormatCap+
                        ", iRuleFormatCap="+iRuleFormatCap+", iLogFormatCap="+iLogFormatCap);
        }
        if (iKeyFormatCap==-1 || iRuleFormatCap==-1 || iLogFormatCap==-1) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.DataNA"));
            return;
        }
        // Passes only when a version is suggested and, for versions 1 to 5, the device sets the
        // matching bit: 0x01, 0x02, 0x10, 0x20 or 0x40. For example version 3 with a key
        // capability of 0x13 passes because 0x10 is set. Other version numbers get no bit check.
        if (!(suggestedKeyFormatVer!=-1 && (suggestedKeyFormatVer!=1 || (iKeyFormatCap & 0x01)!=0) &&
                (suggestedKeyFormatVer!=2 || (iKeyFormatCap & 0x02)!=0)
                && (suggestedKeyFormatVer!=3 || (iKeyFormatCap & 0x10)!=0) &&
                (suggestedKeyFormatVer!=4 || (iKeyFormatCap & 0x20)!=0) &&
                (suggestedKeyFormatVer!=5 || (iKeyFormatCap & 0x40)!=0))) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.BadCap"));
            return;
        }
        // Same rule for rule formats: versions 1 to 6 need bits 0x01, 0x02, 0x04, 0x08, 0x10 and
        // 0x20 in turn.
        if (!(suggestedRuleFormatVer!=-1 && (suggestedRuleFormatVer!=1 || (iRuleFormatCap & 0x01) !=0) &&
                (suggestedRuleFormatVer!=2 || (iRuleFormatCap & 0x02)!=0) &&
                (suggestedRuleFormatVer!=3 || (iRuleFormatCap & 0x04)!=0) &&
                (suggestedRuleFormatVer!=4 || (iRuleFormatCap & 0x08)!=0) &&
                (suggestedRuleFormatVer!=5 || (iRuleFormatCap & 0x10)!=0) &&
                (suggestedRuleFormatVer!=6 || (iRuleFormatCap & 0x20)!=0))) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.BadCap"));
            return;
        }
        // Any log capability without bit 0x01 is rejected.
        if ((iLogFormatCap & 0x01)==0) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.BadCap"));
            return;
        }
        // Key capability bits 4 and 8 are not versions; they decide whether a lock-mask file and
        // an SM file are laid out.
        boolean bUseLockMaskFile=(iKeyFormatCap & 4)!=0;
        boolean bUseSmFile=(iKeyFormatCap & 8)!=0;
        int iKeySectors=0, iRuleSectors=0, iLogSectors=0, iMaskSectors=0, iSmSectors=0;
        int iKeyStartSector=0, iRuleStartSector=0, iLogStartSector=0, iMaskStartSector=0, iSmStartSector=0;
        // At least four 512-byte FRAM sectors are needed, because the first two hold the header
        // image built below.
        if (iFram < 2048) {
            Common.error(this, Common.getStr("Unit1.FormatOperationDialog.Log.BadCap"));
            return;
        }
        if (iFlash > 0) {
            // Example: 1 MiB of flash gives 2048 sectors; keySpace 0.4 gives 819 key sectors and
            // ruleSpace 0.3 gives 614, leaving 615 for the log, or 614 when one sector goes to SM.
            int iSectorsAvailable=iFlash/512;
            // The lock mask is sized against FRAM sectors past the two header sectors, not against
            // flash.
            int iSectorsAvailableLo=iFram/512-2;
            iKeySectors=(int)(iSectorsAvailable*keySpace);
            iRuleSectors=(int)(iSectorsAvailable*ruleSpace);
            iLogSectors=iSectorsAvailable-iKeySectors-iRuleSectors;
            if (bUseSmFile) {
                iSmSectors=1;
                iLogSectors-=iSmSectors;
            }
            // Fractions that together reach the whole area leave no log sectors, which stops this
            // device with the dialog kept open.
            if (iLogSectors<=0) {
                addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.BadPartitioning"));
                setCloseAfterCompletion(false);
                return;
            }
            if (bUseLockMaskFile) {
                // One mask sector per seven key sectors, rounded up: 819 key sectors need 117.
                iMaskSectors=(int)Math.ceil(((double)iKeySectors)/7);
                if (iMaskSectors>iSectorsAvailableLo) {
                    addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.BadPartitioning"));
                    setCloseAfterCompletion(false);
                    return;
                }
                iMaskStartSector=2;
            }
            if (bUseSmFile) {
                iSmStartSector=32768;
            }
            // Keys, rules and log follow each other from sector 32768, shifted by one when the SM
            // sector occupies 32768. With the example above: keys at 32769, rules at 33588, log at
            // 34202.
            iKeyStartSector=(bUseSmFile ? 32768+iSmSectors : 32768);
            iRuleStartSector=iKeyStartSector+iKeySectors;
            iLogStartSector=iRuleStartSector+iRuleSectors;
        }
        else {
            // Example: 8192 bytes of FRAM give 16-2=14 sectors; keySpace 0.5 gives 7 and ruleSpace
            // 0.25 gives 3. A mask of ceil(7/7)=1 then leaves 3 log sectors.
            int iSectorsAvailable=(iFram/512-2);
            iKeySectors=(int)(iSectorsAvailable*keySpace);
            iRuleSectors=(int)(iSectorsAvailable*ruleSpace);
            if (bUseLockMaskFile) {
                iMaskSectors=(int)Math.ceil(((double)iKeySectors)/7);
                // Keeps the mask within what keys and rules leave, which makes iLogSectors zero or
                // more but allows zero.
                if (iMaskSectors>iSectorsAvailable-iKeySectors-iRuleSectors) {
                    addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.BadPartitioning"));
                    setCloseAfterCompletion(false);
                    return;
                }
                iMaskStartSector=2;
            }
            iLogSectors=iSectorsAvailable-iKeySectors-iRuleSectors-iMaskSectors;
            // Keys start right after the mask, or at sector 2 without one. In the example: mask 2,
            // keys 3, rules 10, log 13, ending at sector 16.
            iKeyStartSector=(iMaskSectors>0 ? iMaskStartSector+iMaskSectors : 2);
            iRuleStartSector=iKeyStartSector+iKeySectors;
            iLogStartSector=iRuleStartSector+iRuleSectors;
        }
        //Массив на 2 сектора
        UnitMemory xMemory=new UnitMemory(0,1024);
        /* Конф */
        try {
            // The content type and both valid signs start at zero. The content type gets its real
            // value only in a separate write after the image succeeds, so a failed image write
            // leaves it at 0; the OM valid sign stays 0 in the image.
            xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID, 0);
            xMemory.setByte(UnitMemory.EXTMEM_ADDR_OMVALIDSIGN, 0);
            xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN, 0);
        }
        catch (UnitMemory.UnitMemoryException xE) {
            Common.fatalError(this, xE.toString());
        }
        /* Конфигурационные параметры */
        try {
            // The 128 configuration bytes are carried over only when the scanned sector 0 marks
            // them valid; otherwise defaults are written.
            UnitMemory xCurrentMemHead=ConfScannerDialog.extractSector0FromResult(confScanResult, iDevice);
            if (xCurrentMemHead!=null) {
                if (xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN)==UnitMemory.EXTMEM_CVS_VALID) {
                    for (int i=0;i<128;i++) {
                        xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONFDATA+i, xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_CONFDATA+i));
                    }
                    xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN, UnitMemory.EXTMEM_CVS_VALID);
                }
                else fillConfWithDefaultValues(xMemory);
            }
            else fillConfWithDefaultValues(xMemory);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
        /* Данные параметров */
        try {
            boolean bClearParamData=false;
            UnitMemory xCurrentMemHead=ConfScannerDialog.extractSector0FromResult(confScanResult, iDevice);
            if (xCurrentMemHead!=null) {
                // Parameter data is carried over when valid, otherwise zeroed, and marked valid in
                // both cases.
                if (xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_PRMDATAVALIDSIGN)==UnitMemory.EXTMEM_PVS_VALID) {
                    for (int i=0;i<128;i++) {
                        xMemory.setByte(UnitMemory.EXTMEM_ADDR_PARAMDATA+i, xCurrentMemHead.getByte(UnitMemory.EXTMEM_ADDR_PARAMDATA+i));
                    }
                    xMemory.setByte(UnitMemory.EXTMEM_ADDR_PRMDATAVALIDSIGN, UnitMemory.EXTMEM_PVS_VALID);
                }
                else {
                    bClearParamData=true;
                }
            }
            else {
                bClearParamData=true;
            }
            if (bClearParamData) {
                for (int i=0;i<128;i++) {
                    xMemory.setByte(UnitMemory.EXTMEM_ADDR_PARAMDATA+i, 0);
                }
                xMemory.setByte(UnitMemory.EXTMEM_ADDR_PRMDATAVALIDSIGN, UnitMemory.EXTMEM_PVS_VALID);
            }
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
        /* Очистка дескрипторов файлов */
        for (int i=0;i<UnitMemory.EXTMEM_MAX_FILES;i++) {
            // Every descriptor slot is initialized, so slots without a file below still hold
            // initialized descriptors.
            UnitMemoryFile xFile=new UnitMemoryFile(xMemory, i);
            xFile.initialize();
        }
        /* Описание файла ключей */
        UnitMemoryFile xKeyFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_KEYS);
        xKeyFile.setStartSector(iKeyStartSector);
        xKeyFile.setLength(iKeySectors);
        // Byte 8 of the key and rule descriptors holds the suggested format version, and the int
        // at 9 starts at zero.
        xKeyFile.setByte(8, suggestedKeyFormatVer);
        xKeyFile.setInt(9, 0);
        /* Описание файла правил */
        UnitMemoryFile xRuleFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_RULES);
        xRuleFile.setStartSector(iRuleStartSector);
        xRuleFile.setLength(iRuleSectors);
        xRuleFile.setByte(8, suggestedRuleFormatVer);
        xRuleFile.setInt(9, 0);
        /* Описание файла лога */
        UnitMemoryFile xLogFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_LOGS);
        xLogFile.setStartSector(iLogStartSector);
        xLogFile.setLength(iLogSectors);
        // The ints at 8 and 12 both start at the byte address of the first log sector, for example
        // sector 13 gives 6656, and the int at 16 starts at zero.
        xLogFile.setInt(8, iLogStartSector*512);
        xLogFile.setInt(12, iLogStartSector*512);
        xLogFile.setInt(16, 0);
        if (iMaskSectors>0) {
            /* Описание файла битовой маски */
            UnitMemoryFile xMaskFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_LOCKMASK);
            xMaskFile.setStartSector(iMaskStartSector);
            xMaskFile.setLength(iMaskSectors);
            xMaskFile.setByte(8, 1);
            /* Заполнение маски блокировки */
            try {
                // The mask area lies outside the two-sector image, so a region is added before
                // filling it; every mask byte becomes 0xFF.
                xMemory.addRegion(512*iMaskStartSector, 512*iMaskSectors);
                xMemory.fill(512*iMaskStartSector, 0xFF, 512*iMaskSectors);
            }
            catch (UnitMemory.UnitMemoryException xE) {
                Common.fatalError(this, xE.toString());
            }
        }
        if (iSmSectors>0) {
            /* Описание файла SM */
            UnitMemoryFile xSmFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_SM);
            xSmFile.setStartSector(iSmStartSector);
            xSmFile.setLength(iSmSectors);
            xSmFile.setByte(8, 1);
            xSmFile.setInt(9, 0);
            xSmFile.setInt(13, 0);
            //Из базы в память
            try {
                xMemory.addRegion(512*iSmStartSector, 512*iSmSectors);
                // A failed SM load returns before any write, so the device is left unchanged.
                boolean r=putSmToMemory(xMemory, 512*iSmStartSector, 512*iSmSectors, iDevice);
                if (!r) return;
            }
            catch (UnitMemory.UnitMemoryException xE) {
                Common.fatalError(this, xE.toString());
            }
        }
        /* Общая для ключей и правил*/
        if (DbCommon.DEBUG_EXPTIME) {
            Common.log("DEBUG_EXPTIME/Format: iDevice="+iDevice+", suggestedKeyFormatVer="+suggestedKeyFormatVer+
                    ", suggestedRuleFormatVer="+suggestedRuleFormatVer+", iKeyStartSector="+iKeyStartSector+
                    ", iKeySectors="+iKeySectors+", iRuleStartSector="+iRuleStartSector);
        }
        int keyRuleVer=-1;
        // Both branches place rules right after keys, so the version pair decides: (3,4) gives 1,
        // (3,5) gives 2, (4,5) gives 3, (5,6) gives 4. Any other pair writes no combined
        // descriptor.
        if (iKeyStartSector+iKeySectors == iRuleStartSector) {
            if (suggestedKeyFormatVer == 3 && suggestedRuleFormatVer == 4)
                keyRuleVer = 1;
            else if (suggestedKeyFormatVer == 3 && suggestedRuleFormatVer == 5)
                keyRuleVer = 2;
            else if (suggestedKeyFormatVer == 4 && suggestedRuleFormatVer == 5)
                keyRuleVer = 3;
            else if (suggestedKeyFormatVer == 5 && suggestedRuleFormatVer == 6)
                keyRuleVer = 4;
        }
        if (DbCommon.DEBUG_EXPTIME) Common.log("DEBUG_EXPTIME/Format: iDevice="+iDevice+". keyRuleVer="+keyRuleVer);
        if (keyRuleVer!=-1) {
            //Если сектора ключей и правил идут подряд, они описываются ещё и как общий файл ключей и правил.
            UnitMemoryFile xKeyRuleFile=new UnitMemoryFile(xMemory, UnitMemoryFile.FILEIDX_KEYRULE);
            xKeyRuleFile.setStartSector(iKeyStartSector);
            xKeyRuleFile.setLength(iKeySectors+iRuleSectors);
            xKeyRuleFile.setByte(8, keyRuleVer);
        }
        /* Сброс служебных значений */
        try {
            // The log buffer read position, write position and length all start at zero.
            xMemory.setShort(UnitMemory.EXTMEM_ADDR_LOGBUFFREADPOS, 0x0000);
            xMemory.setShort(UnitMemory.EXTMEM_ADDR_LOGBUFFWRITEPOS, 0x0000);
            xMemory.setShort(UnitMemory.EXTMEM_ADDR_LOGBUFFLENGTH, 0x0000);
        }
        catch (UnitMemory.UnitMemoryException xE) {
            Common.fatalError(this, xE.toString());
        }
        // Writes the header and every added region within this device's progress slice. A non-OK
        // code stops before the marker and logs the code with its text.
        int r=xMemory.writeToDevice(iDevice, true, this, dProgressMin, dProgressMax);
        if (r!=UnitMemory.EXTMEM_OK) {
            addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
            setCloseAfterCompletion(false);
            return;
        }
        if (bUseSmFile) {
            int iSmFileDescAddr=404;
            // An eight-byte patch starts nine bytes past the SM descriptor base. It holds the int
            // 1 and the current time in milliseconds cut to 32 bits, and is written with a
            // zero-width progress range at the slice's end.
            UnitMemory xMemoryPatch=new UnitMemory(iSmFileDescAddr+8+1, 8);
            try {
                int iTs=(int)new Date().getTime();
                xMemoryPatch.setInt(iSmFileDescAddr+8+1+0, 1);
                xMemoryPatch.setInt(iSmFileDescAddr+8+1+4, iTs);
            }
            catch (UnitMemory.UnitMemoryException xE) {
                Common.fatalError(this, xE.toString());
            }
            r=xMemoryPatch.writeToDevice(iDevice, true, this, dProgressMax, dProgressMax);
            if (r!=UnitMemory.EXTMEM_OK) {
                addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
                setCloseAfterCompletion(false);
                return;
            }
        }
        addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.Ok"));
        /* Обновление маркера */
        UnitMemory xMemoryPatch=new UnitMemory(0,1);
        try {
            xMemoryPatch.setByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID, UnitMemory.EXTMEM_CTID_FORMAT1);
        }
        catch (UnitMemory.UnitMemoryException xE) {
            Common.fatalError(this, xE.toString());
        }
        r=xMemoryPatch.writeToDevice(iDevice, true, this, dProgressMax, dProgressMax);
        if (r!=UnitMemory.EXTMEM_OK) {
            addLogLine(Common.getStr("Unit1.FormatOperationDialog.Log.WriteFailed")+" "+r+" ("+UnitMemory.extMemResultCodeToStr(r)+")");
            setCloseAfterCompletion(false);
            return;
        }
        // Holds the device plus up to three followers, limited by iNetIdCount; with iNetIdCount 2
        // only offset 1 is queried. Followers returned as -1 are left out of the message.
        int[] aApId={-1, -1, -1, -1};
        StringBuffer xApListSb=new StringBuffer();
        aApId[0]=iDevice;
        xApListSb.append(iDevice);
        for (int iOffset=1;iOffset<=3 && iOffset<iNetIdCount;iOffset++) {
            int iFollowerAp=Database.getDeviceLinkDataHolder().getFollower(iDevice, iOffset);
            aApId[iOffset]=iFollowerAp;
            if (iFollowerAp!=-1) {
                xApListSb.append(",");
                xApListSb.append(iFollowerAp);
            }
        }
        xApListSb.toString();
        try {
            // Async message 151 carries a zero short, the listed device ids, another zero short
            // and two ints of -1. A send failure is logged and keeps the dialog open, but the user
            // log entry below is still written.
            Message xMessage=new Message(1024*1024);
            xMessage.putAsyncHeader(151);
            xMessage.putShort(0);
            for (int offset=0;offset<=3;offset++) {
                if (aApId[offset]!=-1) xMessage.putShort(aApId[offset]);
            }
            xMessage.putShort(0);
            xMessage.putInt(-1);
            xMessage.putInt(-1);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            addLogLine(Common.getStr("Common.errorAccessingDb"));
            Common.logException(xE);
            setCloseAfterCompletion(false);
        }
        // Reached whenever the marker write succeeded, whether or not the notification was sent.
        UserLog.logAp(iDevice, Common.getStr("UserLog.hwtab.formatDone"));
    }

    /**
     * Fills 64 shorts (128 bytes) of configuration: the defaults first, then 65535 in each
     * remaining slot; 10 defaults leave slots 10 to 63 at 65535. The configuration is then marked
     * valid, and any memory error is reported as fatal.
     */
    protected void fillConfWithDefaultValues(UnitMemory xMemory) {
        try {
            int i=0;
            for (i=0;i<UnitMemory.CONFPARAMDEFAULTS.length;i++) {
                xMemory.setShort(UnitMemory.EXTMEM_ADDR_CONFDATA+i*2, UnitMemory.CONFPARAMDEFAULTS[i]);
            }
            for (;i<64;i++) {
                xMemory.setShort(UnitMemory.EXTMEM_ADDR_CONFDATA+i*2, 65535);
            }
            xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN, UnitMemory.EXTMEM_CVS_VALID);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }
}
