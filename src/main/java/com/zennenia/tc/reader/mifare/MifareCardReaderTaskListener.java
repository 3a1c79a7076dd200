/*
 * Callback contract through which a Mifare card reader task reports how it ended: success,
 * timeout, a MifareException or cancellation.
 */
package com.zennenia.tc.reader.mifare;

public interface MifareCardReaderTaskListener {
	
	void onMifareCardReaderTaskSucceed();
	
	void onMifareCardReaderTaskTimeout();
	
	void onMifareCardReaderTaskException(MifareException e);
	
	void onMifareCardReaderTaskCanceled();

}
