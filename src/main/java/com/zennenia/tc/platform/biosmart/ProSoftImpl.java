package com.zennenia.tc.platform.biosmart;

/**
 * Owns one native SDK handle; m_lHandle of 0 means not opened or already closed.
 */
public class ProSoftImpl {

    private long m_lHandle = 0;
    private boolean enrollInProgress = false;
    
    private native static long initImpl() throws PsSdkException;
    private native static void closeSDK(long sdk);
    private native static byte[] getTemplateImpl(long sdk);
    private native static void cancelTemplateImpl(long sdk);
    private native static long getStateImpl();
    private native static byte[] getImageImpl();

    public ProSoftImpl() throws PsSdkException {
        m_lHandle = initImpl();
    }
    
    /**
     * A second concurrent call throws PsSdkException(-1) instead of waiting; the capture runs
     * outside the lock.
     */
    public byte[] getTemplate() throws PsSdkException {
    	// check that we are not in process of enrolling data
    	synchronized(this) {
			if (enrollInProgress) {
				// already waiting for a finger print
				throw new PsSdkException(-1);
			}
			// set flag that we are now waiting for a finger print
	    	enrollInProgress = true;
    	}
    	byte[] xTemplate = null;
    	// With a closed handle the flag is still set and cleared, and null is returned.
    	if (m_lHandle != 0) {
    		xTemplate = getTemplateImpl(m_lHandle);
    	}
    	// reset flag that we are not waiting for a finger print anymore
    	synchronized(this) {
	    	enrollInProgress = false;
    	}
        return xTemplate;
    }

    /**
     * Refuses to close while a capture is in progress, so the handle is never freed under a
     * running native call.
     */
    public void close() throws PsSdkException {
    	synchronized(this) {
    		if (enrollInProgress) {
    			throw new PsSdkException(-1);
    		}
	    	if (m_lHandle != 0) {
	    		closeSDK(m_lHandle);
	    		m_lHandle = 0;
	    	}
    	}
    }

    /**
     * Runs under the lock, so it can only reach the native cancel while getTemplate is between
     * setting and clearing the flag; the capture call itself holds no lock.
     */
    public void cancelTemplate() {
    	synchronized(this) {
    		if (!enrollInProgress) {
    			return;
    		}
    		if (m_lHandle != 0) {
    			cancelTemplateImpl(m_lHandle);
    		}
    	}
    }
    
    @Override
    protected void finalize() {
    	try {
    		close();
    	}
    	catch (Exception e) {}
    }

    /**
     * The scanning state while a template is being taken; 0 otherwise.
     */
    public long getState() {
    	if (enrollInProgress)
    		return getStateImpl();
    	return 0;
    }

    /**
     * The current scan image while a template is being taken; null otherwise.
     */
    public byte[] getImage() {
    	if (enrollInProgress)
    		return getImageImpl();
    	return null;
    }
}
