/*
 * Keeps one video-channel manager per Exacq server and refreshes its channel list in the
 * background: it opens a web-service session, fetches the channels and hands them to setData.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannelsManager;

import java.util.ArrayList;
import java.util.List;

public class ExacqVideoChannelsManager extends VideoChannelsManager {
    
    /**
     * Shared by all callers; get() searches it by server parameters, so servers with equal
     * parameters reuse one manager.
     */
    private static List<ExacqVideoChannelsManager> instances = new ArrayList<>();
    private CCTVServer server;
    
    private ExacqVideoChannelsManager(CCTVServer server) {
        this.server = server;
    }
    
    public static ExacqVideoChannelsManager get(CCTVServer server) {
        if (server == null)
            return null;
        // A null or non-EXACQ server gets null rather than a manager.
        if (server.getServerType() != CCTVServer.CCTVServerType.EXACQ)
            return null;
        
        for (ExacqVideoChannelsManager instance : instances) {
            if (instance.server.equalsParameters(server))
                return instance;
        }
        
        ExacqVideoChannelsManager instance = new ExacqVideoChannelsManager(server);
        instances.add(instance);
        return instance;
    }

    @Override
    public void requestUpdate() {
        // Each call starts a new thread; a failure is shown as an error dialog over the main
        // window instead of being thrown.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    update();
                } catch(ExacqException ex) {
                    ex.showErrorDialog(null);
                }
            }
            
        });
        t.start();
    }
    
    private void update() throws ExacqException {
        ExacqWebServiceSession session = ExacqWebServiceSession.open(server);
        try {
            setData(session.getVideoChannels());
        }
        finally {
            // The session is closed even if fetching the channels or setData throws.
            session.close();
        }
    }
    
}
