/*
 * Wraps a native scanner session that the constructor opens and that close or finalization
 * releases. getTemplate runs one blocking native capture at a time. The enrollInProgress flag, set
 * and cleared under the object lock, makes a concurrent second caller fail with PsSdkException
 * code -1, while the capture itself runs outside the lock. cancelTemplate, getState and getImage
 * reach native code only while a capture is in progress, and close refuses to run during one.
 */
package com.zennenia.tc.platform.biosmart;

import com.zennenia.tc.Common;

public class ProSoftPvImpl {
    /**
     * Zero means no open session; every native call that takes the handle is skipped in that case.
     */
    private long handle = 0;
    private boolean enrollInProgress = false;
    
    private static native long initImpl() throws PsSdkException;
    private static native void closeImpl(long handle);
    private static native byte[] getTemplateImpl(long handle) throws PsSdkException;
    private static native void cancelTemplateImpl(long handle);
    private static native boolean compareImpl(long handle, byte[] t1, byte []t2);
    private static native long getStateImpl();
    private static native byte[] getImageImpl();
    
    public ProSoftPvImpl() throws PsSdkException {
        handle = initImpl();
    }
    
    public byte[] getTemplate() throws PsSdkException {
    	byte []xTemplate = null;
        synchronized (this) {
            if ( enrollInProgress )
                throw new PsSdkException(-1);

            // The flag is claimed under the lock, but the lock is released before the capture, so
            // cancelTemplate, close and matchTemplates can take it while the capture runs.
            enrollInProgress = true;
        }

        // Allow single thread at a time.
        try {
            // With a zero handle the method clears the flag and returns null instead of throwing.
            if ( handle != 0 )
                xTemplate = getTemplateImpl( handle );
        }
        catch ( PsSdkException xPSE ) {
            // The flag must also be cleared on failure; otherwise every later getTemplate and
            // close would throw.
            synchronized (this) {
                enrollInProgress = false;
            }
            throw xPSE;
        }
        synchronized (this) {
            enrollInProgress = false;
        }
        return xTemplate;
    }
    
    /**
     * Explicitly close session and free resources
     */
    public void close() throws PsSdkException {
        synchronized (this) {
            // Closing during a capture throws code -1 rather than freeing the handle the native
            // call is still using.
            if ( enrollInProgress )
                throw new PsSdkException(-1);
            
            if ( handle != 0 ) {
                closeImpl( handle );
                handle = 0;
            }
        }
    }

    
    /**
     * Cancel (stop) enrollment session
     */
    public void cancelTemplate() {
        synchronized (this) {
            if ( !enrollInProgress )
                return;
            
            if ( handle != 0 )
                cancelTemplateImpl( handle );
        }
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable xT) {
            Common.log("Throwable: " + xT.getMessage());
        }
        try {
        	// Exceptions from close, such as the one thrown during an active capture, are ignored
        	// here.
        	close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false once the session is closed. The comparison holds the lock, so it waits for
     * cancelTemplate or close but not for a running capture.
     */
    public boolean matchTemplates(byte[] t1, byte[] t2 ) {
        synchronized (this) {
            if ( handle != 0 )
                return compareImpl( handle, t1, t2 );
        }
        return false;
    }

    public long getState() 
    {
        // Outside a capture this reports 0 without calling native code.
        if ( enrollInProgress )
            return getStateImpl();
        return 0;
    }

    public byte[] getImage() 
    {
        // Outside a capture this returns null without calling native code.
        if ( enrollInProgress )
            return getImageImpl();
        return null;
    }
}
