/*
 * Edits an ISS video server through a form generated from CCTVIss. It adds a button that sends the
 * server's id to the application server in an asynchronous message. cfgToPanel fills the form from
 * the inherited server, or from the default ISS server when the edited entry has another type, and
 * panelToCfg writes every field back. The main port holds the HTTP RTSP port, param1 the WebSocket
 * port, param2 the HTTP port and param3 the RTSP port. Param4 and param6 hold the FaceX and LPR
 * switches as "1" or "0", and param5 holds the FaceX port.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;
import com.zennenia.tc.tools.editor.VisibilityController;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;

public class CCTVIssEditor extends CCTVServerParamsEditor {

    /**
     * Shown only while the FaceX switch is checked, through the entity listener set up in the
     * constructor.
     */
    private final JButton overwriteDB;
    private final SwingPanelDataEditor<CCTVIss> editor;

    public static class CCTVIss {
        @Locale("CCTVIssEditor.Name")
        @ComponentEditor("IpV4TextField")
        public final String host;
        @Locale("CCTVIssEditor.HttpRtspPort")
        @ComponentEditor("PortEditor")
        public final int httpRtspPort;
        @Locale("CCTVIssEditor.RtspPort")
        @ComponentEditor("PortEditor")
        public final int rtspPort;
        @Locale("CCTVIssEditor.HttpPort")
        @ComponentEditor("PortEditor")
        public final int httpPort;
        @Locale("CCTVIssEditor.WebSocketPort")
        @ComponentEditor("PortEditor")
        public final int webSocketPort;
        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;
        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;
        @Locale("CCTVIssEditor.LPRCheck")
        public final boolean isLpr;
        /**
         * Checking FaceX shows the FaceX port field and, through the entity listener, the
         * overwrite button.
         */
        @Locale("CCTVIssEditor.FaceXCheck")
        @VisibilityController(value = "faceXPort")
        public final boolean isFaceX;
        @Locale("CCTVIssEditor.FaceXPort")
        @ComponentEditor("PortEditor")
        public final int faceXPort;

        public CCTVIss(String host, int httpRtspPort, int rtspPort, int httpPort, int webSocketPort,
                String login, String password, boolean isLpr, boolean isFaceX, int faceXPort) {
            this.host = host;
            this.httpRtspPort = httpRtspPort;
            this.rtspPort = rtspPort;
            this.httpPort = httpPort;
            this.webSocketPort = webSocketPort;
            this.login = login;
            this.password = password;
            this.isLpr = isLpr;
            this.isFaceX = isFaceX;
            this.faceXPort = faceXPort;
        }
    }

    public CCTVIssEditor(CCTVServer server) {
        super(server);

        setLayout(new GridBagLayout());
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVIss.class);

        add(editor, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0
        ));

        overwriteDB = new JButton(Common.getStr("CCTVIssEditor.OverwriteDB"));
        add(overwriteDB, new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
        ));

        // Clicks do nothing while there is no connection to the application server; send failures
        // are only logged.
        overwriteDB.addActionListener(e -> {
            if (!Server.get().isConnected()) {
                return;
            }
            try {
                // asks the server to overwrite the face database of this ISS server
                Message m = new Message();
                m.putAsyncHeader(332);
                // The message carries only the id of the edited server, so it refers to the stored
                // entry and not to unsaved form values.
                m.putInt(server.getId());
                Server.get().sendAsync(m);
            } catch (Exception xE) {
                Common.logException("Couldn't send message to server exception: ", xE);
            }
        });

        editor.addNotifierListener(this::notifyChangeListeners);
        // Each value passed to the entity listener sets the button's visibility from isFaceX.
        editor.addEntityListener(data -> overwriteDB.setVisible(data.isFaceX));

        setSize(365, getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        // This local shadows the inherited field, while panelToCfg still writes to the inherited
        // server.
        CCTVServer server;

        if (this.server.getServerType() == CCTVServer.CCTVServerType.ISS) {
            server = this.server;
        } else {
            server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.ISS);
        }

        // Unparsable params fall back to defaults: 554 for the RTSP port, 8080 for the WebSocket
        // port and 1 for the FaceX port. The switches are on only for the exact text "1", so
        // param4 "true", for example, leaves FaceX off.
        editor.setData(new CCTVIss(server.getIP(),
                server.getPort(),
                Common.getOrDefaultSafe(() -> Integer.parseInt(server.getParam3()), 554),
                server.getParam2int(),
                Common.getOrDefaultSafe(() -> Integer.parseInt(server.getParam1()), 8080),
                server.getLogin(), server.getPasswd(), "1".equals(server.getParam6()), "1".equals(server.getParam4()),
                Common.getOrDefaultSafe(() -> Integer.parseInt(server.getParam5()), 1)));
    }

    @Override
    public void panelToCfg() {
        try {
            // An incomplete form throws here before any setter runs, so nothing is written and
            // only the errors are shown.
            CCTVIss data = editor.getData();

            server.setIP(data.host);
            server.setPort(data.httpRtspPort);
            server.setParam3(String.valueOf(data.rtspPort));
            server.setParam2(String.valueOf(data.httpPort));
            server.setParam1(String.valueOf(data.webSocketPort));
            server.setLogin(data.login);
            server.setPasswd(data.password);
            server.setParam4(data.isFaceX ? "1" : "0");
            // The FaceX port is stored even while FaceX is switched off.
            server.setParam5(String.valueOf(data.faceXPort));
            server.setParam6(data.isLpr ? "1" : "0");
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }

}
