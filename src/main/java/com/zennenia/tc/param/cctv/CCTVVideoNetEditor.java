/*
 * VideoNet parameter editor with a single generated field, a Windows host name, stored in the
 * server's Param1. Loading takes the value from the manager's default VideoNet server when the
 * edited server has another type. On Windows, saving also passes the host to
 * VideonetExternalPlayerController.createNamedPipe.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Skyros.VideonetExternalPlayerController;
import com.zennenia.tc.OsType;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class CCTVVideoNetEditor extends CCTVServerParamsEditor {
    /**
     * Data object for the generated form; the annotations pick the label key and the host name
     * widget.
     */
    public static class CCTVVideoNet {
        @Locale("CCTVServerEditor.VideoNetHost")
        @ComponentEditor("SwingPanelWindowsHostNameField")
        public final String windowsHost;

        public CCTVVideoNet(String windowsHost) {
            this.windowsHost = windowsHost;
        }
    }

    private final SwingPanelDataEditor<CCTVVideoNetEditor.CCTVVideoNet> editor;

    public CCTVVideoNetEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVVideoNetEditor.CCTVVideoNet.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, (int) getPreferredSize().getHeight());
    }

    @Override
    public boolean validateData() {
        // Valid exactly when the form yields data; an IncompleteEntityException means a required
        // value is missing or malformed, and it is the only exception caught here.
        try {
            editor.getData();
            return true;
        } catch (IncompleteEntityException e) {
            return false;
        }
    }

    @Override
    public void cfgToPanel() {
        CCTVServer settings = this.server;
        // A server switched to VideoNet from another type starts from the default VideoNet
        // server's host.
        if (this.server.getServerType() != CCTVServer.CCTVServerType.VIDEONET) {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.VIDEONET);
        }
        editor.setData(new CCTVVideoNetEditor.CCTVVideoNet(settings.getParam1()));
    }

    @Override
    public void panelToCfg() {
        try {
            // If getData throws, nothing is written and the form's errors are shown. Otherwise
            // Param1 is set before the pipe is created, and the pipe is created on every save on
            // Windows.
            server.setParam1(editor.getData().windowsHost);
            if (Common.getOsType() == OsType.WINDOWS){
                VideonetExternalPlayerController.createNamedPipe(editor.getData().windowsHost);
            }
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editor.isChanged();
    }
}
