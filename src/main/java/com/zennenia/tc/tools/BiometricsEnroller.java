package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.Color;
import java.util.HashSet;

public class BiometricsEnroller implements Runnable {
	
	public interface EnrollingStateListener {
		void onEnrollingStateChanged(EnrollingState eEnrollingState);
	}	
	
	public enum BioReaderModel
	{
		NOT_DEFINED,
		BIOSMART_USB,
		BIOSMARTPV_USB,
		BIOSMART_ETHERNET_FP,
		BIOSMART_ETHERNET_PV,
		EYELOCK,
		ANVIZ,
		VZOR
	}
	
	public enum EnrollingState {
		SELECT_IP_DEVICE,			// have to select and confirm ip of network reader
		BRING_FINGER, 			// bring your finger message for user
		BRING_PALM,
		BRING_PALM_STEP,
		PALM_MATCH_OK,
		PALM_MATCH_NO,
		LOW_QUALITY_FINGER,		// error - low quality fingerprint 
		LOW_QUALITY_PALM,
		ENROLLED_FINGER,			// message for user, that finger has been scanned
		ENROLLED_PALM,		
		NETWORK_DEVICE_BUSY,	// Network bio reader is busy in enrolling another employee
		NETWORK_DEVICE_NOT_FOUND, 	// Network bio reader is not online
		ANVIZ_FEATURE1,
		ANVIZ_FEATURE2,			// first and second scan made, only need positive result
		FINGERPRINTS_NOT_MATCH, 	// Fingerprints do not match
		FINGERPRINTS_MATCH,		// maybe it is not needed
		USB_DEVICE_ERROR,
		EL_BRING_EYES,
		EL_EYES_ENROLLED,
		EL_UNKNOWN_ERROR,
		El_DEVICE_NOT_FOUND,
		EL_ONLY_ONE_EYE_PHOTO,
		EL_NO_EYES_PHOTO;
		
		/**
		 * Enum constants are shared singletons, so this color and step are global and are
		 * overwritten by every enroller that sets them.
		 */
		public Color m_xEnrollingStateColor;			// state color
		public int m_iStep;							// palm device step1 and step2 hint
		
		/**
		 * BRING_PALM_STEP alone passes m_iStep as a format argument to its text.
		 */
		public String toString()
		{
			switch (name()) {
			case "BRING_PALM_STEP":
				return Common.getStr("EnrollingState." + name(), m_iStep);
			default:
				return Common.getStr("EnrollingState." + name());	
			}
		}
		
		// we need to add second line of message for some states
		public String getSecondLine()
		{
			// States not listed have no second line and return an empty string.
			if("NETWORK_DEVICE_BUSY".equals(name()))
				return Common.getStr("EnrollingState.NetworkDeviceBusy2");
			else if("FINGERPRINTS_NOT_MATCH".equals(name()))
				return Common.getStr("EnrollingState.FingerprintsNotMatch2");
			else if("EL_EYES_ENROLLED".equals(name()))
				return Common.getStr("EnrollingState.ElEyesEnrolled2");
			else if("EL_ONLY_ONE_EYE_PHOTO".equals(name()))
				return Common.getStr("EnrollingState.ElOnlyOneEyePhoto2");
			else if("EL_NO_EYES_PHOTO".equals(name()))
				return Common.getStr("EnrollingState.ElNoEyesPhoto2");
			
			return "";
		}
	}
	
	/**
	 * Fingerprint enrolling state (bring finger, finger ok, finger not ok etc.)
	 */
	private EnrollingState m_eEnrollingState = EnrollingState.BRING_FINGER;
	
	/**
	 * List of all fingerprint enrolling state listeners
	 */
	private HashSet<EnrollingStateListener> m_xEnrollingStateListeners = new HashSet<EnrollingStateListener>();
	
	/**
	 * Add new fingerprint enrolling state listener
	 * @param l EmployeeFingerprintEnrolling window
	 */
	public void addEnrollingStateListener(EnrollingStateListener l)
	{
		m_xEnrollingStateListeners.add(l);
	}
	
	/**
	 * Remove fingerprint enrolling state listener
	 */
	public void removeEnrollingStateListener(EnrollingStateListener l)
	{
		m_xEnrollingStateListeners.remove(l);
	}
	
	/**
	 * Notify listener, that fingerprint enrolling state has changed
	 */
	private void notifyEnrollingStateListeners()
	{
		// Called from the reply listener and the run() thread; listeners run on whichever thread
		// calls this.
		for(EnrollingStateListener l : m_xEnrollingStateListeners)
			l.onEnrollingStateChanged(m_eEnrollingState);
	}
	
	/**
	 * Biometics reader model
	 */
	private BioReaderModel m_eModel = BioReaderModel.BIOSMART_USB;

	
	
	/**
	 * Enrolling is stopped, if true
	 */
	private boolean m_isStopped = false;

	/**
	 * Fingerprint template or palm vein template, depending on enroller
	 */
	private byte[] m_template = null;
	
	/**
	 * IP address of bio reader
	 */
	private String m_sIP = "";
	
	/**
	 * TCP port of bio reader
	 */
	private int m_iPort = 0;
	
	/**
	 * Server reply listener
	 */
	private ServerReplyListener m_xServerReplyListener;
	
	/**
	 * Message
	 */
	private Message m_xMess;
	
	/**
	 * Eyelock template
	 */
	private EyeLockEnroll.EyeLockTemplate m_xEyelockTemplate = null;
	
	/**
	 * Eyelock host
	 */
	private String m_sEyeLockHost = "";
	
	/**
	 * Is login mode
	 */
	private boolean m_isLoginMode = false;
	
	/**
	 * Set is login mode
	 * @param isLoginMode 
	 */
	public void setIsLoginMode(boolean isLoginMode)
	{
		m_isLoginMode=isLoginMode;
	}
	
	public BiometricsEnroller(BioReaderModel eModel, boolean isLoginMode) {
		init(eModel, isLoginMode);
	}
	
	public BiometricsEnroller(BioReaderModel eModel) {
		init(eModel, false);
	}
	
	/**
	 * Bio reader model with IP and port
	 * @param eModel
	 * @param sIP
	 * @param iPort
	 */
	public BiometricsEnroller(BioReaderModel eModel, String sIP, int iPort) {
		m_sIP = sIP;
		m_iPort = iPort;
		init(eModel, false);
	}
	
	
	public BiometricsEnroller(BioReaderModel eModel, String sHost) {
		m_sEyeLockHost = sHost;
		init(eModel, false);
	}
	
	
	private void init(BioReaderModel eModel, boolean isLoginMode) {
		m_eModel = eModel;
		m_isLoginMode = isLoginMode;
		
		// Outside login mode a server connection is required; without it the enroller starts
		// stopped and sends nothing.
		if (!m_isLoginMode && !Server.get().isConnected()) {	//nemuseime mat pripojeni k serveru v login mode
			m_isStopped = true;
			return;
		}
		
		switch(m_eModel)
		{
		case BIOSMART_ETHERNET_FP:	
		case BIOSMART_ETHERNET_PV:
			// Network readers need both IP and port; the IP/port constructor is the only one that
			// sets them.
			if(m_sIP.equals("") || m_iPort == 0) {
				m_isStopped = true;
				return;
			}
			// send request to server to get template from the network bio reader
			m_xServerReplyListener = new ServerReplyListener() {
				
				@Override
				public void onReplyTimedout() {
					// do nothing
				}
				
				@Override
				public void onReplyReceived(Message xMessage) {					
					// Replies arriving after setStopped() are dropped without changing state or
					// template.
					if(m_isStopped)				// set stopped, ignore any other actions
						return;
					try {
						byte bResult = xMessage.extractByte();
						// Result 0 carries the template, 1 stops silently, 2 and 3 stop with a red
						// state shown to listeners.
						if(bResult == 0) {		// sphinxd sent template to get template
							if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP)
								m_template = xMessage.extractBin(386);		// binno bez intu (386 = 4 x 96 + 2 v sablone, zistene z BIOSMART_START_TRANSFER_TEMPLATE)
							else if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV) {
								int iTemplSize = xMessage.extractInt();         // dlzka palm templatu
								// Palm length is accepted only in 1..65535; other values leave the
								// template null, so run() keeps waiting.
								if(iTemplSize > 0 && iTemplSize <= 65535)
									m_template = xMessage.extractBin(4 + iTemplSize);	// binno bez intu (4 intom dlzka + templat)
							}							
						}
						else if(bResult == 1)	// sphinxd can not connect
							m_isStopped = true;				// connection to template receiver is lost, the StartTransfer message will be deleted from cache
						else if(bResult == 2) {	// the device is busy enrolling other employee
							m_eEnrollingState = EnrollingState.NETWORK_DEVICE_BUSY;								
							m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
							notifyEnrollingStateListeners();
							m_isStopped = true;		// reenroller will stop
						}
						else if(bResult == 3) {	// the device is not online
							m_eEnrollingState = EnrollingState.NETWORK_DEVICE_NOT_FOUND;								
							m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
							notifyEnrollingStateListeners();
							m_isStopped = true;		// reenroller will stop
						}
					} catch (Message.EndOfBufferException xEOBE) {
						Common.logException(xEOBE);
						xEOBE.printStackTrace();
					}
				
				}
			};
			
			m_xMess = new Message();
			
			try {
				// Request carries the reader IP and port; the reply is waited for up to 60000 ms.
				m_xMess.putRequestHeader(ServerProtocol.GATE_BSTEMPLATE_REQUEST);
				m_xMess.putStr(m_sIP);
				m_xMess.putInt(m_iPort);
			} catch (Message.EndOfBufferException xEOBE) {
				Common.logException(xEOBE);
				xEOBE.printStackTrace();
				m_isStopped = true;
				return;
			}			

			// start enrolling (dont send message, when has been stopped)
			if(!m_isStopped)
				Server.get().sendRequest(m_xMess, 60000, m_xServerReplyListener);
			break;
		}
	}
	
	
	
	/**
	 * Starts enrolling process (only for some enrollers)
	 */
	public void enrollBiometricsTemplate() {
		// Each call starts a new thread running run(); a second call runs a second loop on the
		// same fields.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Sets stopped state of enroller
	 */
	public void setStopped() {
		if(m_isStopped)
			return;		// ignore
		m_isStopped = true;		// set stopped, ignore any other actions
	}
	
	/**
	 * 
	 * @return Fingerprint template
	 */
	public byte[] getTemplate() {
		// Locks the same monitor that run() holds for the whole enrolling loop, so this can block
		// until run() returns.
		synchronized(this) {
			return m_template;
		}
	}
	/**
	 * 
	 * @return Eyelock template
	 */
	public EyeLockEnroll.EyeLockTemplate getEyelockTemplate() {
		synchronized(this) {
			return m_xEyelockTemplate;
		}
	}
	

	@SuppressWarnings("incomplete-switch")
	@Override
	public void run() {
		// Only the network BioSmart models and EyeLock have work here; other models return at
		// once.
		switch(m_eModel)
		{
		case BIOSMART_ETHERNET_FP:
		case BIOSMART_ETHERNET_PV:
			synchronized (this) {
				try {
					while(!m_isStopped) {
						// Polls every 500 ms until the reply listener fills m_template or
						// enrolling is stopped.
						if(m_template == null) {
							if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP)
								m_eEnrollingState = EnrollingState.BRING_FINGER;
							else 
								m_eEnrollingState = EnrollingState.BRING_PALM;
							m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
							notifyEnrollingStateListeners();	// notify listener
							Thread.sleep(500);
							continue;
						}
						if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP) {
							// The first two template bytes form a little-endian 16-bit quality,
							// e.g. bytes 0x50,0x00 give 80.
							int iQuality = m_template[1] & 0x0ff;
							iQuality = iQuality << 8;
							iQuality |= m_template[0] & 0x0ff;
							// A configured value of 0 means unset and falls back to 80; the thread
							// ends whether or not quality passes.
							if(iQuality < (Configuration.get().getValueInt("BioSmartNetworkDeviceMinQuality") == 0 ? 80 : Configuration.get().getValueInt("BioSmartNetworkDeviceMinQuality"))) {
								m_template = null;		// clear template, wait for new
								m_eEnrollingState = EnrollingState.LOW_QUALITY_FINGER;
								m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
								notifyEnrollingStateListeners();	// notify listener
								Thread.sleep(500);
								return;		// enrolling will stop
							} else {
								m_eEnrollingState = EnrollingState.ENROLLED_FINGER;
								m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
								notifyEnrollingStateListeners();	// notify listener
								Thread.sleep(1000);									
								return;		// enrolling will stop
							}
						} else if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV) {
							int iQuality = m_template[1] & 0x0ff;
							iQuality = iQuality << 8;
							iQuality |= m_template[0] & 0x0ff;
							// Palm threshold falls back to 30 when the setting is 0.
							if(iQuality < (Configuration.get().getValueInt("BioSmartNetworkDevicePVMinQuality") == 0 ? 30 : Configuration.get().getValueInt("BioSmartNetworkDevicePVMinQuality"))) {
								m_template = null;		// clear template, wait for new
								m_eEnrollingState = EnrollingState.LOW_QUALITY_PALM;
								m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
								notifyEnrollingStateListeners();	// notify listener
								Thread.sleep(500);
								return;		// enrolling will stop
							} else {
								m_eEnrollingState = EnrollingState.ENROLLED_PALM;
								m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
								notifyEnrollingStateListeners();	// notify listener
								Thread.sleep(1000);									
								return;		// enrolling will stop
							}							
						}
					}
					// After a busy reader the thread lingers 5 s before releasing the monitor.
					if(m_eEnrollingState == EnrollingState.NETWORK_DEVICE_BUSY)	// device is busy, give it more time
						Thread.sleep(5000);
				} catch (InterruptedException xIE) {
					Common.logException(xIE);
				}
			}
			break;
		case EYELOCK:
			synchronized (this) {
				EyeLockEnroll xEyeLockEnroll = new EyeLockEnroll(m_sEyeLockHost);
				xEyeLockEnroll.setEyeLockTemplateListener(new EyeLockEnroll.EyeLockTemplateListener() {
					@Override
					public void onEyeLockTemplate(EyeLockEnroll.EyeLockTemplate xEyeLockTemplate) {
						m_xEyelockTemplate = xEyeLockTemplate;
					}
				});
				// Starts a capture; the listener callback sets m_xEyelockTemplate, which the loop
				// polls every 100 ms.
				xEyeLockEnroll.processTemplate();
				while(!m_isStopped) {
					m_eEnrollingState = EnrollingState.EL_BRING_EYES;
					m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
					notifyEnrollingStateListeners();	// notify listener					
					try {
						if(m_xEyelockTemplate == null) {
							Thread.sleep(100);
							continue;
						}
						// Nonzero error codes clear the template, show a red state for 3 s and
						// start a new capture; an unlisted code keeps the previous state.
						if(m_xEyelockTemplate.error != 0) {
							if(m_xEyelockTemplate.error == -1)
								m_eEnrollingState = EnrollingState.EL_UNKNOWN_ERROR;
							else if(m_xEyelockTemplate.error == 1)
								m_eEnrollingState = EnrollingState.El_DEVICE_NOT_FOUND;
							else if(m_xEyelockTemplate.error == 2)
								m_eEnrollingState = EnrollingState.EL_ONLY_ONE_EYE_PHOTO;
							else if(m_xEyelockTemplate.error == 3)
								m_eEnrollingState = EnrollingState.EL_NO_EYES_PHOTO;
							m_xEyelockTemplate = null;
							m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
							notifyEnrollingStateListeners();	// notify listener
							Thread.sleep(3000);
							xEyeLockEnroll.processTemplate();
							continue;		// continue, there will be showed dialog saying user that he needs to repeat the reading process							
						} else {
							m_eEnrollingState = EnrollingState.EL_EYES_ENROLLED;
							m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
							notifyEnrollingStateListeners();	// notify listener								
							Thread.sleep(3000);									
							return;		// enrolling will stop
						}
					}
					catch(InterruptedException xIE) { }
				}				
			}
			break;
		}	
	}

}
