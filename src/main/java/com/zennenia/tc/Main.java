/*
 * Starts the desktop client. It reads the version and build numbers from bundled resources, turns
 * the command line into static mode flags, loads configuration, session, theme and picker formats,
 * and then either sends one report e-mail and exits or runs the interactive start-up. The
 * interactive path logs in and creates the global services in a fixed order while the splash
 * screen reports progress. It then builds the main window on the event thread and shows either a
 * full-screen screen chosen by a misc_ option or the main window. In the main-window path, the
 * main thread afterwards only sleeps.
 */
package com.zennenia.tc;

import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.event.action.CondActionExecOnClient;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.login.Login;
import com.zennenia.tc.misc.afp.AfpIssueFullscreen;
import com.zennenia.tc.misc.afp.AfpIssuePanel;
import com.zennenia.tc.misc.autowriteall.AutoWriteAll;
import com.zennenia.tc.misc.nexusevac.MiscNexusEvacAlarm;
import com.zennenia.tc.misc.ptsexitreasonstab.FullScreen;
import com.zennenia.tc.misc.tkpp.TkppFullScreen;
import com.zennenia.tc.misc.touchalm.TouchAlmFullscreen;
import com.zennenia.tc.misc.touchalm.TouchAlmPanel;
import com.zennenia.tc.platform.win32.WinTools;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.sm.Sm;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.SyncDbStateHolder;
import com.zennenia.tc.tools.email.EMailSender;
import com.zennenia.tc.view.ThemeManager;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class Main {
	public final static int REQUIRED_DB_VER = 392;
	
	/**
	 * Filled only by readBuildParams; until it runs both stay null, and getVersionStr would format
	 * them as the text null.
	 */
	private static String versionNumber;
	private static String buildNumber;
	
	/**
	 * These flags and credentials are set only by analizeCmdLine. Only one of its branches runs,
	 * so only the group for the first argument changes from its defaults.
	 */
	private static boolean ptsMode = false;	
	private static String ptsLogin = "";
    
    private static boolean autologinMode = false;
    private static String autologinLogin = "";
    private static String autologinPass = "";
    private static boolean fullScreen = false;

    /**
     * Set only by the emailActionID form; in that mode main exits before the splash screen, login
     * and window steps.
     */
    public static boolean isActionReportMode = false;
    private static String actionId = "";
    private static String actionEventDatetime = "";

    private static boolean miscTouchAlm = false;
    private static boolean miscAfpIssue = false;
    private static boolean miscTkpp = false;
    
    /**
     * Both resources are loaded into the same Properties object; version.number is taken after the
     * first load and build.number after the second. A missing resource makes getResource return
     * null, and the exception that follows is only logged. The null check below then reports any
     * missing value as a corrupted release.
     */
    public static void readBuildParams() {
        try {
            Properties xProperties = new Properties();
            URL url = Main.class.getResource("/resources/version.number");
            InputStream is = url.openStream();
            xProperties.load(is);
            versionNumber = xProperties.getProperty("version.number");

            url = Main.class.getResource("/resources/build.number");
            is = url.openStream();
            xProperties.load(is);
            buildNumber= xProperties.getProperty("build.number");
        } catch ( Exception xException ) {
            Common.logException( xException );
        }

        if ( (versionNumber == null) ||
                (buildNumber == null) ) {
            Common.fatalErrorNoOwner( "corrupted release, failed to read build param" );
        }
    }
    
    /**
     * Each argument is trimmed in place, which changes the array main keeps using. The branch is
     * chosen by the first word together with an argument count. For example, "autologin admin"
     * sets login "admin", an empty password and no full screen, while "autologinfs admin pw" also
     * turns full screen on. An empty array changes nothing.
     */
    private static void analizeCmdLine( String argv[] ) {
    	for ( int i=0; i < argv.length; i++ )
    		argv[i] = argv[i].trim();
    	
    	if ( argv.length >= 1 ) {
    		if ( (argv.length >= 2) && "pts".equals( argv[0] ) ) {
	    		ptsMode = true;
	    		ptsLogin = argv[1];
    		} else if ( (argv.length >= 2) && "autologin".equals( argv[0] ) ) {
    		    autologinMode = true;
    		    autologinLogin = argv[1];
    		    autologinPass = (argv.length >= 3)? argv[2] : "";
                fullScreen = false;
    		} else if ( (argv.length >= 2) && "autologinfs".equals( argv[0] ) ) {
    		    autologinMode = true;
    		    autologinLogin = argv[1];
    		    autologinPass = (argv.length >= 3)? argv[2] : "";
                fullScreen = true;
    		} else if (argv.length >= 4 && "emailActionID".equals(argv[0]) && "emailActionDatetime".equals(argv[2])) {
                isActionReportMode = true;
                actionId = argv[1];
                actionEventDatetime = argv[3];
            } else if ( (argv.length >= 2) && "misc_touchalm".equals( argv[0] ) ) {
                miscTouchAlm = true;
                autologinMode = true;
                autologinLogin = argv[1];
                autologinPass = (argv.length >= 3) ? argv[2] : "";
            } else if ( (argv.length >= 2) && "misc_afpissue".equals( argv[0] ) ) {
                miscAfpIssue = true;
                autologinMode = true;
                autologinLogin = argv[1];
                autologinPass = (argv.length >= 3) ? argv[2] : "";
            } else if ( (argv.length >= 2) && "misc_tkpp".equals( argv[0] ) ) {
                miscTkpp = true;
                autologinMode = true;
                autologinLogin = argv[1];
                autologinPass = (argv.length >= 3) ? argv[2] : "";
            } else {
    			String sMsg =
				    "Command line options:\n" +
				    "1) pts <user-login>                                       - starts in pts mode, password should be empty\n" +
    	            "2) autologin <user-login> [user-pass]                     - autologin\n" +
                    "3) autologinfs <user-login> [user-pass]                   - autologin in full-screen mode\n";
    			System.out.println( sMsg );
    		} 
    	}
    }
    
    /**
     * The date and time pickers' formats; pickers read them when constructed, so this runs before
     * the first window is built (here and in the administration window's start).
     */
    public static void setPickerFormats() {
        SpnxDatePicker.setDateFormat(Common.m_xDateFormatNoTime.toPattern());
        SpnxTimePicker.setB24HourFormat(true);
    }

    public static void main(String argv[]) {
    	// Set first so that any uncaught exception on a thread without its own handler is logged
    	// during all the steps below.
    	Thread.setDefaultUncaughtExceptionHandler((Thread t, Throwable o)-> { Common.logException(o); });
    	
        readBuildParams();
        analizeCmdLine( argv );

        // Uses the flag analizeCmdLine has just set, so the command line must be parsed before
        // this line and before configuration and session are first obtained.
        AppTypeHolder.setAppType(isActionReportMode ? AppTypeHolder.AppType.CLIENT_EMAIL : AppTypeHolder.AppType.CLIENT);
        Configuration.get();
        Session.get();
        // The stored theme and the date/time pickers' formats, before the first window is built.
        ThemeManager.getInstance().setup();
        setPickerFormats();

        // load native library
        if ( Common.getOsType() == OsType.WINDOWS ) {
            // Any load error, including UnsatisfiedLinkError, is only printed, and start-up
            // continues without the native library. The debug log path uses backslashes because
            // this branch runs only on Windows.
            try {
                System.loadLibrary("guinative");
                if (Configuration.get().getValueBoolean("NativeDebugLog")) {
                    String fn = Common.getUserHomePath() + "\\.sphinxclient\\guinative.log";
                    System.out.println("NativeDebugLog. fn=" + fn);
                    WinTools.setDebugLogFile(fn);
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

        // Runs before the report branch, so both modes pass through this check.
        Common.checkSingleInstance();

        // Report mode reads the database user settings, sets up the connection factory, parses the
        // id as an int and the datetime with the pattern dd-MM-yyyy HH:mm:ss, and sends the
        // e-mail. A non-numeric id, a datetime in another form or an exception from sending is
        // logged and ends the program with the FAILED_TO_PARSE_INSTALLATION_PATH code.
        if (isActionReportMode) {
            System.out.println("report mode");
            DbUsersCfg xDbUsersCfg = new DbUsersCfg();
            xDbUsersCfg.loadFromCfg();

            SqlConnectionFactory.init(xDbUsersCfg);
            try {
                // These locals shadow the static fields of the same names, which is why the fields
                // are read through Main here.
                int actionId = Integer.parseInt(Main.actionId);
                DateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date actionEventDatetime = format.parse(Main.actionEventDatetime);
                EMailSender.sendEMail(actionId, actionEventDatetime);
            } catch (Exception e) {
                Common.logException(e);
                System.exit(SystemExitCode.FAILED_TO_PARSE_INSTALLATION_PATH.getExitCode());
            }
            // System.exit does not return, so none of the interactive start-up below runs in
            // report mode.
            System.exit(SystemExitCode.DEFAULT.getExitCode());
        }

        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LoadingJRE"));

    	// pts mode runs its full-screen screen for the given login; once that call returns, the
    	// code below still runs.
    	if ( ptsMode )
    		FullScreen.run(ptsLogin);
    
		SyncDbStateHolder.get();
            	
        // Autologin uses the login and password from the command line, with an empty password when
        // none was given; otherwise the login dialog is shown. A false result calls Common.exit
        // with the default code.
        boolean bLoggedIn = autologinMode? Login.executeAuto( autologinLogin, autologinPass ) : Login.executeInteractive(); 
        if ( ! bLoggedIn )
            Common.exit( SystemExitCode.DEFAULT.getExitCode() );
        SphinxSplashScreen.get().updatePicture();

        // This mode is read straight from argv after login rather than from a flag. analizeCmdLine
        // does not know the word sm, so it will already have printed the usage text.
        if ( (argv.length >= 2) && "sm".equals( argv[0].trim() ) ) {
        	Sm.develSerialize( argv[1] );
            System.exit( SystemExitCode.DEFAULT.getExitCode() );
        }

        // The global services are created in this order, each through its get or init, with a
        // splash message before several of them. The main window below is built only after all of
        // them exist.
        Globals.get();
        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.CreatingDevcontrol"));
        DevEventManager.get();

        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.CreatingTurnStateData"));
        TurnStateData.get();

        CondActionExecOnClient.init();

        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.CreatingCardReader"));
        DesktopReadersManager.get(); // create readers manager
        Cache.get(); // initialize cache on startup
        com.zennenia.tc.modern.di.Dependencies.initialize(); // the REST client that some editors use

        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.CreatingMainWindow"));

        try
        {
            // The main window is built on the event thread, and this thread waits for it; if that
            // fails, the error is logged and the program stops with a fatal error.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    MainWindow.get();
                }
            });
        }
        catch (Exception xException) {
            Common.logException( xException );
            Common.fatalErrorNoOwner( "failed to create main window" );
            return;
        }

        SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.allDone"));
        SphinxSplashScreen.hideSplash();

        // A misc_ option shows its full-screen screen only when that function is enabled, and main
        // then returns. The main window built above is left unshown, and AutoWriteAll and
        // MiscNexusEvacAlarm are never started. If the function is disabled, start-up falls
        // through to the normal main window.
        if (miscTouchAlm && TouchAlmPanel.isFuncEnabled()) {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        TouchAlmFullscreen.run();
                    }
                });
            }
            catch (Exception xException) {
                return;
            }
            return;
        }
        else if (miscAfpIssue && AfpIssuePanel.isFuncEnabled()) {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        AfpIssueFullscreen.run();
                    }
                });
            }
            catch (Exception xException) {
                return;
            }
            return;
        }
        else if (miscTkpp && TkppFullScreen.isFuncEnabled()) {
            // Unlike the two branches above, this screen is started on the main thread rather than
            // through invokeAndWait.
            TkppFullScreen.run();
            return;
        }

        try
        {
            // On the event thread, the full-screen choice is applied before the window becomes
            // visible; the window is then brought to the front and given focus. If this step
            // fails, main returns without starting the features below.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    MainWindow.get().setFullScreenOnStartUp(fullScreen);
                    MainWindow.get().setVisible(true);
                    MainWindow.get().toFront();
                    MainWindow.get().requestFocus();
                }
            });
        }
        catch (Exception xException) {
            return;
        }

        // Optional background features are started only after the main window is visible.
        AutoWriteAll.initIfOn();
        MiscNexusEvacAlarm.initIfEnabled();
        // Keeps the main thread alive, waking once a second; exceptions, including interrupts, are
        // swallowed, so the loop never ends.
        while ( true ) {
    	    try {
        	    Thread.currentThread().sleep( 1000 );
    	    } catch ( Exception xE ) { }   	   
        }
    }
    
	/**
	 * Example: version "3", build "120" and vendor id "7" give "3.120.7".
	 */
	public static String getVersionStr() {
		return String.format("%s.%s.%s", versionNumber, buildNumber, Common.getVendorId());
	}	
}
