/*
 * Chooses the server connection settings from the server list by using an index stored in
 * Configuration. When no usable stored index or list entry exists, it falls back to
 * ObsoleteServerConnectionConfiguration. After saveSelectedConfiguration stores and flushes an
 * index, the next getServerConfiguration call uses that entry.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.login.ServerListDataHolder;

public final class ServerConnectionConfigurationProvider {

    private static final String SELECTED_INDEX_PROPERTY = "ServerList.SelectedIndex";

    public static ServerConnectionConfiguration getServerConfiguration() {
        try {
            Integer selectedIndex = getCurrentServerIndex();
            // A missing or unparsable index is thrown here so it reaches the same fallback as a
            // failing list lookup.
            if (selectedIndex == null) {
                throw new IllegalStateException();
            }
            ServerListDataHolder serverListDataHolder = new ServerListDataHolder();
            return new ServerListDataItemConnectionConfiguration(serverListDataHolder.getItem(selectedIndex));
        } catch (Exception e) {
            // Any exception, including a bad index passed to getItem, ends here, so this method
            // never returns null.
            return new ObsoleteServerConnectionConfiguration();
        }
    }

    public static void saveSelectedConfiguration(int selectedIndex) {
        Configuration.get().setValueInt(SELECTED_INDEX_PROPERTY, selectedIndex);
        // The value is flushed right away so that it is persisted, not only kept in memory.
        Configuration.get().flush();
    }

    public static Integer getCurrentServerIndex() {
        try {
            // Returns null when the property is absent or is not an integer.
            return Integer.parseInt(Configuration.get().getValue(SELECTED_INDEX_PROPERTY));
        } catch (Exception e) {
            return null;
        }
    }
}
