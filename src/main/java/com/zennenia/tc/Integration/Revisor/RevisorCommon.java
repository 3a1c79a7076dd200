/*
 * Shared HTTP helpers for the Revisor classes. credentials builds the login query that starts
 * every request, and checkErrorCode turns a response code into a normal return, a BadRequest or an
 * IOException.
 */
package com.zennenia.tc.Integration.Revisor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RevisorCommon {
    /**
     * Checked exception for HTTP 400. The playback loops in RevisorVideoPanel treat it as final
     * and stop instead of retrying.
     */
    static class BadRequest extends Exception {
    }

    /**
     * The login query part of every request, with both values URL-encoded, e.g. "p&ss#1" goes out
     * as "p%26ss%231".
     */
    static String credentials(String login, String password) {
        return "user=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    }

    /**
     * Returns only for 200, so other 2xx codes also throw. A 400 throws BadRequest without reading
     * any body. Any other code throws IOException with the error body, its lines joined by the
     * platform separator and no trailing one. For example, 500 with lines a and b gives "code=500.
     * body=[a<sep>b]".
     */
    static void checkErrorCode(int code, HttpURLConnection con) throws IOException, BadRequest {
        if (code == HttpURLConnection.HTTP_OK)
            return;

        if (code == HttpURLConnection.HTTP_BAD_REQUEST)
            throw new BadRequest();

        String body = "";

        // getErrorStream returns null when there is no error body, and body then stays empty.
        try (InputStream is = con.getErrorStream()) {
            if (is != null) {
                try (InputStreamReader isr = new InputStreamReader(is)) {
                    try (BufferedReader br = new BufferedReader(isr)) {
                        StringBuilder sb = new StringBuilder();
                        boolean somethingRead = false;
                        while (true) {
                            String s = br.readLine();
                            if (s == null)
                                break;

                            if (somethingRead)
                                sb.append(System.lineSeparator());

                            sb.append(s);

                            if (!somethingRead)
                                somethingRead = true;
                        }
                        body = sb.toString();
                    }
                }
            }
        }

        throw new IOException("code=" + code + ". body=[" + body + "]");
    }
}
