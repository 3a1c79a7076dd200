/*
 * Keeps one channel manager per distinct set of Macroscop server parameters and loads that
 * server's channel list over HTTP. requestUpdate starts a background thread that runs
 * sendHttpRequestChannels. That method reads the /configex response into a string, and
 * parseMacroscopChannels turns its ChannelInfo elements into VideoChannel objects, which go to
 * setData. A per-instance semaphore lets only one request per manager run at a time, while the
 * static registry is shared by every instance. Callers obtain managers through get, because the
 * constructor is private.
 */
package com.zennenia.tc.Integration.Macroscop;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MacroscopVideoChannelsManager extends VideoChannelsManager {

	/**
	 * Shared by all managers; an entry stays here until removeMacroscopVideoChannelsManager
	 * removes it.
	 */
	private static HashSet<MacroscopVideoChannelsManager> m_xMacroscopVCMs = new HashSet<MacroscopVideoChannelsManager>();
	private CCTVServer m_xServer = null;
	/**
	 * A single permit, so overlapping updates on the same manager wait for each other instead of
	 * running together.
	 */
	private Semaphore m_xSemaphore = new Semaphore(1);

	/**
	 * Returns null for non-Macroscop servers. Otherwise it reuses a registered manager whose
	 * server has equal parameters, so two distinct CCTVServer objects with the same parameters
	 * share one manager. Only when none matches does it create and register a new one.
	 */
	public static MacroscopVideoChannelsManager get(CCTVServer server) {
		if (server.getServerType() != CCTVServer.CCTVServerType.MACROSCOP) {
			return null;
		}
		for (MacroscopVideoChannelsManager m : m_xMacroscopVCMs) {
			if (m.m_xServer.equalsParameters(server)) {
				return m;
			}
		}
		MacroscopVideoChannelsManager xMacroscopVCM = new MacroscopVideoChannelsManager(server);
		m_xMacroscopVCMs.add(xMacroscopVCM);
		return xMacroscopVCM;
	}

	private MacroscopVideoChannelsManager(CCTVServer server) {
		m_xServer = server;
	}
	
	/**
	 * Works on the static registry, so any instance can remove any manager, including one other
	 * than itself.
	 */
	public void removeMacroscopVideoChannelsManager(MacroscopVideoChannelsManager macroscopManager) {
		m_xMacroscopVCMs.remove(macroscopManager);
	}

	@Override
	public void requestUpdate() {
		if (m_xServer == null) {
			return;
		}
		try {
			Thread xThread = new Thread(new Runnable() {
				@Override
				public void run() {
					setData(sendHttpRequestChannels());

				}
			});
			xThread.start();
		} catch (Exception xE) {
			xE.printStackTrace();
		}

	}

	/**
	 * Returns null only when there is no server. After a caught failure the response text stays
	 * empty, so parsing yields an empty list.
	 */
	private Vector<VideoChannel> sendHttpRequestChannels() {
		if (m_xServer == null) {
			return null;
		}
		BufferedReader xBuffReader = null;
		String sLine = "";
		StringBuilder sb = new StringBuilder();
		try {
			m_xSemaphore.acquire(1);
			String sMD5Password = "";
			// An empty password is sent as an empty parameter; otherwise the upper-cased hex of
			// its MD5 digest is sent.
			if (!m_xServer.getPasswd().equals("")) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(m_xServer.getPasswd().getBytes());
				sMD5Password = Common.bytesToHexString(md5.digest()).toUpperCase();
			}
			String sUrlStr = "http://" + m_xServer.getIP() + ":" + m_xServer.getPort() + "/configex?login=" + m_xServer.getLogin()
					+ "&password=" + sMD5Password;
			URLConnection xUrlConn = new URL(sUrlStr).openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(xUrlConn.getInputStream(), "utf-8"));

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append("\n");
			}
			in.close();
			sLine = sb.toString();

		} catch (ConnectException xCE) {
			Common.logException("Macroscop server is unavailable", xCE);
		} catch (FileNotFoundException xFNFE) {
			Common.logException(xFNFE);
		}catch (SocketException xSE) {
			Common.logException("Can't create socket for Macroscop server address", xSE);
		}catch (IOException xIOE) {
			// "Premature EOF" is expected from the server and is not logged
			if( !("Premature EOF".equals(xIOE.getMessage())) ) {
				xIOE.printStackTrace();
				Common.logException(xIOE);
			} else {
				// Keeps the lines read before the stream ended, so a truncated response is still
				// parsed.
				sLine = sb.toString();
			}
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			try {
				if (xBuffReader != null) {
					xBuffReader.close();
				}
			} catch (Exception xE) {
				xE.printStackTrace();
			}
			// Released in finally so that a failed request cannot leave the permit held and block
			// every later update.
			m_xSemaphore.release(1);
		}
		return parseMacroscopChannels(sLine);
	}

	private Vector<VideoChannel> parseMacroscopChannels(String xml) {
		Vector<VideoChannel> result = new Vector<VideoChannel>();
		// Null or empty input yields an empty list rather than a parse error.
		if ((xml == null) || (xml.length() < 1)) {
			return result;
		}
		// remove BOM field from xml
		if (xml.charAt(0) == '\ufeff') {
			xml = xml.substring(1);
		}

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from the server response
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			Element root = doc.getDocumentElement();
			// Any other root element is treated as having no channels.
			if (!"Configuration".equals(root.getNodeName())) {
				return result;
			}
			// Matches ChannelInfo elements at any depth below the root, in document order.
			NodeList channelsList = root.getElementsByTagName("ChannelInfo");
			for (int i = 0; i < channelsList.getLength(); i++) {
				Node channel = channelsList.item(i);
				NamedNodeMap channelAttrs = channel.getAttributes();
				Node idAttr = channelAttrs.getNamedItem("Id");
				String id = idAttr == null ? null : idAttr.getNodeValue();
				Node nameAttr = channelAttrs.getNamedItem("Name");
				String name = nameAttr == null ? null : nameAttr.getNodeValue();
				// Entries missing either Id or Name are skipped; Id goes to Param1 and Name to
				// Param2.
				if ((id != null) && (name != null)) {
					VideoChannel xVC = new VideoChannel();
					xVC.setParam1(id);
					xVC.setParam2(name);
					xVC.setServerId(m_xServer.getId());
					xVC.setParam4("5");
					result.add(xVC);
				}

			}
		} catch (Exception e) {
			// The returned list keeps any channels added before the exception.
			e.printStackTrace();
			Common.logException(e);
		}
		return result;

	}

}
