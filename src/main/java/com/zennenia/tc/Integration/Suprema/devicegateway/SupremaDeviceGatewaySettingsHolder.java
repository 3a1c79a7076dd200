/*
 * Immutable carrier of gateway IP, port and certificate path values.
 */
package com.zennenia.tc.Integration.Suprema.devicegateway;

public record SupremaDeviceGatewaySettingsHolder(
        String ipAddress,
        int port,
        String certPath
) {
}
