package com.zennenia.tc.misc.afp;

/**
 * Callback for lines read by ComReader, one call per line with its line ending removed.
 */
interface ComReaderListener
{
	/**
	 * Method is called when some reader has read the data
	 * @param data The data which has been read from the COM port
	 */
	void onComCardRead(String data);
}
