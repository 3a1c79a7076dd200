package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.platform.scapi.ScError;
import com.zennenia.tc.platform.scapi.ScInstance;
import com.zennenia.tc.tools.WaitDialog;

/**
 * Process-wide holder for one ScInstance. The instance is created lazily and rebuilt when the
 * ScapiRoot setting changes.
 */
public class ScInstanceHolder
{
    private static ScInstanceHolder instance;
    static
    {
        instance = new ScInstanceHolder();
    }

    public static ScInstanceHolder get()
    {
        return instance;
    }

    private ScInstance scInstance;
    private String scInstancePath;
    private ScInstanceHolder()
    {
        scInstance = null;
        scInstancePath = null;
    }

    private ScError actionError;
    /**
     * Closes and discards the cached instance if ScapiRoot differs from the path it was built
     * with. The fields are cleared in finally, so a failing close still forces a fresh instance.
     * The path is recorded only after createInstance succeeds.
     */
    public ScInstance getScInstance() throws ScError
    {
        String scapiRoot = Configuration.get().getValue("ScapiRoot");
        if(scInstance != null && scInstancePath != null && !scInstancePath.equals(scapiRoot) && scInstancePath != null)
        {
            try {
                scInstance.close();
            } finally {
                scInstance = null;
                scInstancePath = null;
            }
        }

        if(scInstance == null)
        {
            createInstance();
            scInstancePath = scapiRoot;
        }
        return scInstance;
    }

    /**
     * The instance is built inside the WaitDialog action. An ScError is captured in actionError and
     * rethrown here on the calling thread once execute returns.
     */
    private void createInstance() throws ScError
    {
        actionError = null;
        WaitDialog initDialog = new WaitDialog(MainWindow.get());
        initDialog.setText(Common.getStr("DocRecognition.InitProgressText"));
        initDialog.setAction(new Runnable() {
            @Override
            public void run() {
                try
                {
                    String scapiRoot = Configuration.get().getValue("ScapiRoot");
                    scInstance = new ScInstance(scapiRoot);
                    scInstance.setupContext("scapi.ini");
                }
                catch (ScError e)
                {
                    actionError = e;
                }
            }
        });
        initDialog.execute();

        if(actionError != null)
        {
            // The half-set-up instance is dropped so the next call retries. It is not closed here:
            // callers run inside an ExecutionManager task, where close() would wait on that same
            // task; its finalize closes it.
            scInstance = null;
            throw actionError;
        }
    }

    /**
     * Does not clear scInstancePath. The next getScInstance call sees a null instance and
     * recreates it anyway.
     */
    public void closeInstance()
    {
        if(scInstance != null)
        {
            scInstance.close();
            scInstance = null;
        }
    }
}
