/*
 * A singleton whose constructor starts a daemon polling thread and waits for its first notify,
 * which follows the first poll. Every 500 ms the loop queries the database and controller states,
 * plus the sync service status outside "1.1" versions. It keeps one cached user connection for
 * reading the database and compatibility versions. The results are published together under
 * stateLock, and the getters read that snapshot under the same lock. Listeners are notified only
 * when a state differs from the previous poll.
 */
package com.zennenia.tc.adminui.servicecntl;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.https.ApplicationTrackerRest;
import com.zennenia.tc.tools.https.ConnectionStateS2;
import com.zennenia.tc.tools.https.SynchronizationStateS2;
import com.zennenia.tc.tools.https.dto.S2StateDTO;
import com.zennenia.tc.web.WebService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class ServiceMonitor implements Runnable, Notifier
{
    /**
     * Upper bound in milliseconds for connection retries after a database start, with a 20 ms
     * pause between tries on SQL state 08S01.
     */
    static final int MYSQLWAIT_INTERVAL_MS = 2000;
    private static final ServiceMonitor instance = new ServiceMonitor();

    public final static int SERVICES_START_TIMEOUT = 300;
    /**
     * Compatibility versions that isCompatibilityVersionSupported accepts; values of zero or below
     * count as supported too.
     */
    private final static Set<Integer> SUPPORTED_COMPATIBILITY_VERSIONS = Set.of(1, 3);

    /**
     * Starting as UNKNOWN means the first poll that sees any other state counts as a change.
     */
    private ServiceState lastDbState = new ServiceState();
    private ServiceState lastSphinxdState = new ServiceState();
    private boolean dbOnline = false;
    /**
     * -1 means not read; each poll resets both to -1, so they stay -1 while the database is
     * offline.
     */
    private int dbVer = -1, compatibilityVer = -1;
    private final Object stateLock = new Object();
    /**
     * Set by clearDbState so the next poll treats the database as just started and drops its
     * cached connection.
     */
    private boolean isResetConnection = false;
    private ConnectionStateS2 connectionState = ConnectionStateS2.CONNECT_ERROR;
    private SynchronizationStateS2 synchronizationState = SynchronizationStateS2.NULL;

    public static ServiceMonitor get()
    {
        return instance;
    }

    public ServiceState getDbState()
    {
        synchronized( stateLock )
        {
            return lastDbState;
        }
    }

    public ServiceState getSphinxdState()
    {
        synchronized( stateLock )
        {
            return lastSphinxdState;
        }
    }

    @Override public void run()
    {
        // Owned by the loop thread and reused across polls; it is closed and recreated when the
        // database restarts or a version query fails.
        SqlConnection userConnection = null;
        for(;;)
        {
            try
            {
                ServiceState dbState = ServiceCommon.get().queryDbState();
                ServiceState sphinxdState = ServiceCommon.get().querySphinxdState();

                ConnectionStateS2 connectionStateS2 = ConnectionStateS2.CONNECT_ERROR;
                SynchronizationStateS2 synchronizationStateS2 = SynchronizationStateS2.NULL;
                // The sync status is fetched only when both the controller and the SYNC service
                // report running; otherwise CONNECT_ERROR and NULL are published.
                if( !Main.getVersionStr().startsWith( "1.1" ) ) {
                    Map<WebService, ServiceState> serviceStates = ServiceCommon.get().queryServiceStates();
                    boolean sphinxdRunning = sphinxdState.getState() == ServiceState.State.SERVICE_RUNNING;
                    boolean syncServiceRunning = serviceStates.get( WebService.SYNC ) != null && serviceStates.get( WebService.SYNC ).getState() == ServiceState.State.SERVICE_RUNNING;
                    if( sphinxdRunning && syncServiceRunning ) {
                        S2StateDTO s2State = ApplicationTrackerRest.checkStatus();
                        connectionStateS2 = s2State.connectionStateS2();
                        synchronizationStateS2 = s2State.synchronizationStateS2();
                    }
                }

                boolean dbServiceHasJustStarted = false;

                // A pending reset counts once as a fresh start and is then cleared. Otherwise a
                // start counts only as a transition into running while a connection is cached.
                if( isResetConnection )
                {
                    dbServiceHasJustStarted = true;
                    isResetConnection = false;
                }
                else
                    dbServiceHasJustStarted =
                            dbState.getState() == ServiceState.State.SERVICE_RUNNING &&
                            lastDbState.getState() != ServiceState.State.SERVICE_RUNNING &&
                            userConnection != null;

                // A connection opened before the restart refers to the old server process, so it
                // is dropped and reopened below.
                if( dbServiceHasJustStarted && userConnection != null )
                {
                    userConnection.close();
                    userConnection = null;
                }

                int dbVer = -1, compatibilityVer = -1;
                boolean isDbOnline = checkDbOnline( dbServiceHasJustStarted, dbState );

                if( isDbOnline )
                {
                    long connectBeginTime = System.nanoTime();
                    // Only a fresh start keeps retrying; in a steady state a single attempt is
                    // made.
                    boolean continueTrying = dbServiceHasJustStarted;

                    do {
                        try
                        {
                            if( userConnection == null )
                                userConnection = SqlConnectionFactory.createSqlConnection();
                            dbVer = checkDbVer( userConnection );
                            compatibilityVer = checkCompatibilityVer( userConnection );
                            continueTrying = false;
                        }
                        catch( Exception e )
                        {
                            // SQL state 08S01 is a communication link failure: the loop sleeps 20
                            // ms and retries while the time limit holds. Any other failure closes
                            // the cached connection and ends the retries.
                            if( e instanceof SQLException && "08S01".equals( ( (SQLException) e ).getSQLState() ) ) Common.sleep( 20 );
                            else if( userConnection != null )
                            {
                                userConnection.close();
                                userConnection = null;
                                continueTrying = false;
                            }
                        }
                    } while( continueTrying && ( System.nanoTime() - connectBeginTime ) / 1000000 <= MYSQLWAIT_INTERVAL_MS );
                }

                boolean stateChanged = false;
                
                synchronized( stateLock )
                {
                    // ServiceState.equals compares state and exit code, so a changed exit code
                    // alone also counts as a change.
                    stateChanged = !dbState.equals( lastDbState ) ||
                                   !sphinxdState.equals( lastSphinxdState ) ||
                                   !connectionStateS2.equals( connectionState ) ||
                                   !synchronizationStateS2.equals( synchronizationState );
                    lastDbState = dbState;
                    lastSphinxdState = sphinxdState;
                    this.dbVer = dbVer;
                    this.compatibilityVer = compatibilityVer;
                    dbOnline = isDbOnline;
                    connectionState = connectionStateS2;
                    synchronizationState = synchronizationStateS2;
                }

                // Wakes the constructor, which waits on this monitor. It is also sent after a
                // failed poll so construction does not hang on an exception.
                synchronized( this ) { notify(); }
                // Runs after stateLock is released, so listeners do not hold the lock while they
                // run.
                if( stateChanged ) notifyNotifierListeners();
           }
            catch( Exception e )
            {
                e.printStackTrace();
                synchronized( this ) { notify(); }
            }
            try
            {
                Thread.sleep( 500 );
            }
            catch( Exception xE )
            {
                // An interrupted or failed sleep is treated as fatal rather than retried.
                Common.fatalErrorNoOwner( "during sleep: " + xE );
            }
        }
    }

    /**
     * Reads DBVER from the PARAMVALUE column. On any SQLException, including a missing row where
     * next() is false, it tries the VALUE column. An SQLException from that fallback propagates to
     * run, which handles it by SQL state.
     */
    private int checkDbVer(SqlConnection userConnection) throws SQLException {
        int verValue;
        try( ResultSet sqlRes = userConnection.query( "SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'" ) ) {
            sqlRes.next();
            verValue = sqlRes.getInt( "PARAMVALUE" );
        } catch( SQLException e ) {
            // fall back to the older column name
            try( ResultSet sqlRes = userConnection.query( "SELECT VALUE FROM PARAMI WHERE NAME='DBVER'" ) ) {
                sqlRes.next();
                verValue = sqlRes.getInt( "VALUE" );
            }
        }
        return verValue;
    }

    /**
     * Returns 0 when the row or column is missing because SQLExceptions are swallowed; 0 counts as
     * supported.
     */
    private int checkCompatibilityVer(SqlConnection userConnection) {
        int verValue = 0;
        try( ResultSet sqlRes = userConnection.query( "SELECT PARAMVALUE FROM PARAMI WHERE NAME='COMPATIBILITY_DB_VERSION'" ) ) {
            sqlRes.next();
            verValue = sqlRes.getInt( "PARAMVALUE" );
        } catch( SQLException e ) {
        }
        return verValue;
    }

    public boolean isCompatibilityVersionSupported() {
        // For example, 0 or -1 gives true, 1 or 3 gives true, and 2 gives false.
        return compatibilityVer <= 0 || SUPPORTED_COMPATIBILITY_VERSIONS.contains(compatibilityVer);
    }
    
    /**
     * Returns true at once when the service state is running. Otherwise it tries
     * createSqlConnectionBlank, retrying on 08S01 within MYSQLWAIT_INTERVAL_MS only when the
     * database has just started.
     */
    private boolean checkDbOnline( boolean dbHasJustStarted, ServiceState dbState )
    {
        if( dbState.getState() == ServiceState.State.SERVICE_RUNNING ) return true;

        long connectBeginTime = System.nanoTime();
        boolean continueTrying = dbHasJustStarted;
        SqlConnection connection = null;
        boolean res = false;

        do
        {
            try
            {
                connection = SqlConnectionFactory.createSqlConnectionBlank();
                continueTrying = false;
                res = true;
            }
            catch( Exception xE )
            {
                if( xE instanceof SQLException && "08S01".equals( ( (SQLException) xE ).getSQLState() ) ) Common.sleep( 20 );
                else
                {
                    continueTrying = false;
                    res = false;
                }
            }
        }
        while( continueTrying && ( System.nanoTime() - connectBeginTime ) / 1000000 <= MYSQLWAIT_INTERVAL_MS );

        // The probe connection is used only for the check, so it is closed whatever the outcome.
        if( connection != null ) connection.close();
        return res;
    }

    /**
     * Holding this monitor while starting the thread means the thread's notify cannot run before
     * wait releases the monitor, so the first wake-up is never lost.
     */
    private ServiceMonitor()
    {
        try
        {
            synchronized( this )
            {
                Thread thread = new Thread( this );
                thread.setDaemon( true );
                thread.setName( "#ServiceMonitor" );
                thread.start();
                wait();
            }
        }
        catch( Exception e ) {}
    }

    public boolean isDbRunning()
    {
        synchronized( stateLock )
        {
            // True either from the service state or from a successful connection probe, e.g. on
            // Linux, where a failed test connection reports SERVICE_ERROR.
            return getDbState().getState() == ServiceState.State.SERVICE_RUNNING || dbOnline;
        }
    }

    public boolean isSphinxdRunning()
    {
        synchronized( stateLock )
        {
            // SERVICE_ERROR counts as running here, alongside SERVICE_RUNNING.
            return getSphinxdState().getState() == ServiceState.State.SERVICE_RUNNING || getSphinxdState().getState() == ServiceState.State.SERVICE_ERROR;
        }
    }

    public int getDbVer()
    {
        synchronized( stateLock )
        {
            return dbVer;
        }
    }

    public int getCompatibilityVer() {
        synchronized( stateLock )
            {
                return compatibilityVer;
            }
    }

    /**
     * Resets the cached state to UNKNOWN and asks the loop to drop its connection, so a next poll
     * with any other state reports a change.
     */
    public void clearDbState()
    {
        synchronized( stateLock )
        {
            lastDbState = new ServiceState();
            isResetConnection = true;
        }
    }

    /**
     * Resets the cached state to UNKNOWN, so the next poll with any other state notifies
     * listeners.
     */
    public void clearSphinxdState()
    {
        synchronized( stateLock )
        {
            lastSphinxdState = new ServiceState();
        }
    }

    public ConnectionStateS2 getRequestState()
    {
        synchronized( stateLock )
        {
            return connectionState;
        }
    }

    public SynchronizationStateS2 getSynchronizationState()
    {
        synchronized( stateLock )
        {
            return synchronizationState;
        }
    }
}
