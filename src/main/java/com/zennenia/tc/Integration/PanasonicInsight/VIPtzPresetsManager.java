/*
 * Fetches the PTZ presets of one video channel from a server of the PANASONIC_INSIGHT type and
 * hands them to a listener on a background thread. Managers are cached in a static set, one per
 * channel as matched by VideoChannel.equals, and get returns null when the channel's server is
 * missing or of another type. Each update first POSTs the server's login and password to the
 * authenticate endpoint to obtain a token. It then GETs the camera's preset list with that token
 * and parses the JSON array into VIPtzPreset values tagged with the channel's server ID, channel
 * ID and channel name.
 */
package com.zennenia.tc.Integration.PanasonicInsight;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

public class VIPtzPresetsManager {
    /**
     * Cache searched by get; a manager leaves it only through removeVITaskManager, and since
     * equals is not overridden, removal matches by identity.
     */
    private static HashSet<VIPtzPresetsManager> viPPMs = new HashSet<>();
    private VideoChannel videoChannel = null;
    /**
     * One permit, so concurrent updates on the same manager run their preset GETs one after
     * another; the token POST happens before acquiring and is not serialized.
     */
    private java.util.concurrent.Semaphore semaphore = new Semaphore(1);

    /**
     * One preset of one channel, carrying enough channel data to rebuild a VideoChannel for it.
     */
    public static class VIPtzPreset {
        private int vIServerID;
        private String vIChannelID;
        private String vIChannelName;
        private String vIPtzPresetID;
        private String vIPtzPresetName;

        public VIPtzPreset(int iVIServerID, String sVIChannelID, String sVIChannelName, String sVIPtzPresetID,
                           String sVIPtzPresetName) {
            vIServerID = iVIServerID;
            vIChannelID = sVIChannelID;
            vIChannelName = sVIChannelName;
            vIPtzPresetID = sVIPtzPresetID;
            vIPtzPresetName = sVIPtzPresetName;
        }

        public String toString() {
            return vIPtzPresetName;
        }

        /**
         * Two presets match when server ID, channel ID and preset ID all match; the channel and
         * preset names are ignored.
         */
        public boolean equals(Object obj) {
            VIPtzPreset xPtzPresetArg = (VIPtzPreset) obj;
            if ((this == null) != (xPtzPresetArg == null)) {
                return false;
            }
            if ((this == null) && (xPtzPresetArg == null)) {
                return true;
            }
            return vIServerID == xPtzPresetArg.vIServerID && vIChannelID.equals(xPtzPresetArg.vIChannelID)
                    && vIPtzPresetID.equals(xPtzPresetArg.vIPtzPresetID);
        }

        /**
         * The server ID, param1 and param2 set here are the same three values
         * parsePanasonicInsightTasks copied from the source channel, so the result mirrors that
         * channel on those fields.
         */
        public VideoChannel createVideoChannel() {
            VideoChannel xVC = new VideoChannel();
            xVC.setServerId(vIServerID);
            xVC.setParam1(vIChannelID);
            xVC.setParam2(vIChannelName);
            return xVC;
        }

        public String getVIPtzPresetID() {
            return vIPtzPresetID;
        }

        public String getVIPtzPresetName() {
            return vIPtzPresetName;
        }
    }

    /**
     * Called on the worker thread started by requestUpdate, not on the caller's thread.
     */
    public interface VIPtzPresetsListener {
        public void onVIPtzPresetsReceived(List<VIPtzPreset> xPresetsList);
    }

    private VIPtzPresetsManager(VideoChannel xVideoChannel) {
        videoChannel = xVideoChannel;
    }

    /**
     * The server is looked up by the channel's server ID on every call; a cached manager is
     * returned only when its channel equals the argument, otherwise a new one is created and
     * cached.
     */
    public static VIPtzPresetsManager get(VideoChannel videoChannel) {
        CCTVServer xServer = CCTVServersManager.get().getServerById(videoChannel.getServerId());
        if (xServer == null || xServer.getServerType() != CCTVServer.CCTVServerType.PANASONIC_INSIGHT) {
            return null;
        }
        for (VIPtzPresetsManager x : viPPMs) {
            if (videoChannel.equals(x.videoChannel)) {
                return x;
            }
        }
        VIPtzPresetsManager xViPPM = new VIPtzPresetsManager(videoChannel);
        viPPMs.add(xViPPM);
        return xViPPM;
    }

    /**
     * An instance method that removes whichever manager is passed, not necessarily this one.
     */
    public void removeVITaskManager(VIPtzPresetsManager xViPtzPresetManager) {
        viPPMs.remove(xViPtzPresetManager);
    }

    /**
     * Returns at once; the listener later receives null if the server is missing or of another
     * type, and an empty list when no token is obtained or the request or parse fails.
     */
    public void requestUpdate(VIPtzPresetsListener xVIPtzPresetsListener) {
        if (videoChannel == null) {
            return;
        }
        try {
            Thread xThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    xVIPtzPresetsListener.onVIPtzPresetsReceived(sendHttpRequestPtzPresets());
                }
            });
            xThread.start();
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        }
    }

    /**
     * Returns the whole response body with line breaks removed when the status is 200, and null
     * for any other status or any exception, which is logged.
     */
    private String tokenRoutine() {
        String sPiToken = null;
        try {
            // Login goes in the query string, and the token is requested with a lifetime of 10000
            // seconds.
            URL xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":" + videoChannel.getServer().getPort() + "/api/v1/authenticate?name=" + URLEncoder.encode(String.valueOf(videoChannel.getServer().getLogin()), "UTF-8") + "&expiresInSeconds=10000");
            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
            xHttpUrlConn.setDoInput(true);
            xHttpUrlConn.setDoOutput(true);
            xHttpUrlConn.setRequestMethod("POST");
            xHttpUrlConn.addRequestProperty("Cache-Control", "no-cache");
            xHttpUrlConn.addRequestProperty("Postman-Token", "c609368e-d2b1-d1e2-dde0-78cb8f128fc5");
            xHttpUrlConn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only a connect timeout of 20000 ms is set; reading the response has no timeout here.
            xHttpUrlConn.setConnectTimeout(20000);
            BufferedWriter xBW = new BufferedWriter(new OutputStreamWriter(xHttpUrlConn.getOutputStream()));
            xBW.write("password=" + URLEncoder.encode(String.valueOf(videoChannel.getServer().getPasswd()), "UTF-8"));
            xBW.flush();
            // Any status other than 200, including 401, leaves the token null.
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                StringBuilder sResponseBuilder = new StringBuilder();
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    sResponseBuilder.append(sLine);
                }
                xBR.close();
                sPiToken = sResponseBuilder.toString();

            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

            }
            xHttpUrlConn.disconnect();
        } catch (Exception xE) {
            Common.logException(xE);
        }
        return sPiToken;
    }

    /**
     * Reads the server again by ID, so the URL uses the current IP and port even if they changed
     * after get.
     */
    private List<VIPtzPreset> sendHttpRequestPtzPresets() {
        if (videoChannel == null) {
            return null;
        }
        final CCTVServer xServer = CCTVServersManager.get().getServerById(videoChannel.getServerId());
        if ((null == xServer) || (xServer.getServerType() != CCTVServer.CCTVServerType.PANASONIC_INSIGHT)) {
            return null;
        }
        final String sPiToken = tokenRoutine();
        if (sPiToken == null) {
            // An empty list rather than null, so the listener can tell a failed login from a
            // missing server.
            return new ArrayList<>();
        }
        // The token comes back as a quoted string; drop the surrounding quotes
        final String sPiTokenTrimmed = sPiToken.substring(1, sPiToken.length() - 1);
        StringBuilder sResponseBuilder = new StringBuilder();
        try {
            // Held only around the GET; the finally block releases it on every path.
            semaphore.acquire(1);
            String sUrlStr = "http://" + xServer.getIP() + ":" + xServer.getPort() + "/api/v1/cameras/" +
                videoChannel.getParam1() + "/ptz/presets?token=" + sPiTokenTrimmed;
            URL xUrl = new URL(sUrlStr);
            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);
            // On any other status the builder stays empty and the parse below yields an empty
            // list.
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    sResponseBuilder.append(sLine);
                }
                xBR.close();
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

            }
            xHttpUrlConn.disconnect();
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
            semaphore.release(1);
        }
        // Parsing runs after the permit is released, so another request can start meanwhile.
        return parsePanasonicInsightTasks(sResponseBuilder.toString());
    }

    /**
     * Empty input makes more() false and returns an empty list; a JSONException stops the loop,
     * and the presets added before it are still returned.
     */
    private List<VIPtzPreset> parsePanasonicInsightTasks(String sTasksJson) {
        List<VIPtzPreset> viPtzPresets = new ArrayList<>();
        try {
            JSONTokener xJSONTokener = new JSONTokener(sTasksJson);
            if (xJSONTokener.more()) {
                JSONArray xJArray = (JSONArray) xJSONTokener.nextValue();
                if (xJArray != JSONObject.NULL) {
                    for (int i = 0; i < xJArray.length(); i++) {
                        JSONObject xJObj = xJArray.getJSONObject(i);
                        // Each entry needs string fields PresetID and PresetName; the channel
                        // fields come from this manager, not from the JSON.
                        viPtzPresets.add(new VIPtzPreset(this.videoChannel.getServerId(), this.videoChannel.getParam1(),
                                this.videoChannel.getParam2(), xJObj.getString("PresetID"), xJObj.getString("PresetName")));
                    }
                }
            }
        } catch (JSONException xJSONE) {
            Common.logException(xJSONE);
            xJSONE.printStackTrace();
        }
        return viPtzPresets;
    }
}
