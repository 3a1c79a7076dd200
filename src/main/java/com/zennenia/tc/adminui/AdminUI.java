/*
 * Runs the admin tool as either a tabbed Swing window or a command-line run, chosen by whether
 * main gets any arguments. main first checks that a non-Windows process runs as root and loads the
 * native library on Windows. It then sets up SQL connections from DbUsersCfg, checks the installed
 * files unless importing, and writes the defaults file. On Windows it opens the service control
 * connection before either branch runs. In the window, ServiceMonitor calls call() to refresh tabs
 * that follow service state, and a tab reporting an entity change calls call(source) so the other
 * tabs reload.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Main;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.tab.AdminUITab;
import com.zennenia.tc.adminui.tab.CentralServerConnectionTab;
import com.zennenia.tc.adminui.tab.DatabaseTab;
import com.zennenia.tc.adminui.tab.DeviceConfTab;
import com.zennenia.tc.adminui.tab.PortTab;
import com.zennenia.tc.adminui.tab.SecurityTab;
import com.zennenia.tc.adminui.tab.StateTab;
import com.zennenia.tc.adminui.tab.VisitRequestTab;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.platform.win32.RegistryTool;
import com.zennenia.tc.platform.win32.WinError;
import com.zennenia.tc.platform.win32.WinTools;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class AdminUI extends JFrame implements Notifier.Callback, EntityNotifier.Callback<AdminUITab>
{
	/**
	 * Notifier callback registered with ServiceMonitor in initServiceMonitor; it refreshes only
	 * the tabs that opt into service-state changes.
	 */
	@Override
	public void call()
	{
		updateData();
	}

	/**
	 * Entity callback registered for each tab in addTab; the source tab is skipped, so with the
	 * seven tabs built in the constructor six get updateTabData.
	 */
	@Override
	public void call(AdminUITab source)
	{
		tabs.forEach(tab ->
		{
			if (tab != source) {
				tab.updateTabData();
			}
		});
	}

	/**
	 * Also called once at the end of the constructor, after all tabs exist and the monitor
	 * listener is registered.
	 */
	protected void updateData()
	{
		for (AdminUITab tab : tabs)
		{
			if (tab.isListenServiceStateChange())
				tab.updateTabData();
		}
	}

	private final JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Filled only through addTab, so it holds the same tabs in the same order as tabbedPane, and
	 * each one is registered for entity callbacks.
	 */
	private final Collection<AdminUITab> tabs = new ArrayList<>();

	protected AdminUI()
	{
		super(Common.getStr("AdminUI.Title"));

		getContentPane().setLayout(new BorderLayout());

		tabbedPane.putClientProperty("JTabbedPane.tabHeight", 16);

		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		addTab(new StateTab(this), Common.getStr("AdminUI.Tab.State"));
		addTab(new DatabaseTab(this), Common.getStr("AdminUI.Tab.Db"));
		addTab(new DeviceConfTab(this), Common.getStr("AdminUI.Tab.DeviceConf"));
		addTab(new SecurityTab(this), Common.getStr("AdminUI.Tab.Security"));
		addTab(new PortTab(this), Common.getStr("AdminUI.Tab.PortTab"));
		addTab(new VisitRequestTab(this), Common.getStr("AdminUI.Tab.VisitRequestTab"));
		addTab(new CentralServerConnectionTab(this), Common.getStr("AdminUI.Tab.CentralServerConnection"));

		// The window has a fixed size and is centred; on a 1920x1080 screen x = (1920-515)/2 = 702
		// after the int cast and y = (1080-485)/2 = 297.
		final int iWidth = 515;
		final int iHeight = 485;
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds(new Rectangle((int)((screenDim.getWidth()-iWidth)/2), (int)((screenDim.getHeight()-iHeight)/2), iWidth, iHeight));
		setResizable(false);
		setIconImage(Common.createImageIcon("icon-main.gif").getImage());

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing the window ends the program through Common.exit with the default code,
				// so the close operation is set to do nothing rather than dispose the frame.
				Common.exit(SystemExitCode.DEFAULT.getExitCode());
			}
		});
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		initServiceMonitor();

		updateData();
	}

	/**
	 * The order of addTab calls sets the order of tabs in the pane and the order in which
	 * callbacks refresh them.
	 */
	private void addTab(AdminUITab tab, String title)
	{
		tabbedPane.add(title, tab);
		tabs.add(tab);
		tab.addEntityListener(this);
	}

	private void initServiceMonitor()
	{
		ServiceMonitor.get().addNotifierListener(this);
	}

	/**
	 * Returns at once when the configuration flag is set. Otherwise it builds the list of required
	 * paths for the current OS and passes each missing one, appended to the localized message, to
	 * fatalErrorNoOwner.
	 */
	public static void checkInstallation() throws RegistryTool.RegistryException
	{
		if (Configuration.get().getValueBoolean("AdminUI.SuppressCheckInstallation"))
		{
			return;
		}

		String root = Common.getRootPath();

		List<String> files = new ArrayList<>();
		// On Windows every path is under the install root, and the extra DLL set is required only
		// when the registry value "Architecture" reads "32".
		if (Common.getOsType() == OsType.WINDOWS)
		{
			if (RegistryTool.get().readRegistryValueAsString("Architecture").equals("32")) {
				files.add(root + "/server/sphinxd/boost_chrono-vc140-mt-x32-1_81.dll");
				files.add(root + "/server/sphinxd/sqlite3.dll");
				files.add(root + "/server/sphinxd/msvcp120.dll");
				files.add(root + "/server/sphinxd/msvcr120.dll");
				files.add(root + "/server/sphinxd/msvcr71.dll");
				files.add(root + "/server/sphinxd/fbclient.dll");
				files.add(root + "/server/sphinxd/iidk.dll");
				files.add(root + "/server/sphinxd/libcrypto-1_1.dll");
				files.add(root + "/server/sphinxd/libgcc_s_dw2-1.dll");
				files.add(root + "/server/sphinxd/libgcc_s_sjlj-1.dll");
				files.add(root + "/server/sphinxd/libmysql.dll");
				files.add(root + "/server/sphinxd/libssl-1_1.dll");
				files.add(root + "/server/sphinxd/libusb-1.0.dll");
				files.add(root + "/server/sphinxd/pfs100.dll");
				files.add(root + "/server/sphinxd/prosoftsdk.dll");
			}
			// Directories are listed alongside files; File.exists is true for either.
			files.add(root + "/server/autobackup");
			files.add(root + "/server/sphinxd/logs");
			files.add(root + "/server/sphinxd/wdtlogs");
			files.add(root + "/server/sphinxd/avcodec-57.dll");
			files.add(root + "/server/sphinxd/avformat-57.dll");
			files.add(root + "/server/sphinxd/avutil-55.dll");
			files.add(root + "/server/sphinxd/axiom.dll");
			files.add(root + "/server/sphinxd/axis2_engine.dll");
			files.add(root + "/server/sphinxd/axis2_parser.dll");
			files.add(root + "/server/sphinxd/axutil.dll");
			files.add(root + "/server/sphinxd/facesdk.dll");
			files.add(root + "/server/sphinxd/FTD2XX.dll");
			files.add(root + "/server/sphinxd/guththila.dll");
			files.add(root + "/server/sphinxd/hasp_rt.exe");
			files.add(root + "/server/sphinxd/libcurl.dll");
			files.add(root + "/server/sphinxd/libpq.dll");
			files.add(root + "/server/sphinxd/neethi.dll");
			files.add(root + "/server/sphinxd/rabbitmq.4.dll");
			files.add(root + "/server/sphinxd/SimpleAmqpClient.7.dll");
			files.add(root + "/server/sphinxd/sphinxd.cfg");
			files.add(root + "/server/sphinxd/sphinxd.exe");
			files.add(root + "/server/sphinxd/swresample-2.dll");
			files.add(root + "/server/sphinxd/swscale-4.dll");
			files.add(root + "/server/sphinxd/wdt3.exe");
			files.add(root + "/server/mysqld/bin/mysqld.exe");
			files.add(root + "/server/mysqld/bin/sphinx.ini");
			files.add(root + "/server/mysqld/data");
			files.add(root + "/server/mysqld/share");
			files.add(root + "/server/mysql.exe");
			files.add(root + "/server/mysqldump.exe");
			files.add(root + "/gui/abbyy/sdk152/ABBYY.Objects.dll");
			files.add(root + "/gui/abbyy/sdk152/ABBYY.PassportReaderSdk.dll");
			files.add(root + "/gui/abbyy/sdk152/ABBYY.Recognition.dll");
			files.add(root + "/gui/abbyy/sdk152/ABBYY.TemplateStorage.dll");
			files.add(root + "/gui/abbyy/sdk152/ABBYY.Tools.dll");
			files.add(root + "/gui/abbyy/sdk152/AbbyyAdapter.exe");
			files.add(root + "/gui/abbyy/sdk150/ABBYY.Objects.dll");
			files.add(root + "/gui/abbyy/sdk150/ABBYY.PassportReaderSdk.dll");
			files.add(root + "/gui/abbyy/sdk150/ABBYY.Recognition.dll");
			files.add(root + "/gui/abbyy/sdk150/ABBYY.TemplateStorage.dll");
			files.add(root + "/gui/abbyy/sdk150/ABBYY.Tools.dll");
			files.add(root + "/gui/abbyy/sdk150/AbbyyAdapter.exe");
			files.add(root + "/gui/content-ai/sdk155/PassportReader.Objects.dll");
			files.add(root + "/gui/content-ai/sdk155/PassportReader.SDK.dll");
			files.add(root + "/gui/content-ai/sdk155/PassportReader.Recognition.dll");
			files.add(root + "/gui/content-ai/sdk155/PassportReader.TemplateStorage.dll");
			files.add(root + "/gui/content-ai/sdk155/PassportReader.Tools.dll");
			files.add(root + "/gui/content-ai/sdk155/ContentAIAdapter.exe");
			files.add(root + "/FTD2XX.dll");
			files.add(root + "/BiosmartFaceSdk.dll");
			files.add(root + "/facebsmathsdk.dll");
			files.add(root + "/guinative.dll");
			files.add(root + "/guinative_scapi.dll");
			files.add(root + "/gui/abbyy/sdk152/Interop.FCEngine.dll");
			files.add(root + "/gui/abbyy/sdk150/Interop.FCEngine.dll");
			files.add(root + "/gui/content-ai/sdk155/Interop.FCEngine.dll");
			files.add(root + "/jacob-1.15-M4-x86.dll");
			files.add(root + "/jmjpeg.dll");
			files.add(root + "/jmmpegv.dll");
			files.add(root + "/jmutil.dll");
			files.add(root + "/jmvcm.dll");
			files.add(root + "/jmvfw.dll");
			files.add(root + "/jRegistryKey.dll");
			files.add(root + "/libusb-1.0.dll");
			files.add(root + "/msvcp60.dll");
			files.add(root + "/msvcp140.dll");
			files.add(root + "/msvcr100.dll");
			files.add(root + "/msvcr71.dll");
			files.add(root + "/msvcrt.dll");
			files.add(root + "/ntlmauth.dll");
			files.add(root + "/opencv_world411.dll");
			files.add(root + "/ScProxy.dll");
			files.add(root + "/spnxreader.dll");
			files.add(root + "/vcomp140.dll");
			files.add(root + "/vcruntime140.dll");
			files.add(root + "/gui/bin/show1c.exe");
		}
		else
		{
			// Outside Windows these server paths are absolute system locations, not under the
			// install root.
			files.add("/etc/sphinx/sphinxd.cfg");
			files.add("/usr/sbin/sphinxd");
			files.add("/usr/sbin/sphinxd_safe");
			files.add("/usr/sbin/sphinxd");
			files.add("/var/log/sphinx");
		}
		// These jars are required on every OS, under the install root.
		files.add(root + "/gui/lib/readerframework-1.0.7.jar");
		files.add(root + "/gui/lib/spnxreader-1.0.jar");
		files.add(root + "/gui/lib/jacob.jar");
		files.add(root + "/gui/lib/jh.jar");
		files.add(root + "/gui/lib/jxl.jar");
		files.add(root + "/gui/lib/log4j-api-2.17.1.jar");
		files.add(root + "/gui/lib/log4j-core-2.17.1.jar");
		files.add(root + "/gui/lib/jRegistryKey.jar");
		files.add(root + "/gui/lib/mysql-connector-j-8.0.31.jar");
		files.add(root + "/gui/lib/jtds-1.2.5.jar");
		files.add(root + "/gui/lib/jcifs-1.3.17.jar");
		files.add(root + "/gui/lib/jssc-2.9.6.jar");

		for (String sFile : files)
		{
			if (!new File(sFile).exists())
				Common.fatalErrorNoOwner(Common.getStr("AdminUI.error.badInstallation") + " " + sFile);
		}
	}

	/**
	 * Only on Windows, and only when the file is absent, writes a defaults file made of one
	 * include line that points at sphinx.ini under the install root; an existing file is never
	 * overwritten.
	 */
	public static void createAggregateFile()
	{
		if (Common.getOsType() == OsType.WINDOWS)
		{
			Path defaultsFile = Paths.get(ServiceCommon.getMysqlDefaultsFile());

			if (Files.notExists(defaultsFile))
			{
				// US-ASCII is the fallback when the windows-1251 charset is unavailable, and the
				// line is written in whichever charset is left.
				Charset charset = StandardCharsets.US_ASCII;
				try {
					charset = Charset.forName("windows-1251");
				}
				catch (UnsupportedCharsetException ex) {}
				try
				{
					List<String> lines = new ArrayList<>();
					lines.add("!include " + Common.getRootPath() + "/server/mysqld/bin/sphinx.ini");
					Files.write(defaultsFile, lines, charset);
				}
				catch (IOException ex)
				{
					// A write failure is fatal; the file path is substituted into the localized
					// format string.
					Common.fatalErrorNoOwner(String.format(Common.getStr("AdminUI.error.FailedToCreateFile"), defaultsFile));
				}
			}
		}
	}

	public static void main(String[] argv)
	{
		Main.readBuildParams();

		// Any argument selects command-line mode, and a null or empty argv opens the window.
		AppTypeHolder.AppType appType = (argv == null || argv.length <= 0) ? AppTypeHolder.AppType.ADMIN_UI : AppTypeHolder.AppType.ADMIN_UI_CMD;
		AppTypeHolder.setAppType(appType);

		int exitCode = SystemExitCode.DEFAULT.getExitCode();

		if (Common.getOsType() != OsType.WINDOWS)
		{
			// Outside Windows the process must run as root, judged by the user.name system
			// property.
			if (!System.getProperty("user.name").equals("root")) {
				Common.fatalErrorNoOwner(Common.getStr("AdminUI.FailedToRunAsRoot"));
			}
		}

		if (Common.getOsType() == OsType.WINDOWS)
		{
			try
			{
				// A load failure or exception here is only logged, so startup goes on; the debug
				// log path sits under the user's home directory.
				System.loadLibrary("guinative");
				if (Configuration.get().getValueBoolean("NativeDebugLog"))
				{
					String fn = Common.getUserHomePath() + "\\.sphinxclient\\guinative.log";
					System.out.println("NativeDebugLog. fn=" + fn);
					WinTools.setDebugLogFile(fn);
				}
			}
			catch (Exception | UnsatisfiedLinkError ex) {
				Common.logException(ex);
			}
		}

		// Connection settings are loaded before the installation check and before either mode
		// runs.
		DbUsersCfg dbUsersCfg = new DbUsersCfg();
		dbUsersCfg.loadFromCfg();
		SqlConnectionFactory.init(dbUsersCfg);

		// Import mode skips only the installation check; createAggregateFile and the rest still
		// run.
		boolean isImport = argv != null && argv.length > 0 && argv[0].equals("importDbToUpdate");

		if (!isImport) {
			try
			{
				checkInstallation();
			}
			catch (RegistryTool.RegistryException ex)
			{
				Common.logException(ex);
				Common.fatalErrorNoOwner(ex.getInfo());
			}
		}

		createAggregateFile();

		if (Common.getOsType() == OsType.WINDOWS)
		{
			try
			{
				// Failing to open the service control manager is fatal in both modes.
				ScmConnection.open();
			}
			catch (WinError ex)
			{
				Common.fatalErrorNoOwner(Common.getStr("AdminUI.FailedToOpenScm"));
			}
		}

		if (AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI_CMD)
		{
			CommandLine cl = new CommandLine();
			try
			{
				cl.execute(argv);
			}
			catch (Exception ex)
			{
				// Any exception from the command turns into the UNKNOWN_ERROR exit code; a normal
				// return keeps the default code.
				exitCode = SystemExitCode.UNKNOWN_ERROR.getExitCode();
				ex.printStackTrace();
			}

			if (Common.getOsType() == OsType.WINDOWS)
			{
				try
				{
					// Errors on close are ignored, since Common.exit follows right after.
					ScmConnection.close();
				}
				catch (WinError ex) {}
			}

			Common.exit(exitCode);
		}
		else
		{
			// The date/time pickers' formats, before the first window is built, as the client sets them.
			Main.setPickerFormats();
			AdminUI instance = new AdminUI();
			instance.setVisible(true);
			// The main thread stays in this loop with one-second sleeps and never returns from
			// main; the window path ends through Common.exit, as windowClosing calls it.
			while (true) {
				Common.sleep(1000L);
			}
		}
	}
}
