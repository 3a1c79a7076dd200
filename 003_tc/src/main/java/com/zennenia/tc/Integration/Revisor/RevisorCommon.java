package com.zennenia.tc.Integration.Revisor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class RevisorCommon {
    static class BadRequest extends Exception {
    }

    static void checkErrorCode(int code, HttpURLConnection con) throws IOException, BadRequest {
        if (code == 200)
            return;

        if (code == 400)
            throw new BadRequest();

        String body = "";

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
