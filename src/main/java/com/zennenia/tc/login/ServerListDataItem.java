/*
 * Mutable record of one server entry: host, name, three ports and a TLS flag. The no-argument
 * constructor fills local defaults through setLocal, the two-argument one uses the non-TLS default
 * ports, and the six-argument one stores values exactly as given, with no range check.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Common;

/**
 * Data object for server lists.
 * Also used when hold data of local use.
 */
public class ServerListDataItem {
    private String host;
    private int gatePort;
    private int dbProxyPort;
    private int fgPort;
    private boolean useTls;
    private String name;

    /**
     * Same as calling setLocal, so a new item points at the local host.
     */
    public ServerListDataItem() {
        setLocal();
    }

    public ServerListDataItem(String host, String name) {
        // Defaults 3308, 3310 and 3314 match the non-TLS fallbacks the holder applies when reading
        // config.
        this(host, 3308,
                3310,
                3314, false, name);
    }

    /**
     * Values are stored unchecked; the holder validates ports only when loading from config.
     */
    public ServerListDataItem(String host, int gatePort, int dbProxyPort, int fgPort,
                              boolean useTls, String name) {
        this.host = host;
        this.gatePort = gatePort;
        this.fgPort = fgPort;
        this.dbProxyPort = dbProxyPort;
        this.useTls = useTls;
        this.name = name;
    }

    /**
     * Fill data by default local values.
     */
    public void setLocal() {
        // Overwrites every field, so calling it on an edited item discards all of its values; the
        // name comes from the localized string table.
        this.host = "127.0.0.1";
        this.gatePort = 3308;
        this.dbProxyPort = 3310;
        this.fgPort = 3314;
        this.useTls = false;
        this.name = Common.getStr("ServerListDataItem.Local.Name");
    }

    public String getHost() {
        return host;
    }

    public int getGatePort() {
        return gatePort;
    }

    public int getDBProxyPort() {
        return dbProxyPort;
    }

    public int getFgPort() {
        return fgPort;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public String getName() {
        return name;
    }

    public void setHost(String sValue) {
        host = sValue;
    }

    public void setGatePort(int gatePort) {
        this.gatePort = gatePort;
    }

    public void setDBProxyPort(int dbProxyPort) {
        this.dbProxyPort = dbProxyPort;
    }

    public void setFgPort(int fgPort) {
        this.fgPort = fgPort;
    }

    public void setName(String sValue) {
        name = sValue;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }
}
