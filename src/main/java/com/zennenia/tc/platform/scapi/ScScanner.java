/*
 * Wraps a native scanner handle together with the ScInstance it belongs to, and runs each
 * operation through the matching ScapiImpl native function. The constructor is package-private, so
 * only this package creates instances. A zero handle marks the scanner as closed or unset: close
 * then does nothing, while setConfiguration and getScanOptions throw. A false native result
 * becomes an ScError built from the owning instance.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.docrecog.ExecutionManager;

public class ScScanner {
    private ScInstance  scInstance  = null;
    private long        handle      = 0;

    ScScanner(ScInstance scInstance, long handle) {
        this.scInstance = scInstance;
        this.handle     = handle;
    }

    public ScInstance getScInstance() {
        return scInstance;
    }

    public long getHandle() {
        return handle;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ScScanner(");
        {
            sb.append("scInstance=").append(scInstance);
            sb.append(",handle=").append(handle);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * On failure it throws and keeps the handle, so a later close tries again. Only success zeroes
     * the handle, which makes repeated calls harmless.
     */
    public void close() throws ScError {
        if (handle==0) {
            return;
        }
        ScCommon.log("ScScannerClose(" + handle + ") ->");
        boolean b = ScapiImpl.ScScannerClose(handle);
        ScCommon.log("ScScannerClose(" + handle + ") -> " + b);
        if (!b) {
            throw new ScError(scInstance);
        }
        handle = 0;
    }

    /**
     * Hands close to the ExecutionManager as a task instead of calling it here. The anonymous
     * Runnable refers to this object, and any ScError it raises is only logged.
     */
    protected void finalize() {
        ExecutionManager.get().executeTask(new Runnable() {
            public void run() {
                try {
                    ScScanner.this.close();
                } catch (ScError xE) {
                    ScCommon.log(xE.getMessage() + "\n" + xE.getStackTrace());
                }
            }
        });
    }

    /**
     * Applies a named configuration to the open scanner. A false result from native code is turned
     * into an ScError.
     */
    public void setConfiguration(String sScanConfigName) throws ScError {
        if (handle==0) {
            ScCommon.log("ScScanner.setConfiguration(): handle==0");
            throw new ScError(ScCommon.MSG_SCANNER_HANDLE_IS_NULL);
        }
        ScCommon.log("ScScannerSetConfiguration(" + handle + "," + sScanConfigName + ") ->");
        boolean b = ScapiImpl.ScScannerSetConfiguration(handle, sScanConfigName);
        ScCommon.log("ScScannerSetConfiguration(" + handle + "," + sScanConfigName + ") -> " + b);
        if (!b) {
            throw new ScError(scInstance);
        }
    }

    /**
     * Returns a new ScScanOptions filled by native code for this handle. The caller gets the
     * object only after a true result.
     */
    public ScScanOptions getScanOptions() throws ScError {
        if (handle==0) {
            ScCommon.log("ScScanner.setConfiguration(): handle==0");
            throw new ScError(ScCommon.MSG_SCANNER_HANDLE_IS_NULL);
        }
        ScScanOptions r = new ScScanOptions();
        ScCommon.log("ScGetScanOptions(" + handle + "," + r + ") ->");
        boolean b = ScapiImpl.ScGetScanOptions(handle, r);
        ScCommon.log("ScGetScanOptions(" + handle + "," + r + ") -> " + b);
        if (!b) {
            throw new ScError(scInstance);
        }
        return r;
    }
}
