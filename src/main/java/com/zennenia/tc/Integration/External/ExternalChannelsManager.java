/*
 * Keeps one channel-list manager per EXTERNAL or HIK_CENTRAL camera server and refreshes its list
 * over HTTP. get returns a cached manager whose server matches by equalsParameters, creating and
 * caching one otherwise, and returns null for other server types. requestUpdate runs doUpdate on a
 * new thread. doUpdate builds a getchannels URL, sends it through the application server as a
 * gateway HTTP request, parses the JSON reply into VideoChannel objects and passes them to
 * setData. Any failure or unexpected reply ends the update without calling setData.
 */
package com.zennenia.tc.Integration.External;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Vector;

public class ExternalChannelsManager extends VideoChannelsManager {

    /**
     * Static list shared by all callers of get, searched linearly for a server with equal
     * parameters.
     */
    private static Vector<ExternalChannelsManager> instances = new Vector<>();
    private CCTVServer server;

    private ExternalChannelsManager(CCTVServer server) {
        this.server = server;
    }

    public static ExternalChannelsManager get(CCTVServer server) {
        if ((server.getServerType() != CCTVServer.CCTVServerType.EXTERNAL) && (server.getServerType() != CCTVServer.CCTVServerType.HIK_CENTRAL)) {
            return null;
        }

        for (int i=0; i<instances.size(); i++) {
            if (instances.get(i).server.equalsParameters(server)) {
                return instances.get(i);
            }
        }

        instances.add(new ExternalChannelsManager(server));

        // The entry just added is the last one in the list.
        return instances.get(instances.size() - 1);
    }

    @Override
    public void requestUpdate() {
        Thread t = new Thread(() -> doUpdate());
        t.start();
    }

    private void doUpdate() {
        try {
            /* form url */
            String path = server.getParam1();
            // Normalizes the base path so it ends in a slash: "" becomes "/", "/api" becomes
            // "/api/", so the URL ends "/api/getchannels".
            if (path.length() < 1) {
                path = "/";
            }
            else if (path.charAt(path.length() - 1) != '/') {
                path = path + "/";
            }

            String httpURL = "http://" + server.getIP() + ":" + server.getPort() + path + "getchannels";

            /* add parameters if specified */
            if ("GET_PARAMS".equals(server.getParam2()) && server.getLogin().length() > 0) {
                // GET_PARAMS mode sends the login as is and the password as an uppercase hex MD5
                // of its bytes in the default charset, both in the query string.
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(server.getPasswd().getBytes());
                String sMD5Password = Common.bytesToHexString(md5.digest()).toUpperCase();
                httpURL += "?login=" + server.getLogin() + "&password=" + sMD5Password;
            }

            /* use http authentication if specified */
            String httpAuthLogin = "";
            String httpAuthPass = "";
            // HTTP mode passes the credentials to the gateway for HTTP authentication; in every
            // other mode both stay empty.
            if ("HTTP".equals(server.getParam2()) && server.getLogin().length() > 0) {
                httpAuthLogin = server.getLogin(); 
                httpAuthPass = server.getPasswd();
            }

            /* request */
            Message requestMessage = new Message();
            // The order of these puts is the request layout the receiver reads for
            // GATE_HTTPCURL_REQUEST; the 15 s HTTP timeout sits inside the 20000 ms wait for the
            // reply.
            requestMessage.putRequestHeader(ServerProtocol.GATE_HTTPCURL_REQUEST);
            requestMessage.putStr(httpURL);
            requestMessage.putStr(""); // POST data
            requestMessage.putInt(0);
            requestMessage.putStr(httpAuthLogin);
            requestMessage.putStr(httpAuthPass);
            requestMessage.putInt(15); // timeout = 15 seconds
            requestMessage.putStr(""); // CookiesStr

            /* receive reply */
            Message replyMessage = ServerRequestor.request(requestMessage, 20000);

            /* extract result */
            boolean performResult = replyMessage.extractInt() != 0;

            /* skip reply code */
            replyMessage.extractInt();

            /* skip reply cookies */
            replyMessage.extractStr();

            /* extract data length */
            int replyDataLen = replyMessage.extractInt();

            /* extract data */
            byte[] replyData = replyMessage.extractBin(replyDataLen);

            // All reply fields are read before the result flag is acted on; a failed request
            // returns here and leaves the current data as it was.
            if (!performResult) {
                return;
            }

            // Expects a UTF-8 JSON object such as {"channels":[{"id":"1","name":"Gate"}]}; without
            // a "channels" array nothing is updated.
            String jsonStr = new String(replyData, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONArray joArrayChannels = jsonObj.optJSONArray("channels");
            if (joArrayChannels == null) {
                return;
            }

            Vector<VideoChannel> channels = new Vector<>();

            for (int i=0; i<joArrayChannels.length(); i++) {
                JSONObject channelObject = joArrayChannels.optJSONObject(i);
                // A bad element ends the whole update, so a partial list is never passed to
                // setData.
                if (channelObject == null) {
                    return;
                }

                String id = channelObject.optString("id");
                if (id == null) {
                    return;
                }

                String name = channelObject.optString("name");
                if (name == null) {
                    return;
                }

                VideoChannel tempChannel = new VideoChannel();
                // Each channel keeps its server id, with the id in param1 and the name in param2.
                tempChannel.setServerId(server.getId());
                tempChannel.setParam1(id);
                tempChannel.setParam2(name);
                channels.add(tempChannel);
            }

            setData(channels);
        } catch (Exception xE) {
            // Exceptions, including JSON parse errors and an unknown MD5 algorithm, are logged and
            // end the update with no setData call.
            Common.logException(xE);
            xE.printStackTrace();
        }
    }
}
