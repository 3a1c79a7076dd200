package com.zennenia.tc.adminui.tab.port.model;

/**
 * Represents the type of network protocol used by a server port.
 *
 * <p>This enumeration defines the supported network protocol types, such as TCP and UDP.
 */
public enum ServerNetworkPortType {
    /**
     * The constant name is shown as the protocol label in ServerPortPanel, so renaming one changes
     * the UI.
     */
    TCP, UDP;

}
