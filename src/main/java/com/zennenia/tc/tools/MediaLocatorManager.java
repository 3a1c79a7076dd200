package com.zennenia.tc.tools;

import javax.media.MediaLocator;

/**
 * Lazy singleton holding the default webcam locator; get() is not synchronized.
 */
public class MediaLocatorManager 
{
	private static MediaLocatorManager m_xInstance = null;
	
	private MediaLocator m_xLocator = null;
	
	private MediaLocatorManager()
	{
		// Uses the Video for Windows capture protocol.
		m_xLocator = new MediaLocator("vfw://");
	}
	
	public static MediaLocatorManager get()
	{
		if ( m_xInstance == null )
			m_xInstance = new MediaLocatorManager();
		
		return m_xInstance;		
	}
	
	public MediaLocator getDefaultWebcamLocator()
	{
		return m_xLocator;
	}
}
