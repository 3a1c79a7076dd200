/*
 * Loads the camera list of one CCTV server in the background and hands it to the base manager
 * through setData. requestUpdate reads the server's address and credentials on the calling thread.
 * A SwingWorker then fetches the rsapi cameras XML and turns each Camera element that has both an
 * ID and a Name into a VideoChannel. done delivers that list on the event thread, or an empty list
 * after any failure.
 */
package com.zennenia.tc.Integration.Revisor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.DebugTrace;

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

public class RevisorVideoChannelsManager extends VideoChannelsManager {
    /**
     * Supplies the address, the credentials and the server id stamped on every channel built here.
     */
    private final CCTVServer server;

    public RevisorVideoChannelsManager(CCTVServer s) {
        server = s;
    }

    /**
     * Returns at once and delivers the list later through setData. Each call starts its own
     * worker.
     */
    @Override
    public void requestUpdate() {
        String ip = server.getIP(), login = server.getLogin(), password = server.getPasswd();
        int port = server.getPort();

        SwingWorker<Vector<VideoChannel>, Void> sw = new SwingWorker<>() {
            @Override
            protected Vector<VideoChannel> doInBackground() throws Exception {
                HttpURLConnection http = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/rsapi/cameras?" + RevisorCommon.credentials(login, password)).openConnection();
                // getResponseCode sends the request. A non-200 code then makes checkErrorCode
                // throw, and done receives that as an ExecutionException.
                int code = http.getResponseCode();

                DebugTrace.trace("code=" + code);

                RevisorCommon.checkErrorCode(code, http);

                Vector<VideoChannel> ret = new Vector<>();

                // the response comes from the network, so DTDs and external entities are not allowed
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dbf.setExpandEntityReferences(false);

                Document doc;
                try (InputStream is = http.getInputStream()) {
                    doc = dbf.newDocumentBuilder().parse(is);
                }

                // getElementsByTagName matches Camera elements at any depth. ID and Name are
                // looked for only among each camera's direct children, and if either appears twice
                // the last one wins.
                NodeList cameras = doc.getDocumentElement().getElementsByTagName("Camera");
                for (int cameraCnt = 0; cameraCnt < cameras.getLength(); ++cameraCnt) {
                    Node camera = cameras.item(cameraCnt);

                    String id = null;
                    String name = null;

                    NodeList ch = camera.getChildNodes();
                    for (int childCnt = 0; childCnt < ch.getLength(); ++childCnt) {
                        Node child = ch.item(childCnt);
                        if ("ID".equals(child.getNodeName()))
                            id = child.getTextContent();
                        else if ("Name".equals(child.getNodeName()))
                            name = child.getTextContent();
                    }

                    // A camera missing either element is skipped. Text content is kept untrimmed
                    // and may be empty.
                    if (id == null || name == null)
                        continue;

                    VideoChannel vc = new VideoChannel();

                    vc.setParam1(id);
                    vc.setParam2(name);
                    vc.setServerId(server.getId());

                    ret.add(vc);
                }

                return ret;
            }

            // Runs on the event thread. A failed fetch is logged and replaced by an empty Vector,
            // so setData is still called once for every update.
            @Override
            protected void done() {
                try {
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
