/*
 * Decides once, when the class loads, whether MySQL traffic goes over a named pipe and which pipe,
 * and exposes that choice through a singleton. The pipe is used only when the server counts as
 * local and sphinxd.cfg sets Mysql_PipePolicy to LOCAL with a non-empty Mysql_PipeName. Every
 * other outcome, including any error while reading the file, selects TCP.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.server.ServerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Decides whether to communicate with MySQL server using a named pipe
 *
 */
public class MysqlHelper
{
    private static MysqlHelper instance=new MysqlHelper();    

    /**
     * This block runs after the instance field initialiser above it, so instance is already
     * non-null when init runs.
     */
    static
    {
        instance.init();
    }    
    
    private boolean useNamedPipe;
    private String namedPipeName;
    
    /**
     * The defaults mean TCP until init decides otherwise.
     */
    private MysqlHelper()
    {
        useNamedPipe=false;
        namedPipeName="";
    }    
    
    private void init()
    {
        boolean serverLocal=false;
        if (AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI || AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI_CMD)
        {
            serverLocal=true; // if we run through the admin, communication is surely local
        }
        else
        {
            // Other app types ask ServerHelper whether the server is local; a remote server skips
            // the config file entirely.
            serverLocal=ServerHelper.isServerLocal();
        }
        
        if (!serverLocal)
        {
            Common.log("Going to communicate with MySQL through TCP because server is not local.");
            useNamedPipe=false;
            namedPipeName="";
            return;
        }
        
        try
        {
            // The file path is built from the root path. A missing or unreadable file throws and
            // lands in the catch below, which selects TCP.
            File file=new File(Common.getRootPath()+"/server/sphinxd/sphinxd.cfg");
            FileInputStream is=new FileInputStream(file);
            Properties sphinxdCfg=new Properties();
            sphinxdCfg.load(is);
            is.close();
            String pipePolicy=sphinxdCfg.getProperty("Mysql_PipePolicy");
            String pipeName=sphinxdCfg.getProperty("Mysql_PipeName");
            // The policy check is case-sensitive: "local" selects TCP, and so does an empty pipe
            // name.
            if (pipePolicy!=null && pipePolicy.equals("LOCAL") && pipeName!=null && pipeName.length()>0)
            {
                Common.log("Going to communicate with MySQL through named pipe "+pipeName);
                namedPipeName=pipeName;                
                useNamedPipe=true;
            }
            else
            {
                Common.log("Going to communicate with MySQL through TCP");
                useNamedPipe=false;
                namedPipeName="";
            }
        }
        catch (Exception e)
        {
            Common.log("Going to communicate with MySQL through TCP. Got exception while trying to analize named pipe configuration.");
            useNamedPipe=false;
            namedPipeName="";
        }
    }
    
    public static MysqlHelper get()
    {
        return instance;
    }
    
    public boolean useNamedPipe()
    {
        return useNamedPipe;
    }
    
    public String getNamedPipeName()
    {
        return namedPipeName;
    }
    
    
}
