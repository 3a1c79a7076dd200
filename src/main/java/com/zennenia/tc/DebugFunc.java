/*
 * Debug entry points, each of which ends the process with the default exit code. test1 opens a COM
 * component through JACOB and reads one of its properties, and test2 runs the interactive login
 * and prints its result. test3 starts four threads that query the personnel table in a loop,
 * exercising the SQL connection pool for ten seconds.
 */
package com.zennenia.tc;

import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.Login;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerPublicAnnounce;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;

import java.sql.ResultSet;

public class DebugFunc {
	/**
	 * Runs forever: each pass allocates a pooled connection, reads the ID of every row and
	 * releases the connection; any exception prints the connection and the stack trace and exits
	 * the whole process.
	 */
	static class SqlUserThread implements Runnable {
		//-----------------------------
		//----- construction/destruction related
		//-----------------------------
		public SqlUserThread() {
		}
		//-----------------------------
		//----- implementation
		//-----------------------------
		public void run() {
			String	szQuery = "SELECT * FROM PERSONAL";
			
			while ( true ) {
				SqlConnection	xSqlConnection = null;
				ResultSet		rs = null;
				try {
					/* read all personnel records */
					xSqlConnection = SqlPool.alloc();
					rs = xSqlConnection.query( szQuery );
					while ( rs.next() ) {
						rs.getInt("ID");
					} // while
					SqlPool.release( xSqlConnection );	xSqlConnection = null;
				} catch ( Exception xE ) {
					System.out.println( this + ": connection = " + xSqlConnection );
					System.out.println( this + ": xE: " + xE );
					xE.printStackTrace();
					System.exit( SystemExitCode.DEFAULT.getExitCode() );
				}
			}
		}
	}

	public static void test1() {
		// COM is initialized for this thread in the multithreaded apartment before any ActiveX
		// object is created.
		ComThread.InitMTA();
    	try {
			// Create an ActiveXComponent
			final ActiveXComponent xMainObj = new ActiveXComponent("V8.Application");
			// Connect to database
			Dispatch.call( xMainObj, "Connect", new Object[]{ "FILE=\"C:\\Program Files\\1Cv8\\DB\\HRM\";Usr=\"\";" } );
			// Get documents
			Dispatch xDocsDispatch = xMainObj.getProperty( "\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044b" ).toDispatch();
			new ActiveXComponent( xDocsDispatch );
    	}
		catch ( Exception e ) {
			System.out.println( e );
    	}
		System.exit( SystemExitCode.DEFAULT.getExitCode() );
	}
	
	public static void test2() {
		// Prints whether the interactive login succeeded, then exits.
		boolean b = Login.executeInteractive();
		System.out.println( "b: " + b );
		System.exit( SystemExitCode.DEFAULT.getExitCode() );
		
		Server.get().addConnectionStateListener( new ServerConnectionStateListener() {
			@Override
			public void onConnectionStateChanged() {
				System.out.println( "= onConnectionStateChanged(), Server.get().isConnected() = " + Server.get().isConnected() );
			}
		});
		System.out.println( "==== requestServerPublicAnnounce()" );
		ServerPublicAnnounce x = Server.get().requestServerPublicAnnounce();
		System.out.println( "RESULT: " + x );
		System.exit( SystemExitCode.DEFAULT.getExitCode() );
	}
	
	public static void test3() {
		try {
			// Four worker threads start 3 ms apart, then the main thread waits 10 s before
			// exiting, which also ends the workers.
			for ( int i = 0; i < 4; i++ ) {
				Thread xThread = new Thread( new SqlUserThread() );
				xThread.start();
				Thread.currentThread().sleep( 3 );
			}
			Thread.currentThread().sleep( 10000 );
		} catch ( Exception xE ) {
		}
		System.out.println( "PRE-EXIT!" );
	 	System.exit( SystemExitCode.DEFAULT.getExitCode() );
	}
}
