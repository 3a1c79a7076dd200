/*
 * Keeps one channel-list manager per distinct Trassir server configuration and fills it with video
 * channels fetched from that server. requestUpdate picks a path from the server's version
 * parameter. For 2.x or an empty value it sends a get_channels request through the application
 * Server gateway, and the reply comes back into onReplyReceived. For 3.x a background thread
 * queries the server's /channels endpoint over HTTPS with a session id from TrassirSessionHolder.
 * Both paths turn the JSON into VideoChannel objects tagged with the server id and pass them to
 * setData, and the static instance list is shared by get and removeAllExcept.
 */
package com.zennenia.tc.Integration.Dssl;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrassirChannelsManager extends VideoChannelsManager implements ServerReplyListener
{
    /**
     * Registry of managers shared across all callers; get adds to it and removeAllExcept prunes
     * it, so at most one entry exists per set of equal server parameters as judged by
     * equalsParameters.
     */
    private static Vector<TrassirChannelsManager> instances = new Vector<TrassirChannelsManager>();
    
    /**
     * Connection settings (address, port, credentials, version in param2) that every request and
     * every produced channel's server id come from.
     */
    private CCTVServer server;
    /**
     * Read once at construction from the "TrassirDebug" setting, so changing the setting later
     * does not affect existing instances.
     */
    private boolean debugLog = false;
    
    private TrassirChannelsManager(CCTVServer server)
    {
        this.server = server;
        this.debugLog = Configuration.get().getValueBoolean("TrassirDebug");
    }
    
    /**
     * Returns null for non-Trassir servers, otherwise reuses the first registered manager whose
     * server has equal parameters, or creates, registers and returns a new one.
     */
    public static TrassirChannelsManager get(CCTVServer server)
    {
        if (server.getServerType() != CCTVServer.CCTVServerType.TRASSIR)
            return null;
        
        for (int i = 0; i < instances.size(); i++)
        {
            if (instances.get(i).server.equalsParameters(server))
                return instances.get(i);
        }
        
        instances.add(new TrassirChannelsManager(server));
        return instances.get(instances.size() - 1);
    }
    
    /**
     * Drops every registered manager that has no Trassir server with equal parameters in the given
     * list; an empty list removes them all.
     */
    public static void removeAllExcept(Vector<CCTVServer> servers)
    {
        for (int i = 0; i < instances.size(); i++)
        {
            boolean remove = true;
            for (CCTVServer server : servers)
            {
                if (server.getServerType() == CCTVServer.CCTVServerType.TRASSIR &&
                    instances.get(i).server.equalsParameters(server))
                {
                    remove = false;
                    break;
                }
            }
            
            if (remove)
            {
                instances.remove(i);
                // Removing shifts the next element into index i, so the index is stepped back to
                // avoid skipping it.
                --i;
            }
        }
    }
    
    @Override
    public void onReplyReceived(Message xMessage)
    {
        // A null message is treated as a timeout, which is why onReplyTimedout itself does
        // nothing.
        if (xMessage == null)
        {
            System.out.println("Error. Request timed out.");
            return;
        }
        
        int code = -1;
        String jsonData = new String();
        
        try
        {
            code = xMessage.extractInt();
            jsonData = xMessage.extractStr();
        }
        catch (Exception xE)
        {
            Common.logException(xE);
        }
        
        // If extraction threw, code is still -1, so a failed read, a nonzero status, an empty body
        // or a body that is not a JSON object all leave the current data unchanged.
        if (code != 0 || jsonData.length() == 0 || jsonData.charAt(0) != '{')
        {
            return;
        }
        
        setData(jsonToTrassirChannels(jsonData));
    }
    
    @Override
    public void onReplyTimedout()
    {
    }
    
    @Override
    public void requestUpdate()
    {
        // An empty version parameter is handled the same as "2.x".
        if (server.getParam2().equals("2.x") || server.getParam2().equals(""))
        {
            if (debugLog)
                Common.log("TrassirChannelsManager.requestUpdate. Trassir 2.x");
            try
            {
                Message xMessage = new Message();
                // The gateway request carries, in this order, the int 1, login, password, IP,
                // port, the command name and an empty argument; the gateway reads them back in the
                // same order.
                xMessage.putRequestHeader(ServerProtocol.GATE_TRASSIRHTTP_REQUEST);
                xMessage.putInt(1);
                xMessage.putStr(server.getLogin());
                xMessage.putStr(server.getPasswd());
                xMessage.putStr(server.getIP());
                xMessage.putInt(server.getPort());
                xMessage.putStr("get_channels");
                xMessage.putStr("");
                
                // The reply is delivered asynchronously to this object's onReplyReceived.
                Server.get().sendRequest(xMessage, 10000, this);
            }
            catch (Exception xE)
            {
                Common.logException(xE);
            }
        }
        else if (server.getParam2().equals("3.x"))
        {
            if (debugLog)
                Common.log("TrassirChannelsManager.requestUpdate. Trassir 3.x");
            Thread t3GetChannelsThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager()
                        {
                            public java.security.cert.X509Certificate[] getAcceptedIssuers()
                            {
                                return null;
                            }

                            public void checkClientTrusted(X509Certificate[] certs, String authType)
                            {
                            }

                            public void checkServerTrusted(X509Certificate[] certs, String authType)
                            {
                            }
                        }};

                        HostnameVerifier verifier = new HostnameVerifier()
                        {
                            @Override
                            public boolean verify(String string, SSLSession sSLSession)
                            {
                                return true;
                            }
                        };

                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustAllCerts, new SecureRandom());

                        // Declared outside the retry loop so the body of the last attempt is still
                        // available for parsing after the loop.
                        String total = "";

                        // second attempt runs with a refreshed session id
                        for (int tryNumber = 0; tryNumber < 2; ++tryNumber)
                        {
                            // If no session is cached for this address and port, one is created
                            // with the login and password and then read again.
                            String sid = TrassirSessionHolder.get().getSid(server.getIP(), server.getPort());
                            if (sid == null)
                            {
                                TrassirSessionHolder.get().updateSessionSid(server.getIP(), server.getPort(),
                                                                            server.getLogin(), server.getPasswd());
                                sid = TrassirSessionHolder.get().getSid(server.getIP(), server.getPort());
                            }

                            String httpsURL = "https://" + server.getIP() + ":" + String.valueOf(
                                    server.getPort()) + "/channels?sid=" + sid;
                            // The session id is masked in the log line, unlike the real request
                            // URL.
                            Common.log("channels request httpsURL=" + "https://" + server.getIP() + ":" + String.valueOf(
                                    server.getPort()) + "/channels?sid=***");
                            URL url = new URL(httpsURL);
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                            con.setSSLSocketFactory(sc.getSocketFactory());
                            con.setHostnameVerifier(verifier);
                            con.setDoOutput(true);
                            con.setDoInput(true);
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream(), "UTF-8"));
                            String inputLine;
                            total = "";
                            while ((inputLine = in.readLine()) != null)
                                total += inputLine.trim();
                            Common.log("channels response=" + total);
                            con.disconnect();
                            in.close();

                            // A body that is not valid JSON throws here and ends the whole thread
                            // in the outer catch without calling setData.
                            JSONObject jo = new JSONObject(total);
                            try
                            {
                                // A nonzero or missing "success" value stops retrying; only a
                                // value of 0 refreshes the session and tries once more. After two
                                // such responses the second body is still parsed below, and it
                                // usually yields no channels.
                                if (jo.getInt("success") != 0)
                                    break;
                            }
                            catch (Exception xE)
                            {
                                break;
                            }
                            
                            TrassirSessionHolder.get().updateSessionSid(server.getIP(), server.getPort(),
                                                                        server.getLogin(), server.getPasswd());
                        }

                        Vector<VideoChannel> channels = jsonToTrassir3Channels(total);
                        if (debugLog)
                            Common.log("TrassirChannelsManager.requestUpdate. Trassir 3.x. channels.size(): " + channels.size());
                        
                        // Called on the worker thread, not on the thread that invoked
                        // requestUpdate.
                        setData(channels);
                    }
                    catch (Exception xE)
                    {
                        Common.logException(xE);
                        xE.printStackTrace();
                    }
                }
            };
            t3GetChannelsThread.start();
        }
        else
        {
            Common.log("Incorrect trassir version = '" + server.getParam2() + "'");
        }
    }
    
    /**
     * Expects {"result": [[name, guid, third], ...]}, for example ["Cam 1","a1b2","x"] gives
     * param2 "Cam 1", param1 "a1b2", param3 "x". Entries that are not arrays of exactly three
     * items are skipped. A non-string item throws, which is logged, and the channels built so far
     * are returned.
     */
    private Vector<VideoChannel> jsonToTrassirChannels(String jsonStr)
    {
        Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();
        
        try
        {
            JSONObject jsonObj = new JSONObject(jsonStr);
            
            JSONArray joArrayChannels = jsonObj.optJSONArray("result");
            if (joArrayChannels != null)
            {    
                for (int i = 0; i < joArrayChannels.length(); i++)
                {
                    JSONArray joArrayChannelProperties = joArrayChannels.optJSONArray(i);
                    if (joArrayChannelProperties != null && joArrayChannelProperties.length() == 3)
                    {
                        VideoChannel vc = new VideoChannel();
                        vc.setParam2(joArrayChannelProperties.getString(0));    // Name
                        vc.setParam1(joArrayChannelProperties.getString(1));    // Guid
                        vc.setParam3(joArrayChannelProperties.getString(2));
                        vc.setServerId(server.getId());

                        videoChannels.add(vc);
                    }
                }
            }
        }
        catch (JSONException xE)
        {
            Common.logException(xE);
        }
        
        return videoChannels;
    }
    
    /**
     * Each object in the "channels" array yields two channels with the same guid, the main stream
     * with param3 "0" and the sub-stream with param3 "1", whose name gets a localized suffix. A
     * parse error partway returns the channels built so far, still sorted.
     */
    private Vector<VideoChannel> jsonToTrassir3Channels(String jsonStr)
    {
        Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();
        
        try
        {
            JSONObject jo = new JSONObject(jsonStr);
            JSONArray joArrayChannels = jo.getJSONArray("channels");
            
            if (joArrayChannels != null)
            {    
                for (int i = 0; i < joArrayChannels.length(); i++)
                {
                    JSONObject joChannelProperties = joArrayChannels.getJSONObject(i);
                    
                    VideoChannel vc = new VideoChannel();
                    vc.setParam1(joChannelProperties.getString("guid"));
                    vc.setParam2(joChannelProperties.getString("name"));
                    vc.setParam3("0");  // 0 stands for main stream
                    vc.setServerId(server.getId());
                    videoChannels.add(vc);
                    
                    // Add sub-stream
                    VideoChannel vcSubstream = new VideoChannel();
                    vcSubstream.setParam1(joChannelProperties.getString("guid"));
                    vcSubstream.setParam2(joChannelProperties.getString("name") + " " +
                                          Common.getStr("Integration.VideoPanel.Trassir.Substream"));
                    vcSubstream.setParam3("1"); // 1 stands for sub stream
                    vcSubstream.setServerId(server.getId());
                    videoChannels.add(vcSubstream);
                }
            }
        }
        catch (JSONException xE)
        {
            Common.logException(xE);
        }
        
        // Sorts case-insensitively by name, so "Gate" is followed by its sub-stream "Gate
        // <suffix>", because a string sorts before any longer string it is a prefix of.
        Collections.sort(videoChannels, new Comparator<VideoChannel>()
        {
            @Override
            public int compare(VideoChannel c1, VideoChannel c2)
            {
                return c1.getParam2().toLowerCase().compareTo(c2.getParam2().toLowerCase());
            }
        });
        
        return videoChannels;
    }
}
