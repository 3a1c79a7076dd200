/*
 * Edits the host and HTTP port of an AUTOMARSHAL CCTV server through a form panel generated from
 * the CCTVAutomarshal class. cfgToPanel shows the edited server's values, or those of the
 * manager's default AUTOMARSHAL server when the edited server has another type. panelToCfg copies
 * the form back into the edited server. Each form edit notifies this editor's change listeners.
 */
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

public class CCTVAutomarshalEditor extends CCTVServerParamsEditor {
    private final SwingPanelDataEditor<CCTVAutomarshal> editor;

    public CCTVAutomarshalEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        this.editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVAutomarshal.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editor.addNotifierListener(this::notifyChangeListeners);
        // Width is fixed at 365, and the height comes from the preferred size once the panel is
        // added.
        this.setSize(365, this.getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        // The local variable shadows the field; only the shown values may come from the default
        // server, while panelToCfg still writes into the field's server.
        CCTVServer server = this.server;
        if (this.server.getServerType() != CCTVServerType.AUTOMARSHAL) {
            server = CCTVServersManager.get().getDefaultServer(CCTVServerType.AUTOMARSHAL);
        }
        editor.setData(new CCTVAutomarshal(server.getIP(), server.getPort()));
    }

    @Override
    public void panelToCfg() {
        try {
            final CCTVAutomarshal data = editor.getData();
            // Only IP and port are written; the server's other settings stay as they were.
            server.setIP(data.host);
            server.setPort(data.port);
        } catch (IncompleteEntityException ie) {
            // getData throws before any setter runs, so an incomplete form leaves the server
            // unchanged.
            ie.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }

    /**
     * Immutable snapshot of the two form values, passed between the server and the generated
     * panel.
     */
    public static class CCTVAutomarshal {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        @Locale("CCTVServerEditor.portHttp")
        @ComponentEditor("PortEditor")
        public final int port;

        public CCTVAutomarshal(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
