package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Settings page for an Exacq server: the server address and account, and the address of its web
 * service (param1 host, param2 port), which the video panels query.
 */
public class CCTVExacqEditor extends CCTVServerParamsEditor {
    private final SwingPanelDataEditor<CCTVExacq> editor;

    /**
     * The edit panel is generated from the fields of CCTVExacq; their annotations choose each
     * label and input component.
     */
    protected CCTVExacqEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        this.editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVExacq.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Edits in the generated panel are forwarded to this editor's change listeners.
        editor.addNotifierListener(this::notifyChangeListeners);
        // Width is fixed at 365 like the other server editors; height follows the generated panel.
        this.setSize(365, this.getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        final CCTVServer settings;
        if (server.getServerType() == CCTVServerType.EXACQ) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServerType.EXACQ);
        }
        int servicePort;
        // param2 holds the service port as text. A null value, where trim throws, or non-numeric
        // text falls back to 80; " 8081 " gives 8081.
        try {
            servicePort = Integer.parseInt(settings.getParam2().trim());
        } catch (RuntimeException e) {
            servicePort = 80;
        }
        editor.setData(new CCTVExacq(settings.getIP(), settings.getPort(), settings.getLogin(), settings.getPasswd(),
                settings.getParam1(), servicePort));
    }

    @Override
    public void panelToCfg() {
        try {
            // getData throws before any setter runs, so an incomplete entry leaves the server
            // unchanged.
            final CCTVExacq data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.port);
            server.setLogin(data.login);
            server.setPasswd(data.password);
            server.setParam1(data.serviceHost);
            // The port goes back as decimal text, the form cfgToPanel parses.
            server.setParam2(String.valueOf(data.servicePort));
        } catch (IncompleteEntityException ie) {
            ie.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Unsaved changes are judged by the generated panel alone.
        return editor.isChanged();
    }

    public static class CCTVExacq {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        @Locale("CCTVServerEditor.port")
        @ComponentEditor("PortEditor")
        public final int port;

        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;

        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;

        @Locale("CCTVServerEditor.Exacq.ServiceHost")
        @ComponentEditor("IpV4TextField")
        public final String serviceHost;

        @Locale("CCTVServerEditor.Exacq.ServicePort")
        @ComponentEditor("PortEditor")
        public final int servicePort;

        public CCTVExacq(String host, int port, String login, String password, String serviceHost, int servicePort) {
            this.host = host;
            this.port = port;
            this.login = login;
            this.password = password;
            this.serviceHost = serviceHost;
            this.servicePort = servicePort;
        }
    }
}
