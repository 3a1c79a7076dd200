/*
 * Edits one Beward-type CCTV server entry through a panel generated from the annotated CCTVBeward
 * value class, with a button below it that asks the server to reset the device. cfgToPanel copies
 * the entry's IP, port, login, password and its generic param1 to param4 slots into a CCTVBeward
 * and hands it to the editor. panelToCfg reads the edited CCTVBeward back and writes the same
 * slots. Param1 holds the RTSP port, param2 the auth type name, param3 the service host and param4
 * the service port, all as strings. Edits in the panel are forwarded to the superclass change
 * listeners.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;

public final class CCTVBewardEditor extends CCTVServerParamsEditor
{
    /**
     * Generated from CCTVBeward.class in the constructor; it holds the form state between
     * cfgToPanel and panelToCfg.
     */
    private final SwingPanelDataEditor<CCTVBeward> editor;

    /**
     * The constant names are the exact strings that panelToCfg stores in param2, and they are also
     * the suffix of the locale keys.
     */
    public enum HttpAuthTypes
    {
        // тип аутентификации
        NONE, BASIC;

        @Override
        public String toString()
        {
            // The label is looked up by a key built from the constant name, e.g. NONE reads
            // CCTVBewardEditor.HttpAuthType.NONE.
            return Common.getStr("CCTVBewardEditor.HttpAuthType." + this.name());
        }
    }

    /**
     * Each subclass is one choice for the authType field; only Basic carries fields to fill in.
     */
    @SuppressWarnings("unused")
    public static abstract class HttpAuthType
    {
        @Locale("CCTVBewardEditor.HttpAuthType.NONE")
        public static class None extends HttpAuthType
        {
        }

        @Locale("CCTVBewardEditor.HttpAuthType.BASIC")
        public static class Basic extends HttpAuthType
        {
            @Locale("CCTVBewardEditor.User")
            @ComponentEditor("TextField")
            public final String user;

            @Locale("CCTVBewardEditor.Password")
            @ComponentEditor("PasswordField")
            public final String password;

            public Basic(String user, String password)
            {
                this.user = user;
                this.password = password;
            }
        }

    }

    public static class CCTVBeward
    {
        // IP адрес
        @Locale("CCTVBewardEditor.Ip")
        @ComponentEditor("IpV4TextField")
        public final String host;

        // порт http
        @Locale("CCTVBewardEditor.HttpPort")
        @ComponentEditor("PortEditor")
        public final int httpPort;

        // порт rtsp
        @Locale("CCTVBewardEditor.RtspPort")
        @ComponentEditor("PortEditor")
        public final int rtspPort;

        // тип аутентификации
        @Locale("CCTVBewardEditor.AuthType")
        @ComponentEditor("ComboBoxWithGeneratedEditors HttpAuthType")
        public final HttpAuthType authType;

        // IP адрес службы
        @Locale("CCTVBewardEditor.ServiceAddress")
        @ComponentEditor("IpV4TextField")
        public final String serviceHost;

        // порт службы
        @Locale("CCTVBewardEditor.ServicePort")
        @ComponentEditor("PortEditor")
        public final int servicePort;

        public CCTVBeward(String host, int httpPort, int rtspPort, HttpAuthType authType, String serviceHost,
                int servicePort)
        {
            this.host = host;
            this.httpPort = httpPort;
            this.rtspPort = rtspPort;
            this.authType = authType;
            this.serviceHost = serviceHost;
            this.servicePort = servicePort;
        }
    }


    public CCTVBewardEditor(CCTVServer server)
    {
        super(server);
        setLayout(new GridBagLayout());

        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVBeward.class);
        this.add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JButton resetDeviceButton = new JButton(Common.getStr("CCTVBewardEditor.ResetButton"));
        // The reset request is sent only after the user confirms, and it carries this entry's id;
        // if building the message overruns its buffer, the exception is logged and nothing is
        // sent.
        resetDeviceButton.addActionListener(e -> {
            if (Common.askConfirm(this, Common.getStr("CCTVBewardEditor.ResetButton.Confirm")))
            {
                Message msg = new Message(20);
                try
                {
                    msg.putAsyncHeader(345);
                    msg.putInt(server.getId());
                    Server.get().sendAsync(msg);
                }
                catch (Message.EndOfBufferException ex)
                {
                    Common.logException(ex);
                }
            }
        });

        this.add(resetDeviceButton, new GridBagConstraints(0, 1, 1, 0, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 10), 0, 0));

        // Registered once the panel exists, so every edit made in it reaches the listeners of this
        // editor.
        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, getPreferredSize().height + 80);
    }

    @Override
    public void cfgToPanel()
    {
        CCTVServer server;
        // When the entry is not of Beward type, the form is filled from the default Beward server
        // instead, so a type switch starts from default values rather than another vendor's
        // settings.
        if (this.server.getServerType() == CCTVServer.CCTVServerType.BEWARD)
        {
            server = this.server;
        } else
        {
            server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.BEWARD);
        }

        // Only the exact string BASIC selects Basic with the stored login and password; NONE, any
        // other value and null all give None.
        final HttpAuthType authType = "BASIC".equals(server.getParam2()) ? new HttpAuthType.Basic(server.getLogin(), server.getPasswd()) : new HttpAuthType.None();
        // Example: a param1 of "8554" gives RTSP port 8554, while an empty or non-numeric param1
        // leaves 554, the fallback handed to getOrDefaultSafe; param4 falls back to 10892 in the
        // same way.
        editor.setData(new CCTVBeward(
                server.getIP(),
                server.getPort(),
                Common.getOrDefaultSafe(() -> Integer.valueOf(server.getParam1()), 554),
                authType,
                server.getParam3(),
                Common.getOrDefaultSafe(() -> Integer.parseInt(server.getParam4()), 10892)
        ));
    }

    @Override
    public void panelToCfg()
    {
        try
        {
            // If getData throws IncompleteEntityException, no setter has run yet, so the entry
            // stays unchanged and the errors are shown.
            final CCTVBeward data = editor.getData();

            final HttpAuthType authType = data.authType;
            server.setIP(data.host);
            server.setPort(data.httpPort);
            // Choosing None also blanks the login and password so old credentials are not kept;
            // any other subclass is cast to Basic.
            if (authType instanceof HttpAuthType.None)
            {
                server.setParam2("NONE");
                server.setLogin("");
                server.setPasswd("");
            } else
            {
                HttpAuthType.Basic basic = (HttpAuthType.Basic) authType;
                server.setParam2("BASIC");
                server.setLogin(basic.user);
                server.setPasswd(basic.password);
            }

            // Ports are written back as decimal strings, the form that cfgToPanel parses.
            server.setParam1(String.valueOf(data.rtspPort));

            server.setParam3(data.serviceHost);
            server.setParam4(String.valueOf(data.servicePort));
        }
        catch (IncompleteEntityException e)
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
