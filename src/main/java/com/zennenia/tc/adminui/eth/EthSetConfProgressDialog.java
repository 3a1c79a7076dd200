/*
 * Progress dialog that pushes configuration messages to devices over Ethernet. It processes one
 * device at a time and waits for each device's reply. setConfs holds one inner list of messages
 * per device. progressProcess registers the dialog as a listener on the message server and walks
 * the devices, calling processDevice for each. processDevice sends every message for the device,
 * then polls replyQueue, which onEthSetConfReply fills from the listener callback. A failure,
 * timeout or cancel clears isAllOk. A failed device does not stop the loop; it moves on to the
 * next device unless the user cancelled.
 */
package com.zennenia.tc.adminui.eth;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.eth.EthGetConfReply;
import com.zennenia.tc.eth.EthSetConf;
import com.zennenia.tc.eth.EthSetConfReply;
import com.zennenia.tc.eth.EthTools;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JDialog;

public class EthSetConfProgressDialog extends ProgressDialog implements EthMsgListener {

	/**
	 * Per-device wait limit. It is measured from the moment all of the device's messages have been
	 * sent.
	 */
	public static int SETCONFREPLY_TIMEOUT_MS	= 3000;

	private static final class SetConfReplyData {
		InetAddress			senderAddr;
		EthSetConfReply		msg;
	}

	/**
	 * Starts true and is only ever cleared, so isOk reports whether every device succeeded and no
	 * cancel happened.
	 */
	private boolean											isAllOk		= true;
	private final EthMsgServer								ethMsgServer;
	private final ArrayList<ArrayList<EthSetConf>>			setConfs;
	/**
	 * Carries replies from the listener callback to the polling loop in processDevice. A
	 * concurrent queue is used so both sides can touch it without locking.
	 */
	private final ConcurrentLinkedQueue<SetConfReplyData>	replyQueue	= new ConcurrentLinkedQueue<>();

	public EthSetConfProgressDialog(JDialog xParent, EthMsgServer xEthMsgServer, ArrayList<ArrayList<EthSetConf>> xSetConfs) {
		super(xParent, Common.getStr("EthSetConfProgressDialog.Title"));
		setCancelable(true, null);
		setTextFieldVisible(false);
		setCloseAfterCompletion(true);
		ethMsgServer = xEthMsgServer;
		setConfs = xSetConfs;
	}

	public boolean isOk() {
		return isAllOk;
	}

	@Override
	protected void progressProcess() {
		try {
			ethMsgServer.addEthMsgListener(this);
			int i = 0;
			while (!toBeTerminated() && i < setConfs.size()) {
				// Progress shows the fraction of devices already done. For example, with 4 devices
				// the bar reads 50 just before the third device (i=2) starts.
				setProgressValue(100.0 * i / setConfs.size());
				processDevice(setConfs.get(i));
				i++;
			}
		} catch (Exception xE) {
			Common.fatalError(this, xE.toString());
		} finally {
			// The listener is removed in finally, so no replies are queued after processing ends,
			// even if an exception occurred.
			ethMsgServer.removeEthMsgListener(this);
		}
		setProgressValue(100);
	}

	private void processDevice(ArrayList<EthSetConf> xSetConf) {
		// Every message for the device is sent before any reply is awaited. Only one successful or
		// failed reply then settles the whole device.
		xSetConf.forEach(e -> ethMsgServer.sendMngMessage(e.getData()));
		long time0 = System.nanoTime();
		while (true) {
			if (toBeTerminated()) {
				// On cancel the dialog still closes at the end, but isOk will report failure.
				setCloseAfterCompletion(true);
				isAllOk = false;
				return;
			}
			SetConfReplyData replyData;
			while ((replyData = replyQueue.poll()) != null) {
				EthSetConfReply setConfReply = replyData.msg;
				boolean resultIsBusy = setConfReply.isBusy();
				// time0 is not reset here, so busy replies do not extend the timeout.
				if (resultIsBusy) { // если занято, то ждем
					continue;
				}
				boolean resultIsOk = setConfReply.resultIsOk();
				Vector<String> errors = setConfReply.getErrors();
				// When the device reports success, its error lines go only to the application log.
				// When it reports failure, they are shown in the dialog.
				for (String error : errors) {
					if (resultIsOk) {
						// The first message's MAC serves as the label for the device.
						Common.log(EthTools.formatMac(xSetConf.get(0).getMac()) + ": " + error);
					} else {
						addLogLine(EthTools.formatMac(xSetConf.get(0).getMac()) + ": " + error);
					}
				}				
				if (resultIsOk) {
					return;
				}
				// On failure, the text area is shown and auto-close is turned off so the user can
				// read the logged errors.
				setTextFieldVisible(true);
				setCloseAfterCompletion(false);
				isAllOk = false;
				return;
			}
			long timeT = System.nanoTime();
			// The nanosecond difference is converted to milliseconds. For example, 3,050,000,000
			// ns becomes 3050 ms, which exceeds 3000 and triggers the timeout.
			if ((timeT - time0) / 1000000 > SETCONFREPLY_TIMEOUT_MS) {
				addLogLine(EthTools.formatMac(xSetConf.get(0).getMac()) + ": " + Common.getStr("EthSetConfProgressDialog.Error.Timeout.EDIT"));
				setTextFieldVisible(true);
				setCloseAfterCompletion(false);
				isAllOk = false;
				return;
			}
			// Polling every 50 ms gives about 60 checks before a 3000 ms timeout.
			Common.sleep(50);
		}
	}

	@Override
	public void onEthGetConfReply(InetAddress xSenderAddr, EthGetConfReply xMsg) {
	}

	@Override
	public void onEthSetConfReply(InetAddress xSenderAddr, EthSetConfReply xMsg) {
		SetConfReplyData x = new SetConfReplyData();
		x.senderAddr = xSenderAddr;
		x.msg = xMsg;
		replyQueue.add(x);
	}

}
