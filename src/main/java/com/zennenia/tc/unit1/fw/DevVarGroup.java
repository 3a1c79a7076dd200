/*
 * Keeps a list of device variable ids with their values and fills the values from the server in
 * one blocking request. updateFromDevice sends the device id and the ids, closed by -1, then waits
 * on this object's monitor. A reply or a timeout reaches onReplyReceived or onReplyTimedout, which
 * record the outcome in readSuccessfull and notify the waiting caller. Each value is -1 until a
 * reply sets it.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import java.util.Vector;

public class DevVarGroup implements ServerReplyListener {
	class VarRecord {
		public int varId;
		public int varValue;
	}

	Vector<VarRecord> data = new Vector<VarRecord>();

	private int readDevId;
	private boolean readSuccessfull;

	/**
	 * Duplicate ids are ignored, so each id appears once in the list.
	 */
	public void add(int iVarId) {

		for (VarRecord xRecord : data)
			if (xRecord.varId == iVarId)
				return; // the var is already in list

		VarRecord xRecord = new VarRecord();
		xRecord.varId = iVarId;
		xRecord.varValue = -1;
		data.add(xRecord);
	}

	public int[] getVarId() {
		final int size = data.size();
		int[] r = new int[size];

		for (int i = 0; i < size; i++)
			r[i] = data.get(i).varId;
		return r;
	}

	/**
	 * Returns -1 for an unknown id and for one not read yet, which cannot be told apart from a
	 * real value of -1.
	 */
	public int getVarValue(int iVarId) {

		for (VarRecord xRecord : data)
			if (xRecord.varId == iVarId)
				return xRecord.varValue;

		return -1;
	}

	public boolean updateFromDevice(int iDevId) {
		if (!Server.get().isConnected())
			return false;

		try {
			Message xMessage = new Message();
			xMessage.putRequestHeader(ServerProtocol.GATE_GETVARGROUP_REQUEST);
			xMessage.putInt(iDevId);

			for (VarRecord xRecord : data)
				xMessage.putInt(xRecord.varId);
			// -1 ends the id list; the reply uses the same terminator.
			xMessage.putInt(-1);

			// Sending and waiting happen under the same monitor, so a listener that replies
			// quickly blocks at notify until wait has released the monitor, and the notify cannot
			// be lost.
			synchronized (this) {
				readDevId = iDevId;
				Server.get().sendRequest(xMessage, 5000, this);
				wait();
			}
		} catch (Exception xE) {
			// Exceptions go to fatalErrorNoOwner, and the method then returns whatever
			// readSuccessfull holds.
			Common.fatalErrorNoOwner(xE.toString());
		}

		return readSuccessfull;
	}

	@Override
	public void onReplyReceived(Message xMessage) {
		int iVarId, iVarValue;

		try {
			int iApId = xMessage.extractInt();

			readSuccessfull = false;

			// A reply for another device changes no values and leaves the flag false, but still
			// wakes the caller.
			if (iApId == readDevId) {
				do {
					iVarId = xMessage.extractInt();
					if (iVarId != -1) {
						iVarValue = xMessage.extractInt();
						for (VarRecord xRecord : data)
							if (xRecord.varId == iVarId)
								xRecord.varValue = iVarValue;
					}
				} while (iVarId != -1);
				readSuccessfull = true;
			}
		} catch (Exception xE) {
			readSuccessfull = false;
		}
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void onReplyTimedout() {
		readSuccessfull = false;

		synchronized (this) {
			notify();
		}
	}
}
