/*
 * Holds a service State and an exit code, built as a default UNKNOWN, from a numeric status code,
 * or by querying the Windows service control manager by name. On Windows the exit code comes from
 * the stored field; elsewhere it is read from a sphinxd status file on every call. Equality
 * compares both values.
 */
package com.zennenia.tc.adminui.servicecntl;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.platform.win32.Scm;
import com.zennenia.tc.platform.win32.WinError;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ServiceState
{
    protected State state;
    protected int exitCode;

    public enum State
    {
        UNKNOWN,
        NOT_REGISTERED,
        SERVICE_STOPPED,
        SERVICE_START_PENDING,
        SERVICE_STOP_PENDING,
        SERVICE_RUNNING,
        SERVICE_CONTINUE_PENDING,
        SERVICE_PAUSE_PENDING,
        SERVICE_PAUSED,
        SERVICE_ERROR;

        /**
         * Display text comes from a resource key built from the constant name, e.g.
         * "AdminUI.ServiceState.SERVICE_RUNNING"; name() still returns the plain name for valueOf.
         */
        @Override public String toString()
        {
            return Common.getStr( "AdminUI.ServiceState." + name() );
        }
    }

    public ServiceState()
    {
        state = State.UNKNOWN;
        exitCode = SystemExitCode.UNKNOWN_ERROR.getExitCode();
    }


    /**
     * Maps 0 to RUNNING, 1 to 3 to STOPPED, 4 to ERROR and anything else to UNKNOWN; the exit code
     * field is set to the unknown-error value in every case.
     */
    public ServiceState( int exitCode )
    {
        if( exitCode == 1 ||
            exitCode == 2 ||
            exitCode == 3 ) state = State.SERVICE_STOPPED;
        else if( exitCode == 0 ) state = State.SERVICE_RUNNING;
        else if( exitCode == 4 ) state = State.SERVICE_ERROR;
        else  state = State.UNKNOWN;

        this.exitCode = SystemExitCode.UNKNOWN_ERROR.getExitCode();
    }

    public ServiceState( String serviceName )
    {
        state = State.UNKNOWN;
        exitCode = SystemExitCode.UNKNOWN_ERROR.getExitCode();

        // A null name keeps UNKNOWN without querying.
        if( serviceName == null ) return;

        try
        {
            Scm.SERVICE_STATUS xSERVICE_STATUS = ScmConnection.get().queryServiceStatus( serviceName );
            // valueOf requires the text from Scm.serviceStateToStr to match a constant exactly; a
            // mismatch throws IllegalArgumentException, which is caught below as NOT_REGISTERED.
            state = State.valueOf( Scm.serviceStateToStr( xSERVICE_STATUS.dwCurrentState ) );
            // The service-specific exit code is kept only for a stopped service.
            if( state == State.SERVICE_STOPPED ) exitCode = xSERVICE_STATUS.dwServiceSpecificExitCode;
        }
        catch( WinError e )
        {
            // Any failure, whether a WinError from the query or another exception, reports
            // NOT_REGISTERED.
            state = State.NOT_REGISTERED;
        }
        catch( Exception e )
        {
            state = State.NOT_REGISTERED;
        }
    }

    @Override public String toString()
    {
        return  state.toString() + "(" + exitCode + ")";
    }

    public State getState()
    {
        return state;
    }
    
    public int getExitCode()
    {
        // On other systems the field is ignored, and exitCode is read from a properties file; a
        // missing file, a missing key or a number that does not parse gives -1.
        if( Common.getOsType() == OsType.WINDOWS ) return exitCode;
        
        // Get sphinxd exit code at Linux
        Properties props = new Properties();
        File statusFile = new File( "/var/log/sphinx/sphinxd_safe.status" );
        int code = -1;
        try
        {
            FileInputStream is = new FileInputStream( statusFile );
            props.load( is );
            is.close();
            if( props.containsKey( "exitCode" ) ) code = Integer.parseInt( props.getProperty( "exitCode", "-1" ) );
        }
        catch( Exception e ) {}

        return code;
    }

    public boolean equals( ServiceState other )
    {
        if( other == null ) return false;

        // This overloads rather than overrides Object.equals, so it applies only when the
        // argument's static type is ServiceState. Off Windows both sides read the same file, so in
        // practice only the State is compared.
        return getState() == other.getState() && getExitCode() == other.getExitCode();
    }

    public void setState(State state) {
        this.state = state;
    }
}
