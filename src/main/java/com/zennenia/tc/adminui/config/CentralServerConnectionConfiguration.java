package com.zennenia.tc.adminui.config;

/**
 * The server's settings for its connection to the central server (keys "central-server.*").
 */
public class CentralServerConnectionConfiguration extends AbstractServerConfiguration {

    @Override
    public String getConfigFileName() {
        return "central-server.cfg";
    }

    /**
     * Narrows the return type so callers need no cast.
     */
    @Override
    public CentralServerConnectionConfiguration clone() {
        return (CentralServerConnectionConfiguration) super.clone();
    }
}
