/*
 * Declares one callback receiving a Cache.DataType, an integer id and bytes.
 */
package com.zennenia.tc.cache;

public interface CacheCallback {
	public void onCacheDataReady(Cache.DataType eDataType, int iDataId, byte[] bData);
}
