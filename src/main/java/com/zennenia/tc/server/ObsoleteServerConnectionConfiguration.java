package com.zennenia.tc.server;

import com.zennenia.tc.Configuration;

public class ObsoleteServerConnectionConfiguration implements ServerConnectionConfiguration
{
    @Override
    public String getServerHost()
    {
        String host = Configuration.get().getValue("server_host");
        // Falls back to the loopback address when the setting is missing or empty.
        return host != null && !host.isEmpty() ? host : "127.0.0.1";
    }

    /**
     * Ports are fixed here; only the host is read from the configuration.
     */
    @Override
    public int getGatePort()
    {
        return 3308;
    }

    @Override
    public int getDBProxyPort()
    {
        return 3310;
    }

    @Override
    public int getFramesGrabberPort()
    {
        return 3314;
    }

    @Override
    public boolean useTLS()
    {
        return false;
    }
}
