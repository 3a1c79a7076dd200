/*
 * Wraps a package handle from the scanning API and routes each operation through ScapiImpl. Every
 * method first rejects a zero handle with MSG_PACKAGE_HANDLE_IS_NULL. It then logs the call before
 * and after, and turns a false or zero result into an ScError built from the owning ScInstance.
 * Closing sets the handle to zero, so every later call on the same object throws and a repeated
 * close does nothing. The images and documents returned are new wrappers that share the same
 * ScInstance.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.docrecog.ExecutionManager;

public class ScPackage
{
    /**
     * Selects which call close makes: SAVE uses ScPackageClose, DESTROY uses ScPackageDestroy.
     */
    public enum CloseAction {
        SAVE,
        DESTROY
    };

    private ScInstance scInstance=null;
    /**
     * Zero means no open package; close resets it to zero only after the close or destroy call
     * succeeds.
     */
    private long handle=0;

    /**
     * Used by close() with no argument and so also by the finalizer; stays SAVE unless
     * setDefaultCloseAction changes it.
     */
    private CloseAction defaultCloseAction=CloseAction.SAVE;

    ScPackage(ScInstance scInstance,long handle)
    {
        this.scInstance=scInstance;
        this.handle=handle;
    }

    public ScInstance getScInstance()
    {
        return scInstance;
    }

    public long getHandle()
    {
        return handle;
    }

    public void setDefaultCloseAction(CloseAction defaultCloseAction)
    {
        this.defaultCloseAction=defaultCloseAction;
    }

    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("ScPackage(");

        sb.append("scInstance=").append(scInstance);
        sb.append(",");
        sb.append("handle=").append(handle);

        sb.append(")");

        return sb.toString();
    }

    public void close()
    {
        close(defaultCloseAction);
    }

    /**
     * Failures are caught and only logged, never thrown to the caller, and the handle then stays
     * nonzero, so a later close can try again. With a null closeAction neither branch runs, b
     * stays false, and the resulting ScError is logged the same way.
     */
    public void close(CloseAction closeAction)
    {
        try
        {
            if(handle==0)
            {
                return;
            }

            boolean b=false;

            if(closeAction==CloseAction.SAVE)
            {
                ScCommon.log("ScPackageClose("+handle+") ->");
                b=ScapiImpl.ScPackageClose(handle);
                ScCommon.log("ScPackageClose("+handle+") -> "+b);
            }
            else if(closeAction==CloseAction.DESTROY)
            {
                ScCommon.log("ScPackageDestroy("+handle+") ->");
                b=ScapiImpl.ScPackageDestroy(handle);
                ScCommon.log("ScPackageDestroy("+handle+") -> "+b);
            }

            if(!b)
            {
                throw new ScError(scInstance);
            }

            handle=0;
        }
        catch(ScError xE)
        {
            ScCommon.log(xE.getMessage()+"\n"+xE.getStackTrace());
        }
    }

    /**
     * Instead of closing inline, finalize hands close() to ExecutionManager as a task, using
     * whatever default action is set when the task runs; an already closed package returns at
     * once.
     */
    @Override
    protected void finalize()
    {
        ExecutionManager.get().executeTask(new Runnable() {
            @Override
            public void run() {
                ScPackage.this.close();
            }
        });
    }

    /**
     * On failure the ScError is thrown and the handle is kept unchanged, so the package can still
     * be used or closed.
     */
    public void move(String packagesDirectory) throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.move(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScCommon.log("ScPackageMove("+handle+","+packagesDirectory+") ->");
        boolean b=ScapiImpl.ScPackageMove(handle,packagesDirectory);
        ScCommon.log("ScPackageMove("+handle+","+packagesDirectory+") -> "+b);

        if (!b)
        {
            throw new ScError(scInstance);
        }
    }

    public ScPackageInformation getInformation() throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.getInformation(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        // r is passed in empty and returned after the call, so ScPackageGetInformation must fill
        // its fields; the two log lines print its toString before and after.
        ScPackageInformation r=new ScPackageInformation();

        ScCommon.log("ScPackageGetInformation("+handle+","+r+") ->");
        boolean b=ScapiImpl.ScPackageGetInformation(handle,r);
        ScCommon.log("ScPackageGetInformation("+handle+","+r+") -> "+b);

        if (!b)
        {
            throw new ScError(scInstance);
        }
        else return r;
    }

    /**
     * Both the package handle and the scanner handle are checked before the call. Here a zero
     * image handle means failure and throws, unlike getFirstImage, where zero means no image.
     */
    public ScImage scan(ScScanner scanner,ScScanRequest request) throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.scan(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        if(scanner.getHandle()==0)
        {
            ScCommon.log("ScPackage.scan(): scanner.getHandle()==0");

            throw new ScError(ScCommon.MSG_SCANNER_HANDLE_IS_NULL);
        }

        ScCommon.log("ScPackageScan("+handle+","+scanner.getHandle()+","+request+") ->");
        long imageHandle=ScapiImpl.ScPackageScan(handle,scanner.getHandle(),request);
        ScCommon.log("ScPackageScan("+handle+","+scanner.getHandle()+","+request+") -> "+imageHandle);

        if (imageHandle==0)
        {
            throw new ScError(scInstance);
        }
        else
        {
            return new ScImage(scInstance,imageHandle);
        }
    }

    public ScImage getFirstImage() throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.getFirstImage(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScCommon.log("ScPackageGetFirstImage("+handle+") ->");
        long imageHandle=ScapiImpl.ScPackageGetFirstImage(handle);
        ScCommon.log("ScPackageGetFirstImage("+handle+") -> "+imageHandle);

        // Zero is treated as an empty package and returns null rather than throwing.
        if (imageHandle==0)
        {
            return null;
        }
        else return new ScImage(scInstance,imageHandle);
    }

    public void recognize() throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.recognize(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScCommon.log("ScPackageRecog("+handle+",null) ->");
        // Recognition is always requested with null as the second argument.
        boolean b=ScapiImpl.ScPackageRecog(handle,null);
        ScCommon.log("ScPackageRecog("+handle+",null) -> "+b);

        if (!b)
        {
            throw new ScError(scInstance);
        }
    }

    public ScDocument getFirstDocument() throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.getFirstDocument(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScCommon.log("ScPackageGetFirstDoc("+handle+",null) ->");
        long documentHandle=ScapiImpl.ScPackageGetFirstDoc(handle);
        ScCommon.log("ScPackageGetFirstDoc("+handle+",null) -> "+documentHandle);

        // Zero means the package has no document, so callers must check for null.
        if (documentHandle==0)
        {
            return null;
        }
        else return new ScDocument(scInstance,documentHandle);
    }

    /**
     * iForm is passed on unchanged with no range check here; a rejected index shows up only as the
     * ScError thrown when the call returns false.
     */
    public ScFormInformation getFormInformation(long iForm) throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.getFormInformation(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScFormInformation r=new ScFormInformation();

        ScCommon.log("ScPackageGetFormInformation("+handle+","+iForm+","+r+") ->");
        boolean b=ScapiImpl.ScPackageGetFormInformation(handle,iForm,r);
        ScCommon.log("ScPackageGetFormInformation("+handle+","+iForm+","+r+") -> "+b);

        if (!b)
        {
            throw new ScError(scInstance);
        }
        else return r;
    }

    /**
     * Both indexes go straight to ScPackageGetFieldInformation, which fills r just as in
     * getFormInformation.
     */
    public ScFieldInformation getFieldInformation(long iForm,long iField) throws ScError
    {
        if(handle==0)
        {
            ScCommon.log("ScPackage.getFieldInformation(): handle==0");

            throw new ScError(ScCommon.MSG_PACKAGE_HANDLE_IS_NULL);
        }

        ScFieldInformation r=new ScFieldInformation();

        ScCommon.log("ScPackageGetFieldInformation("+handle+","+iForm+","+iField+","+r+") ->");
        boolean b=ScapiImpl.ScPackageGetFieldInformation(handle,iForm,iField,r);
        ScCommon.log("ScPackageGetFieldInformation("+handle+","+iForm+","+iField+","+r+") -> "+b);

        if (!b)
        {
            throw new ScError(scInstance);
        }
        else return r;
    }
}
