/*
 * Edits the settings of an AXXON_NEXT CCTV server: host, HTTP port, RTSP port, server prefix,
 * login, password and video protocol. Three of these sit in generic param slots: the RTSP port as
 * text in param 3, the prefix in param 1 and the protocol name in param 2. cfgToPanel reads the
 * defaults of the AXXON_NEXT server when the edited server has another type, and panelToCfg writes
 * every field back into the edited server. Each form edit notifies this editor's change listeners.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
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
import java.util.Arrays;

public class CCTVAxxonEditor extends CCTVServerParamsEditor
{
	private final SwingPanelDataEditor<CCTVAxxon> editor;

	public CCTVAxxonEditor(CCTVServer server)
	{
		super(server);
		setLayout(new GridBagLayout());
		this.editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVAxxon.class);
		add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		editor.addNotifierListener(this::notifyChangeListeners);
		// The height is 30 above the preferred height, so this form is taller than the other
		// server editors.
		setSize(365, getPreferredSize().height + 30);
	}

	@Override
	public void cfgToPanel()
	{
		final CCTVServer settings;
		if (server.getServerType() != CCTVServerType.AXXON_NEXT)
		{
			settings = CCTVServersManager.get().getDefaultServer(CCTVServerType.AXXON_NEXT);
		}
		else
		{
			settings = server;
		}
		// Param 3 holds the RTSP port as text, with 554 passed as the default; param 2 goes
		// through Protocol.fromString, so an unknown value shows HTTP.
		editor.setData(new CCTVAxxon(settings.getIP(), settings.getPort(), Common.getOrDefaultSafe(() -> Integer.valueOf(settings.getParam3()), 554), settings.getParam1(),
			settings.getLogin(), settings.getPasswd(), Protocol.fromString(settings.getParam2())));
	}

	@Override
	public void panelToCfg()
	{
		try
		{
			final CCTVAxxon data = editor.getData();
			server.setIP(data.host);
			server.setPort(data.port);
			// Written as decimal text so that cfgToPanel can read it back with Integer.valueOf.
			server.setParam3(String.valueOf(data.rtspPort));
			server.setParam1(data.serverPrefix);
			server.setLogin(data.login);
			server.setPasswd(data.password);
			// name() is stored instead of toString(), since toString gives a localized label and
			// fromString matches names only.
			server.setParam2(data.videoProtocol.name());
		}
		catch (IncompleteEntityException ie)
		{
			ie.showErrors();
		}
	}

	@Override
	public boolean containsUnsavedChanges()
	{
		return editor.isChanged();
	}

	public static enum Protocol
	{
		HTTP, RTSP;

		@Override
		public String toString()
		{
			// Each constant takes its label from its own resource key, for example
			// "CCTVServerEditor.AxxonServer.Protocol.RTSP".
			return Common.getStr("CCTVServerEditor.AxxonServer.Protocol." + name());
		}

		public static Protocol fromString(String value)
		{
			// Matching is exact and case-sensitive: "RTSP" gives RTSP, while "rtsp", an empty
			// string or null all fall back to HTTP.
			return Arrays.stream(values())
				.filter(prot -> prot.name().equals(value))
				.findFirst()
				.orElse(HTTP);
		}
	}

	/**
	 * Immutable snapshot of every form value, passed between the server settings and the generated
	 * panel.
	 */
	public static class CCTVAxxon
	{
		@Locale("CCTVServerEditor.ipAddress")
		@ComponentEditor("IpV4TextField")
		public final String host;

		@Locale("CCTVServerEditor.AxxonServer.HTTP.Port")
		@ComponentEditor("PortEditor")
		public final int port;

		@Locale("CCTVServerEditor.AxxonServer.RTSP.Port")
		@ComponentEditor("PortEditor")
		public final int rtspPort;

		@Locale("CCTVServerEditor.AxxonServerPrefix")
		@ComponentEditor("TextField")
		public final String serverPrefix;

		@Locale("CCTVServerEditor.login")
		@ComponentEditor("TextField")
		public final String login;

		@Locale("CCTVServerEditor.passwd")
		@ComponentEditor("PasswordField")
		public final String password;

		@Locale(value = "CCTVServerEditor.AxxonServer.Protocol", help = "CCTVServerEditor.AxxonServer.RTSP.RequiredVersion")
		@ComponentEditor("ComboBox CCTVAxxon")
		public final Protocol videoProtocol;

		public CCTVAxxon(String host, int port, int rtspPort, String serverPrefix, String login, String password, Protocol videoProtocol)
		{
			this.host = host;
			this.port = port;
			this.rtspPort = rtspPort;
			this.serverPrefix = serverPrefix;
			this.login = login;
			this.password = password;
			this.videoProtocol = videoProtocol;
		}
	}
}
