/*
 * Edits the settings of an Intellect video server through a form panel generated from
 * CCTVIntellect. cfgToPanel reads the inherited server, or the default Intellect server when the
 * edited entry has another type. It parses that server's string params into a CCTVIntellect and
 * puts it into the form. panelToCfg reads the form back into the inherited server, storing the web
 * port in param2, the face REST port in param3, the event port in param4 and the object id in
 * param5 as text. Form edits are forwarded through notifyChangeListeners.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;
import com.zennenia.tc.tools.editor.VisibilityController;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class CCTVIntellectEditor extends CCTVServerParamsEditor {

    /**
     * Form built by the generator from CCTVIntellect.class; it is both the target of cfgToPanel
     * and the source of panelToCfg.
     */
    private final SwingPanelDataEditor<CCTVIntellect> editor;

    /**
     * Immutable value that the form shows and returns; the annotations on each field give its
     * label key and editor kind.
     */
    public static class CCTVIntellect {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;
        @Locale("CCTVServerEditor.Intellect.WebPort")
        @ComponentEditor("PortEditor")
        public final int port;
        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;
        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;
        /**
         * Checking this box shows the event port, object id and face port fields; panelToCfg saves
         * the object id and face port only while it is checked and writes "0" otherwise.
         */
        @VisibilityController(value = {"httpEventPort", "objectId", "restApiFacePort"})
        @Locale("CCTVServerEditor.Intellect.FaceOn")
        public final boolean isFaceOn;
        /**
         * This box also controls the event port field, but panelToCfg saves the event port only
         * while this box is checked and writes "0" when it is off.
         */
        @VisibilityController(value = "httpEventPort")
        @Locale("CCTVServerEditor.Intellect.LprOn")
        public final boolean isLprOn;
        @Locale("CCTVServerEditor.Intellect.EventPort")
        @ComponentEditor("PortEditor")
        public final int httpEventPort;
        @Locale("CCTVServerEditor.Intellect.ServerId")
        @ComponentEditor("NumberEditor")
        public final int objectId;
        @Locale("CCTVServerEditor.Intellect.FacePort")
        @ComponentEditor("PortEditor")
        public final int restApiFacePort;

        public CCTVIntellect(String host, int port, String login, String password, boolean isFaceOn, boolean isLprOn,
                int httpEventPort, int objectId, int restApiFacePort) {
            this.host = host;
            this.port = port;
            this.login = login;
            this.password = password;
            this.isFaceOn = isFaceOn;
            this.isLprOn = isLprOn;
            this.httpEventPort = httpEventPort;
            this.objectId = objectId;
            this.restApiFacePort = restApiFacePort;
        }
    }

    public CCTVIntellectEditor(CCTVServer server) {
        super(server);

        setLayout(new GridBagLayout());
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVIntellect.class);

        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                           GridBagConstraints.FIRST_LINE_START,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0
        ));
        // Edits made in the generated form are forwarded to this panel's change listeners.
        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        CCTVServer settings;
        // For an entry of another type, the form is prefilled from the default Intellect server
        // instead.
        if (server.getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.INTELLECT);
        }

        int eventPort = Common.parseIntFromStringOrZero(settings.getParam4());
        int serverId = Common.parseIntFromStringOrZero(settings.getParam5());
        int facePort = Common.parseIntFromStringOrZero(settings.getParam3());
        // The switches come from the stored ports: a port from 1 to 65534 turns its switch on. For
        // example, param3 "8080" gives facePort 8080 and isFaceOn true, while a param4 that parses
        // to 0 leaves isLprOn off. The web port falls back to 1 when param2 cannot be parsed.
        editor.setData(new CCTVIntellect(settings.getIP(),
                                         Common.getOrDefaultSafe(() -> Integer.parseInt(settings.getParam2()), 1),
                                         settings.getLogin(), settings.getPasswd(),
                                         facePort > 0 && facePort < 65535, eventPort > 0 && eventPort < 65535,
                                         eventPort, serverId, facePort));
    }

    @Override
    public void panelToCfg() {
        try {
            // getData throws IncompleteEntityException before any setter runs, so an incomplete
            // form leaves the server unchanged and only shows its errors.
            CCTVIntellect data = editor.getData();
            server.setIP(data.host);
            server.setParam2(String.valueOf(data.port));
            server.setLogin(data.login);
            server.setPasswd(data.password);
            // Writing "0" for a switched-off feature is what makes cfgToPanel read that switch
            // back as off.
            server.setParam4(data.isLprOn ? String.valueOf(data.httpEventPort) : "0");
            server.setParam5(data.isFaceOn ? String.valueOf(data.objectId) : "0");
            server.setParam3(data.isFaceOn ? String.valueOf(data.restApiFacePort) : "0");
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }

}
