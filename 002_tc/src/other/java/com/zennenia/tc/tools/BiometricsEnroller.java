/*
 * Captures a biometric template from one of several reader types and reports progress to listeners
 * as enrolling states. init sets up the chosen reader model. For the network reader it sends the
 * server a request carrying the IP and port, and the reply listener stores the returned template,
 * re-sends the request or marks the device busy. enrollFingerprintTemplate starts run on a new
 * thread, which polls the shared fields under this object's monitor, publishes states and ends
 * when a template is accepted or the stop flag is set. Callers read the result through getTemplate
 * or getEyelockTemplate.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.platform.zk.ZkImpl;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import java.awt.Color;
import java.util.HashSet;

import javax.swing.SwingUtilities;

public class BiometricsEnroller implements Runnable
{
	/**
	 * Listeners are called on whatever thread calls notifyEnrollingStateListeners: the worker
	 * thread in run, or the Swing event thread for the busy reply.
	 */
	public static interface EnrollingStateListener
	{
		public abstract void onEnrollingStateChanged(EnrollingState e);
	}

	public static enum EnrollingState
	{
		BRING_FINGER,
		LOW_QUALITY,
		ENROLLED,
		NETWORK_DEVICE_BUSY,
		ZK_WAIT,
		ZK_BRING_FINGER1,
		ZK_BRING_FINGER2,
		ZK_BRING_FINGER3,
		FINGERPRINTS_NOT_MATCH,
		FINGERPRINTS_MATCH,
		BS_USB_NOT_CONNECTED,
		EL_BRING_EYES,
		EL_EYES_ENROLLED,
		EL_UNKNOWN_ERROR,
		El_DEVICE_NOT_FOUND,
		EL_ONLY_ONE_EYE_PHOTO,
		EL_NO_EYES_PHOTO,
		;

		/**
		 * The display text comes from the string table under "EnrollingState." plus the constant
		 * name, e.g. LOW_QUALITY looks up "EnrollingState.LOW_QUALITY".
		 */
		@Override
		public String toString()
		{
			return Common.getStr("EnrollingState."+name());
		}
		//===========================================================================================================================
		public String getSecondLine()
		{
			// Only five states have a second line; any other state yields an empty string.
			if ("NETWORK_DEVICE_BUSY".equals(name()))
				return Common.getStr("EnrollingState.NetworkDeviceBusy2");
			if ("FINGERPRINTS_NOT_MATCH".equals(name()))
				return Common.getStr("EnrollingState.FingerprintsNotMatch2");
			if ("EL_EYES_ENROLLED".equals(name()))
				return Common.getStr("EnrollingState.ElEyesEnrolled2");
			if ("EL_ONLY_ONE_EYE_PHOTO".equals(name()))
				return Common.getStr("EnrollingState.ElOnlyOneEyePhoto2");
			if ("EL_NO_EYES_PHOTO".equals(name()))
				return Common.getStr("EnrollingState.ElNoEyesPhoto2");
			return "";
		}
		//================================================================================================================================
		public Color m_xEnrollingStateColor;
	}

	/**
	 * Each state change overwrites this field before listeners are notified, and listeners receive
	 * this current value.
	 */
	private EnrollingState m_eEnrollingState = EnrollingState.BRING_FINGER;

	/**
	 * A listener added twice is kept once, and the notification order is unspecified.
	 */
	private HashSet < EnrollingStateListener > m_xEnrollingStateListeners = new HashSet < EnrollingStateListener > ();

	public void addEnrollingStateListener(EnrollingStateListener l)
	{
		m_xEnrollingStateListeners.add(l);
	}
	
	public void removeEnrollingStateListener(EnrollingStateListener l)
	{
		m_xEnrollingStateListeners.remove(l);
	}

	private void notifyEnrollingStateListeners()
	{
		for (EnrollingStateListener l : m_xEnrollingStateListeners)
			l.onEnrollingStateChanged(m_eEnrollingState);
	}
	//======================================================================================================================================
	public static enum BioReaderModel
	{
		/**
		 * No branch in init or run handles NOT_DEFINED, so such an enroller only goes through the
		 * server-connection check.
		 */
		NOT_DEFINED,
		BIOSMART_USB,
		BIOSMART_ETHERNET,
		ZK_USB,
		EYELOCK
	}

	/**
	 * Every constructor overwrites this through init.
	 */
	private BioReaderModel m_eModel = BioReaderModel.BIOSMART_USB; // По умолчанию

	/**
	 * Set by init when setup cannot proceed, by a busy reply and by setStopped, and never reset to
	 * false; the ethernet and EyeLock loops in run test it.
	 */
	private boolean m_isStopped = false;

	/**
	 * Filled by a server reply for the network reader or by ZkImpl for ZK, and cleared again when
	 * its quality is too low.
	 */
	private byte[] m_template = null;

	private String m_sIP = "";
	private int m_iPort = 0;

	/**
	 * The listener and the request are kept so that the retry reply and the low-quality path can
	 * re-send the same request.
	 */
	private ServerReplyListener m_xServerReplyListener;
	private Message m_xMess;

	/**
	 * Assigned from the EyeLock callback and reset to null by run after an error result.
	 */
	private EyeLockEnroll.EyeLockTemplate m_xEyelockTemplate = null;

	private String m_sEyeLockHost = "";

	/**
	 * When set, init skips the server-connection check.
	 */
	private boolean m_isLoginMode = false;
	//======================================================================================================================================
	public void setIsLoginMode(boolean isLoginMode)
	{
		// m_isLoginMode is read only in init, so changing it after construction does not alter
		// that check.
		m_isLoginMode = isLoginMode;
	}
	//===========================================================================================================================	
	public BiometricsEnroller(BioReaderModel model, boolean isLoginMode)
	{
		init(model, isLoginMode);		
	}
	//===========================================================================================================================	
	public BiometricsEnroller(BioReaderModel model)
	{
		init(model, false);
	}
	//===========================================================================================================================	
	public BiometricsEnroller(BioReaderModel model, String sIP, int iPort)
	{
		// The IP and port must be set before init, which rejects an empty IP or a zero port for
		// the network reader.
		m_sIP = sIP;
		m_iPort = iPort;
		init(model, false);
	}
	//===========================================================================================================================	
	public BiometricsEnroller(BioReaderModel model, String sHost)
	{
		// Used only by the EyeLock branch of run.
		m_sEyeLockHost = sHost;
		init(model, false);
	}
	//===========================================================================================================================	
	private void init(BioReaderModel model, boolean isLoginMode)
	{
		m_eModel = model;

		m_isLoginMode = isLoginMode; 

		// Without a server connection outside login mode, the enroller is marked stopped at once,
		// so the ethernet and EyeLock loops in run never execute.
		if (!m_isLoginMode && !Server.get().isConnected())  // Если нет связи с сервером, то ничего делать не надо
		{
			m_isStopped = true;
			return;
		}

		if (m_eModel == BioReaderModel.BIOSMART_USB)
		{
			// Для USB-считывателя подготовка не нужна
		}
		else if (m_eModel == BioReaderModel.BIOSMART_ETHERNET)
		{
			// A missing address stops the enroller before any request is sent.
			if (m_sIP.equals("") || (m_iPort == 0))
			{
				m_isStopped = true;
				return;
			}

			m_xServerReplyListener = new ServerReplyListener()
			{
				@Override
				public void onReplyReceived(Message xMessage)
				{
					// Replies that arrive after a stop are ignored.
					if (m_isStopped)
						return;

					try
					{
						// The first reply byte is a result code. A value of 0 means a 386-byte
						// template follows, 1 re-sends the same request with a 60-second timeout,
						// and 2 means the device is busy; any other value is ignored.
						byte bResult = xMessage.extractByte();

						if (bResult == 0)
						{
							m_template = xMessage.extractBin(386);
						}else if (bResult == 1)
						{
							Server.get().sendRequest(m_xMess, 1000*60, m_xServerReplyListener);
						}else if (bResult == 2)
						{
							m_eEnrollingState = EnrollingState.NETWORK_DEVICE_BUSY;
							// The colour is stored on the enum constant itself, so it is shared by
							// every use of that state.
							m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
							// Unlike the notifications in run, this one is posted to the Swing
							// event thread.
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									notifyEnrollingStateListeners();
								}
							});

							m_isStopped = true; // Устройство занято, поток должен остановиться
						}
					}catch (Message.EndOfBufferException xEOBE)
					{
						// A reply that is too short leaves the state unchanged, so run keeps
						// announcing BRING_FINGER.
						Common.logException(xEOBE);
						xEOBE.printStackTrace();
					}
				}
				// A timeout changes nothing, so run keeps polling until it is stopped.
				@Override
				public void onReplyTimedout()
				{
				}
			};
			// The request carries header code 187 followed by the IP string and the port integer.
			m_xMess = new Message();
			try
			{
				m_xMess.putRequestHeader(187);
				m_xMess.putStr(m_sIP);
				m_xMess.putInt(m_iPort);
			}catch (Message.EndOfBufferException xEOBE)
			{
				Common.logException(xEOBE);
				xEOBE.printStackTrace();
				m_isStopped = true;
				return;
			}
			if (!m_isStopped)
				Server.get().sendRequest(m_xMess, 1000*60, m_xServerReplyListener);
			
		}else if (m_eModel == BioReaderModel.ZK_USB)
		{
		}
	}
	//===========================================================================================================================	
	public void enrollFingerprintTemplate()
	{
		// Each call starts a new, unreferenced thread, so the only way to end it is setStopped.
		Thread thread = new Thread(this);
		thread.start();
	}
	//===========================================================================================================================	
	public void setStopped()
	{
		// Repeated calls do nothing, so a ZK capture is cancelled at most once.
		if (m_isStopped)
			return;

		m_isStopped = true;

		if (m_eModel == BioReaderModel.ZK_USB)
			ZkImpl.get().cancelCapturing();
	}
	//===========================================================================================================================
	public byte[] getTemplate()
	{
		// run holds this monitor for its whole ethernet, EyeLock or ZK branch, so this call blocks
		// until that branch finishes.
		synchronized(this)
		{
			return m_template;
		}
	}
	//===========================================================================================================================
	public EyeLockEnroll.EyeLockTemplate getEyelockTemplate()
	{
		synchronized(this)
		{
			return m_xEyelockTemplate;
		}
	}
	//===========================================================================================================================	
	@Override
	public void run()
	{
		// The BIOSMART_USB case does no work.
		switch (m_eModel)
		{
			case BIOSMART_USB:
			{
				break;
			}
			case BIOSMART_ETHERNET:
			{
				synchronized(this)
				{
					try
					{
						while (!m_isStopped)
						{
							// Until a reply supplies a template, BRING_FINGER is re-announced
							// every 500 ms.
							if (m_template == null)
							{
								m_eEnrollingState = EnrollingState.BRING_FINGER;
								m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
								notifyEnrollingStateListeners();
								Thread.sleep(500);
								continue;
							}

							// Качество отпечатка в первых двух байтах шаблона (младший байт первым)
							int iQuality = (((int)m_template[1])) & 0x000000FF;
							iQuality <<= 8;
							iQuality |= ((((int)m_template[0])) & 0x000000FF);
							// A configured minimum of 0 means a threshold of 80, so a quality of
							// 75 is rejected, and then the template is cleared and the request
							// re-sent.
							if (iQuality < (Configuration.get().getValueInt("BioSmartNetworkDeviceMinQuality") == 0 ? 80 : Configuration.get().getValueInt("BioSmartNetworkDeviceMinQuality")))
							{
								m_template = null; // Раз низкое качество, шаблон надо убрать
								m_eEnrollingState = EnrollingState.LOW_QUALITY;
								m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
								notifyEnrollingStateListeners();
								Thread.sleep(500);
								Server.get().sendRequest(m_xMess, 1000*60, m_xServerReplyListener);
								continue;
							}

							// An accepted template stays in m_template for getTemplate once the
							// monitor is released.
							m_eEnrollingState = EnrollingState.ENROLLED;
							m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
							notifyEnrollingStateListeners();
							Thread.sleep(1000);
							break; // Таким образом, вышли из цикла
						}

						// After a busy reply the monitor is held for another 5 seconds before run
						// returns.
						if (m_eEnrollingState == EnrollingState.NETWORK_DEVICE_BUSY)
							Thread.sleep(1000*5);
					}catch (InterruptedException xIE)
					{
						// An interrupt ends the branch with the last published state.
						Common.logException(xIE);
					}					
				}
				break;
			}
			case EYELOCK:
			{
				synchronized(this)
				{
					EyeLockEnroll xEyeLockEnroll = new EyeLockEnroll(m_sEyeLockHost);

					xEyeLockEnroll.setEyeLockTemplateListener(new EyeLockEnroll.EyeLockTemplateListener()
					{
						@Override
						public void onEyeLockTemplate(EyeLockEnroll.EyeLockTemplate template)
						{
							// The template arrives from another thread, and the loop below picks
							// it up on its next 100 ms check.
							m_xEyelockTemplate = template;
						}
					});

					xEyeLockEnroll.processTemplate(); // Запускаем операцию

					while (!m_isStopped)
					{
						// EL_BRING_EYES is re-announced on every pass, including each 100 ms wait.
						m_eEnrollingState = EnrollingState.EL_BRING_EYES;
						m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
						notifyEnrollingStateListeners();

						try
						{
							if (m_xEyelockTemplate == null)
							{
								Thread.sleep(100);	// Пока нет шаблона, надо немного подождать. 
													// Шаблон придет из другого потока, поэтому надо дать время
								continue;
							}
							// An error code other than -1, 1, 2 or 3 leaves the state at
							// EL_BRING_EYES, which is then shown in red.
							if(m_xEyelockTemplate.m_iError != 0)
							{
								if (m_xEyelockTemplate.m_iError == -1)
									m_eEnrollingState = EnrollingState.EL_UNKNOWN_ERROR;
								else if (m_xEyelockTemplate.m_iError == 1)
									m_eEnrollingState = EnrollingState.El_DEVICE_NOT_FOUND;
								else if (m_xEyelockTemplate.m_iError == 2)
									m_eEnrollingState = EnrollingState.EL_ONLY_ONE_EYE_PHOTO;
								else if (m_xEyelockTemplate.m_iError == 3)
									m_eEnrollingState = EnrollingState.EL_NO_EYES_PHOTO;
								//===================================================================
								m_xEyelockTemplate = null;

								m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
								notifyEnrollingStateListeners();
								Thread.sleep(1000*3);
								// The template is cleared first, so the loop waits for the result
								// of this new attempt.
								xEyeLockEnroll.processTemplate(); // Снова запускаем операцию
							}else
							{
								m_eEnrollingState = EnrollingState.EL_EYES_ENROLLED;
								m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
								notifyEnrollingStateListeners();
								Thread.sleep(1000*3);
								return; // Завершаем работу
							}
						}catch (InterruptedException xIE)
						{
						}
					}
				}
				break;
			}
			case ZK_USB:
			{
				synchronized(this)
				{
					// Each run registers a further forwarding listener with ZkImpl, and forwarded
					// states keep whatever colour their constant last held.
					ZkImpl.get().addEnrollingStateChangedListener(new EnrollingStateListener()
					{
						public void onEnrollingStateChanged(EnrollingState e)
						{
							m_eEnrollingState = e;
							notifyEnrollingStateListeners();
						}
					});

					m_eEnrollingState = EnrollingState.ZK_WAIT;
					m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
					notifyEnrollingStateListeners();

					// The result is visible through getTemplate only after this synchronized block
					// exits.
					m_template = ZkImpl.get().getTemplate();
				}
				break;
			}
		}
	}
	//===========================================================================================================================
}
