/*
 * Keeps one process-wide cache of Trassir session ids, one per server "ip:port". updateSessionSid
 * logs in over HTTPS with URL-encoded credentials, parses the JSON reply and stores the sid on
 * success, and getSid reads it back. Both methods synchronize on the single instance, so a login
 * to any server blocks every other lookup and login until it ends. Callers call updateSessionSid
 * and then getSid.
 */
package com.zennenia.tc.Integration.Dssl;

import com.zennenia.tc.Common;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trassir Session Holder (Singleton instance)
 */
public class TrassirSessionHolder {

    // static instance of singleton class
    static TrassirSessionHolder instance;
    /**
     * Key is "ip:port"; a successful login overwrites the value, and a failed one leaves the old
     * entry.
     */
    private HashMap<String, String> sessionMap = new HashMap<String, String>();


    static {
        // Created eagerly in the static initializer, so get returns the same non-null instance
        // every time.
        instance = new TrassirSessionHolder();
    }

    //protected constructor
    protected TrassirSessionHolder() {
    }


    // returns the instance variable
    public static TrassirSessionHolder get() {
        return instance;
    }


    public synchronized String getSid(String serverIp, int serverPort)
    {
        // Returns null when no login for this ip:port has succeeded yet.
        return sessionMap.get(serverIp + ":" + serverPort);
    }

    public synchronized void updateSessionSid(String serverIp, int serverPort, String login, String password) {

        try {

            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // Create all-trusting host name verifier
            HostnameVerifier verifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());

            // Credentials are URL-encoded; the password is kept out of the log
            String loginUrl = "https://" + serverIp + ":" + serverPort + "/login?username=" + URLEncoder.encode(String.valueOf(login), "UTF-8");
            String httpsURL = loginUrl + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            Common.log("sid request httpsURL=" + loginUrl);
            HttpsURLConnection con = (HttpsURLConnection) new URL(httpsURL).openConnection();
            con.setSSLSocketFactory(sc.getSocketFactory());
            con.setHostnameVerifier(verifier);
            con.setDoOutput(true);
            con.setDoInput(true);
            BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream(), "UTF-8"));

            String inputLine;
            String total = "";
            while ((inputLine = in.readLine()) != null) {
                total += inputLine.trim();
            }

            Common.log("sid response=" + total);
            JSONObject jo = new JSONObject(total);
            String sid = null;
            // A reply without "success" makes getInt throw, which the catch below logs; only
            // success 1 stores the sid.
            if (jo.getInt("success") == 1) {
                sid = jo.getString("sid");
                this.sessionMap.put(serverIp + ":" + serverPort, sid);
            } else  {
                Common.log(jo.getString("error_code"));
            }
            in.close();

        } catch (Exception xE) {
            // Network and JSON failures are logged and swallowed, so callers learn of them only
            // through getSid returning null or an older sid.
            Common.logException(xE);
        }
    }

}
