/*
 * Talks to the application tracker's REST API on localhost port 9700 over plain HTTP, with a
 * 20-second connect timeout on each call. checkStatus reads the connection state and the
 * synchronization state, mapping the two JSON strings onto ConnectionStateS2 and
 * SynchronizationStateS2. Any failure in checkStatus falls back to CONNECT_ERROR with NULL.
 * setProvisionRequest posts a JSON body to ask for provisioning and turns 401 and 500 replies into
 * IllegalArgumentException. The revoke and deprovision calls post with no body and ignore the
 * reply, and every method opens its own connection and keeps no state between calls.
 */
package com.zennenia.tc.tools.https;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.tools.https.dto.S2StateDTO;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * Server application tracker REST API connector.
 */

public class ApplicationTrackerRest {

        static public S2StateDTO checkStatus() {
        try {
            // These defaults are kept when the reply is not 200, so a non-200 status reports
            // CONNECT_ERROR with NULL, just as a failed connection does.
            ConnectionStateS2 currentProvisioningState = ConnectionStateS2.CONNECT_ERROR;
            SynchronizationStateS2 synchronizationStateS2 = SynchronizationStateS2.NULL;

            HttpURLConnectionEx httpsConnection = new HttpURLConnectionEx(new URL("http://localhost:9700/api/sync/state"));
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setConnectTimeout(20000);

            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String reply = httpsConnection.getFullReply("UTF-8");
                JSONObject json = new JSONObject(reply);
                // getString throws if either key is missing or is not a string, and the generic
                // catch below then reports CONNECT_ERROR.
                String connectionState = json.getString("connectionState");
                String synchronizationState = json.getString("synchronizationState");

                // Any value not listed here, such as an unknown state name, maps to NOT_CONNECTED
                // rather than CONNECT_ERROR, so this switch never reports a reachable tracker as
                // unreachable.
                currentProvisioningState = switch (connectionState) {
                    case "CONNECTED" -> ConnectionStateS2.CONNECTED;
                    case "PROVISION_REQUEST_SENT" -> ConnectionStateS2.PROVISION_REQUEST_SENT;
                    case "PROVISION_REQUEST_DENIED" -> ConnectionStateS2.PROVISION_REQUEST_DENIED;
                    case "DEPROVISIONED" -> ConnectionStateS2.DEPROVISIONED;
                    default -> ConnectionStateS2.NOT_CONNECTED;
                };

                // Unlisted values fall back to NULL, the same value used when no reply was parsed.
                synchronizationStateS2 = switch (synchronizationState) {
                    case "ACTIVE" -> SynchronizationStateS2.ACTIVE;
                    case "PAUSED" -> SynchronizationStateS2.PAUSED;
                    case "ERROR" -> SynchronizationStateS2.ERROR;
                    default -> SynchronizationStateS2.NULL;
                };
            }
            return new S2StateDTO(currentProvisioningState, synchronizationStateS2);
        } catch (ConnectException connectException) {
            Common.logException(connectException);
            return new S2StateDTO(ConnectionStateS2.CONNECT_ERROR, SynchronizationStateS2.NULL);
        } catch (Exception ex) {
            Common.logException(ex);
            return new S2StateDTO(ConnectionStateS2.CONNECT_ERROR, SynchronizationStateS2.NULL);
        }
    }

    /**
     * Sends the server name, the central server address and the connection key. A 401 reply
     * surfaces as IllegalArgumentException("IncorrectPassword") and a 500 reply as "RequestError",
     * while any other status returns normally. The key arrives as a char array and becomes a
     * String only to build the JSON body.
     */
    static public void setProvisionRequest(String serverName, char[] connectionKey, String centralServerHost, int centralServerPort) {
        try {
            HttpURLConnection httpsConnection = (HttpURLConnection) new URL("http://localhost:9700/api/sync/provision").openConnection();

            httpsConnection.setRequestMethod("POST");
            httpsConnection.setConnectTimeout(20000);
            httpsConnection.setRequestProperty("Content-Type", "application/json");
            httpsConnection.setDoOutput(true);

            JSONObject json = new JSONObject();
            json.put("name", serverName);
            json.put("centralServerHost", centralServerHost);
            json.put("centralServerPort", centralServerPort);
            json.put("connectionKey", new String(connectionKey));

            // The body must be written before the response code is asked for, because
            // getResponseCode sends the request and the connection takes no more output after
            // that.
            try (OutputStream os = httpsConnection.getOutputStream()) {
                byte[] input = json.toString().getBytes("UTF-8");
                os.write(input, 0, input.length);
            }
            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IllegalArgumentException("IncorrectPassword");
            } else if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IllegalArgumentException("RequestError");
            }
        } catch (IllegalArgumentException iAEx) {
            throw iAEx;
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    static public void revokeProvisionRequest() {
        try {
            HttpURLConnectionEx httpsConnection = new HttpURLConnectionEx(new URL("http://localhost:9700/api/sync/revoke"));
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setConnectTimeout(20000);
            // The returned status is discarded, so the caller learns neither success nor
            // rejection; only exceptions are logged.
            httpsConnection.getResponseCode();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    static public void deprovisionServerRequest() {
        try {
            HttpURLConnectionEx httpsConnection = new HttpURLConnectionEx(new URL("http://localhost:9700/api/sync/deprovision"));
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setConnectTimeout(20000);
            // As with revoke, the status is thrown away, and a failure only shows up in the log
            // when it raises an exception.
            httpsConnection.getResponseCode();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }
}
