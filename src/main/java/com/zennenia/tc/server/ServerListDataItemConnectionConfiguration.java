/*
 * Adapts a ServerListDataItem to ServerConnectionConfiguration, with each getter passing straight
 * through to the matching item field.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.login.ServerListDataItem;

public class ServerListDataItemConnectionConfiguration implements ServerConnectionConfiguration {

    private final ServerListDataItem dataItem;

    /**
     * Package-private, so instances are made inside this package, for example by
     * ServerConnectionConfigurationProvider.
     */
    ServerListDataItemConnectionConfiguration(ServerListDataItem dataItem) {
        this.dataItem = dataItem;
    }

    @Override
    public String getServerHost() {
        return dataItem.getHost();
    }

    @Override
    public int getGatePort() {
        return dataItem.getGatePort();
    }

    @Override
    public int getDBProxyPort() {
        return dataItem.getDBProxyPort();
    }

    @Override
    public int getFramesGrabberPort() {
        return dataItem.getFgPort();
    }

    @Override
    public boolean useTLS() {
        return dataItem.isUseTls();
    }
}
