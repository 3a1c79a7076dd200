/*
 * Logs into an Exacq web service for one configured server and uses the login for camera listing
 * and live snapshots. `open` asks the service for its server list and picks the first entry whose
 * address and port equal the server's IP and port. It then posts the credentials for that server
 * ID and keeps the returned session ID with image settings. `getVideoChannels` and `getJPEG` send
 * that session ID with each request, and `close` logs it out. Search sessions open one of these
 * and close it along with their search.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

class ExacqWebServiceSession
{


    private String id;
    private String serviceIp;
    private String servicePort;
    /**
     * The application's own server ID from `server.getId()`, not the Exacq list ID; it is copied
     * into each channel that `getVideoChannels` builds.
     */
    private int    serverId;
    private int    quality;
    private int    width;
    private int    height;



    private ExacqWebServiceSession(String id, String serviceIp, String servicePort, int serverId, int quality, int width, int height)
    {
        this.id          = id;
        this.serviceIp   = serviceIp;
        this.servicePort = servicePort;
        this.serverId    = serverId;
        this.quality     = quality;
        this.width       = width;
        this.height      = height;
    }



    public String getId()
    {
        return id;
    }



    /**
     * URL-encodes one query value as UTF-8. A null value becomes the text "null", because
     * `String.valueOf` is given a null reference. Every Java platform must support UTF-8, so the
     * catch only turns the checked exception into an unchecked one.
     */
    private static String encodeParam(String value)
    {
        if (value == null) return String.valueOf(value);
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex);
        }
    }




    public static ExacqWebServiceSession open(CCTVServer server) throws ExacqException
    {
        DebugTrace.trace("called. server=[" + server + "]");
        try
        {
            CCTVServer.CCTVServerType serverType = server.getServerType();
            if (serverType != CCTVServer.CCTVServerType.EXACQ)
            {
                DebugTrace.trace("going to throw exception due to illegal server type = " + serverType.name());
                throw new ExacqException("illegal server type = " + serverType.name());
            }

            String serverIp    = server.getIP();
            int    serverPort  = server.getPort();
            String serverLogin = server.getLogin();
            String serverPassword = server.getPasswd();
            String serviceIp   = server.getParam1();
            String servicePort = server.getParam2();
            DebugTrace.trace("server ip = [" + serverIp
                + "]. server port = [" + serverPort
                + "]. server login = [" + serverLogin
                + "]. server password = [***"
                + "]. service ip = [" + serviceIp
                + "]. service port = [" + servicePort + "]");

            JSONObject object = null;
            DebugTrace.trace("going to send [ServerList] request");
            // The login endpoint without credentials returns the list of servers known to the
            // service.
            object = ExacqWebServiceRequestor.requestJSON(serviceIp, servicePort, "login.web?output=json", "GET");
            DebugTrace.trace("got [ServerList] response = [" + object.toString() + "]");

            DebugTrace.trace("going to parse [ServerList] response and find server by ip and port");
            String serverId = null;
            JSONArray list = object.getJSONArray("list");
            for (int i=0; i<list.length(); i++)
            {
                object = list.getJSONObject(i);
                if (object == null) continue;
                String ip = object.getString("address");
                int    port = object.getInt("port");
                if (serverIp.equals(ip) && serverPort == port)
                {
                    serverId = object.getString("id");
                    break;
                }
            }
            if (serverId == null)
            {
                DebugTrace.trace("going to throw exception due to no server matched");
                throw new ExacqException(Common.getStr("Exacq.ErrorNoServer"));
            }
            DebugTrace.trace("server ID = [" + serverId + "]");


            DebugTrace.trace("going to send [Login] request");
            // Credentials travel in the query string of a POST, each value passed through
            // `encodeParam`.
            object = ExacqWebServiceRequestor.requestJSON(serviceIp, servicePort, "login.web?l=1&s=" + encodeParam(serverId) + "&u=" + encodeParam(serverLogin) + "&p=" + encodeParam(serverPassword) + "&output=json&responseVersion=2", "POST");
            DebugTrace.trace("got [Login] response = [" + object.toString() + "]");

            String sessionId = null;
            // On failure the service's errorText is passed on as detail of the login error.
            if (!object.getBoolean("success"))
            {
                String error = object.getString("errorText");
                DebugTrace.trace("going to throw exception due to login request failed with error text = [" + error + "]");
                throw new ExacqException(Common.getStr("Exacq.ErrorLogin"), error);
            }
            sessionId = object.getString("sessionId");
            DebugTrace.trace("session ID = [" + sessionId + "]");

            int quality = Configuration.get().getValueInt("ExacqVideoQuality") ;
            if (quality == 0) quality = 10;
            int width   = Configuration.get().getValueInt("ExacqVideoWidth"  );
            if (width   == 0) width   = 640;
            int height  = Configuration.get().getValueInt("ExacqVideoHeight" );
            if (height  == 0) height  = 480;

            return new ExacqWebServiceSession(sessionId, serviceIp, servicePort, server.getId(), quality,  width,  height);
        }
        catch (JSONException ex)
        {
            // Any missing or mistyped JSON field in either response surfaces as one bad-JSON
            // error. No session exists yet at that point, so nothing is logged out.
            throw new ExacqException(Common.getStr("Exacq.ErrorBadJSON"), ex.toString());
        }
    }




    /**
     * Logout errors are only traced, so callers such as the search session's `close` always run to
     * completion.
     */
    public void close()
    {
        DebugTrace.trace("called");
        DebugTrace.trace("going to send [Logout] request");
        try
        {
            ExacqWebServiceRequestor.request(serviceIp, servicePort, "logout.web?s=" + id, "GET");
        }
        catch (ExacqException ex)
        {
            DebugTrace.trace(ex);
        }
    }




    /**
     * Builds one `VideoChannel` per camera: param1 holds the Exacq camera ID, which `getJPEG` and
     * the search session read back, and param2 holds the camera name. A camera without id or name
     * makes the whole call fail as bad JSON. An empty "Cameras" array gives an empty vector.
     */
    public Vector<VideoChannel> getVideoChannels() throws ExacqException
    {
        DebugTrace.trace("called");
        try
        {
            JSONObject object = null;
            DebugTrace.trace("going to send [CameraList] request");
            object = ExacqWebServiceRequestor.requestJSON(serviceIp, servicePort, "config.web?s=" + id + "&output=json", "GET");
            DebugTrace.trace("got [CamerasList] response = [" + object.toString() + "]");

            DebugTrace.trace("going to parse [CamerasList] response and fill result");
            Vector<VideoChannel> r = new Vector<VideoChannel>();
            JSONArray cameras = object.getJSONArray("Cameras");
            for (int i=0; i<cameras.length(); i++)
            {
                JSONObject camera = cameras.getJSONObject(i);
                String id = camera.getString("id");
                String name = camera.getString("name");
                DebugTrace.trace("got camera with id=[" + id + "] and name=[" + name + "]");

                VideoChannel channel = new VideoChannel();
                channel.setServerId(serverId);
                channel.setParam1(id);
                channel.setParam2(name);
                r.add(channel);
            }
            return r;
        }
        catch (JSONException ex)
        {
            throw new ExacqException(Common.getStr("Exacq.ErrorBadJSON"), ex.toString());
        }
    }



    /**
     * Fetches a live frame from the camera stored in the channel's param1, using the login session
     * ID and the configured quality and size.
     */
    public BufferedImage getJPEG(VideoChannel channel) throws ExacqException
    {
        DebugTrace.trace("called. channel=[" + channel.toString() + "]");
        String cameraId = channel.getParam1();
        DebugTrace.trace("camera ID = [" + cameraId + "]");
        return ExacqWebServiceRequestor.requestJPEG(serviceIp, servicePort, "video.web?s=" + id + "&camera=" + cameraId + "&q=" + quality + "&w=" + width + "&h=" + height);
    }
}
