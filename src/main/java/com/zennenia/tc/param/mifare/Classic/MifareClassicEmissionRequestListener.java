/*
 * Callback interface whose implementers receive a MifareClassicEmissionRequest and act on its type
 * string.
 */
package com.zennenia.tc.param.mifare.Classic;

public interface MifareClassicEmissionRequestListener {
	
	public void onClassicEmissionRequest(MifareClassicEmissionRequest intent);
	
}
