/*
 * Carries the page counts and note for the native ScapiImpl.ScPackageScan call, with a toString
 * for logging.
 */
package com.zennenia.tc.platform.scapi;

public class ScScanRequest {
    long    nPagesRequested;
    long    nPagesAcquired;
    long    nZonesImported;
    String  szNote;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ScScanRequest(");
        {
            sb.append("nPagesRequested=");  sb.append(nPagesRequested);
            sb.append(",nPagesAcquired=");  sb.append(nPagesAcquired);
            sb.append(",nZonesImported=");  sb.append(nZonesImported);
            sb.append(",szNote=");          sb.append(szNote);
        }
        sb.append(")");
        return sb.toString();
    }

    public ScScanRequest() {}

    /**
     * Sets the requested count and the note "1", leaving the other counts at zero. The no-argument
     * constructor leaves szNote null, which toString prints as "null".
     */
    public ScScanRequest(long nPagesRequested) {
        this.nPagesRequested = nPagesRequested;
        this.szNote          = "1";
    }
}
