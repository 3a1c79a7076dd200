/*
 * For each chosen device, writeDevice builds a sparse UnitMemory image under a per-device
 * GlobalLock and writes it. The image holds configuration words from offset 28, a port map from
 * offset 196 and, when needed, header bytes and gate SM data that putSmToMemory loads from the
 * database. When SM data is written, a second write then sets a flag and a timestamp in the file
 * descriptor at 404. progressProcess gives each device an equal slice of the progress bar. Any
 * failure logs a line and turns off auto-close so the log stays visible; scanResult must hold an
 * entry for every device.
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
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.fw.UnitMemoryFile;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.swing.JFrame;

// writes device-specific params to all or some of dev-unit

public class ConfWriteDialog extends ProgressDialog
	{
	int[] devices;
	DeviceConf deviceConf;
	boolean writeGateSm;
	boolean alarmLinesChanged;
	Map<Integer, ConfScannerDialog.ResultRecord> scanResult;

	/**
	 * The dialog can be cancelled and closes by itself after completion unless a failure path
	 * turns auto-close off.
	 */
	protected ConfWriteDialog(JFrame xOwner, int[] aDevs, DeviceConf xDeviceConf, boolean bWriteGateSm, boolean alarmLinesChanged, Map<Integer, ConfScannerDialog.ResultRecord> xScanResult)
		{
		super(xOwner, Common.getStr("ConfWriteDialog.Title"));

		setCancelable(true, null);
		setTextFieldVisible(true);
		setCloseAfterCompletion(true);

		devices = aDevs;
		deviceConf = xDeviceConf;
		writeGateSm = bWriteGateSm;
		this.alarmLinesChanged = alarmLinesChanged;

		scanResult = xScanResult;
		}


	/**
	 * Builds the dialog with the given devices and settings and calls start on it.
	 */
	static protected void execute(
			JFrame xOwner,
			int[] aDevs,
			DeviceConf xDeviceConf,
			boolean bWriteGateSm,
			boolean alarmLinesChanged,
			Map<Integer, ConfScannerDialog.ResultRecord> xScanResult)
		{
		ConfWriteDialog xInstance = new ConfWriteDialog(xOwner, aDevs, xDeviceConf, bWriteGateSm, alarmLinesChanged, xScanResult);
		xInstance.start();
		}

	@Override
	protected void progressProcess()
		{
		// Each device gets an equal slice of 0..100; with 4 devices the second one reports
		// progress between 25 and 50.
		double dProgressStep  = 100.0/devices.length;
		double dProgress1 = 0;
		double dProgress2 = dProgressStep;

		for(int iDevice : devices)
			{

			// Cancellation is checked only between devices, so a device already being written is
			// finished first.
			if (toBeTerminated())
				{
				Common.info(this, Common.getStr("ConfWriteDialog.Canceled"));
				return;
				}

			// per-device lock index (65536 + device id)
			GlobalLock glock = new GlobalLock(65536 + iDevice, this);

			if (glock.lock())
				{

				try
					{
					writeDevice(iDevice, dProgress1, dProgress2);
					}
				finally
					{
					// Unlocking in finally releases the lock even if writeDevice throws.
					glock.unlock();
					}
				}
			else
				{
				addErrorLogLine(Common.getStr("ConfWriteDialog.Log.FailedToLockAp") + " " + iDevice);
				// A device that cannot be locked is skipped, but its progress slice is still
				// consumed below.
				setCloseAfterCompletion(false);
				}

			dProgress1 += dProgressStep;
			dProgress2 += dProgressStep;
			}

		setProgressValue(100);
		addLogLine(Common.getStr("ConfWriteDialog.Log.Done"));

		try
			{
			// Pauses two seconds after the final log line before the method returns.
			Thread.sleep(2000);
			}
		catch (Exception xE)
			{
			Common.logException(xE);
			}

		}

	private void writeDevice(int iDevice, double dProgressMin, double dProgressMax)
		{
		UnitMemory xMemory = null;
		boolean bWriteSm = writeGateSm;

		try
			{
			//
			// Читаем заголовок (sector0) из результатов сканирования
			//
			UnitMemory xOldMemHead = ConfScannerDialog.extractSector0FromResult(scanResult, iDevice);

			// Готовим перезапись sector0 данными диалога

			xMemory = new UnitMemory(28, 128);
			// Byte 5 is always rewritten with 0x6C, whatever the old header held.
			xMemory.addRegion(5, 1);
			xMemory.setByte(5, 0x6C);

			int[] iConfParams = deviceConf.getParams();

			// Parameter i goes to byte 28 + 2*i, so parameter 3 is at 34.
			for (int i = 0; i < iConfParams.length; i++)
				{
				xMemory.setShort(28 + i * 2, iConfParams[i]);
				}

			// Words left after the parameters, up to 64 in total (bytes 28..155), are set to
			// 0xFFFF; this loop does nothing when there are 64 or more parameters.
			for (int i = iConfParams.length; i < 64; i++)   // остаток до 64 ячеек заполняем 0xFFFF
				{
				xMemory.setShort(28 + i * 2, 0xFFFF);
				}

			//
			// определяем, над ап iOREC V2 или нет
			//

			boolean iorecV2 = (scanResult.get(iDevice).getVarValue(26) & 0x0200) != 0;

			//
			// Если ап устаревший, то отфильтровать порт-мап от линий >63
			//

			ArrayList<PortMapEntry> portMap = deviceConf.getPortMap();

			// The loop runs backwards so that removing an entry does not shift entries still to be
			// checked.
			if (!iorecV2)
				{
				for (int i = portMap.size() - 1; i >= 0; i--)
					{
					if (portMap.get(i).getSourceLine().getLine() > 63)
						{
						portMap.remove(i);
						}
					}
				}

			//
			// и РАЗМЕЩАЕМ подготовленный порт-мап
			//

			xMemory.addRegion(196, 1 + 2 * portMap.size());
			// The low bits of the first byte hold the entry count, and bit 0x80 marks the V2
			// layout.
			xMemory.setByte(196, portMap.size() | (iorecV2 ? 0x80 : 0));

			for (int i = 0; i < portMap.size(); i++)
				{
				int line;
				int ap;
				int port;
				boolean invert;
				int sourceByte;
				int targetByte;
				line = portMap.get(i).getSourceLine().getLine();
				ap = portMap.get(i).getSourceAp();
				port = portMap.get(i).getTargetPort().getPort();
				invert = portMap.get(i).getTargetPort().getInversion();

				if (iorecV2)
					{
					boolean lineBit6 = (line & 0x40) != 0;
					sourceByte = (ap << 6) | (line & 0x3F);
					targetByte = (port & 0x3F) | (lineBit6 ? 0x40 : 0) | (invert ? 0x80 : 0);
					}
				else
					{
					sourceByte = (ap << 6) | (line & 0x3F);
					targetByte = (port & 0x3F) | (invert ? 0x80 : 0);
					}

				// Entry i takes two bytes starting at 197 + 2*i.
				xMemory.setByte(197 + 2 * i + 0, sourceByte);
				xMemory.setByte(197 + 2 * i + 1, targetByte);
				}

			// Если сигнатуры заголовка нет, очищаем резервную область и ставим сигнатуру.

			if (xOldMemHead.getByte(6) != 0x6C)
				{
				// Writing byte 6 here means later writes to the same device skip this block and
				// leave bytes 156..195 as they are.
				xMemory.addRegion(156, 40);
				xMemory.fill(156, 0, 40);
				xMemory.addRegion(6 ,1);
				xMemory.setByte(6, 0x6C);
				}
			
			//
			// Пишем ГСМ, если нужно писать
			//

			boolean syncRequested = false;
			
			if(bWriteSm)
				{
				// A nonzero low byte of variable 26 marks the device as busy: only a sync is
				// requested, and bWriteSm stays true, so the descriptor patch below still runs.
				if((scanResult.get(iDevice).getVarValue(26) & 0xff) != 0)
					{
					// если ап занят...
					SyncDb.get().requestSync(Collections.singletonList(iDevice));
					syncRequested = true;
					}
				else
					{
					// если ап свободен
					UnitMemoryFile xSmFile = new UnitMemoryFile(xOldMemHead, 5);
					// Start and length are counted in 512-byte sectors; start 10 with length 2
					// covers bytes 5120..6143.
					int iSmStartSector = xSmFile.getStartSector();
					int iSmLength = xSmFile.getLength();


					if(iSmStartSector>0 && iSmLength>0)
						{
						int iSmFileDescAddr = 404;

						// обнуляем метку времени в дескрипторе файла ГСМ
						xMemory.addRegion(iSmFileDescAddr + 8 + 1 + 4, 8);
						// The descriptor timestamp is zeroed in the main write and set again only
						// by the later patch.
						xMemory.setInt(iSmFileDescAddr + 8 + 1 + 4, 0);

						// allocate memory
						xMemory.addRegion(iSmStartSector*512, iSmLength*512);

						// fill
						boolean r = putSmToMemory(xMemory, iSmStartSector*512, iSmLength*512, iDevice);

						// A database or size failure abandons this device before anything is
						// written to it.
						if(!r)
							return;
						}
					else
						{
						// на апе нет файла ГСМ. смысла писать не имеет.
						bWriteSm = false;
						}
					// end if(it's free ap)
					}
				}
			// end if(must write gsm)
			
			if(alarmLinesChanged && !syncRequested)
				{
				SyncDb.get().requestSync(Collections.singletonList(iDevice));
				}
			
			}
		catch (UnitMemory.UnitMemoryException xE)
			{
			Common.logException(xE);
			addLogLine(Common.getStr("ConfWriteDialog.Log.InternalError") + " " + xE);
			setCloseAfterCompletion(false);
			return;
			}

		//
		// Собираемся записывать
		//

		long lTime = System.nanoTime();

		// Zero means success; any other code is logged along with its text, and the device is
		// abandoned.
		int r = xMemory.writeToDevice(iDevice, true, this, dProgressMin, dProgressMax);

		if (r != 0)
			{
			addLogLine(Common.getStr("ConfWriteDialog.Log.WriteFailed") + " " + r + " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
			setCloseAfterCompletion(false);
			return;
			}

		lTime = System.nanoTime() - lTime;

		// После записи ставим в дескриптор файла ГСМ флаг и текущую метку времени.

		if(bWriteSm)
			{
			int iSmFileDescAddr = 404;

			// The 8-byte patch at 413 holds the int 1 followed by the current time at 417.
			UnitMemory xMemoryPatch = new UnitMemory(iSmFileDescAddr + 8 + 1, 8);

			try
				{
				// Milliseconds since the epoch, truncated to int.
				int iTs = (int) (new Date().getTime());

				xMemoryPatch.setInt(iSmFileDescAddr + 8 + 1 + 0, 1);
				xMemoryPatch.setInt(iSmFileDescAddr + 8 + 1 + 4, iTs);
				}
			catch (UnitMemory.UnitMemoryException xE)
				{
				Common.fatalError(this, xE.toString());
				}

			// Both progress bounds are dProgressMax, so the patch does not move the progress bar.
			r = xMemoryPatch.writeToDevice(iDevice, true, this, dProgressMax, dProgressMax);

			if (r != 0)
				{
				addLogLine(Common.getStr("ConfWriteDialog.Log.WriteFailed") + " " + r + " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
				setCloseAfterCompletion(false);
				return;
				}
			}

		// Converts nanoseconds to seconds; 1.5e9 ns is logged as 1.5.
		double dTime = lTime / (1.0E9);

		addLogLine(String.format(Common.getStr("ConfWriteDialog.Log.Ok"), dTime));

		UserLog.logAp(iDevice, Common.getStr("UserLog.hwtab.devConfParamChanged"));
		}

	// just put Sm into the memory

	protected boolean putSmToMemory(UnitMemory xMemory, int iAddr, int iMaxSize, int iDevice)
		{
		SqlConnection xSqlConnection = null;

		try
			{
			// Looks up the device's GATESM id, loads that Sm and serializes it; any exception is
			// logged as a database error and returns false.
			xSqlConnection = SqlPool.alloc();
			String qs = "SELECT GATESM FROM DEVICES WHERE ID="+iDevice;
			ResultSet xSqlRes = xSqlConnection.query(qs);
			xSqlRes.next();
			int iSmId = xSqlRes.getInt("GATESM");

			Sm xSm = new Sm();

			xSm.updateFromDb(iSmId);

			byte[] bSmData = xSm.serialize();

			// The 4-byte prefix must also fit; with iMaxSize 1024, 1021 bytes of data need 1025
			// and are rejected.
			if (4 + bSmData.length > iMaxSize)
				{
				addLogLine(Common.getStr("ConfWriteDialog.Log.SmTooBig"));
				setCloseAfterCompletion(false);
				return false;
				}

			xMemory.setInt(iAddr, 4);
			xMemory.setBytes(iAddr+4, bSmData);
			}
		catch (Exception xE)
			{
			addLogLine(Common.getStr("Common.errorAccessingDb"));
			Common.logException(xE);
			setCloseAfterCompletion(false);
			return false;
			}
		finally
			{
			// The connection is released on every path, including failures.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
			}

		return true;
		}
	}
