/*
 * Moves selected employees into a "Stop-list" department tree and opens the stop-list data
 * deletion dialog. onToStopListClick works in two phases, each on its own pooled connection. First
 * it resolves department IDs and creates the Stop-list department and its temporary-employee
 * subdepartment if they are missing. Then, for each item, it walks the employee's parent chain to
 * skip anyone already under Stop-list and to detect temporary visitors. Each remaining employee is
 * reparented, stamped with EXPTIME, and stripped of device bindings. Both public methods finish by
 * refreshing the Personal tab if it is open.
 */
package com.zennenia.tc.misc.stoplist;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.personaltab.PersonalTab;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

public class MiscStoplistGpnPersonalActions
{
	
	//--------------------------------------------------------------------------------------------------	

	public void onToStopListClick( PersonalDataItem[] items )
	{
		// This is the ID of the top-level department with temporary visitors
		int depTmpEmps = -1;
		// These will be found or created anew if needed
		int depStopList = -1, depStopListTmpEmps = -1;
		
		// Declared outside the try so both finally blocks can release whatever the pool handed
		// out.
		SqlConnection xSqlConnection = null;
		
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			// The top-level temporary-visitor department is found by the same localized name as
			// the Stop-list subdepartment, told apart only by PARENT_ID=0. If it is absent,
			// depTmpEmps stays -1 and no employee is treated as temporary.
			ResultSet xSqlRes = xSqlConnection.query( 
					"SELECT ID FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND PARENT_ID=0 AND NAME=?",
					Common.getStr( "Misc.StoplistGpn.DepStopListTmpEmps" ) );
			
			if( xSqlRes.next() )
				depTmpEmps = xSqlRes.getInt( "ID" );

			// Find or insert "Stop-list" department
			xSqlRes = xSqlConnection.query( 
					"SELECT ID FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND PARENT_ID=0 AND NAME=?",
					Common.getStr( "Misc.StoplistGpn.DepStopList" ) );
			// Only a top-level available department counts; if none exists, one is inserted.
			if( xSqlRes.next() )
				depStopList = xSqlRes.getInt( "ID" );
			else
			{
				xSqlConnection.update( 
						"INSERT INTO PERSONAL (TYPE,STATUS,PARENT_ID,NAME,PIN_CODE) VALUES ('DEP','AVAILABLE',"
						+ "0,?,NULL)", Common.getStr( "Misc.StoplistGpn.DepStopList" ) );
				// The generated ID is read on the same connection right after the insert, before
				// any other insert can run.
				depStopList = xSqlConnection.queryLastAutoId( "PERSONAL" );
			}

			// Find or insert the temporary employees subdepartment within "Stop-list"
			xSqlRes = xSqlConnection.query( 
					"SELECT ID FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND PARENT_ID=" +
					depStopList + " AND NAME=?", Common.getStr( "Misc.StoplistGpn.DepStopListTmpEmps" ) );
			if( xSqlRes.next() )
				depStopListTmpEmps = xSqlRes.getInt( "ID" );
			else
			{
				xSqlConnection.update( 
						"INSERT INTO PERSONAL (TYPE,STATUS,PARENT_ID,NAME,PIN_CODE) VALUES ('DEP'," +
						"'AVAILABLE'," + depStopList + ",?,NULL)", Common.getStr( "Misc.StoplistGpn.DepStopListTmpEmps" ) );
				depStopListTmpEmps = xSqlConnection.queryLastAutoId( "PERSONAL" );
			}
		}
		catch( Exception xE )
		{
			// If resolution fails, no employee is touched, but any department already inserted in
			// this phase stays.
			Common.logException( xE );
			Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
			return;
		}
		finally
		{
			SqlPool.release( xSqlConnection );
			xSqlConnection = null;
		}
		
		//--------------------------------------------------------------------------------------------------
		
		ArrayList<Integer>processedEmps = new ArrayList<Integer>();
		
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			// One timestamp for the whole batch, so every employee moved in this click gets the
			// same EXPTIME.
			String nowStr = Common.formatDatetime( new Date() );
			
			for( PersonalDataItem item : items )
			{
				// We want only the employees
				ResultSet xSqlRes = xSqlConnection.query( 
						"SELECT PARENT_ID FROM PERSONAL WHERE ID=" + item.id + " AND TYPE='EMP' AND EMP_TYPE='EMP' AND STATUS='AVAILABLE'" );
				
				if( xSqlRes.next() )
				{
					int depId = xSqlRes.getInt( "PARENT_ID" );
					
					boolean processThisEmp = true;
					boolean isTmpEmp = false;
					
					// Check whether this employee isn't already in the "Stop-list" department (or is a temporary visitor)
					while( depId > 0 )
					{
						if( depId == depTmpEmps )
							isTmpEmp = true;
						else if( depId == depStopList || depId == depStopListTmpEmps )
						{
							processThisEmp = false;
						}
						
						xSqlRes = xSqlConnection.query( "SELECT PARENT_ID FROM PERSONAL WHERE ID=" + depId );
						
						depId = xSqlRes.next() ? xSqlRes.getInt( "PARENT_ID" ) : 0;
					}

					if( processThisEmp )
					{
						// Temporary visitors go to the Stop-list subdepartment and everyone else
						// to the top-level Stop-list department.
						int targetDepId = isTmpEmp ? depStopListTmpEmps : depStopList;
						
						xSqlConnection.update( 
								"UPDATE PERSONAL SET PARENT_ID=" + targetDepId + ",EXPTIME='" + nowStr +
								"' WHERE ID=" + item.id	);
						
						// An exception here or in the update stops the loop, so the remaining
						// items are not processed.
						RepositoryProvider.getInstance().getRepository( DevbindingsRepo.class ).
								deleteAllDevbindingsForEmployee( item.id );
						
						processedEmps.add( item.id );
					}
				}
			}
		}
		catch( Exception xE )
		{
			Common.logException( xE );
			Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
			return;
		}
		finally
		{
			SqlPool.release( xSqlConnection );
			xSqlConnection = null;
		}
		
		// The refresh is skipped when no Personal tab is open.
		MainWindowTab tab = MainWindow.get().findTabById( PersonalTab.class.getCanonicalName() );
		
		if( tab == null )
			return;
		
		( (PersonalTab)tab ).onRefreshClick();
	}

	//--------------------------------------------------------------------------------------------------	
	
	public void onDeleteDataClick()
	{
		MiscStoplistGpnDelDataDialog x = new MiscStoplistGpnDelDataDialog( MainWindow.get() );
		x.setVisible( true );
		
		// The Personal tab is refreshed once setVisible returns, whether or not a deletion was
		// confirmed.
		MainWindowTab tab = MainWindow.get().findTabById( PersonalTab.class.getCanonicalName() );
		
		if( tab == null )
			return;
		
		( (PersonalTab)tab ).onRefreshClick();
	}

	//--------------------------------------------------------------------------------------------------	
}
