package com.zennenia.tc.adminui.tab.port.model;

/**
 * A NamedTCPServerPort class represents a server port that uses the TCP protocol.
 *
 * <p>This class extends {@link NamedServerPort} and uses {@link ServerNetworkPortType#TCP}.
 * It provides a constructor for defining the port name, configuration prefix, port number,
 * and a default state of whether the port should be enabled.
 */
public class NamedTCPServerPort extends NamedServerPort {

    /**
     * Fixes the protocol to TCP; subclasses add only behaviour, not a different type.
     */
    public NamedTCPServerPort(String shortName, String configPrefix, int defaultPortValue, boolean isEnabledByDefault) {
        super(shortName, configPrefix, ServerNetworkPortType.TCP, defaultPortValue, isEnabledByDefault);
    }
}
