/*
 * Opens a recorded-video search on an Exacq web service for one camera, starting a short time
 * before a requested moment, and then serves playback frames from it. `open` first logs in through
 * `ExacqWebServiceSession`, then sends a search request and rejects results that have no frames or
 * start too late. It keeps the search ID, the camera and the image settings for later
 * `setPlaybackSpeed` and `getJPEG` calls. `close` ends the search and then logs out the login
 * session it holds, so each opened search must be closed once.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class ExacqWebServiceSearchSession
{


    /**
     * Shared formatter for the service's UTC timestamps; the pattern holds the 'Z' only as literal
     * text, so the GMT zone set in the static block is what makes formatted and parsed times UTC.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    private String id;
    private String serviceIp;
    private String servicePort;
    private String cameraId;
    private int    quality;
    private int    width;
    private int    height;

    /**
     * Login session owned by this search; the search's `close` logs it out.
     */
    private ExacqWebServiceSession session;



    private ExacqWebServiceSearchSession(String id, String serviceIp, String servicePort, String cameraId, int quality, int width, int height, ExacqWebServiceSession session)
    {
        this.id          = id;
        this.serviceIp   = serviceIp;
        this.servicePort = servicePort;
        this.cameraId    = cameraId;
        this.quality     = quality;
        this.width       = width;
        this.height      = height;

        this.session     = session;
    }


    public static ExacqWebServiceSearchSession open(VideoChannel channel, Date dt, int delta) throws ExacqException
    {
        DebugTrace.trace("called. channel=[" + channel + "]. datetime=[" + Common.formatDatetime(dt) + "]. delta=" + delta);
        ExacqWebServiceSession session = null;
        try
        {
            CCTVServer server = channel.getServer();
            DebugTrace.trace("server=[" + server.toString() + "]");
            CCTVServer.CCTVServerType serverType = server.getServerType();
            if (serverType != CCTVServer.CCTVServerType.EXACQ)
            {
                DebugTrace.trace("going to throw exception due to illegal server type = " + serverType.name());
                throw new ExacqException("illegal server type = " + serverType.name());
            }

            session = ExacqWebServiceSession.open(server);
            DebugTrace.trace("session=[" + session.toString() + "]");

            String serviceIp   = server.getParam1();
            String servicePort = server.getParam2();
            DebugTrace.trace("service ip = [" + serviceIp + "]. service port = [" + servicePort + "]");

            String sessionId = session.getId();
            String cameraId  = channel.getParam1();
            // Search window starts `delta` seconds before `dt` and runs to now, e.g. `dt` 12:00:10
            // with delta 5 gives start 12:00:05.
            String start     = sdf.format(new Date(dt.getTime() - (1000 * delta)));
            String end       = sdf.format(new Date());
            DebugTrace.trace("session ID = [" + sessionId + "]. camera ID = [" + cameraId + "]. start=[" + start + "]. end=[" + end + "]");

            DebugTrace.trace("going to send [Search] request");
            JSONObject object = ExacqWebServiceRequestor.requestJSON(serviceIp, servicePort, "search.web?s=" + sessionId + "&camera=" + cameraId + "&start=" + start + "&end=" + end + "&output=json", "GET");
            DebugTrace.trace("got [Search] response = [" + object.toString() + "]");

            DebugTrace.trace("going to parse [Search] response and obtain search ID");
            // No recorded frames means no search object is returned, so the login session is
            // logged out here rather than by a later `close`.
            if (object.getInt("frames") == 0)
            {
                session.close();
                DebugTrace.trace("going to return NULL due to no frames");
                return null;
            }

            // test for delta
            Date dtActual = sdf.parse(object.getString("start_time")); 
            // Only a first frame later than `dt` is limited; frames from the window before `dt`
            // pass because the difference is negative. E.g. `dt` 12:00:10, delta 5, start_time
            // 12:00:20 gives 10000 > 5000, so null is returned.
            if (dtActual.getTime() - dt.getTime() > 1000 * delta)
            {
                session.close();
                DebugTrace.trace("going to return NULL due to no frames in right delta-neighborhood of requested datetime. actual datetime = [" + Common.formatDatetime(dtActual) + "]");
                return null;
            }

            String searchId = object.getString("search_id");
            DebugTrace.trace("search ID = [" + searchId + "]");

            // A configured value of 0 is replaced by a default: quality 10, size 640x480.
            int quality = Configuration.get().getValueInt("ExacqVideoQuality") ;
            if (quality == 0) quality = 10;
            int width   = Configuration.get().getValueInt("ExacqVideoWidth"  );
            if (width   == 0) width   = 640;
            int height  = Configuration.get().getValueInt("ExacqVideoHeight" );
            if (height  == 0) height  = 480;

            return new ExacqWebServiceSearchSession(searchId, serviceIp, servicePort, cameraId, quality,  width,  height, session);
        }
        catch (JSONException ex)
        {
            // Every failure path logs out the login session opened above before the exception
            // leaves, since no search object exists to close it later.
            if (session != null) session.close();
            throw new ExacqException(Common.getStr("Exacq.ErrorBadJSON"), ex.toString());
        } catch (ParseException ex) {
            if (session != null) session.close();
            throw new ExacqException(Common.getStr("Exacq.ErrorBadJSON"), ex.toString());
        } catch (ExacqException ex) {
            if (session != null) session.close();
            throw ex;
        }
    }




    /**
     * Ends the search by its search ID and traces any failure instead of throwing, so the parent
     * session is logged out on every call.
     */
    public void close()
    {
        DebugTrace.trace("called");
        DebugTrace.trace("going to send [SearchLogout] request");
        try
        {
            ExacqWebServiceRequestor.request(serviceIp, servicePort, "logout.web?search_id=" + id, "GET");
        }
        catch (ExacqException ex)
        {
            DebugTrace.trace(ex);
        }
        session.close();
    }




    /**
     * Speed must be in 0..100 inclusive. The JSON response is only traced and not checked.
     */
    public void setPlaybackSpeed(int speed) throws ExacqException
    {
        DebugTrace.trace("called. speed=" + speed);
        if (speed < 0 || speed > 100) throw new ExacqException("wrong speed=" + speed);

        DebugTrace.trace("going to send [SetSearchPlayspeed] request");
        JSONObject object = ExacqWebServiceRequestor.requestJSON(serviceIp, servicePort, "playspeed.web/" + speed + "?search_id=" + id + "&output=json", "GET");
        DebugTrace.trace("got [SetSearchPlayspeed] response = [" + object.toString() + "]");
    }



    /**
     * Fetches one playback frame; the search ID takes the place of the session ID, with the
     * quality and size chosen at `open`.
     */
    public BufferedImage getJPEG() throws ExacqException
    {
        DebugTrace.trace("called");
        return ExacqWebServiceRequestor.requestJPEG(serviceIp, servicePort, "video.web?search_id=" + id + "&camera=" + cameraId + "&q=" + quality + "&w=" + width + "&h=" + height);
    }
}
