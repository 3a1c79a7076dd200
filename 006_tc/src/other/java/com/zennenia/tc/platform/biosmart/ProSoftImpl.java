package com.zennenia.tc.platform.biosmart;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

/**
 * Wraps a native biometric scanner SDK handle; only one getTemplate call may run at a time per
 * instance, and close is refused while one runs.
 */
public class ProSoftImpl {

	/**
	 * PSSDKException
	 */
	public static class PsSdkException extends Exception {

		/**
		 * Exception code
		 */
		public int m_iCode = -100;

		/**
		 * USB scanner is not connected error
		 */
		public final int PS_USB_NOT_CONNECTED = -10;

		/**
		 * USB scanner error
		 */
		public final int PS_USB_SCANNER_ERROR = 5;

		/**
		 * PsSdkException
		 * 
		 * @param iCode Error code 
		 */
		public PsSdkException(final int iCode) {
			m_iCode = iCode;
		}

		/**
		 * PsSdkException
		 * 
		 * @param iCode Error code
		 */
		public void PsSdkException(final int iCode) {
			// This is a method named like the constructor, not a constructor; calling it on an
			// existing exception overwrites the code.
			m_iCode = iCode;
		}

		/**
		 * toString
		 * 
		 * @return Error text
		 */
		public String toString() {
			String sRes = null;

			// Only PS_USB_NOT_CONNECTED gets a readable text; every other code, including the -1
			// busy code, falls to the unknown-error branch.
			switch (m_iCode) {
			case PS_USB_NOT_CONNECTED:
				sRes = "ProSoft SDK - Error " + m_iCode + " (USB scanner not connected)";
				break;

			default:
				sRes = "ProSoft SDK - Unknown error (" + m_iCode + ")";
			}

			return (sRes);
		}

	}

	static {
		// The native library is loaded only on Windows; on other systems the first native call
		// fails at link time.
		if (Common.getOsType() == OsType.WINDOWS) {
			String sLibName = "guinative";			
			{
				System.loadLibrary(sLibName);
			}					
		}
	}

	// Function prototypes
	// Initialize SDK, returns handle
	private static native long initImpl() throws PsSdkException;

	// Close SDK and release resources
	private static native void closeSDK(long lHandle);
	
	// Takes template
	private static native byte[] getTemplateImpl(long lHandle);
	
	// Cancel GetTemplate operation, release resources
	private static native void cancelTemplateImpl(long lHandle);

	/**
	 * Zero means no open SDK session; getTemplate, close and cancelTemplate skip native calls
	 * while it is zero.
	 */
	private long m_lHandle = 0;

	private boolean enrollInProgress = false;
	
	public ProSoftImpl() throws PsSdkException {
		m_lHandle = initImpl();
	}

	/**
	 * Initialize enrollment process
	 * 
	 * @return Biometric template
	 */
	public byte[] getTemplate() throws PsSdkException
	{
		// The busy flag is claimed under the lock, but the native capture below runs outside it so
		// cancelTemplate can take the lock and interrupt it.
		synchronized (this)
		{			
			if (enrollInProgress)
			{
				throw new PsSdkException(-1);
			}
			
			enrollInProgress = true;
		} // synchronized
		
		byte[] xTemplate = null;
		
		// With a closed handle the method returns null instead of throwing.
		if (m_lHandle != 0)
		{
			xTemplate = getTemplateImpl(m_lHandle);
		}

		// If getTemplateImpl throws an unchecked exception this reset is skipped and the instance
		// stays busy.
		synchronized (this)
		{						
			enrollInProgress = false;
		} // synchronized
		
		return xTemplate;
	}

	/**
	 * Close SDK
	 */
	public void close() throws PsSdkException
	{
		synchronized (this)
		{			
			// Closing during a capture throws code -1 rather than freeing the handle under the
			// native call.
			if (enrollInProgress)
			{
				throw new PsSdkException(-1);
			}
			
			if (m_lHandle != 0) 
			{
				closeSDK(m_lHandle);
				m_lHandle = 0;
			}
		} // synchronized
	}

	/**
	 * Cancel enrolling process
	 */
	public void cancelTemplate() 
	{
		synchronized (this)
		{
			// Cancel is a no-op when no capture is running, so it never reaches the native side
			// for an idle handle.
			if (!enrollInProgress) { return; }
			
			if (m_lHandle != 0) {
				cancelTemplateImpl(m_lHandle);
			}
		} // synchronized
	}

	@Override
	protected void finalize()
	{
		// Errors are swallowed here, including the -1 busy code, so a handle still in use at
		// collection time stays open.
		try {
			close();
		} catch (Exception xE) {}
	}
}
