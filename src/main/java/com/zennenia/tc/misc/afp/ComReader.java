/*
 * Lazily created singleton that runs one background thread to read a serial port and split the
 * incoming text into lines for registered listeners. The thread loops without end. When
 * updatePortParams has set the request flag, it rereads the port name and baud rate from
 * Configuration and closes the port if either value changed. It then opens the port if it is
 * closed and the settings are usable, reads the available bytes, and passes each complete
 * newline-ended line to onDataReceived. Open and read failures are retried after a pause and do
 * not end the thread.
 */
package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.win32.ComPort;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class ComReader {
    private static ComReader instance = null;
    private Thread openReadThread = null;
    // Copy-on-write, so listeners may be added or removed while the reader thread notifies them.
    private final Set<ComReaderListener> listeners = new CopyOnWriteArraySet<ComReaderListener>();
    /**
     * Starts as true so the first loop pass loads the settings; updatePortParams sets it again
     * after the settings are saved.
     */
    private boolean updatePortParamsReq = true;
    /**
     * Read once in init, so a change to Afp.ComDebug has no effect on an instance that already
     * exists.
     */
    private boolean debugLogEnabled = false;        
    
    public class OpenReadThread implements Runnable {
    	public void run() {
    		ComPort comPort = null;
    		String portName = "";
    		// An empty name and zero baud stand for "nothing loaded yet", so any stored setting
    		// counts as a change on the first pass.
    		int baudRate = 0;
    		byte[] buffer = new byte[1024];
    		StringBuilder stringBuffer = new StringBuilder();
    		
    		while (true) {
    			if (instance.updatePortParamsReq == true) {
    				instance.updatePortParamsReq = false;
    				String newPortName = Configuration.get().getValue("Afp.ComPort");
    				int newBaudRate = Configuration.get().getValueInt("Afp.ComBaud");
    				// The port is closed only when the name or the baud rate actually differs, so
    				// saving unchanged values keeps the open port and its pending text.
    				if ((!portName.equals(newPortName)) || (baudRate != newBaudRate)) {
    					if (instance.debugLogEnabled) Common.log("ComReader: params have been changed. new port: ["+newPortName+"], new baud rate: "+newBaudRate);
    					if (comPort != null) {
    						if (instance.debugLogEnabled) Common.log("ComReader: closing the port since params have been changed");
        					try { comPort.close(); } catch (Exception e) { if (instance.debugLogEnabled) Common.log("ComReader: comPort.close() has failed with: "+e); };
        					comPort = null;
        				}
        				portName = newPortName;
        				baudRate = newBaudRate;
    				}
    			}
				
				if (comPort == null) {
					// A null or empty name, or a baud rate below 1, causes no open attempt; the
					// loop sleeps for one second and checks again.
					if ((portName != null) && (portName.length() >= 1) && (baudRate >= 1)) {
						try {
	    					comPort = ComPort.open(portName,baudRate);
	    					if (instance.debugLogEnabled) Common.log("ComReader: port has been opened successfully");
	    					// Clears text left over from the earlier port so it can't be joined to
	    					// the first line from the new one.
	    					stringBuffer.setLength(0);
	    				} catch (Exception e) {
	    					if (instance.debugLogEnabled) Common.log("ComReader: failed to open the port: "+e);
	    					Common.sleep(1000);
	    				}
					} else {
						if (instance.debugLogEnabled) Common.log("ComReader: port is not opened, params are invalid, not going to open it");
						Common.sleep(1000);
					}		
				}

				if (comPort != null) {
					try {
						int bytesRead = comPort.read(buffer,buffer.length);
						if (bytesRead > 0) {
							// The bytes are decoded with the platform default charset.
							stringBuffer.append(new String(buffer,0,bytesRead));
						}
					} catch (Exception e) {
						if (instance.debugLogEnabled) Common.log("ComReader: port read error, closing the port. e: "+e);
						try { comPort.close(); } catch (Exception e2) { if (instance.debugLogEnabled) Common.log("ComReader: failed to close the port. e: "+e2); }
						comPort = null;
						// After a read error, the partial line is discarded and the loop waits 500
						// ms before trying to reopen the port.
						stringBuffer.setLength(0);
						Common.sleep(500);
					}
				}
				
				// Example: for the buffer "12\r\n34\n5", the listeners get "12" and then "34", and
				// "5" stays until more data arrives.
				int eolPos = stringBuffer.indexOf("\n");
				
				while(eolPos != -1) {
					String data = stringBuffer.substring(0,eolPos);
					data = data.replace("\r","");
					data = data.replace("\n","");
					instance.onDataReceived(data);
					// Removes the delivered line together with its newline.
					stringBuffer.delete(0, eolPos + 1);
					eolPos = stringBuffer.indexOf("\n");
				}
    		}
    	}
    }
    
    private ComReader() {}
    
    protected void init() {    	
		debugLogEnabled = Configuration.get().getValueInt("Afp.ComDebug") > 0;
		openReadThread = new Thread(new OpenReadThread());
		openReadThread.setName("#ComReader$OpenReadThread");
		openReadThread.start();
    }
    
    /**
     * The first call creates the instance and starts its reader thread; later calls return the
     * same object.
     */
    public static ComReader get() {
    	if (instance == null) {
    		instance = new ComReader();
    		instance.init();
    	}
    	return instance;
    }
    
    public void updatePortParams() {
    	if (debugLogEnabled) Common.log("ComReader: updatePortParams()");
    	updatePortParamsReq = true;
    }
    
    public void addListener(ComReaderListener xListener) {
		listeners.add(xListener);
	}
	
	public void delListener(ComReaderListener xListener) {
		listeners.remove(xListener);
	}
	
	/**
	 * Runs on the reader thread, so each listener is called on that thread, in the order the
	 * listeners were added.
	 */
	private void onDataReceived(String data) {
		if (debugLogEnabled) Common.log("ComReader: onDataReceived. data=["+data+"]");		
		for (ComReaderListener l : listeners) {
			l.onComCardRead(data);
		}
	}
}
