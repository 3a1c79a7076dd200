package com.zennenia.tc.param.onec;

import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;

/**
 * How a 1C 8 infobase is reached, chosen in a combo box with a generated editor for each way: a
 * file infobase in a folder, or an infobase on a 1C server.
 */
public abstract class OnecConnectionMethod {

	/**
	 * Locale names the resource key of the label. ComponentEditor names the kind of editor built
	 * for the field.
	 */
	@Locale("OnecParams.FileMethod")
	public static class FileMethod extends OnecConnectionMethod {
		/**
		 * The fields are final and set only by the constructor.
		 */
		@Locale("OnecParams.FileDbPath")
		@ComponentEditor("DirectoryChooser")
		public final String path;

		@Locale("OnecParams.User")
		@ComponentEditor("TextField")
		public final String user;

		@Locale("OnecParams.Password")
		@ComponentEditor("PasswordField")
		public final String password;

		public FileMethod(String path, String user, String password) {
			this.path = path;
			this.user = user;
			this.password = password;
		}
	}

	/**
	 * Shares the User and Password keys and editors with FileMethod.
	 */
	@Locale("OnecParams.NetMethod")
	public static class ClientServerMethod extends OnecConnectionMethod {
		@Locale("OnecParams.Server")
		@ComponentEditor("TextField")
		public final String server;

		@Locale("OnecParams.DbRef")
		@ComponentEditor("TextField")
		public final String infobase;

		@Locale("OnecParams.User")
		@ComponentEditor("TextField")
		public final String user;

		@Locale("OnecParams.Password")
		@ComponentEditor("PasswordField")
		public final String password;

		public ClientServerMethod(String server, String infobase, String user, String password) {
			this.server = server;
			this.infobase = infobase;
			this.user = user;
			this.password = password;
		}
	}
}
