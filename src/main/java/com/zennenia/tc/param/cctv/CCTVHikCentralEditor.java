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
 * Settings page for a HikCentral server: the server address, and the platform host (param7) with
 * the application key (param5) and secret (param6) that the stream URL requests are signed with.
 */
public class CCTVHikCentralEditor extends CCTVServerParamsEditor {
    private final SwingPanelDataEditor<CCTVHikCentral> editor;

    protected CCTVHikCentralEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        this.editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVHikCentral.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editor.addNotifierListener(this::notifyChangeListeners);
        this.setSize(365, this.getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        final CCTVServer settings;
        // A server of another type shows the default HikCentral server's values, but panelToCfg
        // always writes to this server.
        if (server.getServerType() == CCTVServerType.HIK_CENTRAL) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServerType.HIK_CENTRAL);
        }
        // The constructor takes the platform host first, so param7 comes before param5 and param6
        // here.
        editor.setData(new CCTVHikCentral(settings.getIP(), settings.getPort(), settings.getParam7(),
                settings.getParam5(), settings.getParam6()));
    }

    @Override
    public void panelToCfg() {
        try {
            // getData runs before any setter. Incomplete input therefore leaves the server
            // untouched and only shows the errors.
            final CCTVHikCentral data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.port);
            server.setParam7(data.platformHost);
            server.setParam5(data.appKey);
            server.setParam6(data.appSecret);
        } catch (IncompleteEntityException ie) {
            ie.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Only the generated panel tracks edits, so it alone decides whether there are unsaved
        // changes.
        return editor.isChanged();
    }

    public static class CCTVHikCentral {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        @Locale("CCTVServerEditor.port")
        @ComponentEditor("PortEditor")
        public final int port;

        @Locale("CCTVServerEditor.HikCentral.PlatformHost")
        @ComponentEditor("TextField")
        public final String platformHost;

        @Locale("CCTVServerEditor.HikCentral.AppKey")
        @ComponentEditor("TextField")
        public final String appKey;

        @Locale("CCTVServerEditor.HikCentral.AppSecret")
        @ComponentEditor("PasswordField")
        public final String appSecret;

        public CCTVHikCentral(String host, int port, String platformHost, String appKey, String appSecret) {
            this.host = host;
            this.port = port;
            this.platformHost = platformHost;
            this.appKey = appKey;
            this.appSecret = appSecret;
        }
    }
}
