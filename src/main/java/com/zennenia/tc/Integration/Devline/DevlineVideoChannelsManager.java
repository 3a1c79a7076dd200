/*
 * Keeps one manager per Devline server and loads that server's camera list over HTTP. get hands
 * out an existing manager whose server has equal parameters, or creates and registers one in a
 * static set, and returns null for servers of any other type. requestUpdate fetches /cameras on a
 * background thread with digest credentials and passes the channels parsed from the XML text to
 * setData. Request failures are logged and the still-empty response is parsed, so setData then
 * receives an empty list.
 */
package com.zennenia.tc.Integration.Devline;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.HttpURLConnectionEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

public class DevlineVideoChannelsManager extends VideoChannelsManager
{
  /**
   * Registry shared by all managers; entries stay until removeDevlineVideoChannelsManager takes
   * them out.
   */
  private static HashSet<DevlineVideoChannelsManager> devlineVCMs =
    new HashSet<DevlineVideoChannelsManager>();

  private CCTVServer server = null;


  public static DevlineVideoChannelsManager get(CCTVServer server)
  {
    if (server.getServerType() != CCTVServer.CCTVServerType.DEVLINE)
      return null;

    // Matching uses equalsParameters rather than identity, so two server objects with the same
    // parameters share one manager, which keeps the first server object.
    for (DevlineVideoChannelsManager m : devlineVCMs)
      if (m.server.equalsParameters(server))
        return m;

    DevlineVideoChannelsManager xDevlineVCM = new DevlineVideoChannelsManager(server);
    devlineVCMs.add(xDevlineVCM);
    return xDevlineVCM;
  }

  /**
   * Private, so managers are created only through get and always registered.
   */
  private DevlineVideoChannelsManager(CCTVServer server)
  {
    this.server = server;
  }

  /**
   * Acts on the static registry, so any manager can remove any other, including itself.
   */
  public void removeDevlineVideoChannelsManager(DevlineVideoChannelsManager devlineManager
  )
  {
    devlineVCMs.remove(devlineManager);
  }

  @Override
  public void requestUpdate()
  {
    if (server == null)
      return;

    try
    {
      // setData is called from this background thread, not the caller's.
      Thread xThread = new Thread(new Runnable()
      {
        public void run()
        {
          setData(sendHttpRequestChannels());
        }
      });

      xThread.start();
    }
    catch (Exception xE)
    {
      xE.printStackTrace();
    }
  }

  private Vector<VideoChannel> sendHttpRequestChannels()
  {
    String sResult = "";
    // With no server the empty string is parsed, giving an empty list.
    if (server == null)
      return parseDevlineChannels(sResult);

    BufferedReader xBR = null;
    try
    {
      URL xUrl = new URL("http://" + server.getIP() + ":" + server.getPort() + "/cameras");
      HttpURLConnectionEx xHttpUrlConnEx = new HttpURLConnectionEx(xUrl);
      xHttpUrlConnEx.setRequestMethod("GET");
      xHttpUrlConnEx.addRequestProperty("Accept", "application/xml");
      xHttpUrlConnEx.setConnectTimeout(20000);
      xHttpUrlConnEx.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
      xHttpUrlConnEx.setCredentials(server.getLogin(), server.getPasswd(), "/cameras");

      if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        // Lines are joined without separators, so the parser sees one continuous string.
        xBR = new BufferedReader(new InputStreamReader(xHttpUrlConnEx.getInputStream(),
          "UTF-8"));

        StringBuilder sResponseBuilder = new StringBuilder();
        String sLine;

        while ((sLine = xBR.readLine()) != null)
          sResponseBuilder.append(sLine);

        sResult = sResponseBuilder.toString();
      }
      else if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
        // On 401 the result stays empty and an empty list is returned.
        Common.log("Devline authorization fails");
      }
    }
    catch (ConnectException xCE)
    {
      Common.logException(xCE);
    }
    catch (SocketException xSE)
    {
      Common.logException(xSE);
    }
    catch (SocketTimeoutException xSTE)
    {
      Common.logException(xSTE);
    }
    catch (Exception xE)
    {
      Common.logException(xE);
    }
    finally
    {
      // Close failures are only logged; the parsed result is returned regardless.
      try
      {
        if (xBR != null)
          xBR.close();
      }
      catch (IOException xIOE)
      {
        Common.logException(xIOE);
      }

      // always hand back whatever was received, even on failure
      return parseDevlineChannels(sResult);
    }
  }

  /**
   * Two layouts are recognised: when "<video-uri>" occurs anywhere after the first character, each
   * camera starts at a "<name>" tag; otherwise each starts at a "<camera>" tag.
   */
  private Vector<VideoChannel> parseDevlineChannels(String sChannelsXml)
  {
    Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();

    if (sChannelsXml.indexOf("<video-uri>") > 0)
    {
      int iStartPos;
      // Each pass cuts the string just after the found tag, so the next search starts further on;
      // every camera needs a "</camera>" after its name.
      while ((iStartPos = sChannelsXml.indexOf("<name>")) != -1)
      {
        sChannelsXml = sChannelsXml.substring(iStartPos + "<name>".length());
        String sChannelInfo = sChannelsXml.substring(0, sChannelsXml.indexOf("</camera>"));

        VideoChannel xVC = new VideoChannel();
        // For "<name>Gate</name><video-uri>/v/1</video-uri></camera>" Param1 becomes "/v/1", the
        // path DevlinePlayer appends to the server address.
        xVC.setParam1(sChannelInfo.substring(sChannelInfo.indexOf("<video-uri>") +
          "<video-uri>".length(), sChannelInfo.indexOf("</video-uri>")));
        // The name is everything before "</name>" in the cut text, "Gate" in the example above.
        xVC.setParam2(sChannelInfo.substring(0, sChannelInfo.indexOf("</name>")));
        xVC.setServerId(server.getId());
        xVC.setParam4("5");
        videoChannels.add(xVC);
      }
    }
    else
    {
      int iStartPos;
      // For "<camera><uri>/c/2</uri><name>Yard</name></camera>" this gives Param1 "/c/2" and
      // Param2 "Yard".
      while ((iStartPos = sChannelsXml.indexOf("<camera>")) != -1)
      {
        sChannelsXml = sChannelsXml.substring(iStartPos + "<camera>".length());
        String sChannelInfo = sChannelsXml.substring(0, sChannelsXml.indexOf("</camera>"));

        VideoChannel xVC = new VideoChannel();
        xVC.setParam1(sChannelInfo.substring(sChannelInfo.indexOf("<uri>") + "<uri>".length(),
          sChannelInfo.indexOf("</uri>")));
        xVC.setParam2(sChannelInfo.substring(sChannelInfo.indexOf("<name>") + "<name>".length(),
          sChannelInfo.indexOf("</name>")));
        // The server id ties each channel back to the server whose address and credentials
        // DevlinePlayer uses.
        xVC.setServerId(server.getId());
        xVC.setParam4("5");
        videoChannels.add(xVC);
      }
    }

    return videoChannels;
  }
}
