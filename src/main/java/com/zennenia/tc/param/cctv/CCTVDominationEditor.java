/*
 * Edits a Domination CCTV server entry through a panel generated from the CCTVDomination value
 * class, followed by a fixed text label. cfgToPanel copies the IP, port, login, password and the
 * client port held in param1 into the editor, and panelToCfg writes them back. Edits in the panel
 * are passed to the superclass change listeners, and unsaved state is whatever the generated
 * editor reports.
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

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class CCTVDominationEditor extends CCTVServerParamsEditor
{
    /**
     * Generated from CCTVDomination.class; it holds the form state between cfgToPanel and
     * panelToCfg.
     */
    private final SwingPanelDataEditor<CCTVDomination> editor;

    /**
     * Immutable form snapshot; unlike the other editors here, host is edited in a plain TextField.
     */
    public static class CCTVDomination
    {
        // IP адрес
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("TextField")
        public final String host;

        // порт
        @Locale("CCTVServerEditor.port")
        @ComponentEditor("PortEditor")
        public final int port;

        // логин
        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;

        // пароль
        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;

        // клиентский порт
        @Locale("CCTVServerEditor.portClient")
        @ComponentEditor("PortEditor")
        public final int clientPort;

        public CCTVDomination(String host, int port, String login, String password, int clientPort)
        {
            this.host = host;
            this.port = port;
            this.login = login;
            this.password = password;
            this.clientPort = clientPort;
        }
    }

    public CCTVDominationEditor(CCTVServer server)
    {
        super(server);
        setLayout(new GridBagLayout());

        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVDomination.class);
        this.add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Placed in the second grid row under the form with a small left inset; it is not part of
        // the edited data.
        this.add(new JLabel(Common.getStr("CCTVServerEditor.SettingsAct.allSystem")), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));


        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, getPreferredSize().height);
    }

    @Override
    public void cfgToPanel()
    {
        // An entry of another type is shown with the default Domination server's values.
        CCTVServer server = this.server.getServerType() == CCTVServer.CCTVServerType.DOMINATION ? this.server : CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.DOMINATION);

        // A param1 of "9000" gives client port 9000; an unparsable param1 leaves 1, the fallback
        // handed to getOrDefaultSafe.
        editor.setData(new CCTVDomination(
                server.getIP(),
                server.getPort(),
                server.getLogin(),
                server.getPasswd(),
                Common.getOrDefaultSafe(() -> Integer.parseInt(server.getParam1()), 1)));
    }

    @Override
    public void panelToCfg()
    {
        try
        {
            // If getData throws IncompleteEntityException, nothing is written and the errors are
            // shown.
            final CCTVDomination data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.port);
            server.setLogin(data.login);
            server.setPasswd(data.password);
            // The client port goes back to param1 as a decimal string, the form cfgToPanel parses.
            server.setParam1(String.valueOf(data.clientPort));
        } catch (IncompleteEntityException e)
        {
            e.showErrors();
        }
    }

    @Override
    public boolean containsUnsavedChanges()
    {
        return editor.isChanged();
    }

}
