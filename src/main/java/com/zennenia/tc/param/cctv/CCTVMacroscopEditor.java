/*
 * Edits the host, port, login, password and face database upload switch of a Macroscop video
 * server through a form generated from CCTVMacroscop. cfgToPanel fills the form from the inherited
 * server, or from the default Macroscop server for an entry of another type. panelToCfg writes the
 * fields back, keeping the switch in param1 as "1" or "0". Form edits are forwarded to the panel's
 * change listeners.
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

public class CCTVMacroscopEditor extends CCTVServerParamsEditor {

    private final SwingPanelDataEditor<CCTVMacroscop> editor;

    public static class CCTVMacroscop {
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
        /**
         * Read as on only when param1 is exactly "1", and saved back as "1" or "0".
         */
        @Locale("MacroscopParamsPanel.UnloadToFaceDb")
        public final boolean faceCheck;

        public CCTVMacroscop(String host, int port, String login, String password, boolean faceCheck) {
            this.host = host;
            this.port = port;
            this.login = login;
            this.password = password;
            this.faceCheck = faceCheck;
        }
    }

    public CCTVMacroscopEditor(CCTVServer server) {
        super(server);

        setLayout(new GridBagLayout());
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVMacroscop.class);

        add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                           GridBagConstraints.FIRST_LINE_START,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0
        ));

        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, getPreferredSize().height);
    }

    @Override
    public void cfgToPanel() {
        CCTVServer server = this.server;
        // An entry of another type is prefilled from the default Macroscop server, while
        // panelToCfg still writes to the inherited server.
        if (this.server.getServerType() != CCTVServer.CCTVServerType.MACROSCOP) {
            server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.MACROSCOP);
        }

        editor.setData(new CCTVMacroscop(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd(),
                                         "1".equals(server.getParam1())));
    }

    @Override
    public void panelToCfg() {
        try {
            // An incomplete form throws here, so no setter runs and the errors are shown instead.
            CCTVMacroscop data = editor.getData();

            server.setIP(data.host);
            server.setPort(data.port);
            server.setLogin(data.login);
            server.setPasswd(data.password);
            server.setParam1(data.faceCheck ? "1" : "0");
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Only edits inside the generated form count as unsaved changes.
        return editor.isChanged();
    }
}
