/*
 * No-argument callback that the panel's fireModification invokes on the registered listener.
 */
package com.zennenia.tc.param.mifare;

public interface MifareParamModificationListener {
	public void onModification();
}
