/*
 * Plays a camera stream by asking an HTTPS video API for an RTSP URL and handing that URL to an
 * embedded RtspVideoPanel. play runs only while a MonitoringTabV3 is the selected main-window tab.
 * It calls getRtspUrl on a SwingWorker background thread, stops any running stream and starts the
 * new one. The playing flag is shared by play and release, and decides whether a stop comes before
 * a restart. getRtspUrl signs a JSON POST with HMAC-SHA256 and returns the reply's data.url, or ""
 * when anything fails.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import org.json.JSONObject;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingWorker;

import org.apache.commons.codec.binary.Base64;

public class HikCentralImpl extends VideoPanelImpl {

    /**
     * Created with null arguments and added as the only child, filling the center; the stream
     * address is supplied later through setPlayParams.
     */
    private RtspVideoPanel panel = new RtspVideoPanel(null, null);

    /**
     * Set after panel.play in the worker and cleared by release, so a second play stops the
     * current stream before starting.
     */
    private boolean playing;
    /**
     * Length of the archive window: end time = begin time + 60 s, used both in the request body
     * and in the returned URL.
     */
    private static final int archiveVideoDuration = 60; //seconds

    public HikCentralImpl() {
        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.CENTER);
        playing = false;
    }

    @Override
    public double getVideoAr() {
        return -1;
    }

    @Override
    public void play(boolean live, final VideoChannel channel, Calendar time) throws VideoPanelException {
        // Calls made while any other tab is selected return at once and play nothing.
        if (!(MainWindow.get().getSelectedTab() instanceof MonitoringTabV3)) {
            return;
        }
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Always passes null as the archive time, so only the preview endpoint is
                // requested; on failure "" is still handed to the panel.
                String url = HikCentralImpl.getRtspUrl(channel, null);
                // The address travels to the panel in param1 of a fresh VideoChannel rather than
                // the caller's channel.
                VideoChannel ch = new VideoChannel();
                ch.setParam1(url);
                panel.setPlayParams(ch, null);
                if (playing) {
                    panel.stop();
                }
                panel.play();
                playing = true;
                return null;
            }
        };
        worker.execute();
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // Clearing the flag keeps the next play from calling stop again.
        panel.stop();
        playing = false;
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }

    /**
     * A null archivePlayTime requests previewURLs; otherwise it requests playbackURLs and appends
     * the time window to the URL. It returns "" on a non-zero reply code, a non-200 status or any
     * exception.
     */
    public static String getRtspUrl(VideoChannel channel, Calendar archivePlayTime) {
        CCTVServer server = channel.getServer();

        // Param5, param6 and param7 of the server hold the app key, the signing secret and the
        // host used in the URL.
        String key = server.getParam5();
        String secret = server.getParam6();
        String ip = server.getParam7();

        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
            }
        }
        };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());

            String tail = (archivePlayTime == null ? "previewURLs" : "playbackURLs");
            URL url = new URL("https://" + ip + "/artemis/api/video/v1/cameras/" + tail);
            Common.log("url:[" + url + "]");
            HttpURLConnectionEx httpUrlConn = new HttpURLConnectionEx(url);
            //ignore certificate and hostname on this connection only
            HttpsURLConnection httpsConn = (HttpsURLConnection) httpUrlConn.getHttpURLConnection();
            httpsConn.setSSLSocketFactory(sc.getSocketFactory());
            httpsConn.setHostnameVerifier((hostname, session) -> true);
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setRequestMethod("POST");
            httpUrlConn.addRequestProperty("Accept", "application/json");
            httpUrlConn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpUrlConn.addRequestProperty("X-Ca-Key", key);
            //add signature header
            String headers = "POST\napplication/json\napplication/json;charset=UTF-8\n/artemis/api/video/v1/cameras/" + tail;
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            byte[] keyBytes = secret.getBytes(StandardCharsets.UTF_8);
            hmacSha256.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, "HmacSHA256"));

            // The signature is the Base64 of an HMAC-SHA256 over that text, keyed with the
            // secret's UTF-8 bytes.
            String sign = new String(
                    Base64.encodeBase64(hmacSha256.doFinal(headers.getBytes(StandardCharsets.UTF_8))));
            httpUrlConn.addRequestProperty("X-Ca-Signature", sign);
            httpUrlConn.setConnectTimeout(10000);

            //params
            String cameraIndexCode = channel.getParam1().substring(channel.getParam1().lastIndexOf('=') + 1);
            JSONObject request = new JSONObject()
                    .put("cameraIndexCode", cameraIndexCode)
                    .put("streamType", 0)
                    .put("protocol", "rtsp_s");

            if (archivePlayTime != null) {
                // With a 10:00:00 start in a +02:00 zone, beginTime ends "T10:00:00+02:00" and
                // endTime ends "T10:01:00+02:00"; a UTC zone prints "Z".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                String beginTime = format.format(archivePlayTime.getTime());
                // Cloned so that adding seconds leaves the caller's Calendar unchanged.
                Calendar endTimeCalendar = (Calendar) archivePlayTime.clone();
                endTimeCalendar.add(Calendar.SECOND, archiveVideoDuration);

                String endTime = format.format(endTimeCalendar.getTime());

                request = request
                        .put("beginTime", beginTime)
                        .put("endTime", endTime)
                        ;
            }
            //add request body
            DataOutputStream dataOutputStream = new DataOutputStream(httpUrlConn.getOutputStream());
            dataOutputStream.writeBytes(request.toString());
            dataOutputStream.flush();
            dataOutputStream.close();
            //get result
            int responseCode = httpUrlConn.getResponseCode();
            // The thrown IOException is caught below, so a non-200 status also yields "".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Request failed. responseCode:[" + responseCode + "]");
            }

            String replyString = httpUrlConn.getFullReply("UTF-8");
            Common.log("reply:[" + replyString + "]");

            JSONObject reply = new JSONObject(replyString);
            String code = reply.getString("code");
            // A well-formed reply whose code is anything but "0" returns "" without logging an
            // exception.
            if (!"0".equals(code)) {
                return "";
            }

            // A missing data object or url key throws JSONException, which is caught and logged,
            // giving "".
            String rtspUrl = reply.getJSONObject("data").getString("url");

            if (archivePlayTime != null) {
                // This format adds milliseconds, unlike the request body, e.g.
                // "&beginTime=…T10:00:00.000+02:00"; the values are appended without URL encoding.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                String beginTime = format.format(archivePlayTime.getTime());
                Calendar endTimeCalendar = (Calendar) archivePlayTime.clone();
                endTimeCalendar.add(Calendar.SECOND, archiveVideoDuration);

                String endTime = format.format(endTimeCalendar.getTime());
                rtspUrl = rtspUrl + "&beginTime=" + beginTime + "&endTime=" + endTime;
            }

            return rtspUrl;
        } catch (Exception ex) {
            // Every failure ends here and falls through to the empty-string result.
            Common.logException(ex);
        }
        return "";
    }
}
