/*
 * Watches a smart card reader through a native library on a background thread and reports card
 * identifiers and connection changes to listeners. start launches the thread only when the library
 * file exists and the setting is on. The thread loads the library, then loops until stop is set:
 * while the setting is off or the reader name is empty it reports disconnection and polls every
 * 500 ms. Otherwise it waits for card removal, then presence, and reads an identifier. bConnected
 * is shared between the thread and connected().
 */
package com.zennenia.tc.misc.sls;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.reader.ReaderImpl;

import java.io.File;

import team.sls.project.SLSTools;

public class SlsReader extends ReaderImpl {

	public static boolean bEnabled = false;
	public static boolean bEnabledAvail = false;
	
	private Thread communicator = null;
	private boolean stop = false;
	private boolean bConnected = false;
	
	private class Communicator implements Runnable {
		@Override
		public void run() {
			
			String path = Common.getRootPath() + "/SLSTools.dll"; //$NON-NLS-1$
			File file = new File(path);
			
			if (file.exists() == false)
				return;
			
			try {
				SLSTools.load(file.getAbsolutePath());
			} catch (Exception e) {
				Common.logException(e);
				e.printStackTrace();
				return;
			}
			
			while (stop == false) {
				if (Configuration.get().getValueInt("Misc.Sls.Activated") != 1) { //$NON-NLS-1$
					if (bConnected == true) {
						bConnected = false;
						notifyCardReaderStateListener();
					}
					
					Common.sleep(500);
					continue;
				}
				
				
				String readerName = Configuration.get().getValue("Misc.Sls.ReaderName"); //$NON-NLS-1$
				
				if (readerName.length() < 1) {
					if (bConnected == true) {
						bConnected = false;
						notifyCardReaderStateListener();
					}
					
					Common.sleep(500);
					continue;
				}
				
				
				String hex = null;
				
				try {
					// Waiting for removal first keeps a card left on the reader from being
					// reported again on the next pass; returning from it counts as connected.
					SLSTools.waitCardRemove(readerName, 0);
					
					if (bConnected == false) {
						bConnected = true;
						notifyCardReaderStateListener();
					}
					
					SLSTools.waitCardPresent(readerName, 0);
					hex = SLSTools.getSphinxAcsId(readerName);
					
				} catch (Exception e) {
					if (bConnected == true) {
						bConnected = false;
						notifyCardReaderStateListener();
					}
					
					Common.logException(e);
					e.printStackTrace();
					Common.sleep(500);
					continue;
				}
					
				if (hex == null)
					continue;
				
				// Both forms are padded to 16 characters: an 8-character id such as 1A2B3C4D
				// becomes 201A2B3C4D000000, and a 14-character id gets the 38 prefix. Any other
				// length is dropped.
				if (hex.length() == 8) 
					notifyCardReaderListener("20" + hex + "000000", null);  //$NON-NLS-1$//$NON-NLS-2$
				else if (hex.length() == 14)
					notifyCardReaderListener("38" + hex, null); //$NON-NLS-1$
				
			}
		}
	}
	
	@Override
	public void start() {
		if (isEnabledAndActivated()) {
			communicator = new Thread(new Communicator());
			communicator.setName(Communicator.class.getName() + " thread"); //$NON-NLS-1$
			communicator.start();
		}
	}

	@Override
	public void stop() {
		stop = true;
		if (communicator != null) {
			try {
				communicator.stop();
			} catch (Exception e) { }
		}
	}

	@Override
	public boolean connected() {
		return bConnected;
	}
	
	/**
	 * The file check runs once; later calls return the cached result.
	 */
	public static boolean isEnabled() {
		if (bEnabledAvail == true)
			return bEnabled;
		
		String path = Common.getRootPath() + "/SLSTools.dll"; //$NON-NLS-1$
		bEnabled = new File(path).exists();
		bEnabledAvail = true;
		return bEnabled;
	}
	
	public static boolean isEnabledAndActivated() {
		if (!isEnabled())
			return false;
		
		return (Configuration.get().getValueInt("Misc.Sls.Activated") == 1); //$NON-NLS-1$
	}
}
