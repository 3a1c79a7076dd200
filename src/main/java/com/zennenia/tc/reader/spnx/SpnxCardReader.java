/*
 * Polls a Wiegand reader on a background thread, pausing 500 ms after each failed open, and turns
 * each 3-byte read into a hex string for card listeners. State listeners hear of each open and
 * disconnect; stop sets a flag and joins the thread.
 */
package com.zennenia.tc.reader.spnx;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.ReaderImpl;

import spnxsdk.SpnxReader;

public class SpnxCardReader extends ReaderImpl
{
	private SpnxReader reader = null;
	private Thread communicator = null;
	private boolean stop = false;

	private class Communicator implements Runnable {
		public void run() {
			byte [] bKey26 = new byte[3];

			while (!stop) {
				if (reader == null) {
					try {
						reader = SpnxReader.open();

						if (reader != null) {
							notifyCardReaderStateListener();
						}
					} catch (Exception e) {
					}
					if (reader == null) Common.sleep(500);
				}
				if (reader != null) {
					// Waits for a frame with a 100 timeout: 3 means a full key, -1 a lost reader,
					// and any other count is ignored.
					int receivedCount=reader.receiveW26T(bKey26,100);
					switch (receivedCount) {
						case 3:
							// 26 bit Wiegand
							onKeyReceived(bKey26);
							break;
						case -1:
							// reader disconnection
							reader=null;
							notifyCardReaderStateListener();
							break;
						default:
							break;
					}
				}
			}
		}

		public void onKeyReceived(byte [] bKey26) {
			int k1 = 0;
			int k2 = 0;
			int k3 = 0;
			k1 = bKey26[0] & 0xff;
			k2 = bKey26[1] & 0xff;
			k3 = bKey26[2] & 0xff;
			// An all-zero frame is dropped without notifying.
			if (k1 == 0 && k2 == 0 && k3 == 0) return;

			// Example: bytes 0x0A, 0xFF, 0x03 give "180AFF0300000000", each byte padded to two
			// uppercase hex digits.
			String sResult = "18";
			sResult = sResult + (k1 > 15 ? String.format("%H", k1): String.format("0%H", k1));
			sResult = sResult + (k2 > 15 ? String.format("%H", k2): String.format("0%H", k2));
			sResult = sResult + (k3 > 15 ? String.format("%H", k3): String.format("0%H", k3));
			sResult = sResult + "00000000";

			SpnxCardReader.this.notifyCardReaderListener(sResult,null);
		}
	}

	@Override
	public void start()
	{
		communicator = new Thread(new Communicator());
		communicator.setName(Communicator.class.getName() + " thread"); // to make possible identify working threads on the stacktrace dumps
		communicator.start();
	}

	@Override
	public void stop()
	{
        // The loop reads the flag only between polls, so join waits out any current receive or
        // sleep.
        stop = true;
		if(communicator != null) {
			try
			{
				communicator.join();
			} catch (InterruptedException ex)
			{
				// nothing to do
			}
		}

	}

	@Override
	public boolean connected()
	{
		return (reader != null) ? true : false;
	}

}
