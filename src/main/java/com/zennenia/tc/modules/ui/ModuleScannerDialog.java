/*
 * Collects which modules are active in each server region, in two phases, behind a progress
 * dialog. progressProcess sends request 76 and then blocks on this object's monitor.
 * onReplyReceived reads the region list from that reply, and continueCollectingModulesInfo sends
 * request 74 for one region at a time, with each reply triggering the next. completeSucc or
 * completeFail ends the chain and calls notify, which wakes progressProcess. execute returns
 * m_xResult, which is null on failure.
 */
package com.zennenia.tc.modules.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.modules.fw.ModuleDesc;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.QueryObjStatusReplyParser;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class ModuleScannerDialog extends ProgressDialog implements ServerReplyListener
{
	enum Phase
	{
		COLLECTING_SLAVES,
		COLLECTING_MODULES_INFO
	}
	/**
	 * Tells onReplyReceived how to parse the next reply. It is set before the first request of
	 * each phase is sent.
	 */
	Phase m_ePhase;
	
	Vector<Integer> m_xRegions = null;
	/**
	 * Index into m_xRegions of the region whose reply is awaited.
	 */
	int m_iRegionsPos;
	
	public class ResultRecord
	{
		public int m_iRegion;
		public int m_iModuleNumber;
		public ResultRecord(int iRegion, int iModuleNumber)
		{
			m_iRegion = iRegion;
			m_iModuleNumber = iModuleNumber;
		}
	}
	/**
	 * Created when the region list arrives. completeFail sets it back to null, as does
	 * progressProcess when the server is not connected.
	 */
	Vector<ResultRecord> m_xResult = null;
	
	private ModuleScannerDialog(JFrame xOwner)
	{
		super(xOwner, Common.getStr("ModuleScannerDialog.Title"));
	}
	
	private ModuleScannerDialog(JDialog xOwner)
	{
		super(xOwner, Common.getStr("ModuleScannerDialog.Title"));
	}
	
	private void init()
	{
		setCancelable(true, null);
		setCancelButtonText(Common.getStr("ModuleScannerDialog.Cancel"));
		setTextFieldVisible(true);
		setTextFieldTitle(Common.getStr("ModuleScannerDialog.Log.Title"));
		setCloseAfterCompletion(true);
	}
	
	public static Vector<ResultRecord> execute(JFrame xOwner)
	{
		ModuleScannerDialog xInstance = new ModuleScannerDialog(xOwner);
		xInstance.init();
		xInstance.start();
		return xInstance.m_xResult;
	}
	
	public static Vector<ResultRecord> execute(JDialog xOwner)
	{
		ModuleScannerDialog xInstance = new ModuleScannerDialog(xOwner);
		xInstance.init();
		xInstance.start();
		return xInstance.m_xResult;
	}
	
	@Override
	protected void progressProcess()
	{
		addLogLine(Common.getStr("ModuleScannerDialog.Log.CollectingSlaves"));
		
		m_ePhase = Phase.COLLECTING_SLAVES;
		Message xQueryObjStatus0 = new Message();
		try
		{
			xQueryObjStatus0.putRequestHeader(76);
			xQueryObjStatus0.putInt(0);	// base
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			Common.fatalError(this, "ModuleScannerDialog failed to construct message");
		}
		if (!Server.get().isConnected())
		{
			m_xResult = null;
			return;
		}

		// Wait for reply!!!
		
		synchronized (this)
		{
			// Sending while holding the monitor means a reply handler cannot reach notify until
			// wait() has released it, so the wake-up is not lost.
			Server.get().sendRequest(xQueryObjStatus0, 5000, this);
			try
			{
				wait();
			}
			catch (Exception xE)
			{
				Common.logException(xE);
				Common.fatalError(this, "wait() exception");
			}
		}
	}
	
	private void completeSucc()
	{
		setProgressValue(100.0);
		synchronized (this)
		{
			notify();
		}
	}
	
	private void completeFail()
	{
		setProgressValue(100.0);
		m_xResult = null;
		// Undoes the setCloseAfterCompletion(true) from init.
		setCloseAfterCompletion(false);
		synchronized (this)
		{
			notify();
		}
	}
	
	@Override
	public void onReplyReceived(Message xMessage)
	{
		if (m_ePhase == Phase.COLLECTING_SLAVES)
		{
			QueryObjStatusReplyParser xParser = new QueryObjStatusReplyParser(xMessage);
			int iResultCode = xParser.getResultCode();
			if (iResultCode != 0)
			{
				addLogLine(Common.getStr("ModuleScannerDialog.Log.GetObjInfoError") + " " + QueryObjStatusReplyParser.resultCodeToStr(iResultCode));
				completeFail();
				return;
			}
			m_xRegions = xParser.getRegions();
			m_iRegionsPos = 0;
			
			m_ePhase = Phase.COLLECTING_MODULES_INFO;
			m_xResult = new Vector<ResultRecord>();
			continueCollectingModulesInfo();
		}
		else if (m_ePhase == Phase.COLLECTING_MODULES_INFO)
		{
			try
			{
				// The reply holds 32 pairs of defined and activated values, one pair per module
				// number, followed by one more int. Module i is recorded for the current region
				// only if both values are non-zero and ModuleDesc reports it as defined.
				for (int i = 0; i < 32; i++)
				{
					int iDefined = xMessage.extractInt();
					int iActivated = xMessage.extractInt();
					
					if (iDefined != 0 && iActivated != 0)
					{
						if (ModuleDesc.isModuleDefined(i))
							m_xResult.add(new ResultRecord(m_xRegions.get(m_iRegionsPos), i));
					}
				}
				int iMcpKey = xMessage.extractInt();
			}
			catch (Exception xE)
			{
				// Any read error ends the whole scan as a failure.
				addLogLine(Common.getStr("ModuleScannerDialog.Log.InternalError") + " " + xE.toString());
				completeFail();
				return;
			}
			
			++m_iRegionsPos;
			continueCollectingModulesInfo();
		}
		else
			Common.fatalError(this, "ModuleScannerDialog: unexpected reply");
	}

	@Override
	public void onReplyTimedout()
	{
		// A timeout in either phase fails the scan.
		addLogLine(Common.getStr("ModuleScannerDialog.Log.RequestTimedOut"));
		completeFail();
	}

	// private
	
	private void continueCollectingModulesInfo()
	{
		// A null region list fails the scan. An empty list succeeds at once with an empty result.
		if (m_xRegions == null)
		{
			completeFail();
			return;
		}
		if (m_iRegionsPos >= m_xRegions.size())
		{
			completeSucc();
			return;
		}
		// The finished phase-one request counts as a step. With 3 regions the requests show 25, 50
		// and 75 percent, and completeSucc then sets 100.
		setProgressValue(100.0 * (m_iRegionsPos + 1) / (m_xRegions.size() + 1));
		Message xQueryModStatus = new Message();
		try
		{
			xQueryModStatus.putRequestHeader(74);
			xQueryModStatus.putInt(m_xRegions.get(m_iRegionsPos));
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			Common.fatalError(this, "ModuleScannerDialog failed to construct message");
		}

		Server.get().sendRequest(xQueryModStatus, 5000, this);
	}
	
}
