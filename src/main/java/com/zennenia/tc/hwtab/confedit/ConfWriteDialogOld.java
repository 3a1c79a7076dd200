/*
 * Writes a device configuration into the memory of each selected controller, one device at a time,
 * and reports progress and errors in the dialog's log. For each device, writeDevice builds one
 * UnitMemory image and writes it. The image holds a validity sign, 64 parameter words and a port
 * map table. When needed it also clears a list at 0x9C, sets byte 0x06, and adds the serialized SM
 * read from the database by putSmToMemory. After an SM write succeeds, a second small write stamps
 * the SM file descriptor with the time. Any failure clears close-after-completion so the dialog
 * stays open with the log.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.sm.Sm;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.fw.UnitMemoryFile;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.swing.JFrame;

public class ConfWriteDialogOld extends ProgressDialog {

    // ==============================================================================================
    // ** PROPERTIES
    // ==============================================================================================

    int[] devices;
    DeviceConf deviceConf;
    /**
     * Default for every device; writeDevice copies it into a local so a device without an SM file
     * turns the SM write off only for itself.
     */
    boolean writeGateSm;
    boolean alarmLinesChanged;
    /**
     * Keyed by device id; writeDevice reads the sector 0 header and the capability variable of
     * each device from it.
     */
    Map<Integer, ConfScannerDialog.ResultRecord> scanResult;

    // ==============================================================================================
    // ** CONSTRUCTOR
    // ==============================================================================================

    /**
     *
     * @param xOwner Owner form.
     * @param aDevs Devices to write the config to
     * @param xDeviceConf Device config
     * @param bWriteGateSm Write the SM
     * @param alarmLinesChanged Are there any changes in line-related config (e.g. arming presets)?
     * @param xScanResult Devices' scan results.
     */
    protected ConfWriteDialogOld(JFrame xOwner, int[] aDevs, DeviceConf xDeviceConf, boolean bWriteGateSm,
                                 boolean alarmLinesChanged, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult) {
        super(xOwner, Common.getStr("ConfWriteDialog.Title"));
        setCancelable(true, null);
        setTextFieldVisible(true);
        // Starts true and is cleared by every failure path below, so the dialog closes by itself
        // only when all devices succeed.
        setCloseAfterCompletion(true);
        devices = aDevs;
        deviceConf = xDeviceConf;
        writeGateSm = bWriteGateSm;
        this.alarmLinesChanged = alarmLinesChanged;
        scanResult = xScanResult;
    }

    // ==============================================================================================
    // ** INTERFACE
    // ==============================================================================================

    /**
     *
     * @param xOwner Owner form
     * @param aDevs Devices to write the config to
     * @param xDeviceConf Device config
     * @param bWriteGateSm Write the SM
     * @param alarmLinesChanged Are there any changes in line-related config (e.g. arming presets)?
     * @param xScanResult Devices' scan results.
     */
    protected static void execute(JFrame xOwner, int[] aDevs, DeviceConf xDeviceConf, boolean bWriteGateSm,
                                  boolean alarmLinesChanged, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult) {
        ConfWriteDialogOld xInstance = new ConfWriteDialogOld(xOwner, aDevs, xDeviceConf, bWriteGateSm,
                                                           alarmLinesChanged, xScanResult);
        xInstance.start();
    }

    // ==============================================================================================
    // ** PROCESS
    // ==============================================================================================

    @Override
    protected void progressProcess() {
        GlobalLock glock;
        // Each device gets an equal slice of the 0..100 bar, e.g. with 4 devices the step is 25
        // and the third device reports within 50..75.
        double dProgressStep = 100.0/devices.length, dProgress1 = 0.0, dProgress2 = dProgressStep;
        for(int iDevice: devices) {
            // Cancellation is only checked between devices, so a device already being written is
            // finished first.
            if(toBeTerminated()) {
                Common.info(this, Common.getStr("ConfWriteDialog.Canceled"));
                return;
            }
            // The lock id is offset by the device id, so only writers of the same device's memory
            // exclude each other.
            glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevice, this);
            if(glock.lock()) {
                try {
                    writeDevice(iDevice, dProgress1, dProgress2);
                }finally {
                    // Released in finally so an exception from writeDevice cannot leave the device
                    // locked.
                    glock.unlock();
                }
            }else {
                // A device that cannot be locked is skipped and the loop goes on with the rest.
                addErrorLogLine(Common.getStr("ConfWriteDialog.Log.FailedToLockAp")+" "+iDevice);
                setCloseAfterCompletion(false);
            }
            // Advanced for skipped devices too, so later devices keep their own progress slices.
            dProgress1 += dProgressStep;
            dProgress2 += dProgressStep;
        }
        setProgressValue(100.0);
        addLogLine(Common.getStr("ConfWriteDialog.Log.Done"));
        // пауза перед закрытием
        try{ Thread.sleep(2_000);} catch(Exception xE) { Common.logException(xE); }
    }

    private void writeDevice(int iDevice, double dProgressMin, double dProgressMax) {
        // Данные дополнительного раздела
        UnitMemory xMemory = null;
        // Local copy: it is set to false below when the controller has no SM file, which also
        // skips the timestamp patch.
        boolean writeSm = writeGateSm;
        try {
            // The old header decides below whether 0x06 must be rewritten and where the SM file
            // sits.
            UnitMemory xOldMemHead = ConfScannerDialog.extractSector0FromResult(scanResult, iDevice);
            // 0x80 bytes hold exactly 64 two-byte parameter words.
            xMemory = new UnitMemory(UnitMemory.EXTMEM_ADDR_CONFDATA, 0x80);
            xMemory.addRegion(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN, 1);
            xMemory.setByte(UnitMemory.EXTMEM_ADDR_CONFVALIDSIGN, UnitMemory.EXTMEM_CVS_VALID);
            // данные конфигурации
            int[] iConfParams = deviceConf.getParams();
            for(int i=0; i<iConfParams.length; i++)
                xMemory.setShort(UnitMemory.EXTMEM_ADDR_CONFDATA+2*i, iConfParams[i]);
            // Unused words are padded, e.g. 50 parameters leave words 50..63 set to 0xFFFF.
            for(int i=iConfParams.length; i<64; i++)
                xMemory.setShort(UnitMemory.EXTMEM_ADDR_CONFDATA+2*i, 0xFFFF);
            // сборка данных карты портов
            boolean iorecV2 = (scanResult.get(iDevice).getVarValue(DevVar.FE_VAR_CAPS) & 0x0200) != 0;
            ArrayList<PortMapEntry> portMap = deviceConf.getPortMap();
            // The old port map format has only 6 bits for the line, so lines above 0x3F cannot be
            // stored.
            if(!iorecV2) {
                // Убираем те элементы, которые не влезут
                for(int i=portMap.size()-1; i>=0; i--)
                    if(portMap.get(i).getSourceLine().getLine() > 0x3F)
                        portMap.remove(i);
            }
            // Table layout: one count byte at 0xC4, then two bytes per entry from 0xC5.
            xMemory.addRegion(0xC4, 1+2*portMap.size());
            // Bit 7 of the count byte marks the v2 format, e.g. 5 entries in v2 give 0x85.
            xMemory.setByte(0xC4, portMap.size() | (iorecV2? 0x80: 0x00));
            for(int i=0; i<portMap.size(); i++) {
                int line = portMap.get(i).getSourceLine().getLine();
                int ap = portMap.get(i).getSourceAp();
                int port = portMap.get(i).getTargetPort().getPort();
                boolean invert = portMap.get(i).getTargetPort().getInversion();
                int x1, x2;
                if(iorecV2) {
                    boolean lineBit6 = (line & 0x40) != 0;
                    x1 = (ap << 6) | (line & 0x3F);
                    x2 = (port & 0x3F) | (lineBit6? 0x40: 0x00) | (invert? 0x80: 0x00);
                }else {
                    x1 = (ap << 6) | (line & 0x3F);
                    x2 = (port & 0x3F) | (invert? 0x80: 0x00);
                }
                xMemory.setByte(0xC5 + 2*i + 0, x1);
                xMemory.setByte(0xC5 + 2*i + 1, x2);
            }
            // Нужно ли писать девиантные разделы?
            if(xOldMemHead.getByte(0x06) != 0x6C) {
                // обнуляем список, который стоял вместо пользовательских маршрутов
                xMemory.addRegion(0x9C, 40);
                // Runs only when the scanned header byte differs, so devices already at 0x6C get
                // neither the clearing nor the 0x06 write.
                xMemory.fill(0x9C, 0, 40);
                // Нужно отрезать дополнительный раздел
                xMemory.addRegion(0x06, 1);
                xMemory.setByte(0x06, 0x6C);
            }
            // Копируем СМ
            boolean syncRequested = false;
            if(writeSm) {
                // A zero low byte of the capabilities means the SM is copied into memory here;
                // otherwise the device's own SM is kept and read back by a sync.
                if((scanResult.get(iDevice).getVarValue(DevVar.FE_VAR_CAPS) & 0x00FF) == 0) {
                    UnitMemoryFile xSmFile = new UnitMemoryFile(xOldMemHead, UnitMemoryFile.FILEIDX_SM);
                    int iSmStartSector = xSmFile.getStartSector(), iSmLength = xSmFile.getLength();
                    // With no SM file in sector 0 there is nowhere to write it. The SM write is
                    // turned off for this device so the timestamp patch after the write is skipped too.
                    if((iSmStartSector > 0) && (iSmLength > 0)) {
                        int iSmFileDescAddr = 0x194;
                        // хитрим, оставляем одно нулевое поле, а потом
                        // TSC в дескрипторе удалит запись с пустым id при первой синхронизации
                        xMemory.addRegion(iSmFileDescAddr + 8 + 1 + 4, 8);
                        xMemory.setInt(iSmFileDescAddr + 8 + 1 + 4, 0);
                        // Sectors are 0x200 bytes, e.g. start sector 3 and length 2 give the range
                        // 0x600..0x9FF.
                        xMemory.addRegion(0x200 * iSmStartSector, 0x200 * iSmLength);
                        boolean r = putSmToMemory(xMemory, 0x200 * iSmStartSector, 0x200 * iSmLength, iDevice);
                        // On failure nothing is written to this device; putSmToMemory has already
                        // logged it and kept the dialog open.
                        if(!r) return;
                    }else { // СМ а контроллере нет, зачитаем её при первой самой синхронизации
                        writeSm = false;
                    }
                }else { // В контроллере уже настроена СМ, запрашиваем синхронизацию, чтобы сохранить её
                    SyncDb.get().requestSync(Collections.singletonList(iDevice));
                    // Stops the line after this block from requesting a second sync for the same
                    // device.
                    syncRequested = true;
                }
            }
            // если изменились имена шлейфов и т.п., сохраним это
            if(alarmLinesChanged && !syncRequested)
                SyncDb.get().requestSync(Collections.singletonList(iDevice));

        } catch (UnitMemory.UnitMemoryException xE) {
            // Any error while building the image aborts this device before anything is written.
            Common.logException(xE);
            addLogLine(Common.getStr("ConfWriteDialog.Log.InternalError")+" "+xE);
            setCloseAfterCompletion(false);
            return;
        }
        // The timing covers only the main write, not the later timestamp patch.
        long lTime = System.nanoTime();
        // The device's progress slice is passed on so the write reports within it.
        int r = xMemory.writeToDevice(iDevice, true, this, dProgressMin, dProgressMax);
        if(r != UnitMemory.EXTMEM_OK) {
            addLogLine(Common.getStr("ConfWriteDialog.Log.WriteFailed")+" "+r+" ("+
                       UnitMemory.extMemResultCodeToStr(r)+")");
            setCloseAfterCompletion(false);
            return;
        }
        lTime = System.nanoTime() - lTime;
        // Нужно прописать время СМ
        if(writeSm) {
            int iSmFileDescAddr = 0x194;
            // Eight bytes at descriptor+9: a 4-byte value 1, then the 4-byte timestamp at
            // descriptor+13, the field zeroed before the main write.
            UnitMemory xMemoryPatch = new UnitMemory(iSmFileDescAddr + 8 + 1, 8);
            try {
                // The cast keeps only the low 32 bits of the millisecond time.
                int iTs = (int)(new Date()).getTime();
                xMemoryPatch.setInt(iSmFileDescAddr + 8 + 1 + 0, 1);
                xMemoryPatch.setInt(iSmFileDescAddr + 8 + 1 + 4, iTs);
            } catch (UnitMemory.UnitMemoryException xE) { Common.fatalError(this, xE.toString()); }
            // Min and max are both the slice end, so the patch does not move the bar.
            r = xMemoryPatch.writeToDevice(iDevice, true, this, dProgressMax, dProgressMax);
            if(r != UnitMemory.EXTMEM_OK) {
                addLogLine(Common.getStr("ConfWriteDialog.Log.WriteFailed")+" "+r+" ("+
                           UnitMemory.extMemResultCodeToStr(r)+")");
                setCloseAfterCompletion(false);
                return;
            }
        }
        // лог информация, что всё ок
        double dTime = ((double)lTime)/1_000_000_000;
        addLogLine(String.format(Common.getStr("ConfWriteDialog.Log.Ok"), dTime));
        // Only reached when the main write and any SM patch both succeeded.
        UserLog.logAp(iDevice, Common.getStr("UserLog.hwtab.devConfParamChanged"));
    }

    /**
     * Loads the device's SM through its GATESM id, serializes it, and places it after a 4-byte int
     * at iAddr; returns false after logging on any failure.
     */
    protected boolean putSmToMemory(UnitMemory xMemory, int iAddr, int iMaxSize, int iDevice) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT GATESM FROM DEVICES WHERE ID="+iDevice);
            xSqlRes.next();
            int iSmId = xSqlRes.getInt("GATESM");
            Sm xSm = new Sm();
            xSm.updateFromDb(iSmId);
            byte[] bSmData = xSm.serialize();
            // The 4 header bytes count toward the limit, e.g. a 0x400-byte region takes at most
            // 1020 bytes of SM data.
            if((4+bSmData.length) > iMaxSize) { // слишком большой размер слепка
                addLogLine(Common.getStr("ConfWriteDialog.Log.SmTooBig"));
                setCloseAfterCompletion(false);
                return false;
            }
            xMemory.setInt(iAddr, 4); // размер слепка
            xMemory.setBytes(iAddr+4, bSmData);
        }catch(Exception xE) {
            addLogLine(Common.getStr("Common.errorAccessingDb"));
            Common.logException(xE);
            setCloseAfterCompletion(false);
            return false;
        }finally{
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return true;
    }
}
