/*
 * Keeps one lazily created connection to a Domination video client on the local machine and uses
 * it to play camera archives. ensureAvailable is the entry point: it probes or opens the
 * connection and, failing that, asks the user, launches the client found via the Windows registry
 * and polls until it accepts a connection. The connection and the launched process are shared
 * fields, and dropConnection clears both together. playArchive only works after ensureAvailable
 * has left a connection in place.
 */
package com.zennenia.tc.Integration.Vipaks;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.OsType;

import java.io.File;
import java.util.Date;

import javax.swing.JFrame;

public class DominationClientMng {
	
	/**
	 * Static and shared by every caller; init can only switch it on from the DominationDebug
	 * setting, never back off.
	 */
	public static boolean DEBUG_MODE = false;

	private static DominationClientMng instance = null;
	private DominationClientClient connection = null;
	private Process videoClientProcess = null;
	private DominationClientMng() {
	}
	private void init() {
		if (Configuration.get().getValueBoolean("DominationDebug")==true) {
			DEBUG_MODE = true;
		}

	}
	/**
	 * The first call creates the instance and reads the debug setting once; later calls return the
	 * same object.
	 */
	public static DominationClientMng get() {
		if (instance == null) {
			instance = new DominationClientMng();
			instance.init();
		}
		return instance;
	}
	
	public boolean isAvailable() {
		return (connection != null);
	}

	/**
	 * Returns true only when a connection exists and has just connected or answered the probe. The
	 * order is always: direct connect, then launch the client with user confirmation.
	 */
	public boolean ensureAvailable(JFrame xOwner, CCTVServer server) {
		if (connection == null) {
			// try ro connect directly
			boolean b = connectTry(server);
			if (b) {
				return true;
			}
			b = runVideoClientAndConnect(xOwner, server);
			if (b) {
				return true;
			}
		} else {
			// try to send test query. If failed then try to connect directly. If failed open video client.
			if (DEBUG_MODE) {
				Common.log("Domination: sending test query");
			}
			// Command 2 with an empty payload serves as the liveness probe; a failed send means
			// the old connection is treated as dead.
			boolean b = connection.sendCmd(2, "", new StringBuffer());
			if (b) {
				return true;
			} else {
				if (DEBUG_MODE) {
					Common.log("Domination: test query failed");
				}
				// Also destroys any client process started earlier, so the relaunch path below
				// starts from a clean state.
				dropConnection();
				b = connectTry(server);
				if (b) {
					return true;
				}
				b = runVideoClientAndConnect(xOwner, server);
				if (b) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false without trying to connect, so callers must run ensureAvailable first.
	 */
	public boolean playArchive(String sServerHost, int iServerPort, int iCamIndex, Date xDate, int iTimeDelta) {
		if (connection == null) {
			return false;
		}
		return connection.playArchive(sServerHost, iServerPort, iCamIndex, xDate, iTimeDelta);
	}
	
	private void dropConnection() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		if (videoClientProcess != null) {
			videoClientProcess.destroy();
			videoClientProcess = null;
		}
	}

	private boolean connectTry(CCTVServer server) {
		// Overwrites the shared field; on failure it is closed and reset to null, keeping
		// isAvailable false.
		connection = new DominationClientClient();
		int iPort = 0;
		try {
			// If the port setting is not a number, the exception is logged and the attempt still
			// runs with port 0.
			iPort = Integer.parseInt(server.getParam1());
		} catch (NumberFormatException xE) {
			Common.logException(xE);
		}
		boolean b = connection.connect("127.0.0.1", iPort, server.getLogin(), server.getPasswd());
		if (b) {
			return true;
		}
		connection.close();
		connection = null;
		return false;
	}
	
	private boolean runVideoClientAndConnect(JFrame xOwner, CCTVServer server) {
		// Kills any previously launched client so two processes are never tracked at once.
		dropConnection();
		
		// доходим до сюда, если не удалось подключиться напрямую. Возможно, клиент не запущен.
		
		// спрашиваем, запускать ли клиент
		boolean b = Common.askConfirm(xOwner, Common.getStr("DominationClientMng.CannotConnect.AboutToRun.Text"), Common.getStr("DominationClientMng.CannotConnect.AboutToRun.Title"));
		if (!b) {
			return false;
		}
		
		// ищем клиент. Сначала читаем его путь из реестра. Потом пытаемся запустить domination.exe или videoclient.exe. Если не удалось, говорим, что произошла ошибка
		String sInstallPath = null;
		// On other systems the path stays null and the user gets the cannot-locate error below.
		if (Common.getOsType()==OsType.WINDOWS) {
					
			RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE,"SOFTWARE\\Vipaks\\Domination");
			try {
				if (xRegistryKey.exists()) {
					RegistryValue xRegistryValue = xRegistryKey.getValue("InstallPath");
					// Only a plain string value is accepted; any other registry type counts as not
					// found.
					if (xRegistryValue.getType()==ValueType.REG_SZ) {
						sInstallPath = xRegistryValue.getData().toString();
					}
				}
			} catch (Exception xE) {
				Common.logException(xE);
			}
		}
		
		if (sInstallPath == null) {
			if (DEBUG_MODE) {
				Common.log("Domination: failed to read installation path from the registry");
			}
			Common.error(xOwner, Common.getStr("DominationClientMng.CannotConnect.CannotLocateVideoclient"));
			return false;
		}
		
		if (DEBUG_MODE) {
			Common.log("Domination: installation path is ["+sInstallPath+"]");
		}

		String sVideoClientExe = sInstallPath+"\\domination.exe";
		// шепчем ему в строку запуска порт
		String sCmdLine = "port="+server.getParam1();
		if (DEBUG_MODE) {
			Common.log("Domination: command line params are ["+sCmdLine+"]");
		}
		ProcessBuilder pb = new ProcessBuilder(sVideoClientExe, sCmdLine);
		pb.directory(new File(sInstallPath));
		try {
			videoClientProcess = pb.start();
			if (DEBUG_MODE) {
				Common.log("Domination: process ["+sVideoClientExe+"] has been started");
			}
		} catch (Exception xE) {
			Common.logException(xE);
			
			if (DEBUG_MODE) {
				Common.log("Domination: failed to start ["+sVideoClientExe+"] process");
			}
			// Second choice of executable, tried only when domination.exe fails to start.
			sVideoClientExe = sInstallPath+"\\videoclient.exe";
			pb = new ProcessBuilder(sVideoClientExe, sCmdLine);
			pb.directory(new File(sInstallPath));
			try {
				videoClientProcess = pb.start();
				if (DEBUG_MODE) {
					Common.log("Domination: process ["+sVideoClientExe+"] has been started");
				}
			} catch (Exception xE2) {
				Common.logException(xE2);
				
				if (DEBUG_MODE) {
					Common.log("Domination: failed to start ["+sVideoClientExe+"] process");
				}
				
				Common.error(xOwner, Common.getStr("DominationClientMng.CannotStartVideoClient"));
				return false;
			}
		}
		
		// пытаемся подключиться каждые 300 мс в течение 30 секунд.
		long startTime = System.nanoTime();
	    // 30000000000 ns is 30 s; with 300 ms pauses this allows roughly a hundred attempts, fewer
	    // if connects are slow.
	    while ((startTime+30000000000L)>System.nanoTime())
	    {
			if (connectTry(server)) {
				return true;
			}
			try {
				Thread.currentThread().sleep(300);
			} catch (Exception xE) {
				Common.logException(xE);
				// An interrupted pause ends the wait at once with no error dialog.
				return false;
			}
	    }
		if (DEBUG_MODE) {
			Common.log("Domination: failed to connect to the domination client");
		}
		// On timeout the started client is destroyed before the error is shown.
		dropConnection();
		Common.error(xOwner, Common.getStr("DominationClientMng.CannotConnectToStartedVideoClient"));
		return false;
	}

}
