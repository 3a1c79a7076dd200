/*
 * A single shared instance loads the database service name from configuration and picks one
 * service controller when the class is first used. The choice depends on the version string prefix
 * "1.1" and on the OS type. Start, stop and state queries go to that controller, and the database
 * state is probed differently on each OS. Static helpers build service names from OEM strings, and
 * Windows command lines from the root path written with backslashes.
 */
package com.zennenia.tc.adminui.servicecntl;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.cli.database.DatabaseCommandHandler;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.platform.SphinxdService;
import com.zennenia.tc.platform.linux.LocalAgentLinux;
import com.zennenia.tc.platform.linux.SphinxdLinux;
import com.zennenia.tc.platform.win32.LocalAgentWindows;
import com.zennenia.tc.platform.win32.SphinxdWindows;
import com.zennenia.tc.web.WebService;

import java.sql.SQLException;
import java.util.Map;

public class ServiceCommon
{
    /**
     * The instance is created during class initialization, so the config load and the controller
     * choice run once, and the controller never changes afterwards.
     */
    private static ServiceCommon instance = new ServiceCommon();
    private String dbServiceName;
    private SphinxdService sphinxd;

    private ServiceCommon()
    {
        DbUsersCfg conf = new DbUsersCfg();
        conf.loadFromCfg();
        dbServiceName = conf.getDbServiceName();
        // A version string starting with "1.1" selects the sphinxd controllers, and every other
        // version selects the local agent ones. getSphinxdServiceName and getSphinxdBinName repeat
        // the same test, so names and binaries match this choice.
        if( Main.getVersionStr().startsWith( "1.1" ) ) {
            sphinxd = Common.getOsType() == OsType.WINDOWS ? new SphinxdWindows() : new SphinxdLinux();
        } else {
            sphinxd = Common.getOsType() == OsType.WINDOWS ? new LocalAgentWindows() : new LocalAgentLinux();
        }
    }

    public void startSphinxd() throws Exception
    {
        sphinxd.start();
    }

    public void stopSphinxd() throws Exception
    {
        sphinxd.stop();
    }

    public ServiceState querySphinxdState()
    {
        return sphinxd.getState();
    }
    
    /**
     * Returns the controller's state for each web service; ServiceMonitor reads only the SYNC
     * entry, and only outside "1.1" versions.
     */
    public Map<WebService, ServiceState> queryServiceStates() {
        return sphinxd.getServiceStates();
    }

    /**
     * On Windows the service control manager is asked about the configured name. On Linux a test
     * connection that opens maps to code 0 (running), and an SQLException maps to code 4 (error);
     * any other exception propagates. Any other OS gives UNKNOWN.
     */
    public ServiceState queryDbState()
    {
        if( Common.getOsType() == OsType.WINDOWS ) return new ServiceState( get().getDbServiceName() );

        if( Common.getOsType() == OsType.LINUX )
        {
            try
            {
                // The connection is closed at once, because only whether it opens matters.
                SqlConnection.createTestConnection( DatabaseCommandHandler.config ).close();
                return new ServiceState( 0 );
            }
            catch( SQLException e ) {}
    
            return new ServiceState( 4 );
        }

        return new ServiceState();
    }

    public boolean isLocalAgent()
    {
        // True only for the local agent controllers, that is, when the version does not start with
        // "1.1".
        return sphinxd != null && ( sphinxd instanceof LocalAgentWindows || sphinxd instanceof LocalAgentLinux );
    }

    public static ServiceCommon get() { return instance; }

    /**
     * Changes the name used by later Windows calls to queryDbState.
     */
    public void setDbServiceName( String name )
    {
        dbServiceName = name;
    }

    public String getDbServiceName() { return dbServiceName; }

    public static String getSphinxdServiceName()
    {
        return Main.getVersionStr().startsWith( "1.1" ) ? Common.getOEMString( "ServiceName.Sphinxd" ) : Common.getOEMString( "ServiceName.LocalAgent" );
    }

    public static String getMysqlServiceName()
    {
        return Common.getOEMString( "ServiceName.Mysql" );
    }

    public static String getFirebirdServiceName()
    {
        return Common.getOEMString( "ServiceName.Firebird" );
    }

    /**
     * Turns forward slashes into backslashes, e.g. "C:/app" becomes "C:\app", so the path can be
     * embedded in the Windows command lines below.
     */
    public static String getRootPath()
    {
        return Common.getRootPath().replace( "/", "\\" );
    }

    public static String getMysqlDefaultsFile()
    {
        // Keeps the forward slashes of the root path; getMysqlBinName converts them when it builds
        // its command line.
        return Common.getRootPath() + "/server/mysqld/bin/aggregate.ini";
    }

    public static String getMysqlBinName()
    {
        // With root "C:\app" and service name "DB" this yields
        // "C:\app\server\mysqld\bin\mysqld.exe"
        // "--defaults-file=C:\app\server\mysqld\bin\aggregate.ini" "DB"; each part is quoted so
        // paths with spaces survive.
        return String.format(  "\"%s\\server\\mysqld\\bin\\mysqld.exe\" \"--defaults-file=%s\" \"%s\"",
                               getRootPath(), getMysqlDefaultsFile().replace( "/", "\\" ), getMysqlServiceName() );
    }

    public static String getFirebirdBinName()
    {
        return String.format( "\"%s\\server\\firebird\\bin\\fbserver.exe\" -s", getRootPath() );
    }

    public static String getSphinxdBinName() {
        // For "1.1" the result is wdt3.exe with the serv-run argument; otherwise it is
        // local-agent.exe with no arguments.
        return Main.getVersionStr().startsWith( "1.1" ) ? String.format( "\"%s\\server\\sphinxd\\wdt3.exe\" serv-run", getRootPath() ) : String.format( "\"%s\\web\\services\\bin\\local-agent.exe\"", getRootPath() );
    }
}
