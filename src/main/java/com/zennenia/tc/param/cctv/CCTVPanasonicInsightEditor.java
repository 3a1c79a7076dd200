/*
 * Edits the address, HTTP port, login and password of a Panasonic Insight CCTV server through a
 * form built from the annotated nested value class. cfgToPanel fills the form from the server,
 * panelToCfg copies the form back into the server object, and edits made in the form are passed on
 * to the change listeners of the base editor.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class CCTVPanasonicInsightEditor extends CCTVServerParamsEditor {
    /**
     * Immutable snapshot of the form; on each field, the annotations name the label key and the
     * kind of input component the generated panel uses for it.
     */
    public static class CCTVPanasonicInsight {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        @Locale("CCTVServerEditor.portHttp")
        @ComponentEditor("PortEditor")
        public final int port;

        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;

        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;

        public CCTVPanasonicInsight(String host, int port, String login, String password) {
            this.host = host;
            this.port = port;
            this.login = login;
            this.password = password;
        }
    }

    private final SwingPanelDataEditor<CCTVPanasonicInsight> editor;

    public CCTVPanasonicInsightEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());

        // The panel's fields and input widgets are built from the annotations on the value class,
        // so adding a field there changes the form.
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVPanasonicInsight.class);
        add(editor, new GridBagConstraints(
                0, 0,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Changes reported by the generated form are relayed to this editor's change listeners,
        // which is how the owning tab learns of edits.
        editor.addNotifierListener(this::notifyChangeListeners);

        setSize(365, getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        CCTVServer server = this.server;
        // When the server being edited is not of this type, the manager's default server for this
        // type fills the form instead; the edited server is not touched until panelToCfg.
        if (this.server.getServerType() != CCTVServer.CCTVServerType.PANASONIC_INSIGHT) {
            server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.PANASONIC_INSIGHT);
        }
        editor.setData(new CCTVPanasonicInsight(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));
    }

    @Override
    public void panelToCfg() {
        try {
            // getData throws when the form is incomplete; the setters come after it, so on failure
            // the server keeps all its old values and only the errors are shown.
            CCTVPanasonicInsight data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.port);
            server.setLogin(data.login);
            server.setPasswd(data.password);
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }
}
