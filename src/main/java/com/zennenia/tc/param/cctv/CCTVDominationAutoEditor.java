/*
 * Edits a Domination Auto CCTV server entry that talks either TCP or HTTP REST, with the protocol
 * name kept in param1. The constructor decides whether the panel offers both protocols or only
 * HTTP REST, based on this entry and on the other Domination Auto servers known to
 * CCTVServersManager, and records the choice in enableTCP. cfgToPanel fills each offered protocol
 * form from the same IP, port, login and password. panelToCfg writes back the fields of whichever
 * protocol subclass the editor returns and stores its name in param1.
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
import java.util.Arrays;

public class CCTVDominationAutoEditor extends CCTVServerParamsEditor
{
    /**
     * Raw type because it is generated either from the abstract base or from HttpRest alone, so
     * panelToCfg has to cast what getData returns.
     */
    private final SwingPanelDataEditor editor;

    /**
     * The constant names are what param1 stores.
     */
    public enum Protocol
    {
        TCP,
        HTTP_REST;

        @Override
        public String toString()
        {
            return Common.getStr("CCTVServerEditor.DominationAuto.Protocol." + this.name());
        }

        // неизвестное значение считается TCP
        public static Protocol fromString(String name)
        {
            // The match is exact and case-sensitive, so "http_rest", an empty string or null all
            // yield TCP.
            return Arrays.stream(Protocol.values()).filter(item -> item.name().equals(name)).findFirst().orElse(TCP);
        }

    }

    /**
     * Base of the two protocol forms; TCP has no login field, HttpRest has one.
     */
    @Locale("CCTVServerEditor.DominationAuto.Protocol")
    @ComponentEditor("ComboBoxWithGeneratedEditors CCTVDominationAutoProtocol")
    @SuppressWarnings("unused")
    public static abstract class CCTVDominationAutoProtocol
    {
        @Locale("CCTVServerEditor.DominationAuto.Protocol.TCP")
        public static class TCP extends CCTVDominationAutoProtocol
        {
            @Locale("CCTVServerEditor.ipAddress")
            @ComponentEditor("IpV4TextField")
            public final String host;

            @Locale("CCTVServerEditor.port")
            @ComponentEditor("PortEditor")
            public final int port;

            @Locale("CCTVServerEditor.passwd")
            @ComponentEditor("PasswordField")
            public final String password;

            public TCP(String host, int port, String password)
            {
                this.host = host;
                this.port = port;
                this.password = password;
            }
        }

        @Locale("CCTVServerEditor.DominationAuto.Protocol.HTTP_REST")
        public static class HttpRest extends CCTVDominationAutoProtocol
        {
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

            public HttpRest(String host, int port, String login, String password)
            {
                this.host = host;
                this.port = port;
                this.login = login;
                this.password = password;
            }
        }
    }

    /**
     * False only when the constructor built an HTTP REST only panel; cfgToPanel then skips the TCP
     * form.
     */
    boolean enableTCP = true;

    public CCTVDominationAutoEditor(CCTVServer server)
    {
        super(server);
        setLayout(new GridBagLayout());

        // Extra height is added only when the protocol choice is shown.
        int extraHeight = 0;

        // если этот сервер не TCP, а TCP-сервер DOMINATION_AUTO уже настроен, доступен только HTTP REST
        if (Protocol.fromString(server.getParam1()) != Protocol.TCP &&
                CCTVServersManager.get().getServers().stream().anyMatch(item -> item.getServerType() == CCTVServer.CCTVServerType.DOMINATION_AUTO && Protocol.fromString(item.getParam1()) == Protocol.TCP))
        {
            // Reached when this entry's param1 names HTTP_REST and some Domination Auto server has
            // a param1 of TCP, missing or unknown, all of which fromString maps to TCP.
            editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVDominationAutoProtocol.HttpRest.class);
            enableTCP = false;
        } else
        {
            // Otherwise the full protocol choice is built; this is always the case when this entry
            // itself counts as TCP.
            editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVDominationAutoProtocol.class);
            extraHeight = 30;
        }
        this.add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, getPreferredSize().height + extraHeight);
    }

    @Override
    public void cfgToPanel()
    {
        // An entry of another type is shown with the default Domination Auto server's values.
        CCTVServer server = this.server.getServerType() == CCTVServer.CCTVServerType.DOMINATION_AUTO ? this.server : CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.DOMINATION_AUTO);

        // текущий протокол подставляется последним
        final Protocol currentProtocol = Protocol.fromString(server.getParam1());
        // Both branches feed the shared values into each offered form, so a TCP entry switched to
        // HTTP REST in the panel starts with its IP, port, password and stored login.
        if (currentProtocol == Protocol.TCP)
        {
            editor.setData(new CCTVDominationAutoProtocol.HttpRest(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));
            editor.setData(new CCTVDominationAutoProtocol.TCP(server.getIP(), server.getPort(), server.getPasswd()));
        } else
        {
            // An HTTP REST only panel has no TCP form to fill.
            if (enableTCP)
            {
                editor.setData(new CCTVDominationAutoProtocol.TCP(server.getIP(), server.getPort(), server.getPasswd()));
            }
            editor.setData(new CCTVDominationAutoProtocol.HttpRest(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));
        }
    }

    @Override
    public void panelToCfg()
    {
        try
        {
            // If getData throws IncompleteEntityException, the entry stays unchanged and the
            // errors are shown.
            final CCTVDominationAutoProtocol data = (CCTVDominationAutoProtocol) editor.getData();
            if (data instanceof CCTVDominationAutoProtocol.TCP)
            {
                // TCP writes no login, so the entry's previous login stays stored.
                CCTVDominationAutoProtocol.TCP tcp = (CCTVDominationAutoProtocol.TCP) data;
                server.setIP(tcp.host);
                server.setPort(tcp.port);
                server.setPasswd(tcp.password);
                server.setParam1(Protocol.TCP.name());
            } else
            {
                // Any result that is not TCP is taken to be HttpRest.
                CCTVDominationAutoProtocol.HttpRest httpRest = (CCTVDominationAutoProtocol.HttpRest) data;
                server.setIP(httpRest.host);
                server.setPort(httpRest.port);
                server.setLogin(httpRest.login);
                server.setPasswd(httpRest.password);
                server.setParam1(Protocol.HTTP_REST.name());
            }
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
