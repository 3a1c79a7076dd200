/*
 * Keeps one channel manager per distinct ASF950-type server and refreshes its video channel list
 * on a background thread. The refresh posts the server's check key to a camera-info endpoint and
 * turns each returned guid into a VideoChannel. It then posts an area registration linking those
 * cameras to a single default area, and only after that publishes the list through setData. The
 * static instances vector is shared by all callers of get, and each manager keeps the server it
 * was created for.
 */
package com.zennenia.tc.Integration.ASF950;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ASF950VideoChannelsManager extends VideoChannelsManager
{

    /**
     * Holds one manager per server whose parameters match by equalsParameters; entries are only
     * ever added, never removed.
     */
    private static Vector<ASF950VideoChannelsManager> instances = new Vector<ASF950VideoChannelsManager>();

    private ASF950VideoChannelsManager (CCTVServer server)
    {
        this.server = server;
    }

    /**
     * Returns null for servers of any other type; otherwise reuses the manager of the first stored
     * server whose parameters equal this one, so two separate CCTVServer objects with the same
     * parameters share one manager and one channel list.
     */
    public static ASF950VideoChannelsManager get (CCTVServer server)
    {
        if (server.getServerType() != CCTVServer.CCTVServerType.ASF950)
            return null;

        for (ASF950VideoChannelsManager instance : instances)
            if (instance.server.equalsParameters(server))
                return instance;

        instances.add(new ASF950VideoChannelsManager(server));
        // The manager just appended is the last element, so this returns the newly created
        // instance.
        return instances.get(instances.size() - 1);
    }

    private CCTVServer server;

    /**
     * Returns at once; each call starts its own thread running doUpdate, and results reach
     * listeners only through setData's notification.
     */
    @Override
    public void requestUpdate() {
        Thread t = new Thread( this::doUpdate );
        t.start();
    }

    private void doUpdate() {
        try{

            // The camera list is read from the configured port, as is the registerArea request
            // below.
            String httpURL = "http://" + server.getIP() + ":" + server.getPort() + "/ffss/brk/ctl_if0310/get_camera_info_cross_search";
            // The request body is built by concatenation, so the check key from param7 is inserted
            // into the JSON text as it stands.
            String data = "{\"check_key\": \"" + server.getParam7() + "\"}";

            HttpURLConnection connection = (HttpURLConnection) new URL(httpURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Panasonic Facial Features Search System Client/2.2.0.7");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Mddb-Session-Id", "");
            connection.setConnectTimeout(20000); // 20 sec
            connection.setDoOutput(true);

            DataOutputStream dataStream = new DataOutputStream(connection.getOutputStream());

            // DataOutputStream.writeBytes writes only the low eight bits of each char, so the body
            // goes out as one byte per character.
            byte[] content = data.getBytes();

            dataStream.writeBytes(new String(content));
            dataStream.flush();
            dataStream.close();

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            DebugTrace.trace("status = [" + responseCode + " " + responseMessage+"]");
            // Both status 200 and a reason phrase of OK in any case are required; otherwise the
            // method returns, leaving the published channel list unchanged and listeners
            // unnotified.
            if (HttpURLConnection.HTTP_OK != responseCode || !"OK".equals(responseMessage.toUpperCase())) {
                DebugTrace.trace("bad request get_camera");
                return;
            }

            Vector<VideoChannel> channels = new Vector<VideoChannel>();

            StringBuilder responseBuilder = new StringBuilder();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String sLine = null;
            // Lines are joined without separators, which leaves the JSON content itself intact.
            while ((sLine = bufferReader.readLine()) != null) {
                responseBuilder.append( sLine );
            }
            bufferReader.close();

            String reply = responseBuilder.toString();
            JSONObject response = new JSONObject(reply);
            // A reply without a sect_result array throws here, and the exception is logged below,
            // so no partial list is published.
            JSONArray cameras = response.getJSONArray("sect_result");
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject channel = cameras.getJSONObject(i);
                String guid = channel.getString("guid");

                VideoChannel tempChannel = new VideoChannel();
                tempChannel.setServerId(server.getId());
                // The guid is stored in both param1 and param2; registerArea reads it back from
                // param1.
                tempChannel.setParam1(guid);
                tempChannel.setParam2(guid);
                channels.add(tempChannel);
            }

            // Registration runs before publishing, and because registerArea catches and logs its
            // own failures, setData still runs when registration fails.
            registerArea(channels);
            setData(channels);

        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Declares exactly one area with id 1 and links every channel to it, numbering cameras from 1;
     * for three channels the body carries camera_count "3" and order numbers 1, 2 and 3, while an
     * empty vector gives camera_count "0" and an empty linked-camera array.
     */
    private void registerArea(Vector<VideoChannel> channels){
        try{

            String httpURL = "http://" + server.getIP() + ":" + server.getPort() + "/ffss/brk/ctl_if0501/register_area_info";
            StringBuilder jsonBuilder = new StringBuilder();
            jsonBuilder.append("{\"area_count\": \"1\",");
            jsonBuilder.append("\"camera_count\": \"" + channels.size() + "\",");
            jsonBuilder.append("\"check_key\": \"" + server.getParam7() + "\",");
            jsonBuilder.append("\"sect_regist_area\": [");
            jsonBuilder.append("{\"registration_status\": \"0\",\"area_id\": \"1\",\"area_name\": \"Default area\",\"detect_status\": \"1\",\"area_order_no\": \"1\"}");
            jsonBuilder.append("],");
            jsonBuilder.append("\"sect_regist_linked_camera\": [");
            for (int i = 0; i < channels.size(); i++) {
                int camera_order_no = i + 1;
                jsonBuilder.append("{\"assign_registration_status\": \"0\",\"guid\": \"" + channels.get(i).getParam1()+ "\",\"linked_area_id\": \"1\",\"camera_order_no\": \"" + camera_order_no + "\"}");
                // A comma goes between entries but not after the last one, keeping the JSON array
                // well formed.
                if (i != channels.size()-1) {
                    jsonBuilder.append(",");
                }
            }
            jsonBuilder.append("]");
            jsonBuilder.append("}");

            HttpURLConnection connection = (HttpURLConnection) new URL(httpURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Panasonic Facial Features Search System Client/2.2.0.7");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Mddb-Session-Id", "");
            connection.setConnectTimeout(20000); // 20 sec
            connection.setDoOutput(true);

            DataOutputStream dataStream = new DataOutputStream(connection.getOutputStream());

            byte[] content = jsonBuilder.toString().getBytes();

            dataStream.writeBytes(new String(content));
            dataStream.flush();
            dataStream.close();

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            DebugTrace.trace("status = [" + responseCode + " " + responseMessage + "]");
            // The same 200-and-OK check as the camera request; a failure is only traced, and the
            // caller carries on.
            if (HttpURLConnection.HTTP_OK != responseCode || !"OK".equals(responseMessage.toUpperCase())) {
                DebugTrace.trace("bad request register_area");
                return;
            }

            StringBuilder responseBuilder = new StringBuilder();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String sLine = null;
            while ((sLine = bufferReader.readLine()) != null) {
                responseBuilder.append( sLine );
            }
            bufferReader.close();

            String reply = responseBuilder.toString();
            JSONObject response = new JSONObject(reply);
            // The camera count the server reports is compared with the number sent; a mismatch is
            // only traced and changes nothing.
            int camerasCount = response.getInt("camera_count");
            if (camerasCount != channels.size()) {
                DebugTrace.trace("bad reply camera_count");
            }

        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
        }

    }
}
