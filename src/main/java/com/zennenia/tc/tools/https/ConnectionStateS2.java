/*
 * Lists the states of the application tracker connection, and finds a localized label and optional
 * help text for each one by a key built from the constant's name.
 */
package com.zennenia.tc.tools.https;

import com.zennenia.tc.Common;

import java.util.Optional;

/**
 * Application tracker connection state
 */

public enum ConnectionStateS2 {

    CONNECT_ERROR,
    NOT_CONNECTED,
    PROVISION_REQUEST_SENT,
    PROVISION_REQUEST_DENIED,
    CONNECTED,
    DEPROVISIONED;

    public String toInterfaceString() {
        return Common.getStr("AdminUI.CentralServerConnection.CentralServer.ProvisioningRequest.State." + this.name());
    }
    public Optional<String> getHelpString() {
        String key = "AdminUI.CentralServerConnection.CentralServer.ProvisioningRequest.State." + this.name() + ".Help";
        // The Optional is empty when getStrIfAvailable gives null, so states without a help entry
        // show no help.
        return Optional.ofNullable(Common.getStrIfAvailable(key));
    }
}
