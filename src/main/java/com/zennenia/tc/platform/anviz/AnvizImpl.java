package com.zennenia.tc.platform.anviz;

public class AnvizImpl {

    /**
     * Guards against two concurrent captures on one instance; only changed inside
     * synchronized(this).
     */
    private boolean enrollInProgress = false;

    private native static void initSDK();
    private native static void closeSDK();
    private native static byte[] getFeatureImpl();
    private native static int matchFeatures(byte[] features1, byte[] feature2);

    public AnvizImpl() {
        initSDK();
    }
    
    public void close() {
        closeSDK();
    }
    
    /**
     * Returns null at once if another capture is already waiting, so callers must treat null as
     * "busy" as well as "no data".
     */
    public byte[] getFeature() {
    	// check that we are not in process of enrolling data
    	synchronized(this) {
			if (enrollInProgress) {
				// already waiting for a finger print
				return null;
			}
			// set flag that we are now waiting for a finger print
			enrollInProgress = true;
    	}
    	// The native capture runs outside the lock so a long wait for a finger does not block
    	// other synchronized callers.
    	byte[] xTemplate = null;
		xTemplate = getFeatureImpl();
		synchronized(this) {
	    	enrollInProgress = false;
		}
		return xTemplate;
    }

    /**
     * A native result of 0 is taken as a match; any other value means no match.
     */
    public boolean compareFeatures(byte[] features1, byte[] features2) {
    	int iRes = matchFeatures(features1, features2);
    	
    	return (iRes == 0);
    }
}
