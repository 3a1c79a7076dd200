/*
 * Trassir parameter editor built from a form generated out of the annotated CCTVTrassir classes.
 * The form offers a version 2 field set and a version 3 field set. cfgToPanel maps the server's
 * IP, port, login, password and four param columns into one of these data objects, and panelToCfg
 * maps them back. Param1 holds the events port for version 2 and the video port for version 3.
 * Param2 holds the version string, Param3 the face recognition flag, and Param4 the SDK password.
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

public class CCTVTrassirEditor extends CCTVServerParamsEditor {
    /**
     * toString is the text shown to users, and toDbString is the value stored in Param2. V3
     * displays as "3.x, 4.x" but is stored as "3.x".
     */
    private enum Version {
        V2 {
            @Override
            public String toString() {
                return "2.x";
            }

            @Override
            public String toDbString() {
                return "2.x";
            }
        },
        V3 {
            @Override
            public String toString() {
                return "3.x, 4.x";
            }

            @Override
            public String toDbString() {
                return "3.x";
            }
        };

        public abstract String toString();

        public abstract String toDbString();

        /**
         * Only the exact string "2.x" yields V2; anything else, including null or an empty column,
         * yields V3. Null does not throw because equals is called on the literal.
         */
        public static Version fromDbString(String dbValue) {
            return "2.x".equals(dbValue) ? V2 : V3;
        }
    }

    /**
     * Locale supplies label keys and ComponentEditor names the widget for the generator. getData
     * returns an instance of one of the two nested subclasses, which panelToCfg relies on.
     */
    @Locale("CCTVServerEditor.serverVersion")
    @ComponentEditor("ComboBoxWithGeneratedEditors CCTVTrassir")
    public static abstract class CCTVTrassir {
        @Locale("CCTVServerEditor.CCTVTrassirV2")
        public static class CCTVTrassirV2 extends CCTVTrassir {
            @Locale("CCTVServerEditor.ipAddress")
            @ComponentEditor("IpV4TextField")
            public final String host;
            @Locale("CCTVServerEditor.portHttp")
            @ComponentEditor("PortEditor")
            public final int port;
            @Locale("CCTVServerEditor.portEvents")
            @ComponentEditor("PortEditor")
            public final int portEvents;
            @Locale("CCTVServerEditor.login")
            @ComponentEditor("TextField")
            public final String login;
            @Locale("CCTVServerEditor.passwd")
            @ComponentEditor("PasswordField")
            public final String password;
            @Locale("TrassirParamsPanel.SdkPassword")
            @ComponentEditor("PasswordField")
            public final String passwordSdk;

            public CCTVTrassirV2(String host, int port, int portEvents, String login, String password, String passwordSdk) {
                this.host = host;
                this.port = port;
                this.portEvents = portEvents;
                this.login = login;
                this.password = password;
                this.passwordSdk = passwordSdk;
            }
        }

        @Locale("CCTVServerEditor.CCTVTrassirV3")
        public static class CCTVTrassirV3 extends CCTVTrassir {
            @Locale("CCTVServerEditor.ipAddress")
            @ComponentEditor("IpV4TextField")
            public final String host;
            @Locale("CCTVServerEditor.portHttp")
            @ComponentEditor("PortEditor")
            public final int port;
            @Locale("CCTVServerEditor.portVideo")
            @ComponentEditor("PortEditor")
            public final int portVideo;
            @Locale("CCTVServerEditor.login")
            @ComponentEditor("TextField")
            public final String login;
            @Locale("CCTVServerEditor.passwd")
            @ComponentEditor("PasswordField")
            public final String password;
            @Locale("TrassirParamsPanel.SdkPassword")
            @ComponentEditor("PasswordField")
            public final String passwordSdk;
            @Locale("CCTVServerEditor.UseFaceRecogn")
            public final boolean useFaceRecogn;

            public CCTVTrassirV3(String host, int port, int portVideo, String login, String password, String passwordSdk, boolean useFaceRecogn) {
                this.host = host;
                this.port = port;
                this.portVideo = portVideo;
                this.login = login;
                this.password = password;
                this.passwordSdk = passwordSdk;
                this.useFaceRecogn = useFaceRecogn;
            }
        }
    }


    private final SwingPanelDataEditor<CCTVTrassir> editor;

    public CCTVTrassirEditor(CCTVServer server) {
        super(server);
        setLayout(new GridBagLayout());
        // The form's fields are created from the annotations on CCTVTrassir and its nested
        // classes.
        editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVTrassir.class);
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Edits in the generated form are reported as changes of this editor.
        editor.addNotifierListener(this::notifyChangeListeners);
        setSize(365, (int) getPreferredSize().getHeight() + 30);
    }

    @Override
    public void cfgToPanel() {
        CCTVServer settings;
        // If the user switched another server to Trassir, the manager's default Trassir server
        // supplies the starting values.
        if (server.getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.TRASSIR);
        }
        Version version = Version.fromDbString(settings.getParam2());

        // Both variants are filled. The V2 events port is taken from Param1 only for a V2 server,
        // with 1 passed to getOrDefaultSafe as the default. For a V3 server it is 10000.
        editor.setData(new CCTVTrassir.CCTVTrassirV2(settings.getIP(),
                settings.getPort(),
                version == Version.V3 ? 10000 : Common.getOrDefaultSafe(() -> Integer.parseInt(settings.getParam1()), 1),
                settings.getLogin(),
                settings.getPasswd(),
                settings.getParam4()));

        // For a V3 server the video port comes from Param1, with default 10000; for a V2 server it
        // is 555. The face recognition box is ticked only when Param3 is exactly "1".
        editor.setData(new CCTVTrassir.CCTVTrassirV3(settings.getIP(),
                settings.getPort(),
                version == Version.V2 ? 555 : Common.getOrDefaultSafe(() -> Integer.parseInt(settings.getParam1()), 10000),
                settings.getLogin(),
                settings.getPasswd(),
                settings.getParam4(),
                "1".equals(settings.getParam3())));
        // Repeats the V2 data with the same values, so that for a V2 server the V2 object is the
        // last one passed to setData.
        if (version == Version.V2) {
            editor.setData(new CCTVTrassir.CCTVTrassirV2(settings.getIP(),
                    settings.getPort(),
                    Common.getOrDefaultSafe(() -> Integer.parseInt(settings.getParam1()), 1),
                    settings.getLogin(),
                    settings.getPasswd(),
                    settings.getParam4()));
        }
    }

    @Override
    public void panelToCfg() {
        try {
            // If the form is incomplete, getData throws before any setter runs, so the server is
            // left unchanged and only the errors are shown.
            CCTVTrassir data = editor.getData();
            if (data instanceof CCTVTrassir.CCTVTrassirV2) {
                CCTVTrassir.CCTVTrassirV2 v2 = (CCTVTrassir.CCTVTrassirV2) data;
                server.setIP(v2.host);
                server.setPort(v2.port);
                server.setLogin(v2.login);
                server.setPasswd(v2.password);
                server.setParam1("" + v2.portEvents);
                server.setParam2(Version.V2.toDbString());
                // Version 2 has no face recognition option, so the flag is stored as "0".
                server.setParam3("0");
                server.setParam4(v2.passwordSdk);
            } else {
                // Any data that is not V2 is treated as V3.
                CCTVTrassir.CCTVTrassirV3 v3 = (CCTVTrassir.CCTVTrassirV3) data;
                server.setIP(v3.host);
                server.setPort(v3.port);
                server.setLogin(v3.login);
                server.setPasswd(v3.password);
                // For example, V3 with video port 555 and face recognition on stores Param1 "555",
                // Param2 "3.x" and Param3 "1".
                server.setParam1("" + v3.portVideo);
                server.setParam2(Version.V3.toDbString());
                server.setParam3(v3.useFaceRecogn ? "1" : "0");
                server.setParam4(v3.passwordSdk);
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
