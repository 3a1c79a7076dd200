/*
 * Starts the administration console. It reads build parameters, sets the application type and
 * initialises the SQL connection factory from the DB users configuration, then checks that the
 * installed files exist. On Windows it also loads the guinative native library and opens
 * ScmConnection. If arguments are given, it runs one command through MainConsoleLineHandler (or
 * prints the full help tree for "help") and exits; with no arguments it enters the interactive
 * menu loop. checkInstallation stops the process at the first missing path and, on Windows, writes
 * the MySQL defaults file when it is absent.
 */
package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Main;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.platform.win32.RegistryTool;
import com.zennenia.tc.platform.win32.WinError;
import com.zennenia.tc.platform.win32.WinTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AdminCLI {
    public static void main(String[] args) {
        Main.readBuildParams();
        AppTypeHolder.setAppType(AppTypeHolder.AppType.ADMIN_UI_CMD);
        DbUsersCfg dbUsersCfg = new DbUsersCfg();
        dbUsersCfg.loadFromCfg();
        // The connection factory is prepared from the loaded DB users configuration before any
        // command can reach the database.
        SqlConnectionFactory.init(dbUsersCfg);
        try {
            // A registry read failure inside checkInstallation is logged and passed to
            // Common.fatalErrorNoOwner with its info text.
            checkInstallation();
        } catch (RegistryTool.RegistryException ex) {
            Common.logException(ex);
            Common.fatalErrorNoOwner(ex.getInfo());

        }
        Common.reloadStrings("en");
        MainConsoleLineHandler baseConsoleLineHandler = new MainConsoleLineHandler();
        // The native library and ScmConnection are used only on Windows; other systems go straight
        // to argument handling.
        if (Common.getOsType() == OsType.WINDOWS) {
            try {
                // UnsatisfiedLinkError is caught along with Exception, so a missing or unloadable
                // guinative library is only logged and the CLI keeps running.
                System.loadLibrary("guinative");
                Configuration.get().setValueBoolean("NativeDebugLog", false);
                if (Configuration.get().getValueBoolean("NativeDebugLog")) {
                    String fn = Common.getUserHomePath() + "\\.sphinxclient\\guinative.log";
                    System.out.println("NativeDebugLog. fn=" + fn);
                    WinTools.setDebugLogFile(fn);
                } else {
                    WinTools.setDebugLogFile(null);
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                Common.logException(e);
            }
            // If ScmConnection cannot be opened, the user sees a localized message but startup
            // continues.
            try {
                ScmConnection.open();
            } catch (WinError e) {
                System.out.println(Common.getStr("AdminUI.FailedToOpenScm"));
            }
        }
        // Any argument selects one-shot mode. For args [x, y, z], [y, z] is handed to the handler
        // whose getCommand equals x, ignoring case.
        if ((args != null) && (args.length > 0)) {
            if (args[0].equalsIgnoreCase("help")) {
                baseConsoleLineHandler.printDeepHelp();
            } else {
                try {
                    baseConsoleLineHandler.runWithParameters(args);
                } catch (Exception e) {
                    System.out.println("error:" + e.getMessage());
                    Common.logException(e);
                    System.exit(SystemExitCode.FAILED_TO_PARSE_INSTALLATION_PATH.getExitCode());
                }
            }
            // Reached after help or a successful command, so one-shot mode never falls through
            // into the interactive loop.
            System.exit(SystemExitCode.DEFAULT.getExitCode());
        }
        // Blocks reading console lines until end of input or until "exit" is typed.
        baseConsoleLineHandler.run();
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }


    /**
     * Returns at once when AdminUI.SuppressCheckInstallation is true. Otherwise it builds the list
     * of required paths for this OS and checks each one. RegistryException from the Architecture
     * registry read propagates to main.
     */
    private static void checkInstallation() throws RegistryTool.RegistryException {
        if (Configuration.get().getValueBoolean("AdminUI.SuppressCheckInstallation")) {
            return;
        }
        String root = Common.getRootPath();
        List<String> files = new ArrayList<>();
        if (Common.getOsType() == OsType.WINDOWS) {
            // The extra sphinxd DLLs are required only when the registry value Architecture reads
            // "32".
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

            // Directories are listed as well as files; File.exists accepts either.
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
        } else {
            // Non-Windows installs are checked at fixed absolute system paths rather than under
            // the root path.
            files.add("/etc/sphinx/sphinxd.cfg");

            files.add("/usr/sbin/sphinxd");
            files.add("/usr/sbin/sphinxd_safe");
            files.add("/usr/sbin/sphinxd");

            files.add("/var/log/sphinx");

        }
        // The jar libraries below are required on every OS.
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
        // Checking stops at the first missing path: it prints the localized error with that path
        // and exits, so later missing entries are not reported.
        for (String sFile : files) {
            if (!new File(sFile).exists()) {
                System.err.println(Common.getStr("AdminUI.error.badInstallation") + " " + sFile);
                System.exit(SystemExitCode.FAILED_TO_PARSE_INSTALLATION_PATH.getExitCode());
            }
        }
        if (Common.getOsType() == OsType.WINDOWS) {
            // The MySQL defaults file is created only when missing; an existing file is left
            // untouched.
            Path defaultsFile = Paths.get(ServiceCommon.getMysqlDefaultsFile());
            if (Files.notExists(defaultsFile)) {
                // windows-1251 is preferred; if the runtime does not support it, the US-ASCII
                // default is kept.
                Charset charset = StandardCharsets.US_ASCII;
                try {
                    charset = Charset.forName("windows-1251");
                } catch (UnsupportedCharsetException ignored) {
                }
                try {
                    List<String> lines = new ArrayList<>();
                    // The file holds a single line, an !include of the bundled sphinx.ini. For
                    // example, root C:/app gives "!include C:/app/server/mysqld/bin/sphinx.ini".
                    lines.add("!include " + Common.getRootPath() + "/server/mysqld/bin/sphinx.ini");
                    Files.write(defaultsFile, lines, charset);
                } catch (IOException ex) {
                    System.err.println(String.format(Common.getStr("AdminUI.error.FailedToCreateFile"), defaultsFile));
                }
            }
        }
    }
}
