/*
 * Fetches the camera list of one server over HTTP with basic authentication, parses the XML reply
 * and hands the resulting video channels to setData. Instances are cached per server in a static
 * list, so get returns the same manager for servers with equal parameters, and null for servers
 * that are not of the INTELLECT type. requestUpdate runs the fetch and parse on a new thread, and
 * a failed or empty reply leaves earlier data unchanged.
 */
package com.zennenia.tc.Integration.Intellect;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.HttpURLConnectionEx;

import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IntellectChannelsManager extends VideoChannelsManager {

    /**
     * Private, so instances come only from get.
     */
    private IntellectChannelsManager(CCTVServer xServer) {
        m_xServer = xServer;
    }

    public static IntellectChannelsManager get(CCTVServer xServer) {
        if (xServer.getServerType() != CCTVServer.CCTVServerType.INTELLECT)
            return null;

        // Linear scan comparing servers with equalsParameters rather than identity.
        for (int i = 0; i < m_xExistMgrsList.size(); i++) {
            if (m_xExistMgrsList.get(i).m_xServer.equalsParameters(xServer)) {
                return m_xExistMgrsList.get(i);
            }
        }
        // The new manager is appended, so it is the last element read on the next line.
        m_xExistMgrsList.add(new IntellectChannelsManager(xServer));
        return m_xExistMgrsList.get(m_xExistMgrsList.size() - 1);
    }

    @Override
    public void requestUpdate() {
        // Returns at once, and each call starts its own thread, so repeated calls can run updates
        // side by side.
        Thread xThread = new Thread(() -> {
            doUpdate();
        });
        xThread.start();
    }

    private void doUpdate() {

        try {
            String sHttpURL = "http://" + m_xServer.getIP() + ":" + m_xServer.getParam2int() + "/web2/secure/configuration?pageItems=1000000";

            HttpURLConnectionEx xHttpUrlConn = new HttpURLConnectionEx(new URL(sHttpURL));
            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);
            xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
            xHttpUrlConn.setCredentials(m_xServer.getLogin(), m_xServer.getPasswd());
            String sXML = xHttpUrlConn.getFullReply("utf-8");

            // Returning here skips setData, so the previous channel list stays.
            if (sXML == null || sXML.isEmpty())
                return;

            Vector<VideoChannel> xVChList = new Vector<>();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the server reply
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputSource isXMLIS = new InputSource(new StringReader(sXML));
            Document doc = dBuilder.parse(isXMLIS);
            // Merges adjacent text nodes so getTextContent below returns whole values.
            doc.getDocumentElement().normalize();

            Element xBaseObjectsTagE = doc.getDocumentElement();

            // Any other root element ends the update without calling setData.
            if (!"baseObjects".equals(xBaseObjectsTagE.getNodeName())) {
                return;
            }

            // Matches CAM elements at any depth below the root.
            NodeList xCAMTagsList = xBaseObjectsTagE.getElementsByTagName("CAM");

            for (int i = 0; i < xCAMTagsList.getLength(); i++) {
                Node xCAMTagE = xCAMTagsList.item(i);
                NodeList xCAMTagChilds = xCAMTagE.getChildNodes();

                String sIndex = null;
                String sName = null;

                // Only direct children are read; if extId or name repeats, the last one wins.
                for (int j = 0; j < xCAMTagChilds.getLength(); j++) {
                    Node xCAMChildTagNodeE = xCAMTagChilds.item(j);
                    if ("extId".equals(xCAMChildTagNodeE.getNodeName())) {
                        sIndex = xCAMChildTagNodeE.getTextContent();
                    } else if ("name".equals(xCAMChildTagNodeE.getNodeName())) {
                        sName = xCAMChildTagNodeE.getTextContent();
                    }
                }

                // extId must be present and non-empty, while name may be empty but must exist.
                if (sIndex == null || sIndex.length() < 1 || sName == null)
                    continue;

                VideoChannel xTempChannel = new VideoChannel();
                xTempChannel.setServerId(m_xServer.getId());
                xTempChannel.setParam1(sIndex);
                xTempChannel.setParam2(sName);
                xTempChannel.setParam3("");
                // Param3 and Param4 are fixed values for every channel from this server.
                xTempChannel.setParam4("15");

                xVChList.add(xTempChannel);
            }

            // Replaces the data with the whole list, which is empty when no CAM element qualifies.
            setData(xVChList);
        } catch (Exception xE) {
            // Network, authentication or parse failures end here before setData, keeping the old
            // data.
            Common.logException(xE);
            xE.printStackTrace();
        }
    }

    /**
     * Static and shared by all callers of get.
     */
    private static Vector<IntellectChannelsManager> m_xExistMgrsList = new Vector<>();
    private CCTVServer m_xServer;

}
