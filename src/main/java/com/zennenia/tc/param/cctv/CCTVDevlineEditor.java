/*
 * Edits a Devline CCTV server entry through a panel generated from the CCTVDevline value class.
 * cfgToPanel turns the entry's IP, port, login, password, param1 and param2 into a CCTVDevline for
 * the editor, and panelToCfg writes the edited values back into the same slots. Param1 stores the
 * archive port and param2 the MP4 port, where an empty param2 stands for a version below 8. Edits
 * in the panel are forwarded to the superclass change listeners.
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

public class CCTVDevlineEditor extends CCTVServerParamsEditor
{
    /**
     * Generated from CCTVDevline.class; it holds the form state between cfgToPanel and panelToCfg.
     */
    private final SwingPanelDataEditor<CCTVDevline> editor;

    /**
     * Immutable form snapshot; is8orMoreVersion is not stored in a slot of its own but is derived
     * from whether param2 is empty.
     */
    public static class CCTVDevline
    {
        // IP адрес
        @Locale("CCTVServerEditor.ipAddress")
        @ComponentEditor("IpV4TextField")
        public final String host;

        // http-порт веб-сервера
        @Locale("CCTVServerEditor.portHttp")
        @ComponentEditor("PortEditor")
        public final int portWeb;

        // порт архива
        @Locale("CCTVServerEditor.portArchive")
        @ComponentEditor("PortEditor")
        public final int portArchive;

        // логин
        @Locale("CCTVServerEditor.login")
        @ComponentEditor("TextField")
        public final String login;

        // пароль
        @Locale("CCTVServerEditor.passwd")
        @ComponentEditor("PasswordField")
        public final String password;

        // Версия 8 и выше, управляет видимостью поля portMP4
        @Locale("CCTVServerEditor.DevLineV8")
        @VisibilityController("portMP4")
        public final boolean is8orMoreVersion;

        // порт MP4 (версия 8 и выше)
        @Locale("CCTVServerEditor.DevLineV8.PortMP4")
        @ComponentEditor("PortEditor")
        public final int portMP4;

        public CCTVDevline(String host, int portWeb, int portArchive, String login, String password,
                boolean is8orMoreVersion, int portMP4)
        {
            this.host = host;
            this.portWeb = portWeb;
            this.portArchive = portArchive;
            this.login = login;
            this.password = password;
            this.is8orMoreVersion = is8orMoreVersion;
            this.portMP4 = portMP4;
        }
    }

    public CCTVDevlineEditor(CCTVServer server)
    {
        super(server);
        setLayout(new GridBagLayout());

        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVDevline.class);
        this.add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        editor.addNotifierListener(this::notifyChangeListeners);

        setSize(365, getPreferredSize().height);
    }

    @Override
    public void panelToCfg()
    {
        try
        {
            // If getData throws IncompleteEntityException, nothing has been written yet and the
            // errors are shown.
            final CCTVDevline data = editor.getData();
            server.setIP(data.host);
            server.setPort(data.portWeb);
            server.setLogin(data.login);
            server.setPasswd(data.password);

            server.setParam1(String.valueOf(data.portArchive));
            // The version flag is encoded in param2: when it is set, param2 gets the MP4 port,
            // e.g. "8080"; when it is cleared, param2 becomes empty and the MP4 port value is
            // dropped.
            server.setParam2(data.is8orMoreVersion ? String.valueOf(data.portMP4) : "");
        } catch (IncompleteEntityException e)
        {
            e.showErrors();
        }
    }

    @Override
    public void cfgToPanel()
    {
        CCTVServer server = this.server;
        // An entry of another type is shown with the default Devline server's values.
        if (this.server.getServerType() != CCTVServer.CCTVServerType.DEVLINE)
        {
            server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.DEVLINE);
        }

        final String param1 = server.getParam1();
        // The version flag is read back as param2 being non-empty, the inverse of panelToCfg; a
        // param1 such as "abc" or an empty one gives archive port 1, the fallback passed to
        // getOrDefaultSafe.
        editor.setData(new CCTVDevline(server.getIP(), server.getPort(),
                Common.getOrDefaultSafe(() ->Integer.parseInt(param1), 1),
                server.getLogin(), server.getPasswd(),
                !server.getParam2().isEmpty(), server.getParam2int()));
    }

    @Override
    public boolean containsUnsavedChanges()
    {
        return editor.isChanged();
    }

}
