/*
 * Edits the host, port and check key of an ASF950 CCTV server through a form panel generated from
 * the CCTVASF950 class. cfgToPanel fills the form from the edited server, or from the manager's
 * default ASF950 server when the edited server has another type. panelToCfg writes the form back
 * into the edited server, keeping the check key in param 7. Every edit in the form is forwarded to
 * this editor's change listeners.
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

public class CCTVASF950Editor extends CCTVServerParamsEditor {
    private final SwingPanelDataEditor<CCTVASF950> editor;

    protected CCTVASF950Editor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        // The generator builds the form fields from the fields of CCTVASF950.
        this.editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVASF950.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Each edit in the generated panel notifies this editor's listeners, so its owner can
        // learn of unsaved changes.
        editor.addNotifierListener(this::notifyChangeListeners);
        // Width is fixed at 365, and the height comes from the preferred size after the panel has
        // been added.
        this.setSize(365, this.getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        final CCTVServer settings;
        // A server of another type gets the default ASF950 values shown, so the form never shows
        // settings that belong to another type.
        if (server.getServerType() == CCTVServerType.ASF950) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServerType.ASF950);
        }
        // The check key lives in the generic param 7 slot; panelToCfg writes the same slot, so
        // both must change together.
        editor.setData(new CCTVASF950(settings.getIP(), settings.getPort(), settings.getParam7()));
    }

    @Override
    public void panelToCfg() {
        try {
            final CCTVASF950 data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.port);
            server.setParam7(data.checkKeyField);
        } catch (IncompleteEntityException ie) {
            ie.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }

    /**
     * Immutable snapshot of the form values, passed between the server settings and the generated
     * panel.
     */
    public static class CCTVASF950 {
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        @Locale("CCTVServerEditor.port")
        @ComponentEditor("PortEditor")
        public final int port;

        @Locale("CCTVServerEditor.check_key")
        @ComponentEditor("TextField")
        public final String checkKeyField;

        public CCTVASF950(String host, int port, String checkKeyField) {
            this.host = host;
            this.port = port;
            this.checkKeyField = checkKeyField;
        }
    }
}
