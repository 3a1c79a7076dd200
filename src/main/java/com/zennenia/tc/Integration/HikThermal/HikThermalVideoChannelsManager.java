/*
 * Fetches the list of streaming channels from a camera's ISAPI endpoint in the background and
 * passes the result to setData. requestUpdate reads the server's address and credentials on the
 * calling thread, a SwingWorker then does the HTTP request and XML parsing off the Swing event
 * thread, and done() hands the channels back on the event thread. Each usable channel becomes a
 * VideoChannel carrying the channel id, its name and the server id. A failed request or parse ends
 * in setData with an empty list.
 */
package com.zennenia.tc.Integration.HikThermal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.HttpURLConnectionEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HikThermalVideoChannelsManager extends VideoChannelsManager {

    private final CCTVServer server;

    public HikThermalVideoChannelsManager(CCTVServer server) {
        this.server = server;
    }

    @Override
    public void requestUpdate() {
        // Copied into locals before the worker starts, so the background thread uses the values as
        // they were when the update was requested.
        String ip = server.getIP();
        int port = server.getPort();
        String login = server.getLogin();
        String password = server.getPasswd();
        SwingWorker<Vector<VideoChannel>, Void> sw = new SwingWorker<Vector<VideoChannel>, Void>() {
            @Override
            protected Vector<VideoChannel> doInBackground() throws Exception {
                HttpURLConnectionEx connection = new HttpURLConnectionEx(new URL("http://" + ip + ":" + port + "/ISAPI/Streaming/channels"));
                connection.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
                connection.setCredentials(login, password);
                // Basic authentication is tried first; only a 401 answer triggers one retry on a
                // new connection with Digest, and any other code goes straight to the check below.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    connection = new HttpURLConnectionEx(new URL("http://" + ip + ":" + port + "/ISAPI/Streaming/channels"));
                    connection.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
                    connection.setCredentials(login, password);
                    code = connection.getResponseCode();
                }
                // For example, a 403, or a second 401 after the Digest retry, ends here as an
                // IOException, which done() receives wrapped in an ExecutionException.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("code=" + code);
                }
                Vector<VideoChannel> result = new Vector<>();
                Document document;
                // The response comes from a remote device, so external entities are not resolved
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                try (InputStream stream = connection.getInputStream()) {
                    document = factory.newDocumentBuilder().parse(stream);
                }
                // getElementsByTagName matches StreamingChannel elements at any depth under the
                // root, not only direct children.
                NodeList channels = document.getDocumentElement().getElementsByTagName("StreamingChannel");
                for (int i = 0; i < channels.getLength(); i++) {
                    Node channel = channels.item(i);
                    String id = null;
                    String name = null;
                    // Only direct children of each StreamingChannel are examined, so deeper id
                    // elements are ignored; if a child name repeats, the last one wins.
                    NodeList attrs = channel.getChildNodes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Node attr = attrs.item(j);
                        if ("id".equals(attr.getNodeName())) {
                            id = attr.getTextContent();
                        } else if ("channelName".equals(attr.getNodeName())) {
                            name = attr.getTextContent();
                        }
                    }
                    // Channels lacking either an id or a channelName child are skipped.
                    if (id != null && name != null) {
                        VideoChannel vc = new VideoChannel();
                        vc.setParam1(id);
                        vc.setParam2(name);
                        vc.setServerId(server.getId());
                        result.add(vc);
                    }
                }
                return result;
            }

            @Override
            protected void done() {
                // get() does not block here, because done() runs only after doInBackground has
                // finished.
                try {
                    // get() rethrows any exception from doInBackground, including the IOException
                    // above and parser errors, wrapped in ExecutionException.
                    setData(get());
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                } catch (ExecutionException e) {
                    Common.logException(e);
                    setData(new Vector<>());
                }
            }
        };
        sw.execute();
    }
}
