/*
 * Keeps an in-memory list of server entries mirrored to configuration keys under ServerList. The
 * constructor loads the list through updateFromConfig, and addNewItem and delItem change the list
 * and then at once write it all back through updateConfigByData, which renumbers entries and
 * flushes. When no count key exists yet, one seed entry is built from the current connection
 * settings and saved, so later loads take the normal path.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.server.ServerConnectionConfiguration;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for server lists data.
 */
public class ServerListDataHolder {
    /**
     * Live list shared with callers through getData; edits made there reach config only when
     * updateConfigByData runs next.
     */
    private final List<ServerListDataItem> data = new ArrayList<ServerListDataItem>();

    public ServerListDataHolder() {
        updateFromConfig();
    }

    /**
     * Request for update the holder data from config.
     */
    public void updateFromConfig() {
        // Cleared first so a reload replaces the list instead of appending duplicates.
        data.clear();
        final String sCount = Configuration.get().getValue("ServerList.Count");
        // A missing count means the list was never saved; a present count of zero instead yields
        // an empty list.
        if (sCount == null) {
            final ServerConnectionConfiguration connectionConfiguration = ServerConnectionConfigurationProvider.getServerConfiguration();
            final String sServerHost = connectionConfiguration.getServerHost();
            // If the server host is not the default (localhost), use it for the first entry
            if (!"127.0.0.1".equals(sServerHost) && !"localhost".equals(sServerHost)) {
                // A remote host gets an entry with an empty name and the non-TLS default ports
                // from the two-argument constructor.
                data.add(new ServerListDataItem(sServerHost, ""));
            } else {
                data.add(new ServerListDataItem());
            }
            // Writes the seed entry and its count back and flushes, so the next load reads from
            // config.
            updateConfigByData();
            return;
        }
        final int iCount = Configuration.get().getValueInt("ServerList.Count");
        for (int i = 0; i < iCount; ++i) {
            String sHost = Configuration.get().getValue("ServerList." + i + ".IP");
            int gatePort = Configuration.get().getValueInt("ServerList." + i + ".GatePort");
            int dbProxyPort = Configuration.get().getValueInt("ServerList." + i + ".DBProxyPort");
            int fgPort = Configuration.get().getValueInt("ServerList." + i + ".FgPort");
            boolean useTls = Configuration.get().getValueBoolean("ServerList." + i + ".UseTLS");
            String sName = Configuration.get().getValue("ServerList." + i + ".Name");
            // Entries missing an IP or a Name key are dropped, so the list can hold fewer than
            // iCount items.
            if (sHost != null && sName != null) {
                // Example: a GatePort of 0 or 70000 becomes 3309 with UseTLS true and 3308 with
                // UseTLS false; 8080 is kept.
                gatePort = checkAndGetPort(gatePort, useTls, 3308, 3309);
                dbProxyPort = checkAndGetPort(dbProxyPort, useTls, 3310, 3311);
                fgPort = checkAndGetPort(fgPort, useTls, 3314, 3315);
                data.add(new ServerListDataItem(sHost, gatePort, dbProxyPort, fgPort, useTls, sName));
            }
        }
    }

    /**
     * Request for update config data by holder data.
     */
    public void updateConfigByData() {
        // i counts only written entries, so kept items get consecutive indices: a list of A,
        // blank, B is saved as 0=A and 1=B with Count 2. Keys left at higher indices stay in
        // config but are not read, since loading stops at Count.
        int i = 0;
        for (final ServerListDataItem xItem : data) {
            final String sHost = xItem.getHost();
            final String sName = xItem.getName();
            // An item is skipped only when both host and name are blank after trimming.
            if (sHost.trim().length() > 0 || sName.trim().length() > 0) {
                Configuration.get().setValue("ServerList." + i + ".IP", sHost);
                Configuration.get().setValueInt("ServerList." + i + ".GatePort",
                        xItem.getGatePort());
                Configuration.get().setValueInt("ServerList." + i + ".DBProxyPort",
                        xItem.getDBProxyPort());
                Configuration.get().setValueInt("ServerList." + i + ".FgPort",
                        xItem.getFgPort());
                Configuration.get().setValueBoolean("ServerList." + i + ".UseTLS",
                        xItem.isUseTls());
                Configuration.get().setValue("ServerList." + i + ".Name", sName);
                ++i;
            }
        }
        Configuration.get().setValueInt("ServerList.Count", i);
        // Flush happens on every save, including each add and each delete.
        Configuration.get().flush();
    }

    public int getCount() {
        return data.size();
    }

    public ServerListDataItem getItem(int idx) {
        return data.get(idx);
    }

    public List<ServerListDataItem> getData() {
        return data;
    }

    /**
     * Adds new item into data list.
     */
    public void addNewItem(String sHost, String sName) {
        // The new item uses the non-TLS default ports, and the whole list is saved right after.
        data.add(new ServerListDataItem(sHost, sName));
        updateConfigByData();
    }

    /**
     * Removes data items.
     *
     * @param idx - position in data list.
     */
    public void delItem(int idx) {
        // List.remove(int) shifts later items down and throws IndexOutOfBoundsException for a bad
        // index, before anything is saved.
        data.remove(idx);
        updateConfigByData();
    }

    /**
     * Verify port is in range (1 - 65534) and return either the value or the default.
     */
    private int checkAndGetPort(int currentPortValue, boolean useTls, int defaultValue,
                                int defaultTlsValue) {
        // The valid range is 1 to 65534; anything else, including negatives, falls back to the TLS
        // or plain default.
        return (currentPortValue > 0 && currentPortValue < 65535) ?
               currentPortValue :
               useTls ?
               defaultTlsValue : defaultValue;
    }

}
