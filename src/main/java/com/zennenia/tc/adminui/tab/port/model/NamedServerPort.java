package com.zennenia.tc.adminui.tab.port.model;

import com.zennenia.tc.Common;

/**
 * A NamedServerPort class represents a server port configuration that includes a short name, a display name
 * and a description. It extends the ServerPort class.
 */
public class NamedServerPort extends ServerPort {
    private final String shortName;

    public NamedServerPort(String shortName, String configPrefix, ServerNetworkPortType networkPortType, int defaultPortValue,
            boolean isEnabledByDefault) {
        super(configPrefix, networkPortType, defaultPortValue, isEnabledByDefault);
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Reads the localized text under a key built from the short name, so every port needs an entry
     * for that key.
     */
    public String getDisplayName() {
        return Common.getStr("AdminUI.Ports." + shortName + ".DisplayName");
    }

    /**
     * The description is optional: a missing key yields an empty string rather than a lookup of an
     * absent entry.
     */
    public String getDescription() {
        String descParam = "AdminUI.Ports." + shortName + ".Description";
        return Common.isStrAvailable(descParam) ? Common.getStr(descParam) : "";
    }

}
