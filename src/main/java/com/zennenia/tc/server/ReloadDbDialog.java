/*
 * Asks the server to reload each zone's database one zone at a time and logs every outcome in a
 * progress window. progressProcess marks zone 0 and every AREA found in DEVICES, then calls
 * continueReload and waits on the dialog's monitor. Each reply or timeout logs the result for
 * m_iZonePos, advances it and calls continueReload again. That call either sends the next request
 * or, once past index 255, notifies the waiting thread.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;

import javax.swing.JDialog;
import javax.swing.JFrame;

/*
* Reloads server-slave databases (shows progress and logs to a window)
 */
public class ReloadDbDialog extends ProgressDialog implements ServerReplyListener
{
	/**
	 * Indexed by zone number 0..255; true means that zone gets a reload request.
	 */
	boolean[] m_bZoneReloadFlags = new boolean[256];
	/**
	 * Next zone index to examine; it advances past a marked zone only after its reply or timeout.
	 */
	int m_iZonePos = 0;
	
	protected void init()
	{
		setCancelable(false, Common.getStr("ReloadDbDialog.CannotCancel"));
		setCancelButtonText(Common.getStr("ReloadDbDialog.CancelButton"));
		setTextFieldVisible(true);
		setTextFieldTitle(Common.getStr("ReloadDbDialog.TextFieldTitle"));
		setCloseAfterCompletion(true);
	}
	
	protected ReloadDbDialog(JFrame xOwner)
	{
		super(xOwner, Common.getStr("ReloadDbDialog.Title"));
		init();
	}

	protected ReloadDbDialog(JDialog xOwner)
	{
		super(xOwner, Common.getStr("ReloadDbDialog.Title"));
		init();
	}
	
	protected void progressProcess()
	{
		addLogLine(Common.getStr("ReloadDbDialog.Text.Start"));
				
		m_bZoneReloadFlags[0] = true; // always update zero-zone (clean core database)
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT AREA FROM DEVICES");
			// An AREA outside 0..255 throws out of the array into the catch below and stops
			// reading rows, but zones already marked still reload.
			while (xSqlRes.next())
				m_bZoneReloadFlags[xSqlRes.getInt("AREA")] = true;
		}
		catch (Exception xE)
		{
			Common.error(this, Common.getStr("Common.errorAccessingDb") + ": " + xE);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		try
		{
			synchronized(this)
			{
				// continueReload runs while this thread holds the monitor. wait releases it so the
				// reply thread can later enter continueReload's synchronized block and notify.
				continueReload(); // we cannot process reply in the current (EDT) thread
				wait();
			}
		}
		catch(Exception xE)
		{
		}
		
		addLogLine(Common.getStr("ReloadDbDialog.Text.Done"));
		Common.sleep(1000);
	}
	
	public static void execute(JFrame xOwner)
	{
		// Does nothing when the server is not connected, so no dialog appears.
		if (!Server.get().isConnected())
			return;
		
		ReloadDbDialog xInstance = new ReloadDbDialog(xOwner);
		xInstance.start();
	}
	
	public static void execute(JDialog xOwner)
	{
		if (!Server.get().isConnected())
			return;
		
		ReloadDbDialog xInstance = new ReloadDbDialog(xOwner);
		xInstance.start();
	}
	
	public static void executeInSeparateThread(final JFrame xOwner)
	{
		class Reloader implements Runnable
		{
			JFrame m_xOwner;
			public void run()
			{
				ReloadDbDialog.execute(m_xOwner);
			}
			public Reloader(JFrame xOwner)
			{
				m_xOwner = xOwner;
			}
		}
		// execute is called from a new thread rather than the caller's.
		new Thread(new Reloader(xOwner)).start();
	}
	
	public static void executeInSeparateThread(final JDialog xOwner)
	{
		class Reloader implements Runnable
		{
			JDialog m_xOwner;
			public void run()
			{
				ReloadDbDialog.execute(m_xOwner);
			}
			public Reloader(JDialog xOwner)
			{
				m_xOwner = xOwner;
			}
		}
		new Thread(new Reloader(xOwner)).start();
	}
	
	/////////////////////////////
	// internal functions
	////
	
	protected void continueReload()
	{
		updateProgress();
		
		// Unmarked zones are skipped. On the first marked zone a request with a 20000 timeout is
		// sent and the method returns, leaving the next step to onReplyReceived or
		// onReplyTimedout.
		while (m_iZonePos <= 255)
		{
			if (m_bZoneReloadFlags[m_iZonePos])
			{
				Message xMsg = new Message();
				xMsg.reloadDbRequest(m_iZonePos);
				Server.get().sendRequest(xMsg, 20000, this);
				return;
			}
			m_iZonePos++;
		}
		updateProgress();
		
		synchronized(this)
		{
			notify();
		}
	}
	
	protected void logReloadResult(String sResult)
	{
		addLogLine(Common.getStr("ReloadDbDialog.Text.Zone") + " " + m_iZonePos + ": " + sResult);
	}
	
	protected void updateProgress()
	{
		// Example: with zones 0, 3 and 7 marked and m_iZonePos at 4, iTotal is 3 and iDone is 2,
		// giving about 66.7. Zone 0 is always marked, so iTotal is at least 1.
		int iTotal = 0;
		int iDone = 0;
		for (int i = 0; i <= 255; i++)
		{
			if (m_bZoneReloadFlags[i])
				iTotal++;
			
			if (m_bZoneReloadFlags[i] && i < m_iZonePos)
				iDone++;
		}
		setProgressValue(100.0 *  iDone / iTotal);
	}
	
	/////////////////////////////
	// overrides ServerReplyListener
	////
	
	public void onReplyReceived(Message xMessage)
	{
		// These defaults make a reply that fails to parse count as a failure, logged with the
		// placeholder text.
		int iResultCode = 1;
		String sResultStr = "???";
		try
		{
			//[+0]:	DWORD			m_dwResultCode // 0 - OK
			//		(null-terminated)	m_szResultStr
			iResultCode = xMessage.extractInt();
			sResultStr = xMessage.extractStr();
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}
		
		if (iResultCode == 0)
			logReloadResult(Common.getStr("ReloadDbDialog.Text.Succ"));
		else
		{
			// Only this one server text is translated; any other text is logged as received.
			if ("No such slave connected".equals(sResultStr))
				sResultStr = Common.getStr("ReloadDbDialog.Text.NoSuchSlave");
			logReloadResult(Common.getStr("ReloadDbDialog.Text.Fail") + ": \"" + sResultStr + "\"");
		}
		// Advancing before continueReload keeps the same zone from being requested again.
		m_iZonePos++;
		continueReload();
	}

	public void onReplyTimedout()
	{
		logReloadResult(Common.getStr("ReloadDbDialog.Text.Timedout"));
		m_iZonePos++;
		continueReload();
	}
}
