/*
 * Fetches the camera list from an ISS server's REST API and publishes each enabled camera as a
 * VideoChannel through setData. The static get keeps one manager per set of server parameters and
 * returns null for servers of another type. requestUpdate runs update and turns any IssException
 * into a log entry and an error dialog. update reads the host, port (the server's second
 * parameter) and credentials from the CCTVServer, builds an IssWebClient and requests
 * api/v1/cameras with GET, then converts the returned array.
 */
package com.zennenia.tc.Integration.ISS;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.ISS.exceptions.IssException;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class IssVideoChannelsManager extends VideoChannelsManager
{
    /**
     * Shared by every caller of get, which reuses an entry whose server matches by
     * equalsParameters, so two CCTVServer objects with equal parameters share one manager and its
     * channel data; nothing removes entries.
     */
    private static List<IssVideoChannelsManager> instances = new ArrayList<>();
    private CCTVServer server;

    /**
     * Private so that instances come only from get and are registered there.
     */
    private IssVideoChannelsManager(CCTVServer server)
    {
        this.server = server;
    }

    /**
     * The server must be non-null because its type is read first; a non-ISS server yields null
     * rather than a manager.
     */
    public static IssVideoChannelsManager get(CCTVServer server)
    {
        if (server.getServerType() != CCTVServer.CCTVServerType.ISS)
            return null;

        for (IssVideoChannelsManager instance: instances)
            if (instance.server.equalsParameters(server))
                return instance;

        IssVideoChannelsManager instance = new IssVideoChannelsManager(server);
        instances.add(instance);

        return instance;
    }

    /**
     * Errors stop here: setData is not reached, so the previously published channels stay, and the
     * user sees the ISS.ErrorGetCameras text built from the exception.
     */
    @Override
    public void requestUpdate()
    {
        DebugTrace.trace("called");

        try {
            update();
        } catch (IssException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("ISS.ErrorGetCameras", ex.toString()));
        }
    }

    private void update() throws IssException
    {
        DebugTrace.trace("called");

        int serverId = server.getId();
        DebugTrace.trace("server id = " + serverId);

        String host = server.getIP();
        String port = server.getParam2();
        String login = server.getLogin();
        String password = server.getPasswd();
        DebugTrace.trace("host=[" + host + "]. port=[" + port + "]");
        DebugTrace.trace("host=[" + host + "]. port=[" + port + "]. login=[" + login + "]. password=[***]");

        DebugTrace.trace("going to create client. host=[" + host + "]. port=[" + port + "]");
        IssWebClient client = new IssWebClient(host, port, login, password);

        DebugTrace.trace("going to request data");
        // The client has already checked the response envelope's status and unwrapped its "data"
        // array.
        JSONArray data = client.executeRestRequestAndGetDataAsArray("api/v1/cameras", "GET");
        if (data == null) {
            DebugTrace.trace("going to throw exception due to bad response: 'data' is NULL");
            throw new IssException(Common.getStr("ISS.BadResponse"));
        }
        DebugTrace.trace("data = [" + data.toString() + "]");

        // Channels are collected locally and published only after the whole array parses, so one
        // malformed camera aborts the update without a partial list.
        Vector<VideoChannel> channels = new Vector<>();

        try {
            DebugTrace.trace("going to parse data");

            for (int i=0; i< data.length(); i++) {
                JSONObject camera = data.getJSONObject(i);
                if (camera == null) {
                    DebugTrace.trace("going to ignore NULL camera");
                    continue;
                }
                DebugTrace.trace("camera=[" + camera.toString() + "]");

                String id = camera.getString("id");
                if (id == null) {
                    DebugTrace.trace("going to throw exception due to bad response: 'id' is NULL");
                    throw new IssException(Common.getStr("ISS.BadResponse"));
                }

                // The name is optional and becomes an empty string when absent.
                String name = camera.optString("name", "");

                JSONObject status = camera.getJSONObject("status");
                if (status == null) {
                    DebugTrace.trace("going to throw exception due to bad response: 'status' is NULL");
                    throw new IssException(Common.getStr("ISS.BadResponse"));
                }
                DebugTrace.trace("status=[" + status.toString() + "]");

                // A missing "enabled" flag throws JSONException and ends in the bad-response
                // error; disabled cameras are skipped, so an array of three cameras with the
                // second disabled yields two channels.
                boolean enabled = status.getBoolean("enabled");
                if (!enabled) {
                    DebugTrace.trace("going to ignore camera due to it is disabled");
                    continue;
                }

                VideoChannel channel = new VideoChannel();
                channel.setServerId(serverId);
                // The channel carries the camera id in its first parameter and the display name in
                // its second.
                channel.setParam1(id);
                channel.setParam2(name);

                channels.add(channel);
                DebugTrace.trace("got video channel. id=[" + id + "]. name=[" + name + "]");
            }
        } catch (JSONException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new IssException(Common.getStr("ISS.BadResponse"));
        }

        setData(channels);
    }
}
