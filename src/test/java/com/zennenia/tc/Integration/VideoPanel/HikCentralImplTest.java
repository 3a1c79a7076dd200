/*
 * Checks that asking for a stream address leaves the JVM-wide default HTTPS socket factory and
 * hostname verifier unchanged, even when the request fails. The server address is port 1 on the
 * loopback interface, where nothing answers, so the call returns an empty address.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;

import org.junit.jupiter.api.Test;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The stream address request to a HikCentral server. No such server is here: the request goes
 * to a closed local port and fails.
 */
class HikCentralImplTest
{
    @Test
    void askingForAStreamAddressLeavesTheOtherHttpsConnectionsChecked()
    {
        // Both defaults are captured first, so they can be compared by identity after the call and
        // restored.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        CCTVServer server = new CCTVServer("HikCentral", CCTVServer.CCTVServerType.HIK_CENTRAL);
        server.setParam5("key");
        server.setParam6("secret");
        server.setParam7("127.0.0.1:1");
        // An anonymous subclass hands over the server directly instead of looking it up.
        VideoChannel channel = new VideoChannel()
        {
            @Override
            public CCTVServer getServer()
            {
                return server;
            }
        };
        channel.setParam1("cameraIndexCode=1");
        try {
            // A failed request yields an empty string, not an exception.
            assertEquals("", HikCentralImpl.getRtspUrl(channel, null));
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Restoring in finally means a failure here cannot leave later HTTPS connections with
            // a replaced factory or verifier.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }
}
