/*
 * Callbacks by which a task reports how it ended: timeout, error, cancel, success.
 */
package com.dralevel.reader.pcsc;

public interface PcscCardReaderTaskListener
{
	void onMifareCardReaderTaskTimeout();
	void onMifareCardReaderTaskException(PcscException e);
	void onMifareCardReaderTaskCanceled();
	void onMifareCardReaderTaskSucceed();
}
