/*
 * Reads card swipes from a serial port on one background thread and hands each card string to
 * registered listeners. get() creates the singleton and starts the thread on first use, and
 * setPortName supplies the port. Until a name is set, or while opening fails, the thread retries
 * every second. Bytes read are appended to a text buffer, and each ';'...'?' frame found in it is
 * passed to every listener.
 */
package com.zennenia.tc.misc.magentrytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.win32.ComPort;

import java.util.Iterator;
import java.util.Vector;

class MagReader {
	protected static MagReader instance = null;
	
	// read thread
	private Thread openReadThread = null;

	// COM port name, i.e. "COM5"
	private String portName = null;
	
	// listeners for mag read event
	private Vector<MagReaderListener> listeners = new Vector<MagReaderListener>();
	
	private boolean DEBUG_LOG = false;

	/**
	 * Loops forever, opening the port at 9600 baud and reopening it after any read error.
	 */
	public class OpenReadThread implements Runnable {
		@Override
		public void run() {
			ComPort comPort = null;

			final int READ_BUFFER_SIZE = 1024;
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			StringBuilder stringBuffer = new StringBuilder();

			while (true) {
				if (comPort == null) {
					if (portName == null) {
						if (DEBUG_LOG) {
							Common.log("port is not opened, port name is unknown");
						}
						Common.sleep(1000);
					} else {
						try {
							comPort = ComPort.open(portName, 9600);
							Common.log("MagReader: port ["+portName+"] opened successfully");
						} catch (Exception e) {
							if (DEBUG_LOG) {
								Common.log("failed to open port: " + e.toString());
							}
							Common.sleep(1000);
						}
					}
				}

				if (comPort != null) {
					try {
						int bytesRead = comPort.read(buffer, buffer.length);
						if (bytesRead > 0) {
							stringBuffer.append(new String(buffer, 0, bytesRead));
						}
					} catch (Exception e) {
						// Buffered text is dropped along with the closed port, so a frame split by
						// the error is never delivered.
						Common.log("MagReader: port ["+portName+"] read error, closing the port");
						try {
							comPort.close();
						} catch (Exception e1) {}
						comPort = null;
						if (stringBuffer.length() > 0) {
							stringBuffer.delete(0, stringBuffer.length());
						}
						Common.sleep(500);
					}
				}
				
				// search for ';' and '?'
				int beginPos = stringBuffer.indexOf(";");
				int endPos = (beginPos == -1) ? -1 : stringBuffer.indexOf("?", beginPos);
				
				while (beginPos != -1 && endPos != -1) {
					String data = stringBuffer.substring(beginPos+1, endPos);
					
					// process data
					onDataReceived(data);
					
					// shift buffer
					stringBuffer.delete(0, endPos+1);
					
					beginPos = stringBuffer.indexOf(";");
					endPos = (beginPos == -1) ? -1 : stringBuffer.indexOf("?", beginPos);
				}
			}
		}
	}

	protected MagReader() {
	}
	
	protected void init() {
		// Creating the read thread
		openReadThread = new Thread(new OpenReadThread());
		openReadThread.setName("#MagReader$OpenReadThread");
		openReadThread.start();
	}
	
	/**
	 * Lazily creates the single instance and starts its read thread on the first call.
	 */
	public static MagReader get() {
		if (instance == null) {
			instance = new MagReader();
			instance.init();
		}
		return instance;
	}
	
	public void addListener(MagReaderListener xListener) {
		listeners.add(xListener);
	}
	
	public void emulateCardRead(String data) {
		
	}
	
	public void setPortName(String portName) {
		this.portName = portName;
		Common.log("MagReader: port changed to ["+this.portName+"]");
	}
	
	/**
	 * Runs on the read thread, so listeners are called there in the order they were added.
	 */
	private void onDataReceived(String data) {
		Common.log("MagReader: onDataReceived. data=["+data+"]");
		Iterator<MagReaderListener> it = listeners.iterator();
		while (it.hasNext()) {
			final MagReaderListener l = it.next();
			l.onMagCardRead(data);
		}
	}

}
